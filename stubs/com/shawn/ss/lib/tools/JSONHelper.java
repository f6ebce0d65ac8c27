/*
 * Stand-in for JSONHelper of the maker's utility library com.shawn.ss.lib.tools, which cannot be
 * had. Only the members that html_renders calls; the JSON work is Gson's.
 */
package com.shawn.ss.lib.tools;

import com.google.gson.Gson;

public class JSONHelper {
    private static final Gson GSON = new Gson();

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }
}

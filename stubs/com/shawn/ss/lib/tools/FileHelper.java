/*
 * Stand-in for FileHelper of the maker's utility library com.shawn.ss.lib.tools, which cannot be
 * had. Only the members that html_renders calls, written from those calls.
 */
package com.shawn.ss.lib.tools;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileHelper {

    /** The file's text read as UTF-8, cut to at most maxLength characters. */
    public static String readTextFile(File file, int maxLength) throws IOException {
        String text = Files.readString(file.toPath(), StandardCharsets.UTF_8);
        return text.length() > maxLength ? text.substring(0, maxLength) : text;
    }
}

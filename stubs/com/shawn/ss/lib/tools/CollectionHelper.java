/*
 * Stand-in for CollectionHelper of the maker's utility library com.shawn.ss.lib.tools, which cannot
 * be had. Only the members that html_renders calls, written from those calls.
 */
package com.shawn.ss.lib.tools;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class CollectionHelper {

    /** An insertion-ordered map, so that entries come back in the order they were put. */
    public static <K, V> Map<K, V> newMap() {
        return new LinkedHashMap<>();
    }

    public static <K, V> Map<K, V> newMap(int capacity) {
        return new LinkedHashMap<>(capacity);
    }

    public static <T> Set<T> newSet(int capacity) {
        return new HashSet<>(capacity);
    }

    public static SetBuilder setBuilder() {
        return new SetBuilder();
    }

    public static class SetBuilder {
        private final Set<Object> set = new LinkedHashSet<>();

        public SetBuilder add(Object element) {
            set.add(element);
            return this;
        }

        /** The elements added so far, typed as the caller's set. */
        @SuppressWarnings("unchecked")
        public <T> Set<T> getSet() {
            return (Set<T>) set;
        }
    }
}

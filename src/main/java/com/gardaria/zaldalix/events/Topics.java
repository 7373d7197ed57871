/*
 * Defines one shared string constant, a slash-separated topic name for current-project changes.
 */
package com.gardaria.zaldalix.events;

public class Topics {
    public static final String CURRENT_PROJECT_CHANGED = "com/gardaria/zaldalix/project/CHANGED";

}

/*
 * Holds the file extension string shared across the application.
 */
package com.gardaria.zaldalix.utils;

public class Constants {

	public static final String ZALDALIX_EXT = ".cad";
}

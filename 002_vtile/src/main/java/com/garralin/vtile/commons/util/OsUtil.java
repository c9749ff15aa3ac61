/*
 * Detects a Windows host by a case-insensitive search for "windows" in the os.name property; main
 * prints that raw property.
 */
package com.garralin.vtile.commons.util;

public class OsUtil {
	public static boolean isWindows() {
		String os = System.getProperties().getProperty("os.name");
		// With no os.name property set, the host is treated as not Windows.
		if (os == null)
			return false;
		if (os.toLowerCase().indexOf("windows") != -1)
			return true;
		return false;
	}

	public static void main(String[] args) {
		String os = System.getProperties().getProperty("os.name");
		System.out.println(os);
	}

}

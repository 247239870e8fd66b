/*
 * Holds two process-wide settings as public static fields that any code may set or read.
 */
package com.stream.brt.engine;

public class PrtEngineConfig {
	public static String prtParams;
	public static int sscType;
}

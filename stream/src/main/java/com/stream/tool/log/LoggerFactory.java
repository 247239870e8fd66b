/*
 * Makes a new Logger per call; java.util.logging shares the backing logger by name.
 */
package com.stream.tool.log;

public class LoggerFactory {
	public static Logger getLogger(String name) {
		return new Logger(name);
	}
}

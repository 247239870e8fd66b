/*
 * Wraps the java.util.logging logger of the same name and maps debug, info, warn and error to
 * FINE, INFO, WARNING and SEVERE; each level also has a variant that attaches a Throwable.
 */
package com.stream.tool.log;

import java.util.logging.Level;

/**
 * The library's logger, backed by java.util.logging. A message is formatted with String.format only
 * when arguments are given, so a message built by concatenation may hold '%'.
 */
public class Logger {
	private final java.util.logging.Logger logger;

	/**
	 * Package-private, so code outside this package gets instances from LoggerFactory.
	 */
	Logger(String name) {
		this.logger = java.util.logging.Logger.getLogger(name);
	}

	public boolean isDebug() {
		return logger.isLoggable(Level.FINE);
	}

	public boolean isInfo() {
		return logger.isLoggable(Level.INFO);
	}

	public void debug(String msg, Object... args) {
		log(Level.FINE, null, msg, args);
	}

	public void debug(Throwable e, String msg, Object... args) {
		log(Level.FINE, e, msg, args);
	}

	public void info(String msg, Object... args) {
		log(Level.INFO, null, msg, args);
	}

	public void info(Throwable e, String msg, Object... args) {
		log(Level.INFO, e, msg, args);
	}

	public void warn(String msg, Object... args) {
		log(Level.WARNING, null, msg, args);
	}

	public void warn(Throwable e, String msg, Object... args) {
		log(Level.WARNING, e, msg, args);
	}

	public void error(String msg, Object... args) {
		log(Level.SEVERE, null, msg, args);
	}

	public void error(Throwable e, String msg, Object... args) {
		log(Level.SEVERE, e, msg, args);
	}

	private void log(Level level, Throwable e, String msg, Object[] args) {
		// Checking the level first skips String.format for levels that are off.
		if (logger.isLoggable(level)) {
			// The logger's name is recorded as the source class, with no method; a null or empty
			// args array leaves msg unformatted.
			logger.logp(level, logger.getName(), null, args == null || args.length == 0 ? msg : String.format(msg, args), e);
		}
	}
}

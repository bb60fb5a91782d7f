/*
 * Defines a logger as a level-and-category filter plus one log sink. The level helpers call
 * enabled before they call log, so a disabled combination never reaches the sink. Only error
 * passes a throwable on. The three-argument log skips the enabled check and passes null, so it
 * depends on the implementation to filter.
 */
package de.brilanix.pulsar.logging;

public interface PulsarLogger {

	boolean enabled(LogLevel level, LogCategory category);

	void log(LogLevel level, LogCategory category, String message, Throwable throwable);

	default void log(LogLevel level, LogCategory category, String message) {
		this.log(level, category, message, null);
	}

	default void trace(LogCategory category, String message) {
		if (this.enabled(LogLevel.TRACE, category)) {
			this.log(LogLevel.TRACE, category, message, null);
		}
	}

	default void debug(LogCategory category, String message) {
		if (this.enabled(LogLevel.DEBUG, category)) {
			this.log(LogLevel.DEBUG, category, message, null);
		}
	}

	default void info(LogCategory category, String message) {
		if (this.enabled(LogLevel.INFO, category)) {
			this.log(LogLevel.INFO, category, message, null);
		}
	}

	default void warn(LogCategory category, String message) {
		if (this.enabled(LogLevel.WARN, category)) {
			this.log(LogLevel.WARN, category, message, null);
		}
	}

	default void error(LogCategory category, String message, Throwable throwable) {
		if (this.enabled(LogLevel.ERROR, category)) {
			this.log(LogLevel.ERROR, category, message, throwable);
		}
	}
}

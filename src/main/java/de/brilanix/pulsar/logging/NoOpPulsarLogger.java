/*
 * A singleton logger that reports every level and category as disabled and discards every message.
 */
package de.brilanix.pulsar.logging;

public enum NoOpPulsarLogger implements PulsarLogger {
	INSTANCE;

	@Override
	public boolean enabled(LogLevel level, LogCategory category) {
		return false;
	}

	@Override
	public void log(LogLevel level, LogCategory category, String message, Throwable throwable) {
	}
}

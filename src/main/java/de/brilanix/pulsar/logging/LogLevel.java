/*
 * Orders severities by ordinal; a threshold allows its own level and higher ones, and OFF allows
 * none.
 */
package de.brilanix.pulsar.logging;

public enum LogLevel {
	TRACE,
	DEBUG,
	INFO,
	WARN,
	ERROR,
	OFF;

	public boolean allows(LogLevel level) {
		return this != OFF && level.ordinal() >= this.ordinal();
	}
}

/*
 * Writes timestamped log lines to standard output, or to standard error for WARN and above, after
 * filtering by a minimum level and a set of enabled categories. The fluent level, enable and
 * disable methods change that filter at runtime, and log checks enabled before it formats
 * anything.
 */
package de.brilanix.pulsar.logging;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.EnumSet;
import java.util.Set;

public final class ConsolePulsarLogger implements PulsarLogger {
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");

	private volatile LogLevel level;
	private final Set<LogCategory> categories;

	public ConsolePulsarLogger() {
		this(LogLevel.INFO);
	}

	public ConsolePulsarLogger(LogLevel level) {
		this(level, EnumSet.allOf(LogCategory.class));
	}

	public ConsolePulsarLogger(LogLevel level, Set<LogCategory> categories) {
		this.level = level;
		// EnumSet.copyOf cannot infer the enum type from an empty collection that is not an
		// EnumSet and throws, so an empty input becomes an explicit empty EnumSet; in both cases
		// the logger keeps its own copy.
		this.categories = categories.isEmpty() ? EnumSet.noneOf(LogCategory.class) : EnumSet.copyOf(categories);
	}

	public ConsolePulsarLogger level(LogLevel level) {
		this.level = level;
		return this;
	}

	public ConsolePulsarLogger enable(LogCategory category) {
		this.categories.add(category);
		return this;
	}

	public ConsolePulsarLogger disable(LogCategory category) {
		this.categories.remove(category);
		return this;
	}

	@Override
	public boolean enabled(LogLevel level, LogCategory category) {
		return this.categories.contains(category) && this.level.allows(level);
	}

	@Override
	public void log(LogLevel level, LogCategory category, String message, Throwable throwable) {
		if (!this.enabled(level, category)) {
			return;
		}
		// For example, INFO in NETWORK gives "12:03:04.005 INFO  [Pulsar/NETWORK] text". The level
		// name is padded to five characters so the bracket lines up with WARN and ERROR.
		String line = TIME.format(LocalTime.now()) + " " + this.pad(level.name(), 5) + " [Pulsar/" + category.name() + "] " + message;
		if (level.ordinal() >= LogLevel.WARN.ordinal()) {
			System.err.println(line);
		} else {
			System.out.println(line);
		}
		if (throwable != null) {
			throwable.printStackTrace(level.ordinal() >= LogLevel.WARN.ordinal() ? System.err : System.out);
		}
	}

	private String pad(String value, int size) {
		if (value.length() >= size) {
			return value;
		}
		return value + " ".repeat(size - value.length());
	}
}

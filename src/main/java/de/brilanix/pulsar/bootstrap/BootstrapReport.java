package de.brilanix.pulsar.bootstrap;

/**
 * Startup metrics collected during bootstrap.
 *
 * @param packets number of registered packet types
 * @param serializers number of registered serializers
 * @param serializableTypes number of serializable payload types
 * @param listeners number of registered listeners
 * @param eventHandlers number of event handlers
 * @param registrationNanos time spent in the registration phase
 * @param compilationNanos time spent in the compilation phase
 * @param validationNanos time spent in the validation phase
 * @param totalNanos total bootstrap time
 */
public record BootstrapReport(
	int packets,
	int serializers,
	int serializableTypes,
	int listeners,
	int eventHandlers,
	long registrationNanos,
	long compilationNanos,
	long validationNanos,
	long totalNanos
) {

	/** Total bootstrap duration in milliseconds. */
	public double totalMillis() {
		// Floating-point division keeps fractions, e.g. 2_500_000 ns gives 2.5 ms. The other
		// conversions below use the same factor.
		return totalNanos / 1_000_000.0D;
	}

	/** Registration phase duration in milliseconds. */
	public double registrationMillis() {
		return registrationNanos / 1_000_000.0D;
	}

	/** Compilation phase duration in milliseconds. */
	public double compilationMillis() {
		return compilationNanos / 1_000_000.0D;
	}

	/** Validation phase duration in milliseconds. */
	public double validationMillis() {
		return validationNanos / 1_000_000.0D;
	}
}

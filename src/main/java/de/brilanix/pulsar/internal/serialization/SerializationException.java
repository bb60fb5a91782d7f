package de.brilanix.pulsar.internal.serialization;

/**
 * Thrown when a value cannot be compiled, written or read by a Pulsar codec.
 */
public final class SerializationException extends RuntimeException {
    public SerializationException(String message) {
        super(message);
    }

    /**
     * Keeps the failure that stopped the codec as the cause.
     */
    public SerializationException(String message, Throwable cause) {
        super(message, cause);
    }
}

package de.brilanix.pulsar.internal.netty;

/**
 * Thrown when a peer violates the Pulsar wire protocol.
 */
public final class ProtocolException extends RuntimeException {
    /**
     * Unchecked, so it can leave channel handlers without throws clauses.
     */
    public ProtocolException(String message) {
        super(message);
    }
}

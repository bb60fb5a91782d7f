package de.brilanix.pulsar.internal.event;

/**
 * Wraps checked and runtime exceptions while preserving event type and handler detail.
 */
public final class EventDispatchException extends RuntimeException {
    /**
     * Unchecked, so fire needs no throws clause. The message names the event class and the handler
     * source.
     */
    public EventDispatchException(String message, Throwable cause) {
        super(message, cause);
    }
}

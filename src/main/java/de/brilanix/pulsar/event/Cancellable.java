/*
 * Holds the cancellation flag; cancel() is shorthand for setting it to true.
 */
package de.brilanix.pulsar.event;

public interface Cancellable {
    boolean cancelled();
    void cancelled(boolean cancelled);

    default void cancel() {
        cancelled(true);
    }
}

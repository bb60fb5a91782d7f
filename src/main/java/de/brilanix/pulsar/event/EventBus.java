/*
 * Registers and unregisters listeners, and fires events, returning the event's type.
 */
package de.brilanix.pulsar.event;

public interface EventBus {
    void register(Listener listener);
    void unregister(Listener listener);
    <T extends Event> T fire(T event);
}

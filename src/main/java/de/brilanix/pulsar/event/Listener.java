/*
 * Marker interface with no methods for objects registered on an event bus.
 */
package de.brilanix.pulsar.event;

public interface Listener {
}

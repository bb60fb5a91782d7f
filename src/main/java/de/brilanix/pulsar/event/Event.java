/*
 * Marker interface with no methods, implemented by the event types.
 */
package de.brilanix.pulsar.event;

public interface Event {
}

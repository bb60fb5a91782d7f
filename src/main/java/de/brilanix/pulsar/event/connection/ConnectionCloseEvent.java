/*
 * Event carrying a connection that closed.
 */
package de.brilanix.pulsar.event.connection;

import de.brilanix.pulsar.connection.Connection;
import de.brilanix.pulsar.event.Event;

public record ConnectionCloseEvent(Connection connection) implements Event {
}

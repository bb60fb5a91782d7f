/*
 * Lists the subsystems a log message can be tagged with for filtering.
 */
package de.brilanix.pulsar.logging;

public enum LogCategory {
	BOOTSTRAP,
	REGISTRY,
	SERIALIZATION,
	EVENT,
	NETWORK,
	CONNECTION,
	PACKET,
	CACHE,
	PERFORMANCE
}

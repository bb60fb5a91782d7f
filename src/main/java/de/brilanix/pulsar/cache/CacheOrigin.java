package de.brilanix.pulsar.cache;

/**
 * Origin supplied to cache mutation listeners.
 */
public enum CacheOrigin {

	/** Mutated locally on this node. */
	LOCAL,

	/** Received from a remote node. */
	REMOTE,

	/** Applied as part of synchronization. */
	SYNC
}

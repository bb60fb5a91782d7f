package de.brilanix.pulsar.cache;

/**
 * Synchronization state reported by a {@link NetworkCache}.
 */
public enum CacheState {

	/** The cache is in sync. */
	SYNCHRONIZED,

	/** The cache is currently synchronizing. */
	SYNCING,

	/** The cache contents may be outdated. */
	STALE,

	/** The cache has no live connection. */
	OFFLINE
}

package de.brilanix.pulsar.bootstrap;

/**
 * Lifecycle states of a Pulsar endpoint.
 */
public enum RuntimeState {

	/** The endpoint has not started yet. */
	NEW,

	/** Registration is in progress. */
	REGISTERING,

	/** Bootstrap compilation is in progress. */
	COMPILING,

	/** Bootstrap validation is in progress. */
	VALIDATING,

	/** The runtime is prepared but not yet running. */
	FROZEN,

	/** The runtime is actively listening or connected. */
	RUNNING,

	/** The endpoint has been closed. */
	CLOSED
}

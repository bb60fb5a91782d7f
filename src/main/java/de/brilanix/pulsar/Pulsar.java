package de.brilanix.pulsar;

import de.brilanix.pulsar.client.PulsarClientBuilder;
import de.brilanix.pulsar.server.PulsarServerBuilder;

/**
 * Entry point for the Pulsar runtime.
 *
 * <p>The server and the client are represented by different builder chains.</p>
 */
public final class Pulsar {

	/** Version of the runtime. */
	public static final String VERSION = "0.2.0-BETA";

	/**
	 * Not instantiable; only the static factory methods are used.
	 */
	private Pulsar() {
	}

	/** Creates a new server builder. */
	public static PulsarServerBuilder server() {
		// Each call returns a new builder, so separate servers never share configuration.
		return new PulsarServerBuilder();
	}

	/** Creates a new client builder. */
	public static PulsarClientBuilder client() {
		// Each call returns a new builder with its own registries and defaults.
		return new PulsarClientBuilder();
	}
}

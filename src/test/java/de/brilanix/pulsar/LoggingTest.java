/*
 * Swaps System.out and System.err for in-memory buffers around each test, so that console output
 * can be asserted. One test drives ConsolePulsarLogger directly through its levels and categories.
 * The other checks that a server and client built with logging off print nothing.
 */
package de.brilanix.pulsar;

import de.brilanix.pulsar.client.PulsarClient;
import de.brilanix.pulsar.logging.ConsolePulsarLogger;
import de.brilanix.pulsar.logging.LogCategory;
import de.brilanix.pulsar.logging.LogLevel;
import de.brilanix.pulsar.server.PulsarServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.EnumSet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LoggingTest {

	/**
	 * The original streams are kept per instance so that restore can put them back, even after a
	 * failed assertion.
	 */
	private final PrintStream out = System.out;
	private final PrintStream err = System.err;
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private final ByteArrayOutputStream errors = new ByteArrayOutputStream();

	@BeforeEach
	void capture() {
		System.setOut(new PrintStream(printed, true));
		System.setErr(new PrintStream(errors, true));
	}

	@AfterEach
	void restore() {
		System.setOut(out);
		System.setErr(err);
	}

	@Test
	void consoleLoggerFiltersByLevelAndCategory() {
		// The INFO threshold drops the debug line, and CACHE is not enabled, so only the two later
		// NETWORK lines pass.
		ConsolePulsarLogger logger = new ConsolePulsarLogger(LogLevel.INFO, EnumSet.of(LogCategory.NETWORK));
		logger.debug(LogCategory.NETWORK, "below-level");
		logger.info(LogCategory.CACHE, "other-category");
		logger.info(LogCategory.NETWORK, "shown");
		logger.warn(LogCategory.NETWORK, "warned");
		// CACHE is enabled, but the level is set to OFF in the same chain, so even an error is
		// dropped.
		logger.enable(LogCategory.CACHE).level(LogLevel.OFF).error(LogCategory.CACHE, "silenced", null);

		String stdout = printed.toString();
		assertTrue(stdout.contains(" INFO  [Pulsar/NETWORK] shown"), stdout);
		// Warnings go to standard error, so warned must not appear on standard output.
		assertFalse(stdout.contains("below-level") || stdout.contains("other-category") || stdout.contains("warned"), stdout);
		String stderr = errors.toString();
		assertTrue(stderr.contains(" WARN  [Pulsar/NETWORK] warned"), stderr);
		assertFalse(stderr.contains("silenced"), stderr);
	}

	@Test
	void loggingFalsePrintsNothing() {
		PulsarServer server = Loopback.server().start();
		PulsarClient client = Loopback.client(server).connect();
		client.close();
		server.close();
		assertEquals("", printed.toString() + errors);
	}
}

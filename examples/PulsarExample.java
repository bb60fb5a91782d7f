/*
 * Starts a server on a free loopback port whose listener answers each Message with a prefixed
 * copy, then connects a client that prints each answer and counts down a latch. After sending
 * every argument, the client waits for the answers. The server then fills its cache words with
 * each argument and its length, and the client opens its copy and waits for that copy's sync event
 * before printing its snapshot. Each wait gives up after five seconds, so a missing answer or sync
 * only delays the output and never hangs it.
 */
import de.brilanix.pulsar.Pulsar;
import de.brilanix.pulsar.cache.NetworkCache;
import de.brilanix.pulsar.client.PulsarClient;
import de.brilanix.pulsar.event.EventHandler;
import de.brilanix.pulsar.event.Listener;
import de.brilanix.pulsar.event.cache.CacheSyncEvent;
import de.brilanix.pulsar.event.packet.PacketReceiveEvent;
import de.brilanix.pulsar.packet.Packet;
import de.brilanix.pulsar.server.PulsarServer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Sends each argument to a Pulsar server, prints the server's answers and the client's copy of a
 * server cache that holds each argument with its length.
 */
public final class PulsarExample {

	public record Message(String text) implements Packet {
	}

	public static void main(String[] args) throws InterruptedException {
		PulsarServer server = Pulsar.server().host("127.0.0.1").port(0).logging(false)
			.listener(new Listener() {
				@EventHandler
				public void onMessage(PacketReceiveEvent<Message> event) {
					event.connection().send(new Message("server got '" + event.packet().text() + "'"));
				}
			})
			.start();

		// One count per argument, so with no arguments the await returns at once.
		CountDownLatch answers = new CountDownLatch(args.length);
		CountDownLatch synced = new CountDownLatch(1);
		PulsarClient client = Pulsar.client().address("127.0.0.1", server.port()).logging(false)
			.listener(new Listener() {
				@EventHandler
				public void onMessage(PacketReceiveEvent<Message> event) {
					System.out.println("answer: " + event.packet().text());
					answers.countDown();
				}

				@EventHandler
				public void onSync(CacheSyncEvent event) {
					synced.countDown();
				}
			})
			.connect();

		for (String argument : args) {
			client.send(new Message(argument));
		}
		answers.await(5, TimeUnit.SECONDS);

		NetworkCache<String, Integer> words = server.cache("words", String.class, Integer.class);
		for (String argument : args) {
			words.put(argument, argument.length());
		}
		NetworkCache<String, Integer> copy = client.cache("words", String.class, Integer.class);
		synced.await(5, TimeUnit.SECONDS);
		System.out.println("client cache: " + copy.snapshot());

		client.close();
		server.close();
	}
}

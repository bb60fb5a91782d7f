/*
 * Bundles what PulsarBootstrap.prepare returns: the event bus, the serializer frozen from the
 * codec compiler, and the timing report.
 */
package de.brilanix.pulsar.internal.bootstrap;

import de.brilanix.pulsar.bootstrap.BootstrapReport;
import de.brilanix.pulsar.internal.event.SimpleEventBus;
import de.brilanix.pulsar.internal.serialization.BinarySerializer;

public record BootstrapArtifacts(SimpleEventBus events, BinarySerializer serializer, BootstrapReport report) {
}

/*
 * Builds the runtime pieces in a fixed order and times each phase. Listeners go into a new event
 * bus, and the packet types the bus then reports are registered. Codecs are compiled for every
 * known type and frozen into one serializer, and each registered packet is then checked for a
 * codec. Only after that check passes are the packet registry, the serializer registry and the bus
 * frozen. Counts and phase timings go into a BootstrapReport, which is logged and returned
 * together with the bus and serializer.
 */
package de.brilanix.pulsar.internal.bootstrap;

import de.brilanix.pulsar.Pulsar;
import de.brilanix.pulsar.bootstrap.BootstrapReport;
import de.brilanix.pulsar.event.Listener;
import de.brilanix.pulsar.internal.event.SimpleEventBus;
import de.brilanix.pulsar.internal.serialization.BinarySerializer;
import de.brilanix.pulsar.internal.serialization.SerializerCompiler;
import de.brilanix.pulsar.logging.LogCategory;
import de.brilanix.pulsar.logging.PulsarLogger;
import de.brilanix.pulsar.packet.Packet;
import de.brilanix.pulsar.packet.PacketRegistry;
import de.brilanix.pulsar.serialization.SerializerRegistry;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public final class PulsarBootstrap {
    private PulsarBootstrap() {
    }

    public static BootstrapArtifacts prepare(PacketRegistry packets, SerializerRegistry serializers,
                                             Collection<Listener> listeners, Collection<Type> serializableTypes,
                                             PulsarLogger logger) {
        long started = System.nanoTime();
        logger.info(LogCategory.BOOTSTRAP, "Bootstrapping Pulsar " + Pulsar.VERSION);

        long registrationStarted = System.nanoTime();
        SimpleEventBus events = new SimpleEventBus(logger);
        listeners.forEach(events::register);
        // Runs after all listeners are registered, so every packet type the bus reports at that
        // point reaches the packet registry before codecs are compiled.
        events.packetTypes().forEach(packets::register);
        long registrationNanos = System.nanoTime() - registrationStarted;

        long compilationStarted = System.nanoTime();
        SerializerCompiler compiler = new SerializerCompiler(serializers, logger);
        // The LinkedHashSet drops types listed more than once, so each type is passed to compile a
        // single time. It keeps the order: explicit types first, then serializer types, then
        // packet types.
        Set<Type> types = new LinkedHashSet<>(serializableTypes);
        types.addAll(serializers.types());
        types.addAll(packets.types());
        types.forEach(compiler::compile);
        BinarySerializer binarySerializer = compiler.freeze();
        long compilationNanos = System.nanoTime() - compilationStarted;

        long validationStarted = System.nanoTime();
        // Throws IllegalStateException on the first packet without a compiled codec, before
        // anything has been frozen.
        for (Class<? extends Packet> packet : packets.types()) {
            if (!binarySerializer.supports(packet)) {
                throw new IllegalStateException("No compiled codec for packet " + packet.getName());
            }
        }
        long validationNanos = System.nanoTime() - validationStarted;

        // Freezing comes last, so a failed validation leaves the registries and the bus unfrozen.
        packets.freeze();
        serializers.freeze();
        events.freeze();

        long totalNanos = System.nanoTime() - started;
        BootstrapReport report = new BootstrapReport(
                packets.size(),
                serializers.size(),
                compiler.size(),
                events.listenerCount(),
                events.handlerCount(),
                registrationNanos,
                compilationNanos,
                validationNanos,
                totalNanos
        );
        logger.info(LogCategory.BOOTSTRAP, "Ready: " + report.packets() + " packets, "
                + report.eventHandlers() + " handlers, " + report.serializableTypes()
                + " codec plans in " + String.format("%.2f", report.totalMillis()) + " ms; runtime reflection disabled");
        return new BootstrapArtifacts(events, binarySerializer, report);
    }
}

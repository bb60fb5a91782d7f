/*
 * Immutable record of one compiled handler: its owning listener, the invoker, the declared event
 * type, an optional packet filter, the priority, the cancellation rule and a class#method label
 * used in error messages.
 */
package de.brilanix.pulsar.internal.event;

import de.brilanix.pulsar.event.Event;
import de.brilanix.pulsar.event.EventPriority;
import de.brilanix.pulsar.event.Listener;
import de.brilanix.pulsar.event.packet.PacketReceiveEvent;
import de.brilanix.pulsar.packet.Packet;

record RegisteredHandler(Listener listener,
                         EventInvoker invoker,
                         Class<? extends Event> eventType,
                         Class<? extends Packet> packetFilter,
                         EventPriority priority,
                         boolean ignoreCancelled,
                         String source) {

    /**
     * A null filter accepts every event; otherwise only a PacketReceiveEvent whose packet is an
     * instance of the filter passes, and any other event is rejected.
     */
    boolean acceptsPacket(Event event) {
        if (packetFilter == null) {
            return true;
        }
        if (event instanceof PacketReceiveEvent<?> packetEvent) {
            return packetFilter.isInstance(packetEvent.packet());
        }
        return false;
    }
}

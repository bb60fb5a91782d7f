package de.brilanix.pulsar.packet;

/**
 * An object sent between two Pulsar peers.
 */
public interface Packet {
}

/*
 * Six priority constants, declared in order from LOWEST to MONITOR.
 */
package de.brilanix.pulsar.event;

public enum EventPriority {LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR}

/*
 * Callback that runs one compiled handler on an event and lets any Throwable reach the caller.
 */
package de.brilanix.pulsar.internal.event;

import de.brilanix.pulsar.event.Event;

@FunctionalInterface
interface EventInvoker {
    void invoke(Event event) throws Throwable;
}

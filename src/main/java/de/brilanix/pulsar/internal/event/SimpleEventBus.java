/*
 * Event bus that compiles annotated listener methods into method-handle invokers and dispatches
 * events to them in priority order. register checks each @EventHandler method, binds it to the
 * listener and appends a RegisteredHandler; it then sorts the handler list and drops every cached
 * per-class dispatch array. fire gets, through a ClassValue, the handlers whose declared type is a
 * supertype of the event's class and calls them in turn. After freeze, register and unregister
 * throw, while fire keeps working.
 */
package de.brilanix.pulsar.internal.event;

import de.brilanix.pulsar.event.Cancellable;
import de.brilanix.pulsar.event.Event;
import de.brilanix.pulsar.event.EventBus;
import de.brilanix.pulsar.event.EventHandler;
import de.brilanix.pulsar.event.Listener;
import de.brilanix.pulsar.event.packet.PacketReceiveEvent;
import de.brilanix.pulsar.logging.LogCategory;
import de.brilanix.pulsar.logging.NoOpPulsarLogger;
import de.brilanix.pulsar.logging.PulsarLogger;
import de.brilanix.pulsar.packet.Packet;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SimpleEventBus implements EventBus {
    /**
     * Sorted by priority after each register; CopyOnWriteArrayList lets the dispatch cache stream
     * a stable snapshot while a register or unregister changes the list.
     */
    private final List<RegisteredHandler> handlers = new CopyOnWriteArrayList<>();
    /**
     * Listeners currently registered, used for listenerCount and the freeze log; only touched
     * inside the synchronized methods.
     */
    private final Set<Listener> listeners = new LinkedHashSet<>();
    /**
     * Concrete packet classes named by handler filters; rebuilt from the handler list whenever a
     * listener is removed.
     */
    private final Set<Class<? extends Packet>> packetTypes = new LinkedHashSet<>();
    private final PulsarLogger logger;
    /**
     * Every event class whose dispatch array has been computed, so register and unregister know
     * which ClassValue entries to invalidate, since ClassValue cannot list its entries.
     */
    private final Set<Class<?>> dispatched = ConcurrentHashMap.newKeySet();
    private final ClassValue<RegisteredHandler[]> dispatch = new ClassValue<>() {
        @Override
        protected RegisteredHandler[] computeValue(Class<?> type) {
            // Recording the class here is what lets the later dispatch::remove calls reach this
            // entry.
            dispatched.add(type);
            // Example: a handler declared for Event matches every event class, while one declared
            // for PacketReceiveEvent matches only that class and its subclasses; the array keeps
            // the list's priority order.
            return handlers.stream()
                    .filter(handler -> handler.eventType().isAssignableFrom(type))
                    .toArray(RegisteredHandler[]::new);
        }
    };
    /**
     * Volatile so frozen() sees the value set by freeze without taking the lock.
     */
    private volatile boolean frozen;

    public SimpleEventBus() {
        this(NoOpPulsarLogger.INSTANCE);
    }

    public SimpleEventBus(PulsarLogger logger) {
        this.logger = logger;
    }

    @Override
    public synchronized void register(Listener listener) {
        ensureMutable();
        if (listener == null) throw new IllegalArgumentException("Listener must not be null");
        // Removing any earlier handlers of this same listener first makes a second register call
        // replace them instead of duplicating each handler.
        unregisterInternal(listener);

        MethodHandles.Lookup lookup = MethodHandles.lookup();
        try {
            // Only methods declared on the listener's own class are scanned; inherited
            // @EventHandler methods are not picked up.
            for (Method method : listener.getClass().getDeclaredMethods()) {
                EventHandler annotation = method.getAnnotation(EventHandler.class);
                if (annotation == null) continue;
                if (method.getParameterCount() != 1) {
                    throw new IllegalArgumentException("@EventHandler method must have exactly one parameter: " + method);
                }
                if (method.getReturnType() != void.class) {
                    throw new IllegalArgumentException("@EventHandler method must return void: " + method);
                }
                Class<?> parameterType = method.getParameterTypes()[0];
                if (!Event.class.isAssignableFrom(parameterType)) {
                    throw new IllegalArgumentException("@EventHandler parameter must implement Event: " + method);
                }
                // trySetAccessible lets unreflect below work on private or package-private handler
                // methods.
                if (!method.trySetAccessible()) {
                    throw new IllegalArgumentException("Cannot access @EventHandler method: " + method);
                }
                Class<? extends Packet> packetFilter = resolvePacketFilter(method, parameterType);
                if (packetFilter != null) packetTypes.add(packetFilter);
                try {
                    // Binding the listener and widening the parameter to Event gives every handle
                    // the shape (Event)void; the cast back to the real parameter type happens
                    // inside the handle, and dispatch only offers events assignable to it.
                    MethodHandle handle = lookup.unreflect(method)
                            .bindTo(listener)
                            .asType(MethodType.methodType(void.class, Event.class));
                    EventInvoker invoker = event -> handle.invoke(event);
                    handlers.add(new RegisteredHandler(
                            listener,
                            invoker,
                            parameterType.asSubclass(Event.class),
                            packetFilter,
                            annotation.priority(),
                            annotation.ignoreCancelled(),
                            listener.getClass().getName() + '#' + method.getName()));
                } catch (IllegalAccessException exception) {
                    throw new IllegalArgumentException("Cannot compile @EventHandler method: " + method, exception);
                }
                logger.debug(LogCategory.EVENT, "Compiled event handler "
                        + listener.getClass().getName() + '#' + method.getName() + '(' + parameterType.getSimpleName() + ')');
            }
        } catch (RuntimeException exception) {
            // A failure part way through removes the handlers already added for this listener, so
            // a rejected listener leaves no partial registration; the frozen check in unregister
            // passes because it was already checked above.
            unregister(listener);
            throw exception;
        }
        // A listener with no annotated methods is still counted as registered.
        listeners.add(listener);
        // The sort is stable, so handlers of equal priority keep the order in which they were
        // added.
        handlers.sort(Comparator.comparing(RegisteredHandler::priority));
        // Invalidating after the sort makes the next fire for each class rebuild its array from
        // the new, ordered list.
        dispatched.forEach(dispatch::remove);
    }

    @Override
    public synchronized void unregister(Listener listener) {
        ensureMutable();
        unregisterInternal(listener);
        dispatched.forEach(dispatch::remove);
    }

    @Override
    public <T extends Event> T fire(T event) {
        for (RegisteredHandler handler : dispatch.get(event.getClass())) {
            // Checked for each handler, so if an earlier handler cancels the event, later
            // ignoreCancelled handlers are skipped.
            if (handler.ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.cancelled()) continue;
            if (!handler.acceptsPacket(event)) continue;
            try {
                handler.invoker().invoke(event);
            } catch (Throwable throwable) {
                // The first failing handler ends dispatch: later handlers are not called, and the
                // cause is wrapped with the event class and the handler label.
                throw new EventDispatchException("Failed to dispatch "
                        + event.getClass().getName() + " to " + handler.source(), throwable);
            }
        }
        return event;
    }

    /**
     * One-way: nothing resets frozen, so registration stays closed for the life of this bus.
     */
    public synchronized void freeze() {
        frozen = true;
        logger.debug(LogCategory.EVENT, "Event registry frozen with "
                + handlers.size() + " handlers from " + listeners.size() + " listeners");
    }

    public boolean frozen() {
        return frozen;
    }

    public int handlerCount() {
        return handlers.size();
    }

    public int listenerCount() {
        return listeners.size();
    }

    public Collection<Class<? extends Packet>> packetTypes() {
        // Returns a copy, so later changes to the set do not show through to callers.
        return List.copyOf(packetTypes);
    }

    private void unregisterInternal(Listener listener) {
        // Removes by identity, not equals, so only handlers bound to this exact listener instance
        // are dropped.
        handlers.removeIf(handler -> handler.listener() == listener);
        listeners.remove(listener);
        rebuildPacketTypes();
    }

    /**
     * Rebuilt from scratch because another listener may still filter on the same packet class.
     */
    private void rebuildPacketTypes() {
        packetTypes.clear();
        handlers.forEach(handler -> {
            if (handler.packetFilter() != null) packetTypes.add(handler.packetFilter());
        });
    }

    /**
     * Example: a parameter declared as PacketReceiveEvent<P> for a concrete Packet class P yields
     * P as the filter, while a raw PacketReceiveEvent or PacketReceiveEvent<?> yields null, which
     * accepts every packet.
     */
    private Class<? extends Packet> resolvePacketFilter(Method method, Class<?> parameterType) {
        // Only an exact PacketReceiveEvent parameter is inspected; subclasses get no filter.
        if (parameterType != PacketReceiveEvent.class) return null;
        Type generic = method.getGenericParameterTypes()[0];
        if (!(generic instanceof ParameterizedType parameterized)) return null;
        Type packetType = parameterized.getActualTypeArguments()[0];
        // A wildcard or type variable is not a Class, so it falls through to null.
        if (packetType instanceof Class<?> type && Packet.class.isAssignableFrom(type)) {
            return type.asSubclass(Packet.class);
        }
        return null;
    }

    private void ensureMutable() {
        if (frozen) throw new IllegalStateException(
                "Pulsar event registry is frozen. Register reflective listeners with the builder before start/connect.");
    }
}

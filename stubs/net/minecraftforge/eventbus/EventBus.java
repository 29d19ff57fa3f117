/*
 * Stand-in of Minecraft Forge's EventBus, for running the mod here without the game.
 */
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import net.jodah.typetools.TypeResolver;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * The bus behind {@link IEventBus}: a list of listeners, each with an event type, a priority and
 * whether it receives canceled events. Posting calls them HIGHEST to LOWEST, in registration order
 * within one priority; a listener for a class also receives its subclasses.
 */
public class EventBus implements IEventBus {

    /** One registered listener. */
    private record Listener(Class<?> type, EventPriority priority, boolean receiveCanceled,
                            long order, Consumer<Event> call) {
    }

    private final String name;
    private final List<Listener> listeners = new ArrayList<>();
    private Listener[] sorted = new Listener[0];
    private long counter;

    /** A bus with a name used in error messages. */
    public EventBus(String name) {
        this.name = name;
    }

    @Override
    public void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> start = statics ? (Class<?>) target : target.getClass();
        for (Class<?> c = start; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                SubscribeEvent sub = m.getAnnotation(SubscribeEvent.class);
                if (sub == null) {
                    continue;
                }
                if (Modifier.isStatic(m.getModifiers()) != statics) {
                    throw new IllegalArgumentException("@SubscribeEvent method " + m + (statics
                            ? " must be static: register() was given a class"
                            : " must not be static: register() was given an instance"));
                }
                Class<?>[] params = m.getParameterTypes();
                if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                    throw new IllegalArgumentException("Method " + m + " has @SubscribeEvent but does not take "
                            + "exactly one Event argument");
                }
                m.setAccessible(true);
                Object receiver = statics ? null : target;
                add(params[0], sub.priority(), sub.receiveCanceled(), event -> invoke(m, receiver, event));
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> consumer) {
        Class<?> type = TypeResolver.resolveRawArgument(Consumer.class, consumer.getClass());
        if (type == TypeResolver.Unknown.class || !Event.class.isAssignableFrom(type)) {
            throw new IllegalStateException("Could not read the event type of listener " + consumer);
        }
        add(type, EventPriority.NORMAL, false, event -> ((Consumer<Event>) consumer).accept(event));
    }

    @Override
    public boolean post(Event event) {
        // Unlike Forge's bus, which has a shut-down state in which post delivers nothing and
        // returns false until start() is called, this stub has no such state, so every post
        // reaches the listeners from the moment they are added.
        Listener[] now;
        synchronized (this) {
            now = sorted;
        }
        for (Listener l : now) {
            if (!l.type().isInstance(event)) {
                continue;
            }
            if (event.isCanceled() && !l.receiveCanceled()) {
                continue;
            }
            l.call().accept(event);
        }
        return event.isCanceled();
    }

    /** Adds one listener and re-sorts the snapshot that posts read. */
    private synchronized void add(Class<?> type, EventPriority priority, boolean receiveCanceled,
                                  Consumer<Event> call) {
        listeners.add(new Listener(type, priority, receiveCanceled, counter++, call));
        List<Listener> copy = new ArrayList<>(listeners);
        copy.sort(Comparator.comparing(Listener::priority).thenComparingLong(Listener::order));
        sorted = copy.toArray(new Listener[0]);
    }

    /** Calls a listener method, passing its own exceptions through unwrapped. */
    private void invoke(Method m, Object receiver, Event event) {
        try {
            m.invoke(receiver, event);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException re) {
                throw re;
            }
            if (cause instanceof Error err) {
                throw err;
            }
            throw new RuntimeException("Listener " + m + " on bus " + name + " failed", cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot call listener " + m + " on bus " + name, e);
        }
    }
}

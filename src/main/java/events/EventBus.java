/*
 * Keeps a list of subscriptions, each holding a name or null for all names, plus the last sticky
 * event per name. dispatch stores a sticky event first. It then walks a snapshot of the
 * subscriptions, so listeners may add or remove subscriptions while handling an event. A
 * subscription removed during the walk is skipped, and one added during it starts receiving from
 * the next dispatch. An Event's name is also returned as its type and id, and its sender as its
 * target.
 */
package events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Named events the actors of a landscape send each other. A listener subscribes to event names;
 * a sticky event is also handed to listeners that subscribe to its name later.
 */
public class EventBus {

    public interface EventListener {
        void onEvent(Object event);
    }

    public interface Listener extends EventListener {
    }

    public static class Event {
        private final String name;
        private final Object sender;
        private final Object value;
        private final boolean sticky;

        public Event(String name, Object sender) {
            this(name, sender, null, false);
        }

        public Event(String name, Object sender, Object value) {
            this(name, sender, value, false);
        }

        public Event(String name, Object sender, Object value, boolean sticky) {
            this.name = name;
            this.sender = sender;
            this.value = value;
            this.sticky = sticky;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return name;
        }

        public String getId() {
            return name;
        }

        public Object getSender() {
            return sender;
        }

        public Object getTarget() {
            return sender;
        }

        public Object getValue() {
            return value;
        }

        public boolean isSticky() {
            return sticky;
        }

        @Override
        public String toString() {
            return "EventBus.Event(name=" + name + ", value=" + value + ")";
        }
    }

    /**
     * Kept in subscription order. A listener added twice is called twice for each matching event,
     * and so is one subscribed both by name and to all names.
     */
    private final List<Subscription> subscriptions = new ArrayList<>();
    /**
     * Holds one event per name; a newer sticky event with the same name replaces the older one.
     */
    private final Map<String, Event> stickyEvents = new HashMap<>();

    /**
     * The listener receives events of every name.
     */
    public void addListener(EventListener listener) {
        // A subscription to all names is not handed any stored sticky events.
        subscriptions.add(new Subscription(null, listener));
    }

    public void addListener(String name, EventListener listener) {
        subscriptions.add(new Subscription(name, listener));
        // The replay happens at once inside this call, after the subscription is stored, so a
        // listener that dispatches from inside the replay is already subscribed.
        Event sticky = stickyEvents.get(name);
        if (sticky != null) {
            listener.onEvent(sticky);
        }
    }

    public void addEventListener(String name, EventListener listener) {
        addListener(name, listener);
    }

    /**
     * Removes every subscription of the listener.
     */
    public void removeListener(EventListener listener) {
        // Walks backwards so that removing by index does not skip the entry that follows.
        // Listeners are matched by identity.
        for (int i = subscriptions.size() - 1; i >= 0; i--) {
            if (subscriptions.get(i).listener == listener) {
                subscriptions.remove(i);
            }
        }
    }

    public void dispatch(Event event) {
        if (event.isSticky()) {
            // The event is stored before delivery, so a listener that subscribes to this name
            // during the dispatch gets it replayed.
            stickyEvents.put(event.getName(), event);
        }
        for (Subscription subscription : new ArrayList<>(subscriptions)) {
            // Subscription has no equals override, so contains matches the same object only; this
            // skips exactly the subscriptions removed during this walk.
            if (!subscriptions.contains(subscription)) {
                continue;
            }
            // An event with a null name reaches only subscriptions to all names, since
            // equals(null) is false.
            if (subscription.name == null || subscription.name.equals(event.getName())) {
                subscription.listener.onEvent(event);
            }
        }
    }

    /**
     * Drops the sticky event of this name, so later listeners no longer receive it.
     */
    public void cancel(String name) {
        stickyEvents.remove(name);
    }

    private static class Subscription {
        final String name;
        final EventListener listener;

        Subscription(String name, EventListener listener) {
            this.name = name;
            this.listener = listener;
        }
    }
}

// Stand-in for the Bukkit API (no registry serves Paper): plug-ins by name and the event bus, handlers run by priority.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public class PluginManager {
    private record Registration(Class<? extends Event> type, Listener listener, EventPriority priority,
                                boolean ignoreCancelled, EventExecutor executor, Plugin plugin) {}

    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Registration> handlers = new CopyOnWriteArrayList<>();

    /** Host hook: makes a plug-in known by its name. */
    public void addPlugin(Plugin plugin) { plugins.put(plugin.getName(), plugin); }

    public Plugin getPlugin(String name) { return plugins.get(name); }

    @SuppressWarnings("unchecked")
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned; Bukkit also finds the listener class's own non-public
        // handlers.
        for (Method m : listener.getClass().getMethods()) {
            EventHandler h = m.getAnnotation(EventHandler.class);
            if (h == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            m.setAccessible(true);
            handlers.add(new Registration((Class<? extends Event>) m.getParameterTypes()[0], listener, h.priority(),
                    h.ignoreCancelled(), (l, e) -> m.invoke(l, e), plugin));
        }
    }

    public void registerEvent(Class<? extends Event> type, Listener listener, EventPriority priority,
                              EventExecutor executor, Plugin plugin) {
        handlers.add(new Registration(type, listener, priority, false, executor, plugin));
    }

    /** Host hook: drops every handler of a plug-in, as disabling it does. */
    public void unregisterAll(Plugin plugin) { handlers.removeIf(r -> r.plugin() == plugin); }

    public void callEvent(Event event) {
        List<Registration> matching = new ArrayList<>();
        for (Registration r : handlers) {
            // Subclasses match too, so PlayerMoveEvent handlers also get PlayerTeleportEvent,
            // which Bukkit keeps on its own handler list.
            if (r.type().isInstance(event)) matching.add(r);
        }
        matching.sort(Comparator.comparing(Registration::priority));
        for (Registration r : matching) {
            if (r.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                r.executor().execute(r.listener(), event);
            } catch (Exception e) {
                r.plugin().getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + r.plugin().getName(), e);
            }
        }
    }
}

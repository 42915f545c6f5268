// Stand-in for Paper's API: registers listeners' @EventHandler methods and calls those that take an event.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private final List<Map.Entry<Listener, Method>> handlers = new ArrayList<>();

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method m : listener.getClass().getMethods()) {
            // Ignores the plugin argument, EventPriority and ignoreCancelled, and finds public
            // methods only; Bukkit also registers non-public handlers and calls them in priority
            // order rather than registration order.
            if (m.isAnnotationPresent(EventHandler.class) && m.getParameterCount() == 1) handlers.add(Map.entry(listener, m));
        }
    }

    public void callEvent(Event event) {
        for (Map.Entry<Listener, Method> h : handlers) {
            if (!h.getValue().getParameterTypes()[0].isInstance(event)) continue;
            try {
                h.getValue().invoke(h.getKey(), event);
            } catch (InvocationTargetException e) {
                e.getCause().printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }
}

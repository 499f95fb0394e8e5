// Stand-in for the Bukkit API: hands each event to the listeners' @EventHandler methods.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public class PluginManager {
    private record Handler(EventPriority priority, Listener listener, Method method) {}

    private final List<Handler> handlers = new ArrayList<>();

    /**
     * The plugin argument is ignored, while Bukkit ties each handler to its plug-in.
     */
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler != null) handlers.add(new Handler(handler.priority(), listener, method));
        }
        handlers.sort(Comparator.comparing(Handler::priority));
    }

    /** Calls each handler that takes this event, LOWEST priority first, and returns the event. */
    public <T extends Event> T callEvent(T event) {
        for (Handler handler : handlers) {
            // Any event that is an instance of the parameter type matches.
            if (!handler.method().getParameterTypes()[0].isInstance(event)) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (ReflectiveOperationException e) {
                Logger.getLogger("Server").log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName(), e);
            }
        }
        return event;
    }
}

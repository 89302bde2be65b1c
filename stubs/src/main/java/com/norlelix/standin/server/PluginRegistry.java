/* Stand-in for the Paper server's plug-in manager and services manager: plug-ins by name, @EventHandler
   registration and event calls in priority order, service registrations. */
package com.norlelix.standin.server;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.*;
import java.util.concurrent.*;
import java.util.logging.Level;
import org.bukkit.event.*;
import org.bukkit.plugin.*;

final class PluginRegistry implements PluginManager, ServicesManager {
    private record Handler(Plugin plugin, Listener listener, Method method, EventPriority priority, boolean ignoreCancelled) { }
    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private final Map<Class<?>, RegisteredServiceProvider<?>> services = new ConcurrentHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final HandlerList handlerList = new HandlerList() {
        @Override public void unregister(Plugin plugin) { handlers.removeIf(h -> h.plugin == plugin); }
    };
    private final StandInServer server;
    PluginRegistry(StandInServer server) { this.server = server; }
    void add(Plugin plugin) { plugins.put(plugin.getName(), plugin); }
    @Override public Plugin getPlugin(String name) { return plugins.get(name); }

    /** Registers the listener's public methods annotated @EventHandler that take one Event subtype. */
    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only the listener's public methods, inherited ones included, are scanned here, so a
        // private or package-private @EventHandler method is never registered, whereas Bukkit also
        // registers the class's own non-public handler methods.
        for (Method m : listener.getClass().getMethods()) {
            EventHandler h = m.getAnnotation(EventHandler.class);
            if (h != null && !m.isBridge() && m.getParameterCount() == 1 && Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                m.setAccessible(true);
                handlers.add(new Handler(plugin, listener, m, h.priority(), h.ignoreCancelled()));
            }
        }
    }

    /** Runs the handlers from LOWEST to MONITOR (skipping cancelled events for ignoreCancelled ones); a failing
     *  handler is logged and the others still run. */
    @Override
    public void callEvent(Event event) {
        for (Handler h : handlers.stream().sorted(Comparator.comparing(Handler::priority)).toList()) {
            if (!h.method.getParameterTypes()[0].isInstance(event)
                    || h.ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) {
                continue;
            }
            try {
                h.method.invoke(h.listener, event);
            } catch (Exception e) {
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to "
                        + h.plugin.getDescription().getFullName(), e instanceof InvocationTargetException x ? x.getCause() : e);
            }
        }
    }

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // Each registration replaces the previous provider of that service, whatever its priority,
        // and getRegistration returns the last one registered; Bukkit keeps every provider and
        // answers with the highest-priority one.
        services.put(service, new RegisteredServiceProvider<>(service, provider, priority, plugin));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) services.get(service);
    }
}

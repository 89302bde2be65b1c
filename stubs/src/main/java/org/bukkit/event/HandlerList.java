/* Stand-in for Bukkit's HandlerList: unregistering a plug-in's handlers (the stand-in server's registry overrides unregister). */
package org.bukkit.event;

import java.util.*;
import org.bukkit.plugin.Plugin;

public class HandlerList {
    private static final Set<HandlerList> ALL = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    public HandlerList() { ALL.add(this); }

    /** Removes the plug-in's handlers from this list. */
    public void unregister(Plugin plugin) { }

    public static void unregisterAll(Plugin plugin) {
        synchronized (ALL) {
            ALL.forEach(h -> h.unregister(plugin));
        }
    }
}

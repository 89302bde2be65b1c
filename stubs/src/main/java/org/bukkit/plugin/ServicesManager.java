/* Stand-in for Bukkit's ServicesManager (only what this project calls). */
package org.bukkit.plugin;

public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);

    /** The registration for service, or null. */
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
}

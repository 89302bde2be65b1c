/* Stand-in for Bukkit's Configuration (only what this project calls). */
package org.bukkit.configuration;

public interface Configuration {
    /** The value at a dotted path ("api.url"), or null. */
    Object get(String path);
}

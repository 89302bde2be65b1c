/* Stand-in for Bukkit's Advancement (only what this project calls). */
package org.bukkit.advancement;

import org.bukkit.NamespacedKey;

public interface Advancement { NamespacedKey getKey(); }

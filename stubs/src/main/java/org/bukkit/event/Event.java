/* Stand-in for Bukkit's Event (only what this project calls). */
package org.bukkit.event;

public abstract class Event {
    public Event() { }

    /** Stand-in: the flag is not kept. */
    public Event(boolean isAsync) { }
}

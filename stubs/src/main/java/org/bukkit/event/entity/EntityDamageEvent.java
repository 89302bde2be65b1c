/* Stand-in for Bukkit's EntityDamageEvent (only what this project calls). */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

/**
 * Keeps only the cause; Bukkit's event also stores the entity and damage.
 */
public class EntityDamageEvent extends Event {
    private final DamageCause cause;
    public EntityDamageEvent(Entity damagee, DamageCause cause, double damage) { this.cause = cause; }
    public DamageCause getCause() { return cause; }

    public enum DamageCause {
        CONTACT, ENTITY_ATTACK, ENTITY_EXPLOSION, PROJECTILE, SUFFOCATION, FALL, FIRE, FIRE_TICK, LAVA, DROWNING,
        BLOCK_EXPLOSION, VOID, LIGHTNING, STARVATION, POISON, MAGIC, WITHER, FREEZE, KILL, CUSTOM
    }
}

/* Stand-in for Bukkit's EntityType: a handful of common entity types. */
package org.bukkit.entity;

public enum EntityType {
    PLAYER, VILLAGER, WANDERING_TRADER, ZOMBIE, SKELETON, CREEPER, SPIDER, ENDERMAN, WITCH, COW, PIG, SHEEP,
    CHICKEN, WOLF, CAT, HORSE, IRON_GOLEM, ARMOR_STAND
}

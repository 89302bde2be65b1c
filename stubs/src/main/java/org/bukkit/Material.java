/* Stand-in for Bukkit's Material: a handful of common block materials. */
package org.bukkit;

public enum Material {
    AIR, STONE, GRANITE, DIRT, GRASS_BLOCK, COBBLESTONE, OAK_LOG, OAK_PLANKS, OAK_LEAVES, SAND, GRAVEL, GLASS,
    COAL_ORE, IRON_ORE, GOLD_ORE, DIAMOND_ORE, OBSIDIAN, TORCH, CRAFTING_TABLE, FURNACE, CHEST, TNT,
    NETHERRACK, END_STONE
}

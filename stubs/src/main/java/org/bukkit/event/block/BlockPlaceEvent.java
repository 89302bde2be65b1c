/* Stand-in for Bukkit's BlockPlaceEvent (only what this project calls).
   The constructor is reduced (the real one also takes the replaced state, the item, the hand...). */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class BlockPlaceEvent extends Event implements Cancellable {
    private final Block placed;
    private final Player player;
    private boolean cancel;

    public BlockPlaceEvent(Block placedBlock, Player thePlayer) {
        this.placed = placedBlock;
        this.player = thePlayer;
    }

    public Block getBlock() { return placed; }
    public Block getBlockPlaced() { return placed; }
    public Player getPlayer() { return player; }
    @Override public boolean isCancelled() { return cancel; }
    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
}

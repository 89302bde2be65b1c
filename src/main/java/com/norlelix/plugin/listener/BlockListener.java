package com.norlelix.plugin.listener;

import com.norlelix.plugin.collector.MilestoneTracker;
import com.norlelix.plugin.phonehome.EventFactory;
import com.norlelix.plugin.phonehome.PhoneHomeClient;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;

/**
 * Pose/casse de blocs : on <b>agrège localement</b> (compteur par joueur/poser-casser/matériau/monde)
 * et on n'émet qu'un event {@code block} avec {@code count} au flush.
 */
public final class BlockListener implements Listener {

    private final PhoneHomeClient client;
    private final MilestoneTracker milestones;
    /**
     * There is one counter per player, place-or-break, material and world. LongAdder entries let
     * increments continue while flush reads and resets them.
     */
    private final ConcurrentHashMap<Key, LongAdder> counters = new ConcurrentHashMap<>();

    public BlockListener(PhoneHomeClient client, MilestoneTracker milestones) {
        this.client = client;
        this.milestones = milestones;
    }

    /**
     * MONITOR with ignoreCancelled counts only placements that survived every other listener.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        Player player = event.getPlayer();
        count(player.getUniqueId(), true, event.getBlockPlaced().getType().name(), event.getBlock().getWorld().getName());
        // first_block is recorded on every placement and every break under the same milestone
        // name.
        milestones.record(player.getUniqueId(), "first_block");
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        count(player.getUniqueId(), false, event.getBlock().getType().name(), event.getBlock().getWorld().getName());
        milestones.record(player.getUniqueId(), "first_block");
    }

    private void count(UUID uuid, boolean placed, String material, String world) {
        // The increment happens under the key's lock, so flush cannot remove the adder in between.
        counters.compute(new Key(uuid, placed, material, world), (k, adder) -> {
            LongAdder a = adder != null ? adder : new LongAdder();
            a.increment();
            return a;
        });
    }

    /** Émet et remet à zéro les compteurs; les compteurs vides sont retirés. */
    public void flush() {
        for (Map.Entry<Key, LongAdder> entry : counters.entrySet()) {
            LongAdder adder = entry.getValue();
            // Example: five STONE breaks by one player in one world between two flushes give one
            // block event with count 5.
            long n = adder.sum();
            // A key with no activity since the last flush is removed, only while the same adder is
            // still mapped and still at zero under the key's lock.
            if (n <= 0) {
                counters.computeIfPresent(entry.getKey(), (k, a) -> a == adder && a.sum() <= 0 ? null : a);
                continue;
            }
            // Soustraire ce qui a été lu : les incréments concurrents sont conservés.
            adder.add(-n);
            Key k = entry.getKey();
            client.enqueue(EventFactory.block(k.uuid, k.placed, k.material, k.world, n));
        }
    }

    private static final class Key {
        private final UUID uuid;
        private final boolean placed;
        private final String material;
        private final String world;

        private Key(UUID uuid, boolean placed, String material, String world) {
            this.uuid = uuid;
            this.placed = placed;
            this.material = material;
            this.world = world;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Key k)) return false;
            // uuid is compared with equals. material and world go through Objects.equals, which
            // accepts nulls.
            return placed == k.placed && uuid.equals(k.uuid)
                    && Objects.equals(material, k.material) && Objects.equals(world, k.world);
        }

        @Override
        public int hashCode() {
            return Objects.hash(uuid, placed, material, world);
        }
    }
}

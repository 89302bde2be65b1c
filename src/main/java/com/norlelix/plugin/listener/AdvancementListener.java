/*
 * Forwards each completed advancement to the phone-home client as one event carrying the player's
 * UUID and the advancement key as text, with no state and no filtering.
 */
package com.norlelix.plugin.listener;

import com.norlelix.plugin.phonehome.EventFactory;
import com.norlelix.plugin.phonehome.PhoneHomeClient;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;

/** Progres : un event par advancement obtenu, identifie par sa cle (ex. minecraft:story/mine_stone). */
public final class AdvancementListener implements Listener {

    private final PhoneHomeClient client;

    public AdvancementListener(PhoneHomeClient client) {
        this.client = client;
    }

    /**
     * MONITOR priority runs after the other listeners, and the handler only reads the event.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onAdvancement(PlayerAdvancementDoneEvent event) {
        client.enqueue(EventFactory.advancement(event.getPlayer().getUniqueId(),
                event.getAdvancement().getKey().toString()));
    }
}

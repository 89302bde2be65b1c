/*
 * Turns each chat message that is not cancelled into a counters-only event by flattening the
 * Adventure component to plain text, measuring its length and counting '@' characters, then
 * discarding the text. The first_chat milestone is recorded afterwards for the same player.
 * AsyncChatEvent can fire off the main server thread, so the client and milestone tracker are
 * called from that thread.
 */
package com.norlelix.plugin.listener;

import com.norlelix.plugin.collector.MilestoneTracker;
import com.norlelix.plugin.phonehome.EventFactory;
import com.norlelix.plugin.phonehome.PhoneHomeClient;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.UUID;

import net.kyori.adventure.text.flattener.ComponentFlattener;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * Chat (API Adventure). Ne transmet <b>aucun</b> texte : le message est aplati en texte
 * uniquement pour compter la longueur et les mentions {@code @}, puis jeté. Seuls des
 * compteurs sont envoyés.
 */
public final class ChatListener implements Listener {

    private final PhoneHomeClient client;
    private final MilestoneTracker milestones;

    public ChatListener(PhoneHomeClient client, MilestoneTracker milestones) {
        this.client = client;
        this.milestones = milestones;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        StringBuilder plain = new StringBuilder();
        // Length is counted in UTF-16 chars after flattening, so "hi @bob" gives length 7 and one
        // mention.
        ComponentFlattener.basic().flatten(event.message(), plain::append);
        client.enqueue(EventFactory.chatMessage(uuid, plain.length(), countMentions(plain)));
        milestones.record(uuid, "first_chat");
    }

    private static int countMentions(CharSequence text) {
        int mentions = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '@') {
                mentions++;
            }
        }
        return mentions;
    }
}

// Part of the stand-in for the game server API: sends a player a notification.
package com.hypixel.hytale.server.core.util;

import com.hypixel.hytale.protocol.ItemWithAllMetadata;
import com.hypixel.hytale.protocol.packets.interface_.Notification;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.io.PacketHandler;

public final class NotificationUtil {
    private NotificationUtil() {
    }

    public static void sendNotification(PacketHandler handler, Message message, Message secondaryMessage, ItemWithAllMetadata item) {
        handler.write(new Notification(message.getFormattedMessage(),
                secondaryMessage == null ? null : secondaryMessage.getFormattedMessage(), item));
    }
}

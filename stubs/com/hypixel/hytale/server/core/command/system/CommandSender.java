// Part of the stand-in for the game server API: who typed a command.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;

public interface CommandSender {
    void sendMessage(Message message);
}

// Part of the stand-in for the game server API: a message as sent to a client.
package com.hypixel.hytale.protocol;

import java.util.Map;

public class FormattedMessage {
    public String rawText;
    public String messageId;
    public Map<String, FormattedMessage> params;

    @Override
    public String toString() { return rawText != null ? rawText : messageId; }
}

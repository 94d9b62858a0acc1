// Part of the stand-in for the game server API: a chat/UI message, raw text or a translation key with parameters.
package com.hypixel.hytale.server.core;

import com.hypixel.hytale.protocol.FormattedMessage;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Message {
    private static final Map<String, String> TRANSLATIONS = new ConcurrentHashMap<>();
    private final String rawText;
    private final String messageId;
    private final Map<String, Message> params = new LinkedHashMap<>();

    private Message(String rawText, String messageId) {
        this.rawText = rawText;
        this.messageId = messageId;
    }

    public static Message raw(String text) { return new Message(text, null); }

    public static Message translation(String key) { return new Message(null, key); }

    public Message param(String name, Message value) {
        params.put(name, value);
        return this;
    }

    public Message param(String name, String value) { return param(name, raw(value)); }
    public Message param(String name, int value) { return param(name, raw(Integer.toString(value))); }
    public Message param(String name, long value) { return param(name, raw(Long.toString(value))); }
    public Message param(String name, double value) { return param(name, raw(Double.toString(value))); }
    public Message param(String name, boolean value) { return param(name, raw(Boolean.toString(value))); }

    public FormattedMessage getFormattedMessage() {
        FormattedMessage formatted = new FormattedMessage();
        formatted.rawText = rawText;
        formatted.messageId = messageId;
        Map<String, FormattedMessage> out = new LinkedHashMap<>();
        params.forEach((k, v) -> out.put(k, v.getFormattedMessage()));
        formatted.params = out;
        return formatted;
    }

    /** Adds translations, key to text with {param} placeholders (the host reads them from the packs' language files). */
    public static void addTranslations(Map<String, String> translations) {
        TRANSLATIONS.putAll(translations);
    }

    /** The text a player reads: raw text, or the translation (the key where none is known) with its parameters filled in. */
    public String toPlainText() {
        if (rawText != null) return rawText;
        String text = TRANSLATIONS.getOrDefault(messageId, messageId);
        for (Map.Entry<String, Message> param : params.entrySet()) {
            text = text.replace("{" + param.getKey() + "}", param.getValue().toPlainText());
        }
        if (!TRANSLATIONS.containsKey(messageId) && !params.isEmpty()) {
            StringBuilder out = new StringBuilder(text).append(" {");
            params.forEach((k, v) -> out.append(out.charAt(out.length() - 1) == '{' ? "" : ", ").append(k).append('=').append(v.toPlainText()));
            text = out.append('}').toString();
        }
        return text;
    }

    @Override
    public String toString() { return toPlainText(); }
}

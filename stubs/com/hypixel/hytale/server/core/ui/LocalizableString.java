// Part of the stand-in for the game server API: UI text, raw or by translation key.
package com.hypixel.hytale.server.core.ui;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public class LocalizableString {
    public static final BuilderCodec<LocalizableString> CODEC = BuilderCodec.builder(LocalizableString.class, LocalizableString::new)
            .append(new KeyedCodec<>("MessageId", Codec.STRING, true), (s, v) -> s.messageId = v, s -> s.messageId).add()
            .append(new KeyedCodec<>("RawText", Codec.STRING, true), (s, v) -> s.rawText = v, s -> s.rawText).add()
            .build();

    private String messageId;
    private String rawText;

    public static LocalizableString fromMessageId(String messageId) {
        LocalizableString s = new LocalizableString();
        s.messageId = messageId;
        return s;
    }

    public static LocalizableString fromString(String text) {
        LocalizableString s = new LocalizableString();
        s.rawText = text;
        return s;
    }

    @Override
    public String toString() { return rawText != null ? rawText : messageId; }
}

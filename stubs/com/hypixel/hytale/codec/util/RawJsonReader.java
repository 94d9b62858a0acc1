// Part of the stand-in for the game server API: a reader over JSON text that yields BSON values.
package com.hypixel.hytale.codec.util;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.logger.HytaleLogger;

import org.bson.BsonArray;
import org.bson.BsonBoolean;
import org.bson.BsonDocument;
import org.bson.BsonDouble;
import org.bson.BsonInt32;
import org.bson.BsonInt64;
import org.bson.BsonNull;
import org.bson.BsonString;
import org.bson.BsonValue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class RawJsonReader {
    private final String text;
    private int pos;

    public RawJsonReader(String text) {
        this.text = text;
    }

    /** Reads the file and decodes it with {@code codec}. */
    public static <T> T readSync(Path path, Codec<T> codec, HytaleLogger logger) throws IOException {
        RawJsonReader reader = new RawJsonReader(Files.readString(path, StandardCharsets.UTF_8));
        return codec.decodeJson(reader, new ExtraInfo());
    }

    /** Parses a whole JSON text into a BSON value. */
    public static BsonValue parse(String json) throws IOException {
        RawJsonReader reader = new RawJsonReader(json);
        BsonValue value = reader.readBsonValue();
        reader.consumeWhiteSpace();
        if (reader.peek() != -1) throw reader.error("Unexpected text after the value");
        return value;
    }

    private IOException error(String message) {
        return new IOException(message + " at offset " + pos);
    }

    public void consumeWhiteSpace() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
    }

    /** The next character, or -1 at the end. */
    public int peek() {
        return pos < text.length() ? text.charAt(pos) : -1;
    }

    public void expect(char c) throws IOException {
        consumeWhiteSpace();
        if (peek() != c) throw error("Expected '" + c + "'");
        pos++;
    }

    public boolean tryConsume(char c) {
        consumeWhiteSpace();
        if (peek() != c) return false;
        pos++;
        return true;
    }

    public String readString() throws IOException {
        expect('"');
        StringBuilder out = new StringBuilder();
        while (true) {
            if (pos >= text.length()) throw error("Unterminated string");
            char c = text.charAt(pos++);
            if (c == '"') return out.toString();
            if (c != '\\') {
                out.append(c);
                continue;
            }
            if (pos >= text.length()) throw error("Unterminated escape");
            char e = text.charAt(pos++);
            switch (e) {
                case 'n' -> out.append('\n');
                case 't' -> out.append('\t');
                case 'r' -> out.append('\r');
                case 'b' -> out.append('\b');
                case 'f' -> out.append('\f');
                case 'u' -> {
                    if (pos + 4 > text.length()) throw error("Bad unicode escape");
                    out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                    pos += 4;
                }
                default -> out.append(e);
            }
        }
    }

    private String readNumberText() throws IOException {
        consumeWhiteSpace();
        int start = pos;
        while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) pos++;
        if (start == pos) throw error("Expected a number");
        return text.substring(start, pos);
    }

    public double readDoubleValue() throws IOException {
        return Double.parseDouble(readNumberText());
    }

    private void expectWord(String word) throws IOException {
        if (!text.startsWith(word, pos)) throw error("Expected " + word);
        pos += word.length();
    }

    /** Reads the next JSON value of any kind. */
    public BsonValue readBsonValue() throws IOException {
        consumeWhiteSpace();
        int c = peek();
        switch (c) {
            case '{' -> {
                pos++;
                BsonDocument document = new BsonDocument();
                if (tryConsume('}')) return document;
                do {
                    consumeWhiteSpace();
                    String key = readString();
                    expect(':');
                    document.put(key, readBsonValue());
                } while (tryConsume(','));
                expect('}');
                return document;
            }
            case '[' -> {
                pos++;
                BsonArray array = new BsonArray();
                if (tryConsume(']')) return array;
                do {
                    array.add(readBsonValue());
                } while (tryConsume(','));
                expect(']');
                return array;
            }
            case '"' -> {
                return new BsonString(readString());
            }
            case 't' -> {
                expectWord("true");
                return BsonBoolean.TRUE;
            }
            case 'f' -> {
                expectWord("false");
                return BsonBoolean.FALSE;
            }
            case 'n' -> {
                expectWord("null");
                return BsonNull.VALUE;
            }
            case -1 -> throw error("Unexpected end of JSON");
            default -> {
                String number = readNumberText();
                if (number.contains(".") || number.contains("e") || number.contains("E")) {
                    return new BsonDouble(Double.parseDouble(number));
                }
                long value = Long.parseLong(number);
                return value == (int) value ? new BsonInt32((int) value) : new BsonInt64(value);
            }
        }
    }
}

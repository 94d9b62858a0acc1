// Part of the stand-in for the game server API: the schema of a number.
package com.hypixel.hytale.codec.schema.config;

public class NumberSchema extends Schema {
}

// Part of the stand-in for the game server API: context for building schemas.
package com.hypixel.hytale.codec.schema;

public class SchemaContext {
}

/*
 * Holds a leash distance with separate horizontal and vertical limits, each 20 unless set. Its
 * codec decodes either a single number, applied to both axes, or an object with Horizontal and
 * Vertical keys (X and Y as aliases), from both JSON and BSON. Encoding always writes the object
 * form with both axes. An axis missing from the object keeps the default.
 */
package com.evvoria.dungeonframework.features.familiars.asset;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.schema.SchemaContext;
import com.hypixel.hytale.codec.schema.config.NumberSchema;
import com.hypixel.hytale.codec.schema.config.Schema;
import com.hypixel.hytale.codec.util.RawJsonReader;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonDocument;
import org.bson.BsonDouble;
import org.bson.BsonValue;
import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

/**
 * A mutable pair with public fields. DungeonFrameworkFamiliarAsset copies these fields into its
 * own instance rather than keeping the decoded one.
 */
public final class MaxFollowDistance {
   public static final float DEFAULT = 20.0F;
   @Nonnull
   public static final Codec<MaxFollowDistance> CODEC = new MaxFollowDistanceCodec();
   public float horizontal;
   public float vertical;

   public MaxFollowDistance() {
      this(DEFAULT, DEFAULT);
   }

   public MaxFollowDistance(float horizontal, float vertical) {
      this.horizontal = horizontal;
      this.vertical = vertical;
   }

   private static final class MaxFollowDistanceCodec implements Codec<MaxFollowDistance> {
      @Override
      @NonNullDecl
      public MaxFollowDistance decodeJson(@Nonnull RawJsonReader reader, ExtraInfo extraInfo) throws IOException {
         reader.consumeWhiteSpace();
         // peek does not consume, so the '{' is still there for decodeObject to expect.
         int next = reader.peek();
         // A '{' selects the object form. Any other value is read as a single number applied to
         // both axes.
         if (next == '{') {
            return decodeObject(reader);
         } else {
            // A scalar such as 12 yields horizontal = vertical = 12.0f.
            float scalar = (float)reader.readDoubleValue();
            return new MaxFollowDistance(scalar, scalar);
         }
      }

      @Nonnull
      private static MaxFollowDistance decodeObject(@Nonnull RawJsonReader reader) throws IOException {
         reader.expect('{');
         float horizontal = DEFAULT;
         float vertical = DEFAULT;
         reader.consumeWhiteSpace();

         // Reads pairs until the closing brace. Keys match without regard to case, and the value
         // of an unknown key is read and dropped, so every value must be numeric. The comma is
         // consumed only if present.
         while(!reader.tryConsume('}')) {
            String key = reader.readString();
            reader.consumeWhiteSpace();
            reader.expect(':');
            reader.consumeWhiteSpace();
            float axisValue = (float)reader.readDoubleValue();
            // A later duplicate overwrites an earlier one, so {"Horizontal": 5, "X": 9} gives
            // horizontal 9. {"X": 30} alone gives horizontal 30 and vertical 20.
            if ("Horizontal".equalsIgnoreCase(key) || "X".equalsIgnoreCase(key)) {
               horizontal = axisValue;
            } else if ("Vertical".equalsIgnoreCase(key) || "Y".equalsIgnoreCase(key)) {
               vertical = axisValue;
            }

            reader.consumeWhiteSpace();
            reader.tryConsume(',');
            reader.consumeWhiteSpace();
         }

         return new MaxFollowDistance(horizontal, vertical);
      }

      @Override
      @Nullable
      public MaxFollowDistance decode(@Nonnull BsonValue value, ExtraInfo info) {
         if (value.isDocument()) {
            BsonDocument doc = value.asDocument();
            return new MaxFollowDistance(readAxis(doc, "Horizontal", "X"), readAxis(doc, "Vertical", "Y"));
         } else {
            if (value.isNumber()) {
               float scalar = (float)value.asNumber().doubleValue();
               return new MaxFollowDistance(scalar, scalar);
            } else {
               // Any other BSON type yields null, which the asset's setter ignores, so the asset
               // keeps its default distance.
               return null;
            }
         }
      }

      @Override
      @Nonnull
      public BsonValue encode(@Nonnull MaxFollowDistance leash, ExtraInfo info) {
         BsonDocument doc = new BsonDocument();
         doc.put("Horizontal", new BsonDouble(leash.horizontal));
         doc.put("Vertical", new BsonDouble(leash.vertical));
         return doc;
      }

      @Nonnull
      public Schema toSchema(@Nonnull SchemaContext context) {
         NumberSchema schema = new NumberSchema();
         schema.setMarkdownDescription("Leash distance, scalar number or { Horizontal, Vertical } object");
         return schema;
      }

      /**
       * The primary key wins over the alias, so {Horizontal: 5, X: 9} gives 5 here. A present but
       * non-numeric primary returns DEFAULT without checking the alias.
       */
      private static float readAxis(@Nonnull BsonDocument doc, @Nonnull String primary, @Nonnull String alias) {
         BsonValue found = doc.get(primary);
         if (found == null) {
            found = doc.get(alias);
         }

         if (found != null && found.isNumber()) {
            return (float)found.asNumber().doubleValue();
         } else {
            return DEFAULT;
         }
      }
   }
}

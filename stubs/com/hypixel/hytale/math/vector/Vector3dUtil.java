// Part of the stand-in for the game server API: the codec of a 3D vector, an object {"X", "Y", "Z"} (absent parts 0).
package com.hypixel.hytale.math.vector;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import org.joml.Vector3d;

public final class Vector3dUtil {
    public static final Codec<Vector3d> CODEC = BuilderCodec.builder(Vector3d.class, Vector3d::new)
            .append(new KeyedCodec<>("X", Codec.DOUBLE, true), (v, x) -> v.x = x, v -> v.x).add()
            .append(new KeyedCodec<>("Y", Codec.DOUBLE, true), (v, y) -> v.y = y, v -> v.y).add()
            .append(new KeyedCodec<>("Z", Codec.DOUBLE, true), (v, z) -> v.z = z, v -> v.z).add()
            .build();

    private Vector3dUtil() {
    }
}

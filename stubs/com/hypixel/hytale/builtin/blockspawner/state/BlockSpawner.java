// Part of the stand-in for the game server API: the block component of a block spawner: which table it draws from.
package com.hypixel.hytale.builtin.blockspawner.state;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

public class BlockSpawner implements Component<ChunkStore> {
    public static final BuilderCodec<BlockSpawner> CODEC = BuilderCodec.builder(BlockSpawner.class, BlockSpawner::new)
            .append(new KeyedCodec<>("BlockSpawnerId", Codec.STRING, true), (s, v) -> s.blockSpawnerId = v, s -> s.blockSpawnerId).add()
            .build();
    private static final ComponentType<ChunkStore, BlockSpawner> TYPE =
            ChunkStore.REGISTRY.registerComponent(BlockSpawner.class, "BlockSpawner", CODEC, BlockSpawner::new);
    private String blockSpawnerId;

    public BlockSpawner() {
    }

    public BlockSpawner(String blockSpawnerId) {
        this.blockSpawnerId = blockSpawnerId;
    }

    public static ComponentType<ChunkStore, BlockSpawner> getComponentType() { return TYPE; }

    public String getBlockSpawnerId() { return blockSpawnerId; }
    public void setBlockSpawnerId(String blockSpawnerId) { this.blockSpawnerId = blockSpawnerId; }

    @Override
    public BlockSpawner clone() { return new BlockSpawner(blockSpawnerId); }
}

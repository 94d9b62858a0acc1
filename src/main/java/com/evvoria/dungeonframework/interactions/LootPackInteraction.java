/*
 * Opens a loot pack item when a player uses it and hands out the rolled loot. The interaction
 * takes one pack out of the player's inventory, plays an opening sound, rolls the configured drop
 * lists through LootUtils and gives the results to the player. The sound, drop lists and item
 * giving run only after a pack has been taken; if none is found, an error sound plays and nothing
 * else happens. The codec fills the two config fields, which each run reads without changing.
 */
package com.evvoria.dungeonframework.interactions;

import com.evvoria.dungeonframework.utils.LootUtils;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.SoundCategory;
import com.hypixel.hytale.server.core.asset.type.soundevent.config.SoundEvent;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.CombinedItemContainer;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.SoundUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Consumes the held loot pack item and rolls items from a configurable list of
 * DropList assets, then gives them to the player.
 *
 * <p>Config fields:
 * <pre>
 * {
 *   "DropLists": ["..."],
 *   "OpenSFX": "..."
 * }
 * </pre>
 */
public class LootPackInteraction extends SimpleInstantInteraction {

    /**
     * Extends the parent interaction codec with two optional keys. A key missing from the asset
     * leaves its field null, and firstRun handles both null cases.
     */
    public static final BuilderCodec<LootPackInteraction> CODEC = BuilderCodec.builder(
            LootPackInteraction.class,
            LootPackInteraction::new,
            SimpleInstantInteraction.CODEC
    ).<String[]>append(
            new KeyedCodec<>("DropLists", new ArrayCodec<>(Codec.STRING, String[]::new)),
            (lootPack, dropLists, ignored) -> lootPack.dropLists = dropLists,
            (lootPack, ignored) -> lootPack.dropLists
    ).add()
            .<String>append(
                    new KeyedCodec<>("OpenSFX", Codec.STRING),
                    (lootPack, sfxId, ignored) -> lootPack.openSfxId = sfxId,
                    (lootPack, ignored) -> lootPack.openSfxId
            ).add()
            .build();

    /**
     * A null or empty array still consumes the pack and plays the open sound, but no items are
     * rolled or given.
     */
    private String[] dropLists;
    private String openSfxId;

    /**
     * The steps run in a fixed order: check the player, consume one pack, play sounds, roll, then
     * give. Because consuming comes before rolling, a failed removal never yields loot.
     */
    @Override
    protected void firstRun(
            @Nonnull InteractionType type,
            @Nonnull InteractionContext context,
            @Nonnull CooldownHandler cooldownHandler
    ) {
        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        Ref<EntityStore> ref = context.getEntity();
        Store<EntityStore> store = ref.getStore();
        
        // A missing command buffer is treated like a missing Player component, so the run ends
        // silently.
        Player player = commandBuffer != null ? commandBuffer.getComponent(ref, Player.getComponentType()) : null;
        if (player == null) {
            return;
        }

        World world = player.getWorld();
        if (world == null) {
            return;
        }

        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null) {
            return;
        }

        ItemStack held = context.getHeldItem();
        if (held == null || ItemStack.isEmpty(held)) {
            return;
        }

        String packItemId = held.getItemId();
        if (packItemId.isBlank()) {
            return;
        }

        // When no matching stack is found, the player hears only the error sound and nothing is
        // rolled or given.
        if (!consumeLootPack(store, ref, context, packItemId)) {
            SoundUtil.playSoundEvent2dToPlayer(
                    playerRef,
                    SoundEvent.getAssetMap().getIndex("SFX_Creative_Play_Error"),
                    SoundCategory.UI
            );
            return;
        }

        // A null or blank OpenSFX falls back to the default booster pack sound.
        String sfxId = (openSfxId != null && !openSfxId.isBlank())
                ? openSfxId
                : "SFX_BoosterPack_Open";
        SoundUtil.playSoundEvent2dToPlayer(playerRef, SoundEvent.getAssetMap().getIndex(sfxId), SoundCategory.UI);

        if (dropLists == null || dropLists.length == 0) {
            return;
        }

        List<ItemStack> loot = LootUtils.rollDropLists(dropLists);
        // The ultra reveal sound plays at most once per opening, because the loop breaks at the
        // first matching drop however many ultra items were rolled.
        for (ItemStack drop : loot) {
            if (isUltra(drop.getItemId())) {
                SoundUtil.playSoundEvent2dToPlayer(
                        playerRef,
                        SoundEvent.getAssetMap().getIndex("SFX_DevilCard_Reveal_Ultra"),
                        SoundCategory.UI
                );
                break;
            }
        }

        // Items are given after all sounds have played, using the same store and entity ref that
        // the pack was consumed from.
        LootUtils.giveItems(store, ref, loot);
    }

    private boolean consumeLootPack(
            @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> ref,
            @Nonnull InteractionContext context,
            @Nonnull String packItemId
    ) {
        // The held slot is tried first so that the stack actually in hand is used. If it does not
        // hold the pack, the combined inventory is scanned from slot 0 upward and the first
        // matching stack is used.
        int heldSlot = context.getHeldItemSlot();
        ItemContainer heldContainer = context.getHeldItemContainer();
        if (heldSlot >= 0 && heldContainer != null
                && consumeFromContainerSlot(heldContainer, (short) heldSlot, packItemId)) {
            return true;
        }

        CombinedItemContainer combined = InventoryComponent.getCombined(store, ref, InventoryComponent.EVERYTHING);
        for (short slot = 0; slot < combined.getCapacity(); slot++) {
            if (consumeFromContainerSlot(combined, slot, packItemId)) {
                return true;
            }
        }

        return false;
    }

    private boolean consumeFromContainerSlot(
            @Nonnull ItemContainer container,
            short slot,
            @Nonnull String packItemId
    ) {
        ItemStack stack = container.getItemStack(slot);
        if (stack == null || ItemStack.isEmpty(stack)) {
            return false;
        }
        if (!packItemId.equals(stack.getItemId())) {
            return false;
        }
        // The slot is replaced with a copy of the stack holding one fewer item, so a stack of 3
        // becomes 2.
        container.setItemStackForSlot(slot, stack.withQuantity(stack.getQuantity() - 1));
        return true;
    }

    private static boolean isUltra(String itemId) {
        // Matching is by item ID suffix only: "Gem_Ultra" counts as ultra, while a null ID or
        // "Gem_ultra" does not.
        return itemId != null && itemId.endsWith("_Ultra");
    }
}

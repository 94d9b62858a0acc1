/*
 * Runs when an objective completes. For each participant it rolls the drop list named by its asset
 * and adds the items to the participant's combined inventory, hotbar first, letting the engine
 * drop what does not fit. For participants that carry a Player component, it then records each
 * rolled stack in the objective's history under the player's UUID and sends an item notification.
 * The asset and the history data are passed to forEachParticipant, so the lambda receives them as
 * parameters rather than capturing them.
 */
package com.evvoria.dungeonframework.features.objectives.completion;

import com.evvoria.dungeonframework.features.objectives.config.completion.GiveItemsSafelyCompletionAsset;
import com.hypixel.hytale.builtin.adventure.objectives.Objective;
import com.hypixel.hytale.builtin.adventure.objectives.completion.ObjectiveCompletion;
import com.hypixel.hytale.builtin.adventure.objectives.historydata.ItemObjectiveRewardHistoryData;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.CombinedItemContainer;
import com.hypixel.hytale.server.core.inventory.container.SimpleItemContainer;
import com.hypixel.hytale.server.core.modules.item.ItemModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.NotificationUtil;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * On-completion drop list that inserts each rolled item directly into the player's inventory and
 * drops whatever does not fit (via the engine's {@code SimpleItemContainer.addOrDropItemStacks}).
 */
public class GiveItemsSafelyCompletion extends ObjectiveCompletion {
    public GiveItemsSafelyCompletion(@Nonnull GiveItemsSafelyCompletionAsset asset) {
        super(asset);
    }

    @Override
    @Nonnull
    public GiveItemsSafelyCompletionAsset getAsset() {
        // The cast holds because the only constructor requires a GiveItemsSafelyCompletionAsset.
        return (GiveItemsSafelyCompletionAsset) super.getAsset();
    }

    public void handle(final @Nonnull Objective objective, final @Nonnull ComponentAccessor<EntityStore> componentAccessor) {
        // addOrDropItemStacks takes a Store, so the accessor is cast; this assumes the accessor
        // passed in really is a Store.
        final Store<EntityStore> store = (Store) componentAccessor;

        objective.forEachParticipant(
                (participantReference, giveItemsSafelyCompletionAsset, objectiveHistoryData) -> {
                    // The list is rolled separately for each participant, so two players on the
                    // same objective may receive different items.
                    List<ItemStack> itemStacks = ItemModule.get().getRandomItemDrops(giveItemsSafelyCompletionAsset.getDropListId());
                    CombinedItemContainer inventory = InventoryComponent.getCombined(
                            componentAccessor, participantReference, InventoryComponent.HOTBAR_FIRST
                    );
                    // Items are placed or dropped before the Player check, so a participant
                    // without a Player component still gets the loot but gets no history entry and
                    // no notification.
                    SimpleItemContainer.addOrDropItemStacks(store, participantReference, inventory, itemStacks);

                    Player playerComponent = componentAccessor.getComponent(participantReference, Player.getComponentType());
                    if (playerComponent != null) {
                        PlayerRef playerRefComponent = componentAccessor.getComponent(
                                participantReference, PlayerRef.getComponentType()
                        );
                        UUIDComponent uuidComponent = componentAccessor.getComponent(
                                participantReference, UUIDComponent.getComponentType()
                        );
                        // These asserts run only when assertions are enabled; otherwise a missing
                        // PlayerRef or UUIDComponent shows up as a NullPointerException inside the
                        // loop below.
                        assert playerRefComponent != null;
                        assert uuidComponent != null;

                        // Each rolled stack produces one history entry, built from its item id and
                        // quantity, and one notification that carries the stack's packet.
                        for (ItemStack itemStack : itemStacks) {
                            objectiveHistoryData.addRewardForPlayerUUID(
                                    uuidComponent.getUuid(),
                                    new ItemObjectiveRewardHistoryData(itemStack.getItemId(), itemStack.getQuantity())
                            );
                            NotificationUtil.sendNotification(
                                    playerRefComponent.getPacketHandler(),
                                    Message.translation("server.objectives.itemObjectiveCompletion")
                                            .param("item", Message.translation(itemStack.getItem().getTranslationKey())),
                                    null,
                                    itemStack.toPacket()
                            );
                        }
                    }
                }, this.getAsset(), objective.getObjectiveHistoryData()
        );
    }
}

package com.evvoria.dungeonframework.utils;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.entity.ItemUtils;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.CombinedItemContainer;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;
import com.hypixel.hytale.server.core.modules.item.ItemModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.NotificationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Inventory utilities for rolling, giving, retrieving and removing {@link ItemStack}s in a player's inventory.
 */
@SuppressWarnings("removal")
public final class LootUtils {

	@Nonnull
	public static List<ItemStack> rollDropLists(@Nonnull String[] dropListIds) {
		List<ItemStack> items = new ArrayList<>();
		// Null or blank ids are skipped. Every call rolls the drop lists again, so results vary
		// between calls and may be empty.
		for (String id : dropListIds) {
			if (id == null || id.isBlank()) {
				continue;
			}
			for (ItemStack drop : ItemModule.get().getRandomItemDrops(id)) {
				// Null and empty drops are filtered out, so callers only get real stacks.
				if (drop != null && !ItemStack.isEmpty(drop)) {
					items.add(drop);
				}
			}
		}
		return items;
	}

	public static void giveItems(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull List<ItemStack> items) {
		// One combined view over the player's containers, ordered HOTBAR_FIRST, receives every
		// stack.
		CombinedItemContainer inventory = InventoryComponent.getCombined(store, ref, InventoryComponent.HOTBAR_FIRST);
		World world = store.getExternalData().getWorld();
		for (ItemStack stack : items) {
			if (stack == null || ItemStack.isEmpty(stack)) {
				continue;
			}
			ItemStackTransaction tx = inventory.addItemStack(stack);

			// Notifications go only to entities that have both a Player and a PlayerRef component.
			// They show the whole stack passed in, before any remainder is looked at.
			Player player = store.getComponent(ref, Player.getComponentType());
			if (player != null) {
				PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
				if (playerRef != null) {
					notifyItemReceived(playerRef, stack);
				}
			}

			ItemStack remainder = tx.getRemainder();
			if (remainder != null && !remainder.isEmpty()) {
				// Whatever didn't fit is dropped at the entity through world.execute, so the drop
				// runs later on the world's queue, not inline.
				world.execute(() -> ItemUtils.dropItem(ref, remainder, store));
			}
		}
	}

	//Helper for giveItems() to make a notification
	private static void notifyItemReceived(@Nonnull PlayerRef playerRef, @Nonnull ItemStack stack) {
		// Empty stacks get no notification.
		if (ItemStack.isEmpty(stack)) {
			return;
		}
		NotificationUtil.sendNotification(playerRef.getPacketHandler(), Message.translation(stack.getItem().getTranslationKey()), null, stack.toPacket());
	}

	/**
	 * Finds every {@link ItemStack} in the player's inventory whose item has a raw {@link AssetExtraInfo.Data} tag
	 * matching {@code tagKey}, marks each matching slot {@link ItemStack#EMPTY}, and returns the list of removed stacks.
	 *
	 * <p>Relies on {@link ItemStack#EMPTY} sentinel convention for empty slots.</p>
	 *
	 * @param ref the player's entity ref.
	 * @param store the entity store the ref belongs to.
	 * @param tagKey the tag key to match (e.g. {@code "dungeon_entrance"}).
	 */
	@Nonnull
	public static List<ItemStack> findAndRemoveItemsByTag(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull String tagKey) {
		List<ItemStack> found = new ArrayList<>();
		forEachSection(ref, store, container -> {
			short capacity = container.getCapacity();
			for (short slot = 0; slot < capacity; slot++) {
				ItemStack stack = container.getItemStack(slot);
				if (stack == null || ItemStack.isEmpty(stack)) {
					continue;
				}
				if (itemHasTag(stack, tagKey)) {
					found.add(stack);
					// The returned list holds the original stacks with their full quantities. The
					// slots themselves become EMPTY.
					container.setItemStackForSlot(slot, ItemStack.EMPTY);
				}
			}
		});
		return found;
	}

	/**
	 * Counts every tagged item in the player's inventory, grouped by {@code itemId}.
	 *
	 * @param ref the player's entity ref.
	 * @param store the entity store the ref belongs to.
	 * @param tagKey the tag key to match.
	 */
	@Nonnull
	public static Map<String, Integer> countItemsByTagGroupedByItemId(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull String tagKey) {
		Map<String, Integer> counts = new HashMap<>();
		forEachSection(ref, store, container -> {
			short capacity = container.getCapacity();
			for (short slot = 0; slot < capacity; slot++) {
				ItemStack stack = container.getItemStack(slot);
				if (stack == null || ItemStack.isEmpty(stack)) {
					continue;
				}
				if (itemHasTag(stack, tagKey)) {
					// Counts item quantities: two slots holding 5 each give a count of 10.
					counts.merge(stack.getItem().getId(), stack.getQuantity(), Integer::sum);
				}
			}
		});
		return counts;
	}

	/**
	 * Removes one item from the player's inventory whose item id equals {@code itemId}. No-op if no match.
	 *
	 * @param ref the player's entity ref.
	 * @param store the entity store the ref belongs to.
	 * @param itemId the item asset id to remove (e.g. {@code "dungeon_items:adamant_ore"}).
	 */
	public static void removeOneItemById(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull String itemId) {
		// A one-element array lets the lambda set the flag. Once it is set, every later section is
		// skipped, so at most one item is taken.
		boolean[] removed = new boolean[] {false};
		forEachSection(ref, store, container -> {
			if (removed[0]) {
				return;
			}
			short capacity = container.getCapacity();
			for (short slot = 0; slot < capacity; slot++) {
				ItemStack stack = container.getItemStack(slot);
				if (stack == null || ItemStack.isEmpty(stack)) {
					continue;
				}
				if (itemId.equals(stack.getItem().getId())) {
					// Takes exactly one item from the matching stack, whatever its quantity.
					container.setItemStackForSlot(slot, stack.withQuantity(stack.getQuantity() - 1));
					removed[0] = true;
					return;
				}
			}
		});
	}

	// ---- Helpers ----------------------------------------------------------------

	public static boolean itemHasTag(@Nonnull ItemStack stack, @Nonnull String tagKey) {
		Item item = stack.getItem();
		// Items that don't resolve never match any tag.
		if (item == Item.UNKNOWN) {
			return false;
		}
		AssetExtraInfo.Data data = item.getData();
		if (data == null) {
			return false;
		}
		// Only the presence of the key matters; its value is ignored.
		return data.getRawTags().containsKey(tagKey);
	}

	/**
	 * Iterates every populated {@link ItemContainer} section for the player (Storage, Armor, Hotbar, Utility, Tool,
	 * Backpack), passing each to {@code action}.
	 */
	private static void forEachSection(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull Consumer<ItemContainer> action) {
		// This order decides which section is searched first. removeOneItemById takes its match
		// from the earliest section that has one.
		acceptSection(store.getComponent(ref, InventoryComponent.Storage.getComponentType()), action);
		acceptSection(store.getComponent(ref, InventoryComponent.Armor.getComponentType()), action);
		acceptSection(store.getComponent(ref, InventoryComponent.Hotbar.getComponentType()), action);
		acceptSection(store.getComponent(ref, InventoryComponent.Utility.getComponentType()), action);
		acceptSection(store.getComponent(ref, InventoryComponent.Tool.getComponentType()), action);
		acceptSection(store.getComponent(ref, InventoryComponent.Backpack.getComponentType()), action);
	}

	//Helper for forEachSection()
	private static void acceptSection(@Nullable InventoryComponent section, @Nonnull Consumer<ItemContainer> action) {
		// Sections whose component is absent on this entity are skipped without calling the
		// action.
		if (section == null) {
			return;
		}
		action.accept(section.getInventory());
	}
}

/*
 * Builds the page a portal device opens. tryCreate follows the held item to its portal key, portal
 * type, instance id and instance config asset. Without a target block or a config it returns the
 * host supplier's page, and without a PortalDevice component at the target it returns null.
 * Otherwise the nested Page keeps the chosen mode and redraws the mode list, info lines and entry
 * limit through fill on each mode click. On Enter it records pending state in the modifiers
 * service and the overlay registry, closes itself and calls the host's portal entry.
 */
package com.evvoria.dungeonframework.features.portals;

import com.evvoria.dungeonframework.DungeonFramework;
import com.evvoria.dungeonframework.features.instance.DungeonFrameworkInstanceConfigAsset;
import com.evvoria.dungeonframework.features.instance.InstanceUtil;
import com.evvoria.dungeonframework.features.instance.modifiers.DungeonModifiersService;
import com.evvoria.dungeonframework.features.instance.modifiers.InstanceModifiers;
import com.evvoria.dungeonframework.utils.BlockSectionUtil;
import com.hypixel.hytale.builtin.portals.PortalsPlugin;
import com.hypixel.hytale.builtin.portals.components.PortalDevice;
import com.hypixel.hytale.builtin.portals.ui.PortalDevicePageSupplier;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.protocol.Color;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.item.config.PortalKey;
import com.hypixel.hytale.server.core.asset.type.portalworld.PortalType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.CustomUIPage;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.server.OpenCustomUIInteraction;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3i;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The "PortalDevice" page. For a portal whose portal key leads to a framework instance (one with
 * an instance config asset) it shows the instance's modes and the summary of the chosen one; going
 * through records that mode, the return block (the portal type's spawn override, else the device's
 * base block, as the host places it) and the portal overlay for the instance world about
 * to open. Any other portal keeps the host's own page.
 */
public final class DungeonPortalPageSupplier implements OpenCustomUIInteraction.CustomPageSupplier {

    /**
     * The codec has no fields, so every configured supplier behaves the same; each one creates its
     * own host supplier.
     */
    @Nonnull
    public static final BuilderCodec<DungeonPortalPageSupplier> CODEC =
            BuilderCodec.builder(DungeonPortalPageSupplier.class, DungeonPortalPageSupplier::new).build();

    /**
     * The page layout; fill appends one MODE_ROW per mode and one INFO_LINE per summary line into
     * it.
     */
    private static final String PAGE_LAYOUT = "Pages/DungeonFramework/Portal/DungeonPortalPage.ui";
    private static final String MODE_ROW = "Pages/DungeonFramework/Portal/PortalModeRow.ui";
    private static final String INFO_LINE = "Pages/DungeonFramework/Portal/PortalInfoLine.ui";

    /**
     * Fallback for portals whose key does not lead to a framework instance.
     */
    @Nonnull
    private final PortalDevicePageSupplier hostPage = new PortalDevicePageSupplier();

    @Nullable
    @Override
    public CustomUIPage tryCreate(@Nonnull Ref<EntityStore> ref, @Nonnull ComponentAccessor<EntityStore> accessor,
                                  @Nonnull PlayerRef playerRef, @Nonnull InteractionContext context) {
        BlockPosition target = context.getTargetBlock();
        PortalKey portalKey = PortalDevicePageSupplier.getPortalKey(context.getHeldItem());
        PortalType portalType = portalKey != null ? portalKey.getPortalType() : null;
        String instanceId = portalType != null ? portalType.getInstanceId() : null;
        // Any null along this chain leaves config null, which hands the request to the host page.
        DungeonFrameworkInstanceConfigAsset config = instanceId != null
                ? DungeonFrameworkInstanceConfigAsset.getAssetMap().getAsset(instanceId) : null;
        // A missing target block also falls back, since the framework page needs the device
        // position.
        if (target == null || config == null) {
            return hostPage.tryCreate(ref, accessor, playerRef, context);
        }
        World world = accessor.getExternalData().getWorld();
        // The block entity is looked up in the chunk store of the world the interacting entity is
        // in.
        Ref<ChunkStore> deviceRef = BlockModule.getBlockEntity(world, target.x, target.y, target.z);
        PortalDevice device = deviceRef != null
                ? world.getChunkStore().getStore().getComponent(deviceRef, PortalDevice.getComponentType()) : null;
        // A framework portal whose block has no device component opens no page at all, not even
        // the host page.
        if (device == null) return null;
        // The block position is copied into a new vector that the page keeps for its lifetime.
        return new Page(playerRef, instanceId, config, portalType, portalKey, device,
                new Vector3i(target.x, target.y, target.z));
    }

    /** "#RRGGBB" as a colour; null for null or a malformed value. */
    @Nullable
    static Color parseColor(@Nullable String hex) {
        // The pattern needs the hash and exactly six hex digits, so "#abc" or "ff8800" give null.
        if (hex == null || !hex.matches("#[0-9a-fA-F]{6}")) return null;
        // Example: "#FF8800" parses to 0xFF8800. Shifting by 16 and 8 and casting to byte keeps
        // only the low 8 bits, giving 0xFF, 0x88 and 0x00 (stored as signed bytes).
        int rgb = Integer.parseInt(hex.substring(1), 16);
        return new Color((byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb);
    }

    /** The mode choice and summary of one framework portal. */
    static final class Page extends InteractiveCustomUIPage<Page.Event> {
        @Nonnull private final String instanceId;
        @Nonnull private final DungeonFrameworkInstanceConfigAsset config;
        @Nonnull private final PortalType portalType;
        @Nullable private final PortalKey portalKey;
        @Nonnull private final PortalDevice device;
        @Nonnull private final Vector3i devicePos;
        /**
         * Starts at Default and changes only when a mode click names one of the instance's modes;
         * Enter records whatever it holds then.
         */
        @Nonnull private String selectedMode = "Default";

        Page(@Nonnull PlayerRef playerRef, @Nonnull String instanceId, @Nonnull DungeonFrameworkInstanceConfigAsset config,
             @Nonnull PortalType portalType, @Nullable PortalKey portalKey, @Nonnull PortalDevice device, @Nonnull Vector3i devicePos) {
            // The player can dismiss the page or close it through interaction; incoming events are
            // decoded with the Event codec below.
            super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction, Event.CODEC);
            this.instanceId = instanceId;
            this.config = config;
            this.portalType = portalType;
            this.portalKey = portalKey;
            this.device = device;
            this.devicePos = devicePos;
        }

        /**
         * The initial build appends the layout and sets the title once; fill then adds the parts
         * that change.
         */
        @Override
        public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder commands,
                          @Nonnull UIEventBuilder events, @Nonnull Store<EntityStore> store) {
            commands.append(PAGE_LAYOUT);
            commands.set("#Title.Text", InstanceUtil.toDisplayName(instanceId));
            fill(commands, events);
        }

        private void fill(@Nonnull UICommandBuilder commands, @Nonnull UIEventBuilder events) {
            // Clearing first lets fill redraw the list on each mode change without duplicating
            // rows.
            commands.clear("#ModeList");
            List<String> modes = PortalModeSummary.modeNames(instanceId);
            for (int i = 0; i < modes.size(); i++) {
                String mode = modes.get(i);
                // Rows are addressed by index in append order, so row i is the element appended in
                // iteration i.
                String row = "#ModeList[" + i + "]";
                commands.append("#ModeList", MODE_ROW);
                commands.set(row + " #Label.TextSpans", PortalModeSummary.modeLabel(config, mode));
                String color = PortalModeSummary.modeColor(config, mode);
                // Without a configured colour, the row keeps the layout's text colour.
                if (color != null) commands.set(row + " #Label.Style.TextColor", color);
                // Case is ignored, so a selection stored as "default" still marks the Default row.
                commands.set(row + " #Selected.Visible", mode.equalsIgnoreCase(selectedMode));
                // Clicking a row sends its mode name under the Mode key, which handleDataEvent
                // reads.
                events.addEventBinding(CustomUIEventBindingType.Activating, row + " #Btn",
                        EventData.of("Mode", mode), false);
            }
            DungeonModifiersService svc = DungeonFramework.get().getDungeonModifiersService();
            // Without the service, null modifiers go to the summary helpers, leaving only the key
            // and type as sources.
            InstanceModifiers modifiers = svc != null ? svc.getModifiers(instanceId, selectedMode) : null;
            commands.clear("#InfoLines");
            List<Message> lines = PortalModeSummary.infoLines(modifiers, portalKey, portalType);
            for (int i = 0; i < lines.size(); i++) {
                commands.append("#InfoLines", INFO_LINE);
                commands.set("#InfoLines[" + i + "] #Text.TextSpans", lines.get(i));
            }
            commands.set("#EntryLimit.TextSpans", PortalModeSummary.entryLimit(modifiers, portalKey, portalType));
            // The Enter button sends Action "Enter", which handleDataEvent checks after the mode
            // test.
            events.addEventBinding(CustomUIEventBindingType.Activating, "#EnterButton",
                    EventData.of("Action", "Enter"), false);
        }

        @Override
        public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull Event data) {
            // A mode event is accepted only if it matches one of the instance's mode names,
            // ignoring case. An unknown name falls through to the action check, and without an
            // Enter action nothing happens.
            if (data.mode != null && PortalModeSummary.modeNames(instanceId).stream().anyMatch(data.mode::equalsIgnoreCase)) {
                selectedMode = data.mode;
                UICommandBuilder commands = new UICommandBuilder();
                UIEventBuilder events = new UIEventBuilder();
                fill(commands, events);
                // Sends the redrawn mode list, info lines and entry limit, with fresh row
                // bindings, to the open page.
                sendUpdate(commands, events, false);
                return;
            }
            // Any event that is neither a known mode nor Enter is ignored.
            if (!"Enter".equals(data.action)) return;
            World world = store.getExternalData().getWorld();
            DungeonModifiersService svc = DungeonFramework.get().getDungeonModifiersService();
            // Without the service, no mode or return block is recorded, but the overlay is still
            // recorded and the player still enters.
            if (svc != null) {
                // Pending values are keyed by instance id and set before enterPortal is called
                // below.
                svc.setPendingMode(instanceId, selectedMode);
                // The return block is chosen in this order: the portal type's spawn override id,
                // else the device's base block type, else the block standing at the device
                // position, else null.
                BlockType returnBlock = device.getBaseBlockType() != null ? device.getBaseBlockType()
                        : BlockSectionUtil.getBlockType(world, devicePos.x, devicePos.y, devicePos.z);
                String overrideId = portalType.getSpawn().getReturnBlockOverrideId();
                svc.setPendingReturnBlock(instanceId, overrideId != null ? overrideId : returnBlock != null ? returnBlock.getId() : null);
            }
            // The overlay colour comes from the selected mode's colour, so a mode with no colour
            // or a malformed one passes null.
            PortalOverlayRegistry.recordPending(instanceId, config.getPortalParticleId(), config.getPortalTintParticleId(),
                    parseColor(PortalModeSummary.modeColor(config, selectedMode)), world.getName(), devicePos,
                    BlockSectionUtil.getBlockRotationIndex(world, devicePos.x, devicePos.y, devicePos.z));
            Player player = store.getComponent(ref, Player.getComponentType());
            if (player != null) player.getPageManager().closeCustomPage();
            PortalsPlugin.enterPortal(playerRef, portalType, portalKey, devicePos);
        }

        /**
         * A row click fills mode and an Enter click fills action; handleDataEvent tests mode
         * first.
         */
        static final class Event {
            static final BuilderCodec<Event> CODEC = BuilderCodec.builder(Event.class, Event::new)
                    .append(new KeyedCodec<>("Mode", Codec.STRING, true), (e, v) -> e.mode = v, e -> e.mode).add()
                    .append(new KeyedCodec<>("Action", Codec.STRING, true), (e, v) -> e.action = v, e -> e.action).add()
                    .build();
            @Nullable String mode;
            @Nullable String action;
        }
    }
}

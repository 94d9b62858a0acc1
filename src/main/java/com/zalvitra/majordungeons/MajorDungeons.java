/*
 * Boots a dungeon gameplay plugin on the Hytale server. The constructor binds a config and
 * publishes the singleton. setup() registers the framework's interactions, asset stores, ECS
 * components, systems, objective tasks, a command and event listeners, and start() then runs three
 * one-time passes. The boss bar, instance HUD and dungeon modifier services are each built once in
 * setup(), handed to DungeonFramework and shared with the systems registered next to them. Each
 * component type is stored on its class before that feature's systems are created,
 * DungeonFramework.init runs before any DungeonFramework.get() call, and shutdown() hides instance
 * HUDs and clears the singleton.
 */
package com.zalvitra.majordungeons;

import com.al3x.HStats;
import com.evvoria.dungeonframework.CodecOverrideAuditor;
import com.evvoria.dungeonframework.DungeonFramework;
import com.evvoria.dungeonframework.FrameworkConfig;
import com.evvoria.dungeonframework.events.AddWorldListener;
import com.evvoria.dungeonframework.events.NPCRegistrationSystem;
import com.evvoria.dungeonframework.events.PlayerReady;
import com.evvoria.dungeonframework.features.boss.ArenaSpawnedComponent;
import com.evvoria.dungeonframework.features.boss.BossArenaSystem;
import com.evvoria.dungeonframework.features.boss.BossComponent;
import com.evvoria.dungeonframework.features.boss.BossDamageSystem;
import com.evvoria.dungeonframework.features.boss.BossDeathSystem;
import com.evvoria.dungeonframework.features.boss.BossRemovalSystem;
import com.evvoria.dungeonframework.features.boss.BossTickSystem;
import com.evvoria.dungeonframework.features.boss.DungeonFrameworkBossAsset;
import com.evvoria.dungeonframework.features.boss.GuardHomesComponent;
import com.evvoria.dungeonframework.features.boss.hud.BossBarRouter;
import com.evvoria.dungeonframework.features.boss.hud.BossBarService;
import com.evvoria.dungeonframework.features.boss.hud.BossHudCleanup;
import com.evvoria.dungeonframework.features.boss.hud.BossHudService;
import com.evvoria.dungeonframework.features.boss.hud.NativeBossBarService;
import com.evvoria.dungeonframework.features.boss.loot.BossLootOwnerComponent;
import com.evvoria.dungeonframework.features.boss.loot.BossLootPickupSystem;
import com.evvoria.dungeonframework.features.boss.loot.BossLootVisibilityFilterSystem;
import com.evvoria.dungeonframework.features.damage.OutgoingDamageMultiplierSystem;
import com.evvoria.dungeonframework.features.damage.ProjectileBonusDamageSystem;
import com.evvoria.dungeonframework.features.familiars.FamiliarRespawnListener;
import com.evvoria.dungeonframework.features.familiars.SpawnFamiliarInteraction;
import com.evvoria.dungeonframework.features.familiars.asset.DungeonFrameworkFamiliarAsset;
import com.evvoria.dungeonframework.features.familiars.component.FamiliarComponent;
import com.evvoria.dungeonframework.features.familiars.component.PlayerFamiliarComponent;
import com.evvoria.dungeonframework.features.familiars.system.FamiliarDeathSystem;
import com.evvoria.dungeonframework.features.familiars.system.FamiliarFollowSystem;
import com.evvoria.dungeonframework.features.familiars.system.FamiliarOwnerCleanupSystem;
import com.evvoria.dungeonframework.features.familiars.system.FamiliarRegistrySystem;
import com.evvoria.dungeonframework.features.instance.DungeonExitSystem;
import com.evvoria.dungeonframework.features.instance.DungeonFrameworkInstanceConfigAsset;
import com.evvoria.dungeonframework.features.instance.InstanceConfigAssetStore;
import com.evvoria.dungeonframework.features.instance.block.BlockSpawnerIdSwapSystem;
import com.evvoria.dungeonframework.features.instance.damage.NpcFriendlyFireFilterSystem;
import com.evvoria.dungeonframework.features.instance.death.PlayerConsumeItemsOnDeathSystem;
import com.evvoria.dungeonframework.features.instance.hud.CustomInstanceHudRefreshSystem;
import com.evvoria.dungeonframework.features.instance.hud.CustomInstanceHudService;
import com.evvoria.dungeonframework.features.instance.mob.MobDamageScalingSystem;
import com.evvoria.dungeonframework.features.instance.mob.MobDropListSwapSystem;
import com.evvoria.dungeonframework.features.instance.mob.MobHealthScalingSystem;
import com.evvoria.dungeonframework.features.instance.mob.MobScalingService;
import com.evvoria.dungeonframework.features.instance.mob.PartySizeComponent;
import com.evvoria.dungeonframework.features.instance.modifiers.DungeonModifiersService;
import com.evvoria.dungeonframework.features.instance.portallimit.PortalLimitApplySystem;
import com.evvoria.dungeonframework.features.lore.DiscoverLoreInteraction;
import com.evvoria.dungeonframework.features.lore.DiscoveredLoreData;
import com.evvoria.dungeonframework.features.lore.OpenLoreInteraction;
import com.evvoria.dungeonframework.features.mimics.MimicBlock;
import com.evvoria.dungeonframework.features.mimics.MimicComponent;
import com.evvoria.dungeonframework.features.mimics.MimicDetectionSystem;
import com.evvoria.dungeonframework.features.mimics.MimicDropSystem;
import com.evvoria.dungeonframework.features.mounts.MountCrossWorldDismountGuard;
import com.evvoria.dungeonframework.features.mounts.PlayerOnlyExitInstanceInteraction;
import com.evvoria.dungeonframework.features.mounts.SpawnAndMountInteraction;
import com.evvoria.dungeonframework.features.mounts.SummonedMountAnimationSystem;
import com.evvoria.dungeonframework.features.mounts.SummonedMountComponent;
import com.evvoria.dungeonframework.features.mounts.SummonedMountDamageSystem;
import com.evvoria.dungeonframework.features.mounts.SummonedMountDespawnSystem;
import com.evvoria.dungeonframework.features.mounts.SummonedMountOwnerCleanupSystem;
import com.evvoria.dungeonframework.features.mounts.SummonedMountSystem;
import com.evvoria.dungeonframework.features.npc.builders.BuilderActionOpenTabbedBarterShop;
import com.evvoria.dungeonframework.features.objectives.DiedInDungeonSystem;
import com.evvoria.dungeonframework.features.objectives.DungeonFrameworkInstanceObjectivePoolAsset;
import com.evvoria.dungeonframework.features.objectives.blockstates.UseOnceBlock;
import com.evvoria.dungeonframework.features.objectives.completion.GiveItemsSafelyCompletion;
import com.evvoria.dungeonframework.features.objectives.config.completion.GiveItemsSafelyCompletionAsset;
import com.evvoria.dungeonframework.features.objectives.config.task.LeaveInstanceObjectiveTaskAsset;
import com.evvoria.dungeonframework.features.objectives.config.task.UseBlockOnceObjectiveTaskAsset;
import com.evvoria.dungeonframework.features.objectives.systems.BlockUsedOnceDispatchSystem;
import com.evvoria.dungeonframework.features.objectives.task.LeaveInstanceObjectiveTask;
import com.evvoria.dungeonframework.features.objectives.task.UseBlockOnceObjectiveTask;
import com.evvoria.dungeonframework.features.portals.DungeonPortalPageSupplier;
import com.evvoria.dungeonframework.features.portals.PortalOverlayDeviceRefSystem;
import com.evvoria.dungeonframework.features.portals.PortalOverlayRemoveWorldListener;
import com.evvoria.dungeonframework.features.portals.PortalOverlayTickSystem;
import com.evvoria.dungeonframework.features.portals.RemoveSpawnReturnPortalSystem;
import com.evvoria.dungeonframework.features.setbonus.DungeonFrameworkSetBonusAsset;
import com.evvoria.dungeonframework.features.setbonus.PlayerActiveSetBonus;
import com.evvoria.dungeonframework.features.setbonus.SetBonusApplySystem;
import com.evvoria.dungeonframework.features.setbonus.SetBonusRespawnResetSystem;
import com.evvoria.dungeonframework.features.shop.DungeonFrameworkMutateBarterShopAsset;
import com.evvoria.dungeonframework.features.shop.DungeonFrameworkTabbedBarterShopAsset;
import com.evvoria.dungeonframework.features.shop.MutateBarterShop;
import com.evvoria.dungeonframework.features.spawning.DungeonFrameworkIntangibleBeaconAsset;
import com.evvoria.dungeonframework.features.spawning.IntangibleBeaconSystem;
import com.evvoria.dungeonframework.features.spawning.SpawnBeaconFailureBackoffSystem;
import com.evvoria.dungeonframework.interactions.LootPackInteraction;
import com.evvoria.dungeonframework.interactions.UnlockInteraction;
import com.hypixel.hytale.assetstore.event.LoadedAssetsEvent;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.builtin.adventure.objectives.ObjectivePlugin;
import com.hypixel.hytale.builtin.adventure.shop.barter.BarterShopAsset;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.component.ComponentRegistryProxy;
import com.hypixel.hytale.event.EventRegistry;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.asset.HytaleAssetStore;
import com.hypixel.hytale.server.core.event.events.player.PlayerReadyEvent;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.server.OpenCustomUIInteraction;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.plugin.registry.AssetRegistry;
import com.hypixel.hytale.server.core.plugin.registry.CodecMapRegistry;
import com.hypixel.hytale.server.core.universe.world.events.RemoveWorldEvent;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.Config;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.zalvitra.majordungeons.command.MajorDungeonsCommand;

import javax.annotation.Nonnull;

/**
 * Only one live instance is reachable at a time through the static field, which the constructor
 * sets and shutdown() clears.
 */
public class MajorDungeons extends JavaPlugin {

    /**
     * Plugin logger, taken once in the constructor and used for the setup, start and shutdown
     * messages.
     */
    private final HytaleLogger LOGGER;
    /**
     * Bound in the constructor under the name FrameworkConfig with its codec, so it exists before
     * setup() runs; getConfig() reads it and setup() writes it out at its end.
     */
    private final Config<FrameworkConfig> config;
    /**
     * Backing field for get(); null before construction and again after shutdown().
     */
    private static MajorDungeons instance;
    
    /**
     * Runs before setup(): takes the logger, binds the config and publishes the singleton, in that
     * order.
     */
    public MajorDungeons(@Nonnull JavaPluginInit init) {
        super(init);

        this.LOGGER = getLogger();
        // Bound here rather than in setup(), so the handle is already usable when setup() passes
        // getConfig to DungeonFramework.init.
        this.config = withConfig("FrameworkConfig", FrameworkConfig.CODEC);
        // Publishing the instance at the end of construction lets get() succeed during setup() and
        // afterwards.
        instance = this;
    }

    @Nonnull
    public static MajorDungeons get() {
        // Fails fast instead of returning null, so callers before construction or after shutdown()
        // get an IllegalStateException with a fixed message.
        if (instance == null) {
            throw new IllegalStateException("MajorDungeons instance not set");
        }
        return instance;
    }

    /**
     * Get the {@link FrameworkConfig}
     *
     * @return FrameworkConfig
     */
    public FrameworkConfig getConfig() {
        // Reads through the Config handle on every call, so a supplier built from this method,
        // such as the one given to DungeonFramework.init, sees whatever the handle holds at call
        // time.
        return config.get();
    }

    /**
     * Save the {@link FrameworkConfig}
     */
    public void saveConfig() {
        // Persists the current in-memory config. setup() also saves it once at its end.
        config.save();
    }

    /**
     * Order matters where a later step uses an earlier result: the framework is initialised first,
     * each service is built before the systems that take it, and the config is saved last.
     */
    @Override
    protected void setup() {
        // The superclass setup runs before any registration below.
        super.setup();
        // The version string comes from the plugin manifest and fills the %s placeholder.
        LOGGER.atInfo().log("v%s Setting Up...", this.getManifest().getVersion().toString());
        // Must stay ahead of every DungeonFramework.get() call in this method and in shutdown();
        // the config is passed as a method reference, so it is read when the framework calls it
        // and not captured here.
        DungeonFramework.init(this, this::getConfig);

        // Constructed with the manifest version; the reference is discarded.
        new HStats("HSTATS_PLUGIN_ID", this.getManifest().getVersion().toString());

        // Local aliases for the registries used through the rest of setup: entity-store and
        // chunk-store component registries, the interaction codec map, events and the objective
        // plugin.
        AssetRegistry assets = this.getAssetRegistry();
        ComponentRegistryProxy<EntityStore> entities = this.getEntityStoreRegistry();
        CodecMapRegistry.Assets<Interaction, ? extends Codec<? extends Interaction>> interactions =
                this.getCodecRegistry(Interaction.CODEC);
        ComponentRegistryProxy<ChunkStore> blocks = this.getChunkStoreRegistry();
        EventRegistry events = this.getEventRegistry();
        ObjectivePlugin objectives = ObjectivePlugin.get();

        // Each interaction is keyed by a string id together with its class and codec, the same
        // pattern used later for LootPack, ExitInstance, SpawnAndMount, DiscoverLore, OpenLore and
        // SpawnFamiliar.
        interactions.register("Unlock", UnlockInteraction.class, UnlockInteraction.CODEC);

        // The builder chain up to setCodec is cast back to HytaleAssetStore.Builder before
        // setKeyFunction, loadsAfter and build are chained; assets are keyed by getId, and
        // loadsAfter orders this store after the BarterShopAsset store.
        assets.register(((HytaleAssetStore.Builder) HytaleAssetStore
                .builder(DungeonFrameworkMutateBarterShopAsset.class, new DefaultAssetMap<>())
                .setPath("BarterShopsMutate")
                .setCodec(DungeonFrameworkMutateBarterShopAsset.CODEC))
                .setKeyFunction(DungeonFrameworkMutateBarterShopAsset::getId)
                .loadsAfter(BarterShopAsset.class)
                .build());
        // Same shape for tabbed shops, also ordered after BarterShopAsset; the NPC action
        // registered next carries the matching OpenTabbedBarterShop name.
        assets.register(((HytaleAssetStore.Builder) HytaleAssetStore
                .builder(DungeonFrameworkTabbedBarterShopAsset.class, new DefaultAssetMap<>())
                .setPath("BarterShopsTabbed")
                .setCodec(DungeonFrameworkTabbedBarterShopAsset.CODEC))
                .setKeyFunction(DungeonFrameworkTabbedBarterShopAsset::getId)
                .loadsAfter(BarterShopAsset.class)
                .build());
        // Added to the NPC plugin's core component types under OpenTabbedBarterShop, with a
        // constructor reference as the factory.
        NPCPlugin.get().registerCoreComponentType("OpenTabbedBarterShop", BuilderActionOpenTabbedBarterShop::new);

        // Each registerComponent result is stored on the component class through setComponentType;
        // BossComponent is registered with a constructor only, while the next two also take a
        // string id and a codec.
        BossComponent.setComponentType(
                entities.registerComponent(BossComponent.class, BossComponent::new));
        GuardHomesComponent.setComponentType(
                entities.registerComponent(GuardHomesComponent.class, "BossGuardHomes", GuardHomesComponent.CODEC));
        ArenaSpawnedComponent.setComponentType(
                entities.registerComponent(ArenaSpawnedComponent.class, "ArenaSpawned", ArenaSpawnedComponent.CODEC));
        // Boss definitions load from the NPC/Boss path, keyed by getId, with no load ordering set.
        assets.register(((HytaleAssetStore.Builder) HytaleAssetStore
                .builder(DungeonFrameworkBossAsset.class, new DefaultAssetMap<>())
                .setPath("NPC/Boss")
                .setCodec(DungeonFrameworkBossAsset.CODEC))
                .setKeyFunction(DungeonFrameworkBossAsset::getId)
                .build());
        // One router over a native bar service and a HUD-based service; the supplier re-reads
        // isNativeBossBar from the framework config each time it is invoked, so the choice follows
        // the current config value.
        BossBarService bossBars = new BossBarRouter(
                new NativeBossBarService(),
                new BossHudService(),
                () -> DungeonFramework.get().getConfig().isNativeBossBar());
        // The same bossBars object goes to the framework and to the tick, removal and HUD cleanup
        // systems below, so all of them act on one service.
        DungeonFramework.get().setBossBarService(bossBars);
        BossTickSystem bossTickSystem = new BossTickSystem(bossBars);
        entities.registerSystem(bossTickSystem);
        entities.registerSystem(new BossDamageSystem());
        entities.registerSystem(new BossDeathSystem());
        // Receives the exact BossTickSystem registered above rather than a new one, so removal
        // works against the registered tick system instance.
        entities.registerSystem(new BossRemovalSystem(bossBars, bossTickSystem));
        entities.registerSystem(new BossArenaSystem());
        entities.registerSystem(new BossHudCleanup(bossBars));

        interactions.register("LootPack", LootPackInteraction.class, LootPackInteraction.CODEC);

        // Mount component first, then five mount systems and the cross-world dismount guard, all
        // on the entity store.
        SummonedMountComponent.setComponentType(
                entities.registerComponent(SummonedMountComponent.class, SummonedMountComponent::new));
        entities.registerSystem(new SummonedMountSystem());
        entities.registerSystem(new SummonedMountDamageSystem());
        entities.registerSystem(new SummonedMountDespawnSystem());
        entities.registerSystem(new SummonedMountAnimationSystem());
        entities.registerSystem(new SummonedMountOwnerCleanupSystem());
        entities.registerSystem(new MountCrossWorldDismountGuard());

        // The ExitInstance id resolves to PlayerOnlyExitInstanceInteraction in the interaction
        // codec map.
        interactions.register("ExitInstance",
                PlayerOnlyExitInstanceInteraction.class,
                PlayerOnlyExitInstanceInteraction.CODEC);
        interactions.register("SpawnAndMount",
                SpawnAndMountInteraction.class,
                SpawnAndMountInteraction.CODEC);

        // MimicBlock goes on the chunk-store registry with an id and codec, while MimicComponent
        // goes on the entity store with only a constructor.
        MimicBlock.setComponentType(
                blocks.registerComponent(MimicBlock.class, "MimicBlock", MimicBlock.CODEC));
        MimicComponent.setComponentType(
                entities.registerComponent(MimicComponent.class, MimicComponent::new));
        entities.registerSystem(new MimicDropSystem());
        entities.registerSystem(new MimicDetectionSystem());

        // Lore discovery data is registered under the DiscoveredLore id with a codec, ahead of the
        // two lore interactions that follow.
        DiscoveredLoreData.setComponentType(
                entities.registerComponent(DiscoveredLoreData.class, "DiscoveredLore",
                        DiscoveredLoreData.CODEC));
        interactions.register("DiscoverLore", DiscoverLoreInteraction.class, DiscoverLoreInteraction.CODEC);
        interactions.register("OpenLore", OpenLoreInteraction.class, OpenLoreInteraction.CODEC);

        // Intangible beacon definitions load from NPC/Spawn/IntangibleBeacons, keyed by getId,
        // before the two spawning systems are registered.
        assets.register(((HytaleAssetStore.Builder) HytaleAssetStore
                .builder(DungeonFrameworkIntangibleBeaconAsset.class, new DefaultAssetMap<>())
                .setPath("NPC/Spawn/IntangibleBeacons")
                .setCodec(DungeonFrameworkIntangibleBeaconAsset.CODEC))
                .setKeyFunction(DungeonFrameworkIntangibleBeaconAsset::getId)
                .build());
        entities.registerSystem(new IntangibleBeaconSystem());
        entities.registerSystem(new SpawnBeaconFailureBackoffSystem());

        // Objective pool definitions load from Objective/InstanceObjectivePools, keyed by getId.
        assets.register(((HytaleAssetStore.Builder) HytaleAssetStore
                .builder(DungeonFrameworkInstanceObjectivePoolAsset.class, new DefaultAssetMap<>())
                .setPath("Objective/InstanceObjectivePools")
                .setCodec(DungeonFrameworkInstanceObjectivePoolAsset.CODEC))
                .setKeyFunction(DungeonFrameworkInstanceObjectivePoolAsset::getId)
                .build());
        entities.registerSystem(new BlockUsedOnceDispatchSystem());
        // UseOnceBlock is a chunk-store component with its own id and codec, alongside the
        // objective task that shares its name.
        UseOnceBlock.setComponentType(
                blocks.registerComponent(UseOnceBlock.class, "UseOnceBlock", UseOnceBlock.CODEC));
        // The task set and task indices are passed to the task unchanged.
        objectives.registerTask("UseBlockOnce",
                UseBlockOnceObjectiveTaskAsset.class, UseBlockOnceObjectiveTaskAsset.CODEC,
                UseBlockOnceObjectiveTask.class, UseBlockOnceObjectiveTask.CODEC,
                (asset, taskSetIndex, taskIndex) -> new UseBlockOnceObjectiveTask(asset,
                        taskSetIndex, taskIndex));
        // LeaveInstance follows the same asset, task and factory shape as UseBlockOnce.
        objectives.registerTask("LeaveInstance",
                LeaveInstanceObjectiveTaskAsset.class, LeaveInstanceObjectiveTaskAsset.CODEC,
                LeaveInstanceObjectiveTask.class, LeaveInstanceObjectiveTask.CODEC,
                (asset, taskSetIndex, taskIndex) -> new LeaveInstanceObjectiveTask(asset,
                        taskSetIndex, taskIndex));
        // The completion factory is a constructor reference, unlike the two task lambdas above.
        objectives.registerCompletion("GiveItemsSafely",
                GiveItemsSafelyCompletionAsset.class, GiveItemsSafelyCompletionAsset.CODEC,
                GiveItemsSafelyCompletion::new);
        entities.registerSystem(new DiedInDungeonSystem());
        entities.registerSystem(new DungeonExitSystem());


        // Unlike the other stores, this builder is never built here; it is handed unbuilt to
        // InstanceConfigAssetStore, and that wrapper is what gets registered. Instance configs
        // load from Instances, keyed by getId.
        assets.register(new InstanceConfigAssetStore(((HytaleAssetStore.Builder)
                HytaleAssetStore.builder(DungeonFrameworkInstanceConfigAsset.class, new DefaultAssetMap<>())
                        .setPath("Instances")
                        .setCodec(DungeonFrameworkInstanceConfigAsset.CODEC))
                        .setKeyFunction(DungeonFrameworkInstanceConfigAsset::getId)));

        this.getCommandRegistry().registerCommand(new MajorDungeonsCommand());

        // Created once, handed to the framework, where shutdown() reads it back to hide every HUD,
        // and shared with the refresh system.
        CustomInstanceHudService instanceHudService = new CustomInstanceHudService();
        DungeonFramework.get().setInstanceHudService(instanceHudService);
        entities.registerSystem(new CustomInstanceHudRefreshSystem(instanceHudService));

        // Built over the plugin data directory and published to the framework before its reload
        // hook is attached.
        DungeonModifiersService dungeonModifiersService = new DungeonModifiersService(this.getDataDirectory());
        DungeonFramework.get().setDungeonModifiersService(dungeonModifiersService);
        // Keyed listener rather than a global one: each LoadedAssetsEvent for
        // DungeonFrameworkInstanceConfigAsset calls regenerateAll on the service created just
        // above.
        events.register(LoadedAssetsEvent.class, DungeonFrameworkInstanceConfigAsset.class,
                event -> dungeonModifiersService.regenerateAll());
        // The party size component, under the DungeonPartySize id, is registered before the mob
        // scaling, drop list and spawner swap systems.
        PartySizeComponent.setComponentType(
                entities.registerComponent(PartySizeComponent.class, "DungeonPartySize", PartySizeComponent.CODEC));
        entities.registerSystem(new MobHealthScalingSystem());
        entities.registerSystem(new MobDamageScalingSystem());
        entities.registerSystem(new MobDropListSwapSystem());
        // The spawner id swap runs on the chunk store, not the entity store like its neighbours.
        blocks.registerSystem(new BlockSpawnerIdSwapSystem());
        entities.registerSystem(new PortalLimitApplySystem());
        entities.registerSystem(new RemoveSpawnReturnPortalSystem());
        entities.registerSystem(new NpcFriendlyFireFilterSystem());
        entities.registerSystem(new PlayerConsumeItemsOnDeathSystem());

        new AddWorldListener(events).register();
        // Global listener: when a world is removed, forgetWorld receives only that world's name.
        events.registerGlobal(RemoveWorldEvent.class,
                event -> MobScalingService.forgetWorld(event.getWorld().getName()));

        // Registered in the page codec of OpenCustomUIInteraction rather than the interaction
        // codec map, under the PortalDevice id.
        this.getCodecRegistry(OpenCustomUIInteraction.PAGE_CODEC).register("PortalDevice",
                DungeonPortalPageSupplier.class, DungeonPortalPageSupplier.CODEC);

        // Familiar definitions from NPC/Familiars, then two components with ids and codecs, four
        // systems, a respawn listener and the SpawnFamiliar interaction.
        assets.register(((HytaleAssetStore.Builder) HytaleAssetStore
                .builder(DungeonFrameworkFamiliarAsset.class, new DefaultAssetMap<>())
                .setPath("NPC/Familiars")
                .setCodec(DungeonFrameworkFamiliarAsset.CODEC))
                .setKeyFunction(DungeonFrameworkFamiliarAsset::getId)
                .build());
        FamiliarComponent.setComponentType(
                entities.registerComponent(FamiliarComponent.class, "Familiar", FamiliarComponent.CODEC));
        PlayerFamiliarComponent.setComponentType(
                entities.registerComponent(PlayerFamiliarComponent.class, "PlayerFamiliar",
                        PlayerFamiliarComponent.CODEC));
        entities.registerSystem(new FamiliarFollowSystem());
        entities.registerSystem(new FamiliarOwnerCleanupSystem());
        entities.registerSystem(new FamiliarDeathSystem());
        entities.registerSystem(new FamiliarRegistrySystem());
        FamiliarRespawnListener.register(events);
        interactions.register("SpawnFamiliar", SpawnFamiliarInteraction.class, SpawnFamiliarInteraction.CODEC);

        // Portal overlay: one entity-store tick system, one chunk-store system and a world-removal
        // listener built on the same event registry.
        entities.registerSystem(new PortalOverlayTickSystem());
        blocks.registerSystem(new PortalOverlayDeviceRefSystem());
        new PortalOverlayRemoveWorldListener(events).register();

        // Set bonus definitions from SetBonuses and the per-player active bonus component,
        // followed by the apply and respawn-reset systems.
        assets.register(((HytaleAssetStore.Builder) HytaleAssetStore
                .builder(DungeonFrameworkSetBonusAsset.class, new DefaultAssetMap<>())
                .setPath("SetBonuses")
                .setCodec(DungeonFrameworkSetBonusAsset.CODEC))
                .setKeyFunction(DungeonFrameworkSetBonusAsset::getId)
                .build());
        PlayerActiveSetBonus.setComponentType(
                entities.registerComponent(PlayerActiveSetBonus.class, "PlayerActiveSetBonus",
                        PlayerActiveSetBonus.CODEC));
        entities.registerSystem(new SetBonusApplySystem());
        entities.registerSystem(new SetBonusRespawnResetSystem());

        entities.registerSystem(new OutgoingDamageMultiplierSystem());
        entities.registerSystem(new ProjectileBonusDamageSystem());

        // The boss loot owner component is registered with a constructor only, before the pickup
        // and visibility systems.
        BossLootOwnerComponent.setComponentType(
                entities.registerComponent(BossLootOwnerComponent.class, BossLootOwnerComponent::new));
        entities.registerSystem(new BossLootPickupSystem());
        entities.registerSystem(new BossLootVisibilityFilterSystem());

        entities.registerSystem(new NPCRegistrationSystem());

        // Global player-ready listener that delegates to PlayerReady.onPlayerReady.
        events.registerGlobal(PlayerReadyEvent.class, PlayerReady::onPlayerReady);


        // If any registration above throws, this save and the completion log are never reached.
        config.save();
        LOGGER.atInfo().log("Setup Complete!");
    }
    
    @Override
    protected void start() {
        // The audit, the shop mutations and the lore registry population run in this fixed order,
        // once for each start() call.
        CodecOverrideAuditor.runAudit();
        MutateBarterShop.applyAllMutations();
        DiscoverLoreInteraction.populateLoreRegistry();
        LOGGER.atFine().log("Started!");
    }

    @Override
    protected void shutdown() {
        // Logged at fine level, as in start(), unlike the info-level setup messages.
        LOGGER.atFine().log("Shutting Down...");

        // The HUD service is installed only partway through setup(), so it can be null if setup
        // did not get that far. All instance HUDs are hidden before the static instance is dropped.
        CustomInstanceHudService instanceHud = DungeonFramework.get().getInstanceHudService();
        if (instanceHud != null) instanceHud.hideAll();

        // From here on, get() throws until a new instance is constructed.
        instance = null;
    }
}

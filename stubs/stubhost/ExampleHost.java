// Part of the stand-in for the game server API: the example start; it loads the plugin as the server does and lets a person play one player.
package stubhost;

import com.hypixel.hytale.builtin.adventure.objectives.ObjectivePlugin;
import com.hypixel.hytale.codec.util.RawJsonReader;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.protocol.FormattedMessage;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.ItemWithAllMetadata;
import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.packets.interface_.CustomHud;
import com.hypixel.hytale.protocol.packets.interface_.CustomPage;
import com.hypixel.hytale.protocol.packets.interface_.CustomUICommand;
import com.hypixel.hytale.protocol.packets.interface_.Notification;
import com.hypixel.hytale.protocol.packets.objectives.UpdateObjectiveTask;
import com.hypixel.hytale.protocol.packets.world.PlaySoundEvent;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.soundevent.config.SoundEvent;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.InteractionManager;
import com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.Intangible;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageSystems;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathSystems;
import com.hypixel.hytale.server.core.modules.entity.item.ItemComponent;
import com.hypixel.hytale.server.core.modules.entity.tracker.NetworkId;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.modules.interaction.InteractionModule;
import com.hypixel.hytale.server.core.modules.interaction.host.InteractionHost;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.spawning.beacons.InitialBeaconDelay;
import com.hypixel.hytale.server.spawning.beacons.LegacySpawnBeaconEntity;

import org.joml.Vector3d;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Usage: ExampleHost [--data FOLDER] [PACK_FOLDER...]. Reads lines from standard input: a command the
 * acting player types (e.g. "md debug moon 2"), or a host line (see the README and
 * shared HOST-LINES): what a client would make the server do. Prints what each player is shown. One
 * tick passes after every line.
 */
public final class ExampleHost {
    private final PrintStream out;
    private final Map<String, PlayerRef> players = new LinkedHashMap<>();
    private PlayerRef player;

    /** A host that prints to {@code out}; {@code player} acts first. */
    public ExampleHost(PrintStream out, PlayerRef player) {
        this.out = out;
        this.player = player;
        players.put(player.getUsername(), player);
    }

    public static void main(String[] args) throws Exception {
        Path data = Path.of("target/example-data");
        List<Path> packs = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--data")) data = Path.of(args[++i]);
            else packs.add(Path.of(args[i]));
        }
        JavaPlugin plugin = StandInServer.startPlugin(Path.of("src/main/resources"), data, packs);
        World world = Universe.get().addWorld("default");
        PlayerRef player = Universe.get().connectPlayer("Player", UUID.randomUUID(), world);
        ExampleHost host = new ExampleHost(System.out, player);
        host.out.println(plugin.getManifest().getName() + " " + plugin.getManifest().getVersion()
                + " started; Player is in world 'default'. Data folder: " + data);
        host.tick(1);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.isBlank() || line.startsWith("#")) continue;
            host.out.println("> " + line);
            host.run(line.trim());
        }
        plugin.hostShutdown();
        host.printShown();
        host.out.println("Plugin shut down.");
        System.exit(0);
    }

    /** Handles one line (an error is printed, not thrown), then lets one tick pass. */
    public void run(String line) {
        try {
            handle(line);
        } catch (RuntimeException | IOException e) {
            out.println("  [error] " + e);
        }
        tick(1);
    }

    private void handle(String line) throws IOException {
        String[] words = line.split("\\s+");
        Ref<EntityStore> ref = player.getReference();
        if (ref == null && !words[0].equals("!as")) throw new IllegalStateException(player.getUsername() + " is offline: !as NAME first");
        Store<EntityStore> store = ref != null ? ref.getStore() : null;
        World world = store != null ? store.getExternalData().getWorld() : Universe.get().getWorld("default");
        switch (words[0]) {
            case "!world" -> StandInServer.moveTo(player, words[1]);
            case "!tick" -> tick(Integer.parseInt(words[1]));
            case "!event" -> {
                if (!(store.getComponent(ref, Player.getComponentType()).getPageManager().getCustomPage() instanceof InteractiveCustomUIPage<?> page)) {
                    out.println("  [error] no page is open");
                    return;
                }
                page.receiveDataEvent(ref, store, RawJsonReader.parse(line.substring(7)).asDocument());
            }
            case "!as" -> player = players.compute(words[1], (name, known) -> known != null && known.isValid() ? known
                    : Universe.get().connectPlayer(name, known != null ? known.getUuid() : UUID.randomUUID(), world));
            case "!quit" -> Universe.get().disconnectPlayer(player);
            case "!pos" -> store.getComponent(ref, TransformComponent.getComponentType()).getPosition().set(position(words, 1));
            case "!give" -> give(ref, store, words);
            case "!use" -> use(ref, store, words);
            case "!unequip" -> {
                ItemStack piece = new ItemStack(words[1], 1);
                if (!store.getComponent(ref, InventoryComponent.Armor.getComponentType()).getInventory().removeItemStack(piece).succeeded()) {
                    throw new IllegalArgumentException("No " + words[1] + " worn");
                }
                InventoryComponent.getCombined(store, ref, InventoryComponent.HOTBAR_FIRST).addItemStack(piece);
            }
            case "!spawn" -> {
                var spawned = NPCPlugin.get().spawnNPC(store, words[1], null, position(words, 2), new Rotation3f());
                if (spawned == null) throw new IllegalArgumentException("Unknown or invalid role " + words[1]);
                out.println("  [spawned] " + spawned.first().getStore().getComponent(spawned.first(), NetworkId.getComponentType()).getId() + " " + words[1]);
            }
            case "!beacon" -> {
                Ref<EntityStore> beacon = LegacySpawnBeaconEntity.place(store, words[1], position(words, 2));
                out.println("  [beacon] " + store.getComponent(beacon, NetworkId.getComponentType()).getId() + " " + words[1]);
            }
            case "!interact" -> {
                if (!NPCPlugin.get().interact(entity(words[1]), ref, store)) out.println("  [interact] nothing happened");
            }
            case "!hit" -> {
                Ref<EntityStore> attacker = entity(words[1]);
                Ref<EntityStore> target = entity(words[2]);
                String causeId = words.length > 4 ? words[4] : "Physical";
                int cause = DamageCause.getAssetMap().getIndex(causeId);
                if (cause < 0) throw new IllegalArgumentException("Unknown damage cause " + causeId);
                Damage.Source source = causeId.equals("Projectile") ? new Damage.ProjectileSource(attacker, null) : new Damage.EntitySource(attacker);
                DamageSystems.executeDamage(target, target.getStore(), new Damage(source, cause, Float.parseFloat(words[3])));
            }
            case "!respawn" -> DeathSystems.respawnPlayer(ref, store);
            case "!block" -> {
                Vector3d at = position(words, 1);
                if (words[4].equals("Empty")) BlockModule.removeBlock(world, (int) at.x, (int) at.y, (int) at.z);
                else BlockModule.placeBlock(world, (int) at.x, (int) at.y, (int) at.z, words[4]);
            }
            case "!reload" -> {
                Vector3d at = position(words, 1);
                BlockModule.reloadBlock(world, (int) at.x, (int) at.y, (int) at.z);
            }
            case "!useblock" -> {
                Vector3d at = position(words, 1);
                if (!BlockModule.useBlock(ref, InteractionType.Use, (int) at.x, (int) at.y, (int) at.z)) out.println("  [useblock] cancelled");
            }
            case "!remove" -> {
                Ref<EntityStore> target = entity(words[1]);
                target.getStore().removeEntity(target, RemoveReason.REMOVE);
            }
            case "!close" -> {
                World closing = Universe.get().getWorld(words[1]);
                if (closing == null) throw new IllegalArgumentException("No world " + words[1]);
                Universe.get().removeWorld(closing, Universe.get().getWorld("default"));
            }
            case "!look" -> look(ref, store, world);
            default -> CommandManager.get().handle(store.getComponent(ref, Player.getComponentType()), line);
        }
    }

    /** "!give ITEM [N] [armor]": into the hotbar first, or worn. */
    private void give(Ref<EntityStore> ref, Store<EntityStore> store, String[] words) {
        if (Item.getAssetMap().getAsset(words[1]) == null) throw new IllegalArgumentException("Unknown item " + words[1]);
        int count = words.length > 2 && !words[2].equals("armor") ? Integer.parseInt(words[2]) : 1;
        boolean armor = words[words.length - 1].equals("armor");
        ItemContainer container = armor ? store.getComponent(ref, InventoryComponent.Armor.getComponentType()).getInventory()
                : InventoryComponent.getCombined(store, ref, InventoryComponent.HOTBAR_FIRST);
        ItemStack left = container.addItemStack(new ItemStack(words[1], count)).getRemainder();
        if (!ItemStack.isEmpty(left)) out.println("  [give] no room for " + left);
    }

    /** "!use ITEM [X Y Z]": the item's first interaction chain runs, held from its inventory slot, aimed at the block. */
    private void use(Ref<EntityStore> ref, Store<EntityStore> store, String[] words) {
        for (ComponentType<EntityStore, ? extends InventoryComponent> section : InventoryComponent.HOTBAR_FIRST) {
            ItemContainer container = store.getComponent(ref, section).getInventory();
            for (short slot = 0; slot < container.getCapacity(); slot++) {
                ItemStack stack = container.getItemStack(slot);
                if (stack == null || !stack.getItemId().equals(words[1])) continue;
                var chain = stack.getItem().getInteractions().entrySet().stream().findFirst()
                        .orElseThrow(() -> new IllegalArgumentException(words[1] + " has no interactions"));
                RootInteraction root = RootInteraction.getAssetMap().getAsset(chain.getValue());
                if (root == null) throw new IllegalArgumentException("Unknown root interaction " + chain.getValue());
                Vector3d at = words.length > 4 ? position(words, 2) : null;
                InteractionContext context = new InteractionContext(ref, null, null, container, slot,
                        at == null ? null : new BlockPosition((int) at.x, (int) at.y, (int) at.z));
                InteractionManager manager = store.getComponent(ref, InteractionModule.get().getInteractionManagerComponent());
                manager.queueExecuteChain(manager.initChain(InteractionType.valueOf(chain.getKey()), context, root, false));
                return;
            }
        }
        throw new IllegalArgumentException("No " + words[1] + " in the inventory");
    }

    /** Prints the acting player's world, position, inventory, effects and objectives, then each entity of the world. */
    private void look(Ref<EntityStore> ref, Store<EntityStore> store, World world) {
        Player component = store.getComponent(ref, Player.getComponentType());
        out.println("  [look] " + player.getUsername() + " in '" + world.getName() + "' at " + format(store.getComponent(ref, TransformComponent.getComponentType()).getPosition()));
        for (ComponentType<EntityStore, ? extends InventoryComponent> section : InventoryComponent.EVERYTHING) {
            ItemContainer container = store.getComponent(ref, section).getInventory();
            List<String> stacks = new ArrayList<>();
            for (short slot = 0; slot < container.getCapacity(); slot++) {
                if (!ItemStack.isEmpty(container.getItemStack(slot))) stacks.add(slot + ":" + container.getItemStack(slot));
            }
            if (!stacks.isEmpty()) out.println("    " + section.getTypeClass().getSimpleName().toLowerCase() + " " + stacks);
        }
        for (UUID id : component.getPlayerConfigData().getActiveObjectiveUUIDs()) {
            var objective = ObjectivePlugin.get().getObjectiveDataStore().getObjective(id);
            out.println("    objective " + (objective != null ? objective.getObjectiveId() : "(not loaded)") + " " + id);
        }
        for (Ref<EntityStore> entity : store.getEntities(NetworkId.getComponentType())) {
            StringBuilder row = new StringBuilder("    #" + store.getComponent(entity, NetworkId.getComponentType()).getId());
            PlayerRef playerRef = store.getComponent(entity, PlayerRef.getComponentType());
            NPCEntity npc = store.getComponent(entity, NPCEntity.getComponentType());
            ItemComponent item = store.getComponent(entity, ItemComponent.getComponentType());
            InteractionHost host = store.getComponent(entity, InteractionHost.getComponentType());
            row.append(playerRef != null ? " player " + playerRef.getUsername() : npc != null ? " " + npc.getNPCTypeId()
                    : item != null ? " item " + item.getItemStack()
                    : host != null && host.getChain() != null ? " host of " + host.getChain().rootInteraction().getId() : " entity");
            TransformComponent transform = store.getComponent(entity, TransformComponent.getComponentType());
            if (transform != null) row.append(" at ").append(format(transform.getPosition()));
            EntityStatMap stats = store.getComponent(entity, EntityStatMap.getComponentType());
            EntityStatValue health = stats != null ? stats.get(DefaultEntityStatTypes.getHealth()) : null;
            if (health != null) row.append(" health ").append(health.get()).append('/').append(health.getMax());
            if (store.getComponent(entity, DeathComponent.getComponentType()) != null) row.append(" dead");
            LegacySpawnBeaconEntity beacon = store.getComponent(entity, LegacySpawnBeaconEntity.getComponentType());
            InitialBeaconDelay parked = store.getComponent(entity, InitialBeaconDelay.getComponentType());
            if (beacon != null) row.append(" beacon ").append(beacon.getSpawnConfigId());
            if (parked != null) row.append(String.format(java.util.Locale.ROOT, " parked %.1fs", parked.getLoadTimeSpawnDelay()));
            if (store.getComponent(entity, Intangible.getComponentType()) != null) row.append(" intangible");
            if (!entity.equals(ref) && !store.getComponent(ref, EntityModule.get().getEntityViewerComponentType()).visible.contains(entity)) row.append(" unseen");
            EffectControllerComponent effects = store.getComponent(entity, EffectControllerComponent.getComponentType());
            if (effects != null && !effects.getActiveEffects().isEmpty()) row.append(" effects ").append(effects.getActiveEffects().values());
            out.println(row);
        }
    }

    /** An entity of any world by the number !spawn or !look printed; "me" is the acting player. */
    private Ref<EntityStore> entity(String name) {
        if (name.equals("me")) return player.getReference();
        int id = Integer.parseInt(name);
        for (World world : Universe.get().getWorlds().values()) {
            Store<EntityStore> store = world.getEntityStore().getStore();
            for (Ref<EntityStore> ref : store.getEntities(NetworkId.getComponentType())) {
                if (store.getComponent(ref, NetworkId.getComponentType()).getId() == id) return ref;
            }
        }
        throw new IllegalArgumentException("No entity " + name);
    }

    private static String format(Vector3d position) {
        return String.format(java.util.Locale.ROOT, "%.2f %.2f %.2f", position.x, position.y, position.z);
    }

    private static Vector3d position(String[] words, int from) {
        return new Vector3d(Double.parseDouble(words[from]), Double.parseDouble(words[from + 1]), Double.parseDouble(words[from + 2]));
    }

    /** Advances every world {@code count} ticks, printing what the player is shown on the way. */
    private void tick(int count) {
        for (int i = 0; i < count; i++) {
            StandInServer.tick();
            printShown();
        }
    }

    private void printShown() {
        for (PlayerRef shown : players.values()) printShown(shown, players.size() > 1 ? " " + shown.getUsername() : "");
    }

    private void printShown(PlayerRef player, String who) {
        for (Message message : player.drainMessages()) out.println("  [chat" + who + "] " + message.toPlainText());
        for (Packet packet : player.getPacketHandler().drainSent()) {
            if (packet instanceof CustomPage page) {
                out.println("  [page" + who + " " + (page.isInitial ? "open" : "update") + "] " + simpleName(page.key));
                printCommands(page.commands);
                for (var binding : page.eventBindings) out.println("      on " + binding.type() + " " + binding.selector() + " -> " + binding.data());
            } else if (packet instanceof CustomHud hud) {
                out.println("  [hud" + who + " " + hud.key() + "] " + (hud.remove() ? "removed" : "shown/updated"));
                printCommands(hud.commands());
            } else if (packet instanceof Notification notification) {
                ItemWithAllMetadata item = notification.item();
                out.println("  [notification" + who + "] " + message(notification.message()).toPlainText() + (item != null ? " (" + item.quantity() + "x " + item.itemId() + ")" : ""));
            } else if (packet instanceof UpdateObjectiveTask update) {
                out.println("  [objective task" + who + "] " + message(update.task().taskDescriptionKey).toPlainText() + " " + update.task().currentCompletion + "/" + update.task().completionNeeded);
            } else if (packet instanceof PlaySoundEvent sound) {
                SoundEvent event = SoundEvent.getAssetMap().getAsset(sound.soundEventIndex());
                out.println("  [sound" + who + "] " + (event != null ? event.getId() : "#" + sound.soundEventIndex())
                        + (sound.position() != null ? " at " + format(sound.position()) : ""));
            } else {
                out.println("  [" + packet.getClass().getSimpleName() + who + "] " + packet);
            }
        }
    }

    /** The message a client shows for {@code formatted}. */
    private static Message message(FormattedMessage formatted) {
        Message message = formatted.rawText != null ? Message.raw(formatted.rawText) : Message.translation(formatted.messageId);
        if (formatted.params != null) formatted.params.forEach((name, value) -> message.param(name, message(value)));
        return message;
    }

    private void printCommands(CustomUICommand[] commands) {
        for (CustomUICommand command : commands) {
            Object value = command.value() instanceof Message message ? message.toPlainText() : command.value();
            out.println("      " + new CustomUICommand(command.type(), command.selector(), command.document(), value));
        }
    }

    private static String simpleName(String className) {
        return className.substring(className.lastIndexOf('.') + 1);
    }
}

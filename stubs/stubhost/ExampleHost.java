// Part of the stand-in for the game server API: the example start; it loads the plugin as the server does and lets a person play one player.
package stubhost;

import com.hypixel.hytale.codec.util.RawJsonReader;
import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.packets.interface_.CustomHud;
import com.hypixel.hytale.protocol.packets.interface_.CustomPage;
import com.hypixel.hytale.protocol.packets.interface_.CustomUICommand;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Usage: ExampleHost [--data FOLDER] [PACK_FOLDER...]. Reads lines from standard input: a command
 * the player types (e.g. "md debug moon 2"), or a host line: "!world NAME" moves the player to that
 * world (made when absent), "!tick N" advances N ticks, "!event {json}" sends a data event to the
 * page the player has open. Prints what the player is shown. One tick passes after every line.
 */
public final class ExampleHost {
    private final PrintStream out;
    private final PlayerRef player;

    private ExampleHost(PrintStream out, PlayerRef player) {
        this.out = out;
        this.player = player;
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
            try {
                host.handle(line.trim());
            } catch (RuntimeException e) {
                host.out.println("  [error] " + e);
            }
            host.tick(1);
        }
        plugin.hostShutdown();
        host.printShown();
        host.out.println("Plugin shut down.");
        System.exit(0);
    }

    private void handle(String line) throws Exception {
        if (line.startsWith("!world ")) {
            StandInServer.moveTo(player, line.substring(7).trim());
        } else if (line.startsWith("!tick ")) {
            tick(Integer.parseInt(line.substring(6).trim()));
        } else if (line.startsWith("!event ")) {
            var ref = player.getReference();
            Player component = ref.getStore().getComponent(ref, Player.getComponentType());
            if (!(component.getPageManager().getCustomPage() instanceof InteractiveCustomUIPage<?> page)) {
                out.println("  [error] no page is open");
                return;
            }
            page.receiveDataEvent(ref, ref.getStore(), RawJsonReader.parse(line.substring(7)).asDocument());
        } else {
            var ref = player.getReference();
            CommandManager.get().handle(ref.getStore().getComponent(ref, Player.getComponentType()), line);
        }
    }

    /** Advances every world {@code count} ticks, printing what the player is shown on the way. */
    private void tick(int count) {
        for (int i = 0; i < count; i++) {
            StandInServer.tick();
            printShown();
        }
    }

    private void printShown() {
        for (Message message : player.drainMessages()) out.println("  [chat] " + message.toPlainText());
        for (Packet packet : player.getPacketHandler().drainSent()) {
            if (packet instanceof CustomPage page) {
                out.println("  [page " + (page.isInitial ? "open" : "update") + "] " + simpleName(page.key));
                printCommands(page.commands);
            } else if (packet instanceof CustomHud hud) {
                out.println("  [hud " + hud.key() + "] " + (hud.remove() ? "removed" : "shown/updated"));
                printCommands(hud.commands());
            } else {
                out.println("  [" + packet.getClass().getSimpleName() + "] " + packet);
            }
        }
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

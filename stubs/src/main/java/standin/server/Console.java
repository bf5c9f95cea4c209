// Stand-in for the dedicated server's console, part of the stand-in host: calls the mods' "main"
// entrypoints, starts the server and plays one action a line from standard input (see the README).
package standin.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.minecraft.class_1282;
import net.minecraft.class_1542;
import net.minecraft.class_2535;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_3248;
import net.minecraft.class_7635;
import net.minecraft.class_9449;
import net.minecraft.server.MinecraftServer;
import standin.ProfileLookupServer;

public final class Console {
    private static int nextPort = 50000;

    private Console() {
    }

    public static void main(List<String> entrypoints) throws Exception {
        // Only the main entrypoints run, and they run before the server object exists. Fabric
        // Loader on a dedicated server also runs the server entrypoints, which are never collected
        // here.
        for (String entrypoint : entrypoints) {
            ((ModInitializer) Class.forName(entrypoint).getDeclaredConstructor().newInstance()).onInitialize();
        }
        MinecraftServer server = new MinecraftServer();
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.strip().equals("stop"); ) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            MinecraftServer.print("> " + line.strip());
            try {
                run(server, line.strip().split(" +", 3));
            } catch (RuntimeException exception) {
                exception.printStackTrace();
                MinecraftServer.print("Error: " + exception);
            }
        }
        server.stop();
    }

    private static void run(MinecraftServer server, String[] words) throws InterruptedException {
        String rest = words.length > 2 ? words[2] : "";
        switch (words[0]) {
            case "join" -> join(server, words[1], rest);
            case "op" -> server.method_3760().op(words[1]);
            case "console" -> server.performCommand(null, (words.length > 1 ? words[1] + ' ' + rest : "").strip());
            // The game advances only through tick and sleep. A real dedicated server ticks in its
            // own loop about 20 times a second, but here nothing ticks between commands. sleep
            // waits in real time and then runs 20 ticks, whatever the length of the wait.
            case "tick" -> tick(server, words.length > 1 ? Integer.parseInt(words[1]) : 1);
            case "sleep" -> {
                Thread.sleep((long) (Double.parseDouble(words[1]) * 1000));
                tick(server, 20);
            }
            default -> {
                class_3222 player = server.method_3760().method_14566(words[0]);
                if (player == null) {
                    MinecraftServer.print(words[0] + " is not online");
                } else if (words.length > 1) {
                    act(server, player, words[1], rest);
                }
            }
        }
    }

    private static void tick(MinecraftServer server, int count) {
        for (int i = 0; i < count; i++) {
            server.tick();
        }
    }

    /** join name [address] [paid=uuid]: a client connects and logs in. */
    private static void join(MinecraftServer server, String name, String options) {
        String address = "127.0.0.1";
        UUID paid = null;
        for (String option : options.split(" +")) {
            if (option.startsWith("paid=")) {
                paid = ProfileLookupServer.parseUuid(option.substring(5));
            } else if (!option.isEmpty()) {
                address = option;
            }
        }
        class_2535 connection = new class_2535(new InetSocketAddress(address, nextPort++));
        new class_3248(server, connection, paid).method_12641(name);
    }

    private static void act(MinecraftServer server, class_3222 player, String action, String rest) throws InterruptedException {
        class_3244 listener = player.field_13987;
        if (action.startsWith("/")) {
            listener.method_58590((action.substring(1) + ' ' + rest).strip());
            return;
        }
        String[] args = rest.split(" +");
        switch (action) {
            case "say" -> listener.method_44155(rest);
            case "tab" -> listener.method_12059(rest.replaceFirst("^/", ""));
            case "move" -> listener.method_12063(new double[] {
                Double.parseDouble(args[0]), Double.parseDouble(args[1]), Double.parseDouble(args[2])});
            case "packet" -> packet(listener, args[0], rest.substring(args[0].length()).strip());
            case "pickup" -> new class_1542(player.method_51469()).method_5694(player);
            case "exhaust" -> player.method_7322(0.5F);
            case "hurt" -> player.method_64397(player.method_51469(), new class_1282(), 2.0F);
            case "fire" -> player.ignite();
            case "save" -> server.method_3760().method_14577(player);
            case "attack" -> {
                class_3222 target = server.method_3760().method_14566(args[0]);
                if (target != null) {
                    player.method_7324(target);
                }
            }
            case "quit" -> server.remove(listener);
            default -> MinecraftServer.print("Unknown action: " + action);
        }
    }

    /** packet method_NNNNN [command]: any other play handler; method_45010 takes a signed command. */
    private static void packet(class_3244 listener, String handler, String command) {
        if (handler.equals("method_45010")) {
            listener.method_45010(new class_9449(command.replaceFirst("^/", "")), new class_7635());
            return;
        }
        try {
            class_3244.class.getMethod(handler, Object.class).invoke(listener, (Object) null);
        } catch (ReflectiveOperationException exception) {
            MinecraftServer.print("No play handler " + handler);
        }
    }
}

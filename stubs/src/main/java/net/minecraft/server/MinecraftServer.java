// Stand-in for Minecraft's dedicated server, which no registry serves: its tick loop, task queue,
// player list, two levels and command dispatcher, firing the Fabric events where the game fires
// them. It prints what the game would show.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;

import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2535;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_3324;
import net.minecraft.class_5321;

public class MinecraftServer {
    private final class_3324 playerList = new class_3324();
    private final Map<class_5321<class_1937>, class_3218> levels = Map.of(
            class_1937.field_25179, new class_3218(class_1937.field_25179),
            class_1937.field_25180, new class_3218(class_1937.field_25180));
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();
    private int tickCount;

    /** Prints a line of what the game shows, without its colour and style codes. */
    public static void print(String line) {
        System.out.println(line.replaceAll("§.", ""));
    }

    /** Online mode: off, as on the servers the mod protects. */
    public boolean method_3828() {
        return false;
    }

    public int method_3780() {
        return tickCount;
    }

    public class_3324 method_3760() {
        return playerList;
    }

    public class_3218 method_3847(class_5321<class_1937> key) {
        return levels.get(key);
    }

    /** Runs a task on the server thread, at the end of the current tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void start() {
        CommandRegistrationCallback.EVENT.listeners().forEach(listener -> listener.register(dispatcher, null, null));
        ServerLifecycleEvents.SERVER_STARTING.listeners().forEach(listener -> listener.onServerStarting(this));
        print("Done! The server is ready.");
    }

    public void tick() {
        tickCount++;
        ServerTickEvents.END_SERVER_TICK.listeners().forEach(listener -> listener.onEndTick(this));
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
    }

    public void stop() {
        for (class_3222 player : playerList.method_14571()) {
            player.field_13987.method_52396(class_2561.method_43470("Server closed"));
        }
        ServerLifecycleEvents.SERVER_STOPPED.listeners().forEach(listener -> listener.onServerStopped(this));
        print("Server stopped");
    }

    /** Places a player whose login finished, replacing one already online under that name. */
    public void placeNewPlayer(class_2535 connection, GameProfile profile) {
        class_3222 online = playerList.method_14566(profile.name());
        if (online != null) {
            online.field_13987.method_52396(class_2561.method_43470("You logged in from another location"));
        }
        class_3222 player = playerList.load(profile, levels.get(class_1937.field_25179));
        player.field_13987 = new class_3244(this, connection, player);
        playerList.method_14571().add(player);
        print(profile.name() + " joined the game at " + player.method_51469().method_27983() + ' ' + player.position());
        ServerPlayConnectionEvents.JOIN.listeners().forEach(listener -> listener.onPlayReady(player.field_13987, null, this));
    }

    /** The play connection closed: the player is saved and leaves. */
    public void remove(class_3244 handler) {
        class_3222 player = handler.field_14140;
        if (!playerList.method_14571().contains(player)) {
            return;
        }
        handler.connection().close();
        player.disconnect();
        ServerPlayConnectionEvents.DISCONNECT.listeners().forEach(listener -> listener.onPlayDisconnect(handler, this));
        playerList.method_14577(player);
        playerList.method_14571().remove(player);
        print(player.method_7334().name() + " left the game");
    }

    public void broadcastChat(class_3222 sender, String message) {
        class_2561 text = class_2561.method_43470(message);
        for (ServerMessageEvents.AllowChatMessage listener : ServerMessageEvents.ALLOW_CHAT_MESSAGE.listeners()) {
            if (!listener.allowChatMessage(text, sender, null)) {
                return;
            }
        }
        print("<" + sender.method_7334().name() + "> " + message);
    }

    /** Runs a command line for a player, or for the console when the player is null. */
    public void performCommand(class_3222 player, String command) {
        class_2168 source = new class_2168(this, player);
        try {
            dispatcher.execute(command, source);
        } catch (IllegalArgumentException exception) {
            source.method_9213(class_2561.method_43470(exception.getMessage()));
        }
    }

    public List<String> suggest(class_3222 player, String partialCommand) {
        return dispatcher.suggest(partialCommand, new class_2168(this, player));
    }
}

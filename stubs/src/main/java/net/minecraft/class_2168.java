// Stand-in for Minecraft's CommandSourceStack, which no registry serves: a player or the console.
package net.minecraft;

import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;

public final class class_2168 {
    private final MinecraftServer server;
    private final class_3222 player;

    public class_2168(MinecraftServer server, class_3222 player) {
        this.server = server;
        this.player = player;
    }

    private String name() {
        return player == null ? "console" : player.method_7334().name();
    }

    /** The player, or null for the console. */
    public class_3222 method_44023() {
        return player;
    }

    public MinecraftServer method_9211() {
        return server;
    }

    /** Command feedback. */
    public void method_9226(Supplier<class_2561> message, boolean broadcastToOps) {
        MinecraftServer.print("[" + name() + "] " + message.get().getString());
    }

    /** Command failure. */
    public void method_9213(class_2561 message) {
        MinecraftServer.print("[" + name() + " error] " + message.getString());
    }
}

// Stand-in for Minecraft's ServerGamePacketListenerImpl, which no registry serves: the handlers of a
// player's play packets, each doing what the game visibly does with it.
package net.minecraft;

import java.net.SocketAddress;

import net.minecraft.server.MinecraftServer;

public class class_3244 {
    private final MinecraftServer server;
    private final class_2535 connection;
    /** The player. */
    public class_3222 field_14140;

    public class_3244(MinecraftServer server, class_2535 connection, class_3222 player) {
        this.server = server;
        this.connection = connection;
        this.field_14140 = player;
    }

    private String name() {
        return field_14140.method_7334().name();
    }

    public class_2535 connection() {
        return connection;
    }

    /** Disconnects the player with a reason. */
    public void method_52396(class_2561 reason) {
        // Removes the player at once; in Minecraft removal follows when the closed connection is
        // handled.
        MinecraftServer.print(name() + " was kicked: " + reason.getString());
        server.remove(this);
    }

    /** Sends a packet. */
    public void method_14364(Object packet) {
        // Other packets are dropped silently, not sent.
        if (packet instanceof class_5905 times) {
            MinecraftServer.print("[" + name() + " title times] " + times.fadeIn() + ' ' + times.stay() + ' ' + times.fadeOut());
        } else if (packet instanceof class_5904 title) {
            MinecraftServer.print("[" + name() + " title] " + title.text().getString());
        } else if (packet instanceof class_5903 subtitle) {
            MinecraftServer.print("[" + name() + " subtitle] " + subtitle.text().getString());
        }
    }

    /** Teleports the player and tells the client. */
    public void method_14363(double x, double y, double z, float yaw, float pitch) {
        field_14140.method_5808(x, y, z, yaw, pitch);
        MinecraftServer.print(name() + " teleported to " + field_14140.position());
    }

    public SocketAddress method_48107() {
        return connection.address();
    }

    /** A movement packet: x, y, z. */
    public void method_12063(double[] position) {
        // Applies the move unchecked; Minecraft rejects moves that are too fast or otherwise
        // invalid.
        field_14140.method_5808(position[0], position[1], position[2], field_14140.method_36454(), field_14140.method_36455());
        MinecraftServer.print(name() + " moved to " + field_14140.position());
    }

    /** Chat. */
    public void method_44155(String message) {
        // Broadcasts at once without the signing and validation Minecraft's chat handler does.
        server.broadcastChat(field_14140, message);
    }

    /** A command without signed arguments. */
    public void method_58590(String command) {
        server.performCommand(field_14140, command);
    }

    /** A command with signed arguments. */
    public void method_45010(class_9449 packet, class_7635 lastSeenMessages) {
        // Ignores signatures and lastSeenMessages, which Minecraft validates before running the
        // command.
        server.performCommand(field_14140, packet.comp_2532());
    }

    /** Command suggestions. */
    public void method_12059(String partialCommand) {
        MinecraftServer.print("[" + name() + " suggestions] " + String.join(", ", server.suggest(field_14140, partialCommand)));
    }

    private void handled(String handler) {
        MinecraftServer.print(name() + " packet " + handler + " handled");
    }

    // The other play handlers, one packet each.
    public void method_12078(Object packet) { handled("method_12078"); }
    /**
     * These handlers only print; Minecraft's change game state.
     */
    public void method_12067(Object packet) { handled("method_12067"); }
    public void method_12064(Object packet) { handled("method_12064"); }
    public void method_12045(Object packet) { handled("method_12045"); }
    public void method_12083(Object packet) { handled("method_12083"); }
    public void method_12066(Object packet) { handled("method_12066"); }
    public void method_12046(Object packet) { handled("method_12046"); }
    public void method_12065(Object packet) { handled("method_12065"); }
    public void method_12062(Object packet) { handled("method_12062"); }
    public void method_12052(Object packet) { handled("method_12052"); }
    public void method_12053(Object packet) { handled("method_12053"); }
    public void method_12071(Object packet) { handled("method_12071"); }
    public void method_12080(Object packet) { handled("method_12080"); }
    public void method_61220(Object packet) { handled("method_61220"); }
    public void method_65085(Object packet) { handled("method_65085"); }
    public void method_12084(Object packet) { handled("method_12084"); }
    public void method_12076(Object packet) { handled("method_12076"); }
    public void method_12055(Object packet) { handled("method_12055"); }
    public void method_12070(Object packet) { handled("method_12070"); }
    public void method_12061(Object packet) { handled("method_12061"); }
    public void method_12060(Object packet) { handled("method_12060"); }
    public void method_54436(Object packet) { handled("method_54436"); }
}

// Stand-in for Minecraft's ServerLoginPacketListenerImpl, which no registry serves. It plays
// Mojang's session server with the client's own account: a client with a paid account proves that
// profile, one without fails verification.
package net.minecraft;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

public class class_3248 {
    private final MinecraftServer server;
    private final class_2535 field_14158;
    /** The requested name. */
    String field_45028;
    private final UUID paidAccount;

    public class_3248(MinecraftServer server, class_2535 connection, UUID paidAccount) {
        this.server = server;
        this.field_14158 = connection;
        this.paidAccount = paidAccount;
    }

    /** Hello: the client asks to log in with a name. */
    public void method_12641(String name) {
        field_45028 = name;
        if (!server.method_3828()) {
            method_52417(class_4844.method_54140(name));
        } else if (paidAccount == null) {
            method_14380(class_2561.method_43470("Failed to verify username!"));
        } else {
            method_52417(new GameProfile(paidAccount, name));
        }
    }

    /** Finishes the login with the verified (or offline) profile. */
    public void method_52417(GameProfile profile) {
        if (field_14158.isConnected()) {
            server.placeNewPlayer(field_14158, profile);
        }
    }

    public void method_14380(class_2561 reason) {
        MinecraftServer.print(field_45028 + " was kicked: " + reason.getString());
        field_14158.close();
        method_10839(new class_9812(reason));
    }

    /** The login connection closed. */
    public void method_10839(class_9812 details) {
        MinecraftServer.print(field_45028 + " lost connection: " + details.reason().getString());
    }
}

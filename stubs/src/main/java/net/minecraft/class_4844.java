// Stand-in for Minecraft's UUIDUtil, which no registry serves.
package net.minecraft;

import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class class_4844 {
    private class_4844() {
    }

    /** The offline profile of a name: its UUID comes from "OfflinePlayer:" + name. */
    public static GameProfile method_54140(String name) {
        return new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }
}

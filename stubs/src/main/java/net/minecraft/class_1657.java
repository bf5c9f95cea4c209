// Stand-in for Minecraft's Player, which no registry serves.
package net.minecraft;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

public abstract class class_1657 extends class_1297 {
    private final GameProfile profile;
    /** The open menu. */
    public class_1703 field_7512;
    /** The inventory menu. */
    public class_1703 field_7498;

    protected class_1657(class_3218 level, GameProfile profile) {
        super(level);
        this.profile = profile;
        this.field_7498 = new class_1703(profile.name());
        this.field_7512 = field_7498;
    }

    public GameProfile method_7334() {
        return profile;
    }

    public UUID method_5667() {
        return profile.id();
    }

    /** Adds food exhaustion. */
    public void method_7322(float exhaustion) {
        // Only prints; Minecraft's Player adds the exhaustion to its food data.
        MinecraftServer.print(profile.name() + " got hungrier (exhaustion " + exhaustion + ")");
    }
}

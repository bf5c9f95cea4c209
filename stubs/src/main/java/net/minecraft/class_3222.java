// Stand-in for Minecraft's ServerPlayer, which no registry serves: prints what the game would show
// its client.
package net.minecraft;

import com.mojang.authlib.GameProfile;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.minecraft.server.MinecraftServer;

public class class_3222 extends class_1657 {
    private final Set<class_1291> effects = new HashSet<>();
    private boolean onFire;
    private boolean disconnected;
    /** The player's play connection. */
    public class_3244 field_13987;

    public class_3222(class_3218 level, GameProfile profile) {
        super(level, profile);
    }

    private String name() {
        return method_7334().name();
    }

    public class_3218 method_51469() {
        return level;
    }

    /** The name and id that the operator list is keyed by. */
    public GameProfile method_72498() {
        return method_7334();
    }

    /** Teleports to a level and position. */
    public boolean method_48105(class_3218 level, double x, double y, double z, Set<?> relative, float yaw, float pitch, boolean resetCamera) {
        // Ignores relative and resetCamera and always succeeds; Minecraft's teleportTo honours
        // relative flags and can fail.
        this.level = level;
        method_5808(x, y, z, yaw, pitch);
        MinecraftServer.print(name() + " teleported to " + level.method_27983() + ' ' + position());
        return true;
    }

    public String position() {
        return String.format(Locale.ROOT, "%.1f %.1f %.1f", x, y, z);
    }

    public boolean method_6092(class_1293 effect) {
        MinecraftServer.print(name() + " got effect " + effect.effect().name());
        // Keeps only the effect type, dropping duration and amplifier, so effects here never
        // expire.
        return effects.add(effect.effect());
    }

    public boolean method_6016(class_1291 effect) {
        if (!effects.remove(effect)) {
            return false;
        }
        MinecraftServer.print(name() + " lost effect " + effect.name());
        return true;
    }

    public boolean method_6059(class_1291 effect) {
        return effects.contains(effect);
    }

    public void ignite() {
        onFire = true;
        MinecraftServer.print(name() + " is on fire");
    }

    public boolean method_5809() {
        return onFire;
    }

    /** Puts the fire out. */
    public void method_5646() {
        onFire = false;
        MinecraftServer.print(name() + "'s fire went out");
    }

    /** A system message. */
    public void method_64398(class_2561 message) {
        MinecraftServer.print("[" + name() + "] " + message.getString());
    }

    public void method_43502(class_2561 message, boolean actionBar) {
        MinecraftServer.print("[" + name() + (actionBar ? " action bar] " : "] ") + message.getString());
    }

    public boolean method_14239() {
        return disconnected;
    }

    public void disconnect() {
        disconnected = true;
    }

    /** Hurts the player unless it is invulnerable to the source. */
    public boolean method_64397(class_3218 level, class_1282 source, float amount) {
        if (method_5679(level, source)) {
            return false;
        }
        // Only prints; no health is lost, unlike Minecraft.
        MinecraftServer.print(name() + " took " + amount + " damage");
        return true;
    }

    public boolean method_5679(class_3218 level, class_1282 source) {
        // Always false; Minecraft's check weighs the source and the player's game mode.
        return false;
    }

    public void method_7324(class_1297 target) {
        String targetName = target instanceof class_1657 player ? player.method_7334().name() : "an entity";
        MinecraftServer.print(name() + " attacked " + targetName);
    }
}

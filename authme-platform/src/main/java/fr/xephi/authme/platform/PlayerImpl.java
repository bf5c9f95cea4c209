/*
 * Wraps a server player as the platform Player, fixing its UUID and name at construction. Each
 * call resolves the live ServerPlayer through handle(), which looks the UUID up in the server's
 * player list and keeps whatever it finds in lastHandle. Almost every method delegates to that
 * handle. Op status goes through the player list, keyed by the game profile of the last handle.
 * Equality and hashing use only the UUID, so two wrappers for the same player compare equal.
 */
package fr.xephi.authme.platform;

import com.mojang.authlib.GameProfile;

import java.net.InetSocketAddress;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.common.util.FakePlayer;

/** Default {@link Player} implementation backed by a server player handle. */
final class PlayerImpl implements Player {

    /**
     * Captured once in the constructor and never refreshed, so they can be read even when no live
     * handle is found.
     */
    private final UUID uuid;
    private final String name;

    /** Last known live handle. Used as a fallback while the player is not in the player list. */
    private volatile ServerPlayer lastHandle;

    /**
     * The handle is dereferenced immediately, so it must not be null.
     */
    PlayerImpl(ServerPlayer handle) {
        this.uuid = handle.getUUID();
        this.name = handle.getGameProfile().getName();
        this.lastHandle = handle;
    }

    /**
     * The live {@link ServerPlayer}, re-resolved from the server so it survives the object swap a
     * dimension change does. Falls back to the last known handle while the player is offline.
     */
    @Override
    public ServerPlayer handle() {
        MinecraftServer server = Platform.server();
        // When Platform.server() returns null, the lookup is skipped and the cached handle is
        // returned.
        ServerPlayer current = server == null ? null : server.getPlayerList().getPlayer(uuid);
        if (current != null) {
            // Keeping each handle found means that later calls made while the player is offline
            // return the most recent instance rather than the one from the constructor.
            lastHandle = current;
        }
        // This may belong to a player who is no longer online; methods acting on it do not check
        // isOnline first.
        return lastHandle;
    }

    /** Accepts a swapped player instance. A plain volatile write. */
    void updateHandle(ServerPlayer handle) {
        // handle() overwrites this value the next time it finds the player in the list.
        this.lastHandle = handle;
    }

    /** The stable identity: name and UUID survive a dimension change, so the profile is read off the last handle. */
    private GameProfile profile() {
        // Reads the cached field directly, so no player-list lookup or refresh happens here.
        return lastHandle.getGameProfile();
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return uuid; }
    @Override public String getDisplayName() { return handle().getDisplayName().getString(); }
    /**
     * Unlike handle(), this only queries the list and leaves the cached handle untouched.
     */
    @Override public boolean isOnline() {
        MinecraftServer server = Platform.server();
        return server != null && server.getPlayerList().getPlayer(uuid) != null;
    }
    /**
     * Returns null, not this wrapper, when the UUID is absent from the player list.
     */
    @Override public Player getPlayer() { return isOnline() ? this : null; }
    /**
     * Returns true once the play-time statistic exceeds zero; a counter still at zero reports
     * false.
     */
    @Override public boolean hasPlayedBefore() { return handle().getStats().getValue(Stats.CUSTOM.get(Stats.PLAY_TIME)) > 0; }
    /** Always reports the current time. */
    @Override public long getLastPlayed() { return System.currentTimeMillis(); }
    @Override public void sendMessage(String message) { handle().sendSystemMessage(Component.literal(message)); }
    /**
     * Op status is looked up in the server's player list by game profile; this dereferences
     * Platform.server() directly.
     */
    @Override public boolean isOp() { return Platform.server().getPlayerList().isOp(profile()); }
    @Override public void setOp(boolean op) {
        if (op) Platform.server().getPlayerList().op(profile());
        else Platform.server().getPlayerList().deop(profile());
    }
    @Override public Location getLocation() {
        ServerPlayer p = handle();
        // Yaw comes from YRot and pitch from XRot, and the world wraps the player's current
        // ServerLevel.
        return new Location(new World(p.serverLevel()), p.getX(), p.getY(), p.getZ(), p.getYRot(), p.getXRot());
    }
    @Override public World getWorld() { return new World(handle().serverLevel()); }
    @Override public boolean teleport(Location location) {
        ServerLevel level = location.getWorld().level();
        // A location whose world resolves to no level returns false without moving the player.
        if (level == null) return false;
        handle().teleportTo(level, location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
        return true;
    }
    @Override public void kickPlayer(String message) {
        ServerPlayer p = handle();
        // The handle is captured now, and the disconnect is queued through execute to run on the
        // server thread. A null message becomes empty text.
        Platform.server().execute(() -> p.connection.disconnect(Component.literal(message == null ? "" : message)));
    }
    /**
     * The cast requires the connection's remote address to be an InetSocketAddress.
     */
    @Override public InetSocketAddress getAddress() { return (InetSocketAddress) handle().connection.getRemoteAddress(); }
    /** Exposed speed is twice the internal ability value. */
    @Override public float getWalkSpeed() { return handle().getAbilities().getWalkingSpeed() * 2.0F; }
    /**
     * Halves the exposed value, so 0.2 becomes 0.1 internally. The halved value goes to both the
     * ability and the movement-speed attribute base, and onUpdateAbilities pushes the abilities to
     * the client.
     */
    @Override public void setWalkSpeed(float speed) {
        ServerPlayer p = handle();
        p.getAbilities().setWalkingSpeed(speed / 2.0F);
        p.onUpdateAbilities();
        p.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(speed / 2.0F);
    }
    /**
     * Uses the same doubling as walk speed, so an internal 0.05 reads as 0.1.
     */
    @Override public float getFlySpeed() { return handle().getAbilities().getFlyingSpeed() * 2.0F; }
    /**
     * Unlike setWalkSpeed, only the ability value changes; no attribute is touched.
     */
    @Override public void setFlySpeed(float speed) {
        ServerPlayer p = handle();
        p.getAbilities().setFlyingSpeed(speed / 2.0F);
        p.onUpdateAbilities();
    }
    @Override public boolean getAllowFlight() { return handle().getAbilities().mayfly; }
    @Override public void setAllowFlight(boolean allow) {
        ServerPlayer p = handle();
        p.getAbilities().mayfly = allow;
        // Revoking flight also clears the flying state, so the abilities never report flying while
        // flight is disallowed.
        if (!allow) p.getAbilities().flying = false;
        p.onUpdateAbilities();
    }
    @Override public GameType getGameMode() { return handle().gameMode.getGameModeForPlayer(); }
    @Override public void setGameMode(GameType gameMode) { handle().setGameMode(gameMode); }
    @Override public double getHealth() { return handle().getHealth(); }
    /**
     * Writes the invulnerability counter directly, measured in ticks.
     */
    @Override public void setNoDamageTicks(int ticks) { handle().invulnerableTime = ticks; }
    /**
     * Resends the full contents of the player's open container to the client.
     */
    @Override public void updateInventory() { handle().containerMenu.sendAllDataToRemote(); }
    @Override public void addPotionEffect(PotionEffectType type, int durationTicks, int amplifier) {
        handle().addEffect(new MobEffectInstance(type.effect(), durationTicks, amplifier));
    }
    @Override public void removePotionEffect(PotionEffectType type) {
        handle().removeEffect(type.effect());
    }
    @Override public Entity getVehicle() { return handle().getVehicle(); }
    @Override public void leaveVehicle() { handle().stopRiding(); }
    @Override public void performCommand(String commandLine) {
        ServerPlayer p = handle();
        // The command runs with the player's own command source, so it has that player's
        // permissions and position.
        Platform.server().getCommands().performPrefixedCommand(p.createCommandSourceStack(), commandLine);
    }
    @Override public void saveData() { Platform.server().getPlayerList().save(handle()); }
    /**
     * Checks the live handle, not the cached one.
     */
    @Override public boolean isNpc() { return handle() instanceof FakePlayer; }

    /**
     * Only the UUID is compared; the name plays no part.
     */
    @Override public boolean equals(Object o) { return o instanceof PlayerImpl other && other.uuid.equals(uuid); }
    @Override public int hashCode() { return uuid.hashCode(); }
    @Override public String toString() { return "Player{" + name + "}"; }
}

// Stand-in for Minecraft's PlayerList, which no registry serves: the players online, the operators
// and each player's saved position.
package net.minecraft;

import com.mojang.authlib.GameProfile;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.MinecraftServer;

public class class_3324 {
    private final List<class_3222> players = new CopyOnWriteArrayList<>();
    private final Set<String> operators = new HashSet<>();
    private final Map<UUID, SavedData> savedData = new HashMap<>();

    private record SavedData(class_3218 level, double x, double y, double z, float yaw, float pitch) {
    }

    public List<class_3222> method_14571() {
        return players;
    }

    public class_3222 method_14566(String name) {
        for (class_3222 player : players) {
            if (player.method_7334().name().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    public boolean method_14569(GameProfile nameAndId) {
        // Matches by lowercased name alone; Minecraft's operator list is keyed by profile id.
        return operators.contains(nameAndId.name().toLowerCase(Locale.ROOT));
    }

    public void op(String name) {
        operators.add(name.toLowerCase(Locale.ROOT));
        MinecraftServer.print("Made " + name + " a server operator");
    }

    /** Saves the player's data. */
    public void method_14577(class_3222 player) {
        savedData.put(player.method_5667(), new SavedData(player.method_51469(), player.method_23317(), player.method_23318(),
                player.method_23321(), player.method_36454(), player.method_36455()));
        MinecraftServer.print("Saved " + player.method_7334().name() + " at " + player.method_51469().method_27983() + ' ' + player.position());
    }

    /** Puts a joining player where its saved data left it, or at the spawn. */
    public class_3222 load(GameProfile profile, class_3218 spawnLevel) {
        // Saved data lives only in memory; Minecraft reads it from player files, and this default
        // spawn is fixed.
        SavedData saved = savedData.getOrDefault(profile.id(), new SavedData(spawnLevel, 0.5, 64, 0.5, 0, 0));
        class_3222 player = new class_3222(saved.level(), profile);
        player.method_5808(saved.x(), saved.y(), saved.z(), saved.yaw(), saved.pitch());
        return player;
    }
}

// Stand-in for Minecraft's ItemEntity, which no registry serves.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

public final class class_1542 extends class_1297 {
    public class_1542(class_3218 level) {
        super(level);
    }

    /** A player touches the item and picks it up. */
    public void method_5694(class_1657 player) {
        MinecraftServer.print(player.method_7334().name() + " picked up an item");
    }
}

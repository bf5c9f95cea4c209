// Stand-in for Minecraft's AbstractContainerMenu, which no registry serves.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

public final class class_1703 {
    private final String owner;

    public class_1703(String owner) {
        this.owner = owner;
    }

    /** Sends every slot to the client again. */
    public void method_34252() {
        MinecraftServer.print(owner + "'s inventory resynced");
    }
}

// Stand-in for Minecraft's ServerboundChatCommandSignedPacket, which no registry serves.
package net.minecraft;

/** comp_2532 is the command text without its slash. */
public record class_9449(String comp_2532) {
}

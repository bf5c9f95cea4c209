// Stand-in for Minecraft's title-times packet, which no registry serves.
package net.minecraft;

public record class_5905(int fadeIn, int stay, int fadeOut) {
}

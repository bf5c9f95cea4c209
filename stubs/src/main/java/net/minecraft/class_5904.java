// Stand-in for Minecraft's title packet, which no registry serves.
package net.minecraft;

public record class_5904(class_2561 text) {
}

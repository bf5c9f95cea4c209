// Stand-in for Minecraft's subtitle packet, which no registry serves.
package net.minecraft;

public record class_5903(class_2561 text) {
}

// Stand-in for Minecraft's MobEffect, which no registry serves.
package net.minecraft;

public record class_1291(String name) {
}

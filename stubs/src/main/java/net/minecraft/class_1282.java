// Stand-in for Minecraft's DamageSource, which no registry serves.
package net.minecraft;

public final class class_1282 {
}

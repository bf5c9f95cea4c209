// Stand-in for Minecraft's MobEffectInstance, which no registry serves.
package net.minecraft;

public record class_1293(class_1291 effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
}

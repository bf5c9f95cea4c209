// Stand-in for Minecraft's MobEffects, which no registry serves.
package net.minecraft;

public final class class_1294 {
    /** Blindness. */
    public static final class_1291 field_5919 = new class_1291("blindness");

    private class_1294() {
    }
}

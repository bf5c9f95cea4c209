// Stand-in for Minecraft's Level, which no registry serves: the keys of the two levels the
// stand-in server has.
package net.minecraft;

public abstract class class_1937 {
    /** The overworld's key. */
    public static final class_5321<class_1937> field_25179 = new class_5321<>("minecraft:overworld");
    /** The nether's key. */
    public static final class_5321<class_1937> field_25180 = new class_5321<>("minecraft:the_nether");
}

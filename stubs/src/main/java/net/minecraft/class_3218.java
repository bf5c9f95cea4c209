// Stand-in for Minecraft's ServerLevel, which no registry serves.
package net.minecraft;

public final class class_3218 extends class_1937 {
    private final class_5321<class_1937> key;

    public class_3218(class_5321<class_1937> key) {
        this.key = key;
    }

    public class_5321<class_1937> method_27983() {
        return key;
    }
}

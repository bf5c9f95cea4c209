// Stand-in for Minecraft's ResourceKey, which no registry serves.
package net.minecraft;

public final class class_5321<T> {
    private final String location;

    public class_5321(String location) {
        this.location = location;
    }

    @Override
    public String toString() {
        return location;
    }
}

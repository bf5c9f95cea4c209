// Stand-in for Minecraft's Entity, which no registry serves: a position in a level.
package net.minecraft;

public abstract class class_1297 {
    protected class_3218 level;
    protected double x;
    protected double y;
    protected double z;
    protected float yaw;
    protected float pitch;

    protected class_1297(class_3218 level) {
        this.level = level;
    }

    public double method_23317() {
        return x;
    }

    public double method_23318() {
        return y;
    }

    public double method_23321() {
        return z;
    }

    public float method_36454() {
        return yaw;
    }

    public float method_36455() {
        return pitch;
    }

    /** Moves the entity without telling the client. */
    public void method_5808(double x, double y, double z, float yaw, float pitch) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }
}

// Stand-in for Minecraft's LastSeenMessages, which no registry serves.
package net.minecraft;

public final class class_7635 {
}

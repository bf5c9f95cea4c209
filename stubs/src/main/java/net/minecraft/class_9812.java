// Stand-in for Minecraft's DisconnectionDetails, which no registry serves.
package net.minecraft;

public record class_9812(class_2561 reason) {
}

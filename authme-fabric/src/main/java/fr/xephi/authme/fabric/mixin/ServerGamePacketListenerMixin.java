/*
 * Guards handler methods of class_3244 for the player held in field_14140 and cancels each handler
 * at its head when the matching auth manager predicate is true. Handlers are grouped by predicate:
 * movementRestricted, isRestricted, inventoryRestricted, chatRestricted and
 * tabCompletionRestricted. Most groups send a corrective action before cancelling: a position
 * restore, an inventory resync or a message. Both command entry points share blockCommand, which
 * lets a command from the allow-list through even while the player is restricted.
 */
package fr.xephi.authme.fabric.mixin;

import fr.xephi.authme.fabric.AuthManager;
import fr.xephi.authme.fabric.AuthMeFabric;

import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_7635;
import net.minecraft.class_9449;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3244.class)
public abstract class ServerGamePacketListenerMixin {
    /**
     * The shadowed player of the target listener; every check in this class is made against it.
     */
    @Shadow
    public class_3222 field_14140;

    /**
     * One injector covers six targets; the handler takes only the CallbackInfo, so it does not
     * depend on each target's parameters.
     */
    @Inject(method = {"method_12063", "method_12078", "method_12067", "method_12064", "method_12045", "method_12083"}, at = @At("HEAD"), cancellable = true)
    private void authme$blockMovement(CallbackInfo callback) {
        AuthManager manager = manager();
        if (manager.movementRestricted(this.field_14140)) {
            // Cancelling only stops the handler body, so any correction sent to the player has to
            // happen here, before cancel.
            manager.restoreRestrictedPosition(this.field_14140);
            callback.cancel();
        }
    }

    @Inject(method = {"method_12066", "method_12046", "method_12065", "method_12062", "method_12052", "method_12053", "method_12071", "method_12080", "method_61220", "method_65085", "method_12084"}, at = @At("HEAD"), cancellable = true)
    private void authme$blockGameplay(CallbackInfo callback) {
        AuthManager manager = manager();
        if (manager.isRestricted(this.field_14140)) {
            // These packets use the broad isRestricted check, yet still resync the inventory
            // before they are dropped.
            manager.resyncRestrictedInventory(this.field_14140);
            callback.cancel();
        }
    }

    @Inject(method = {"method_12076", "method_12055", "method_12070", "method_12061", "method_12060", "method_54436"}, at = @At("HEAD"), cancellable = true)
    private void authme$protectInventory(CallbackInfo callback) {
        AuthManager manager = manager();
        // inventoryRestricted is a separate predicate from isRestricted, so this group can be
        // blocked under different conditions than the gameplay group.
        if (manager.inventoryRestricted(this.field_14140)) {
            manager.resyncRestrictedInventory(this.field_14140);
            callback.cancel();
        }
    }

    @Inject(method = "method_44155", at = @At("HEAD"), cancellable = true)
    private void authme$blockChat(CallbackInfo callback) {
        AuthManager manager = manager();
        // Only the sender receives the restricted message; the handler body is skipped.
        if (manager.chatRestricted(this.field_14140)) {
            manager.sendRestrictedMessage(this.field_14140);
            callback.cancel();
        }
    }

    @Inject(method = "method_58590", at = @At("HEAD"), cancellable = true)
    private void authme$blockUnsignedCommand(String command, CallbackInfo callback) {
        blockCommand(command, callback);
    }

    @Inject(method = "method_45010", at = @At("HEAD"), cancellable = true)
    private void authme$blockSignedCommand(
            class_9449 packet,
            class_7635 lastSeenMessages,
            CallbackInfo callback
    ) {
        // comp_2532 supplies the command string from the signed packet, so both command paths feed
        // the same check.
        blockCommand(packet.comp_2532(), callback);
    }

    @Inject(method = "method_12059", at = @At("HEAD"), cancellable = true)
    private void authme$blockTabCompletion(CallbackInfo callback) {
        // Tab completion is dropped silently, with no message and no resync.
        if (manager().tabCompletionRestricted(this.field_14140)) {
            callback.cancel();
        }
    }

    private void blockCommand(String command, CallbackInfo callback) {
        AuthManager manager = manager();
        // A command passes if the player is unrestricted or if isAllowedBeforeLogin accepts its
        // text; only otherwise is the message sent and the handler cancelled.
        if (manager.isRestricted(this.field_14140) && !manager.isAllowedBeforeLogin(command)) {
            manager.sendRestrictedMessage(this.field_14140);
            callback.cancel();
        }
    }

    /**
     * Looked up on each call rather than cached, so the hooks always use whatever manager
     * AuthMeFabric.get() currently returns.
     */
    private static AuthManager manager() {
        return AuthMeFabric.get().authManager();
    }
}

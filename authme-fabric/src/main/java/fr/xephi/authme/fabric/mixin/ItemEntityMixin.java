/*
 * Cancels method_5694 of class_1542 before its body runs when the player argument is a class_3222
 * that the auth manager reports as restricted. Any other player, and any unrestricted one, runs
 * the method normally.
 */
package fr.xephi.authme.fabric.mixin;

import fr.xephi.authme.fabric.AuthMeFabric;

import net.minecraft.class_1542;
import net.minecraft.class_1657;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1542.class)
public abstract class ItemEntityMixin {
    @Inject(method = "method_5694", at = @At("HEAD"), cancellable = true)
    private void authme$blockItemPickup(class_1657 player, CallbackInfo ci) {
        // The pattern match both filters and binds, so only a class_3222 ever reaches
        // isRestricted.
        if (player instanceof class_3222 serverPlayer
                && AuthMeFabric.get().authManager().isRestricted(serverPlayer)) {
            ci.cancel();
        }
    }
}

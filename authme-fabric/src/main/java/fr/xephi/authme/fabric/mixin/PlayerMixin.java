/*
 * Cancels method_7322 of class_1657 before its body runs when the instance is a class_3222 that
 * the auth manager marks as restricted, so the amount argument has no effect for those players.
 */
package fr.xephi.authme.fabric.mixin;

import fr.xephi.authme.fabric.AuthMeFabric;

import net.minecraft.class_1657;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1657.class)
public abstract class PlayerMixin {
    @Inject(method = "method_7322", at = @At("HEAD"), cancellable = true)
    private void authme$preventFoodExhaustion(float amount, CallbackInfo ci) {
        // The cast through Object is needed because the mixin class does not extend the target; at
        // runtime this is the class_1657 instance.
        if ((Object) this instanceof class_3222 player
                && AuthMeFabric.get().authManager().isRestricted(player)) {
            ci.cancel();
        }
    }
}

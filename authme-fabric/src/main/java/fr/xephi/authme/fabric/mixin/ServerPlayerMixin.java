/*
 * Short-circuits three methods of class_3222 while the auth manager reports the player as
 * restricted: method_64397 answers false, method_5679 answers true, and method_7324 is cancelled.
 * Unrestricted players run the original bodies.
 */
package fr.xephi.authme.fabric.mixin;

import fr.xephi.authme.fabric.AuthMeFabric;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_3222.class)
public abstract class ServerPlayerMixin {
    @Inject(method = "method_64397", at = @At("HEAD"), cancellable = true)
    private void authme$preventDamageBeforeLogin(
            class_3218 level,
            class_1282 source,
            float amount,
            CallbackInfoReturnable<Boolean> callback
    ) {
        // Casting through Object yields the target instance, since the mixin class is not a
        // class_3222 at compile time.
        class_3222 player = (class_3222) (Object) this;
        if (AuthMeFabric.get().authManager().isRestricted(player)) {
            // setReturnValue also cancels, so the original body never runs and the caller sees
            // false.
            callback.setReturnValue(false);
        }
    }

    @Inject(method = "method_5679", at = @At("HEAD"), cancellable = true)
    private void authme$invulnerableBeforeLogin(
            class_3218 level,
            class_1282 source,
            CallbackInfoReturnable<Boolean> callback
    ) {
        class_3222 player = (class_3222) (Object) this;
        if (AuthMeFabric.get().authManager().isRestricted(player)) {
            // Answers true for every damage source while restricted, the opposite value to the
            // hook above.
            callback.setReturnValue(true);
        }
    }

    @Inject(method = "method_7324", at = @At("HEAD"), cancellable = true)
    private void authme$preventAttackBeforeLogin(class_1297 target, CallbackInfo callback) {
        class_3222 player = (class_3222) (Object) this;
        if (AuthMeFabric.get().authManager().isRestricted(player)) {
            // method_7324 returns nothing, so a plain cancel is enough.
            callback.cancel();
        }
    }
}

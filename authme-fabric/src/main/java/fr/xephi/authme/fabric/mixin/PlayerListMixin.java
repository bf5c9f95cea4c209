/*
 * Wraps method_14577 of class_3324 so that the auth manager's prepareSave runs on the player
 * before the body, and restoreAfterSave runs after it returns. The two hooks work as a pair around
 * whatever state the manager keeps between them.
 */
package fr.xephi.authme.fabric.mixin;

import fr.xephi.authme.fabric.AuthMeFabric;

import net.minecraft.class_3222;
import net.minecraft.class_3324;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3324.class)
public abstract class PlayerListMixin {
    @Inject(method = "method_14577", at = @At("HEAD"))
    private void authme$prepareSave(class_3222 player, CallbackInfo ci) {
        AuthMeFabric.get().authManager().prepareSave(player);
    }

    /**
     * A RETURN injection fires only on normal returns, so restoreAfterSave is not reached if the
     * body throws.
     */
    @Inject(method = "method_14577", at = @At("RETURN"))
    private void authme$restoreAfterSave(class_3222 player, CallbackInfo ci) {
        AuthMeFabric.get().authManager().restoreAfterSave(player);
    }
}

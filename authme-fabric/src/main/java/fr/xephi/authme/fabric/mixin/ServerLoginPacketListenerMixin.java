/*
 * Feeds PremiumGuard's checks into the login flow of class_3248. The redirect replaces the
 * method_3828 call inside method_12641 with shouldForceOnlineHandshake, which may record a forced
 * login keyed by the connection in field_14158. The profile passed to method_52417 is then
 * verified against that record, and it may be rejected or swapped. At the head of method_10839,
 * any record still held for the connection is removed.
 */
package fr.xephi.authme.fabric.mixin;

import com.mojang.authlib.GameProfile;

import fr.xephi.authme.fabric.AuthMeFabric;
import fr.xephi.authme.fabric.premium.PremiumGuard;

import net.minecraft.class_2535;
import net.minecraft.class_2561;
import net.minecraft.class_3248;
import net.minecraft.class_4844;
import net.minecraft.class_9812;
import net.minecraft.server.MinecraftServer;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3248.class)
public abstract class ServerLoginPacketListenerMixin {
    @Shadow
    @Final
    private class_2535 field_14158;

    @Shadow
    @Nullable
    String field_45028;

    @Shadow
    public abstract void method_14380(class_2561 reason);

    @Redirect(
            method = "method_12641",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/server/MinecraftServer;method_3828()Z"
            )
    )
    private boolean authme$usePremiumHandshake(MinecraftServer server) {
        // This returns true whenever method_3828 does, so the redirect can only add forced
        // handshakes, never drop them. field_45028 may be null, which yields false unless
        // method_3828 is true.
        return AuthMeFabric.get().premiumGuard().shouldForceOnlineHandshake(
                server,
                this.field_14158,
                this.field_45028
        );
    }

    @ModifyVariable(
            method = "method_52417",
            at = @At("HEAD"),
            argsOnly = true
    )
    private GameProfile authme$validatePremiumAndPreserveOfflineUuid(GameProfile profile) {
        PremiumGuard.VerificationResult result = AuthMeFabric.get().premiumGuard()
                .verifyForcedLogin(this.field_14158, profile);
        if (result == PremiumGuard.VerificationResult.REJECTED) {
            // The connection is disconnected through method_14380. The profile is still returned,
            // because a ModifyVariable handler must return a value.
            method_14380(class_2561.method_43470(
                    "Premium verification failed: this Mojang account does not own the protected server account."
            ));
            return profile;
        }
        if (result == PremiumGuard.VerificationResult.ACCEPTED
                && AuthMeFabric.get().config().premium.preserveOfflineUuid) {
            // With preserveOfflineUuid on, an accepted login carries on with the profile
            // class_4844.method_54140 builds from the name alone, not the verified one.
            return class_4844.method_54140(profile.name());
        }
        // NOT_FORCED, and ACCEPTED with preservation off, keep the incoming profile.
        return profile;
    }

    @Inject(
            method = "method_10839",
            at = @At("HEAD")
    )
    private void authme$cleanupPremiumHandshake(class_9812 details, CallbackInfo callback) {
        AuthMeFabric.get().premiumGuard().cleanup(this.field_14158);
    }
}

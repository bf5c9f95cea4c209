/*
 * Lists the effects the platform exposes, each carrying the vanilla effect holder that PlayerImpl
 * passes to addEffect and removeEffect.
 */
package fr.xephi.authme.platform;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;

/** Platform-neutral potion effect. Maps to a vanilla {@link MobEffect}. */
public enum PotionEffectType {
    BLINDNESS(MobEffects.BLINDNESS);

    private final Holder<MobEffect> effect;

    PotionEffectType(Holder<MobEffect> effect) {
        this.effect = effect;
    }

    public Holder<MobEffect> effect() {
        return effect;
    }
}

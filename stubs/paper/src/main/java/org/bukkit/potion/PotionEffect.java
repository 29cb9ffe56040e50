// Stand-in for the Paper API: org.bukkit.potion.PotionEffect.
package org.bukkit.potion;

import java.util.Objects;

/** A status effect of a type, a duration in ticks and an amplifier (0 is level I). */
public final class PotionEffect {
    private final PotionEffectType type;
    private final int duration;
    private final int amplifier;

    public PotionEffect(PotionEffectType type, int duration, int amplifier) {
        this.type = Objects.requireNonNull(type, "effect type");
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public PotionEffectType getType() {
        return type;
    }

    public int getDuration() {
        return duration;
    }

    public int getAmplifier() {
        return amplifier;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PotionEffect that && type.equals(that.type) && duration == that.duration
                && amplifier == that.amplifier;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, duration, amplifier);
    }

    @Override
    public String toString() {
        return type.getKey() + ":" + duration + "t-x" + (amplifier + 1);
    }
}

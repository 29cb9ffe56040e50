// Stand-in for the Paper API: io.papermc.paper.datacomponent.item.Consumable.
package io.papermc.paper.datacomponent.item;

import io.papermc.paper.datacomponent.item.consumable.ConsumeEffect;
import io.papermc.paper.datacomponent.item.consumable.ItemUseAnimation;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.key.Key;

/** The consumable component: how long using the item takes, its animation and its effects. */
public record Consumable(float consumeSeconds, ItemUseAnimation animation, Key sound,
                         boolean hasConsumeParticles, List<ConsumeEffect> consumeEffects) {
    public Consumable {
        if (consumeSeconds < 0) {
            throw new IllegalArgumentException("consumeSeconds must not be negative");
        }
        consumeEffects = List.copyOf(consumeEffects);
    }

    public static Builder consumable() {
        return new Builder();
    }

    public Builder toBuilder() {
        return consumable().consumeSeconds(consumeSeconds).animation(animation).sound(sound)
                .hasConsumeParticles(hasConsumeParticles).addEffects(consumeEffects);
    }

    public static final class Builder {
        private float consumeSeconds = 1.6F;
        private ItemUseAnimation animation = ItemUseAnimation.EAT;
        private Key sound = Key.key("entity.generic.eat");
        private boolean hasConsumeParticles = true;
        private final List<ConsumeEffect> effects = new ArrayList<>();

        private Builder() {
        }

        public Builder consumeSeconds(float consumeSeconds) {
            this.consumeSeconds = consumeSeconds;
            return this;
        }

        public Builder animation(ItemUseAnimation animation) {
            this.animation = animation;
            return this;
        }

        public Builder sound(Key sound) {
            this.sound = sound;
            return this;
        }

        public Builder hasConsumeParticles(boolean hasConsumeParticles) {
            this.hasConsumeParticles = hasConsumeParticles;
            return this;
        }

        public Builder addEffect(ConsumeEffect effect) {
            effects.add(effect);
            return this;
        }

        public Builder addEffects(List<? extends ConsumeEffect> added) {
            effects.addAll(added);
            return this;
        }

        public Consumable build() {
            return new Consumable(consumeSeconds, animation, sound, hasConsumeParticles, effects);
        }
    }
}

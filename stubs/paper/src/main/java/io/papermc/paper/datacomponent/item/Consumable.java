// Stand-in for the Paper API: io.papermc.paper.datacomponent.item.Consumable.
package io.papermc.paper.datacomponent.item;

import io.papermc.paper.datacomponent.item.consumable.ConsumeEffect;
import io.papermc.paper.datacomponent.item.consumable.ItemUseAnimation;

import java.util.ArrayList;
import java.util.List;

/** The consumable component: how long using the item takes, its animation and its effects. */
public record Consumable(float consumeSeconds, ItemUseAnimation animation, List<ConsumeEffect> consumeEffects) {
    public Consumable {
        if (consumeSeconds < 0) {
            throw new IllegalArgumentException("consumeSeconds must not be negative");
        }
        consumeEffects = List.copyOf(consumeEffects);
    }

    /**
     * In Paper, Consumable is an interface and this factory hands out a builder from the server's
     * implementation; here the builder only fills this record, which callers can also construct
     * directly.
     */
    public static Builder consumable() {
        return new Builder();
    }

    public static final class Builder {
        private float consumeSeconds = 1.6F;
        private ItemUseAnimation animation = ItemUseAnimation.EAT;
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

        public Builder addEffect(ConsumeEffect effect) {
            effects.add(effect);
            return this;
        }

        public Builder addEffects(List<? extends ConsumeEffect> added) {
            effects.addAll(added);
            return this;
        }

        public Consumable build() {
            return new Consumable(consumeSeconds, animation, effects);
        }
    }
}

// Stand-in for the Paper API: io.papermc.paper.datacomponent.item.consumable.ConsumeEffect.
package io.papermc.paper.datacomponent.item.consumable;

import java.util.List;

import org.bukkit.potion.PotionEffect;

/** Something that happens when an item is consumed. */
public interface ConsumeEffect {
    /** Applies the effects, all together, with the given chance (0 to 1). */
    static ApplyStatusEffects applyStatusEffects(List<PotionEffect> effects, float probability) {
        return new ApplyStatusEffects(effects, probability);
    }

    record ApplyStatusEffects(List<PotionEffect> effects, float probability) implements ConsumeEffect {
        public ApplyStatusEffects {
            if (probability < 0 || probability > 1) {
                throw new IllegalArgumentException("probability must be between 0 and 1");
            }
            effects = List.copyOf(effects);
        }
    }
}

// Stand-in for the Paper API: io.papermc.paper.datacomponent.item.consumable.ItemUseAnimation.
package io.papermc.paper.datacomponent.item.consumable;

/** How a player is shown using an item. */
public enum ItemUseAnimation {
    NONE,
    EAT,
    DRINK,
    BLOCK,
    BOW,
    SPEAR,
    CROSSBOW,
    SPYGLASS,
    TOOT_HORN,
    BRUSH,
    BUNDLE
}

// Stand-in for the Paper API: io.papermc.paper.datacomponent.item.Tool.
package io.papermc.paper.datacomponent.item;

/** The tool component: mining speed and durability lost per block (mining rules are not kept). */
public record Tool(float defaultMiningSpeed, int damagePerBlock) {
}

// Stand-in for the Paper API: io.papermc.paper.datacomponent.item.Tool.
package io.papermc.paper.datacomponent.item;

/** The tool component: mining speed and durability lost per block (mining rules are not kept). */
public record Tool(float defaultMiningSpeed, int damagePerBlock) {
    public static Builder tool() {
        return new Builder();
    }

    public static final class Builder {
        private float defaultMiningSpeed = 1.0F;
        private int damagePerBlock = 1;

        private Builder() {
        }

        public Builder defaultMiningSpeed(float defaultMiningSpeed) {
            this.defaultMiningSpeed = defaultMiningSpeed;
            return this;
        }

        public Builder damagePerBlock(int damagePerBlock) {
            this.damagePerBlock = damagePerBlock;
            return this;
        }

        public Tool build() {
            return new Tool(defaultMiningSpeed, damagePerBlock);
        }
    }
}

// Stand-in for the Paper API: io.papermc.paper.datacomponent.item.FoodProperties.
package io.papermc.paper.datacomponent.item;

/** The food component: hunger restored, saturation, and whether it can be eaten when full. */
public record FoodProperties(int nutrition, float saturation, boolean canAlwaysEat) {
    public FoodProperties {
        if (nutrition < 0 || saturation < 0) {
            throw new IllegalArgumentException("nutrition and saturation must not be negative");
        }
    }

    /**
     * Paper's FoodProperties is an interface built through the server's builder; this stub is a
     * record whose constructor anyone can call.
     */
    public static Builder food() {
        return new Builder();
    }

    public static final class Builder {
        private int nutrition;
        private float saturation;
        private boolean canAlwaysEat;

        private Builder() {
        }

        public Builder nutrition(int nutrition) {
            this.nutrition = nutrition;
            return this;
        }

        public Builder saturation(float saturation) {
            this.saturation = saturation;
            return this;
        }

        public Builder canAlwaysEat(boolean canAlwaysEat) {
            this.canAlwaysEat = canAlwaysEat;
            return this;
        }

        public FoodProperties build() {
            return new FoodProperties(nutrition, saturation, canAlwaysEat);
        }
    }
}

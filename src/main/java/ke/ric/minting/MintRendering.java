package ke.ric.minting;

import java.math.BigDecimal;
import java.util.Locale;

import ke.ric.nexo.ItemCapabilitySpec;
import ke.ric.nexo.MintContext;
import ke.ric.nexo.Nexo124Renderer;
import ke.ric.nexo.RenderedNexoItem;

/** Shared naming and formatting for the backend renderers. */
final class MintRendering {
    /** storageId is the item id without the "conjure_" prefix. */
    record Identity(String storageId, String ownerKey, String payloadKey, String displayName, String prompt) {}

    private MintRendering() {
    }

    /**
     * Derives the identity exactly as Nexo124Renderer does, so every backend names the same
     * preview the same way.
     */
    static Identity identity(ItemCapabilitySpec spec, MintContext context) {
        RenderedNexoItem rendered = new Nexo124Renderer().render(spec, context);
        String displayName = context.requestedName().replaceAll("[\\p{Cntrl}\\s]+", " ").trim();
        String prompt = context.prompt() == null
                ? "" : context.prompt().replaceAll("[\\p{Cntrl}\\s]+", " ").trim();
        return new Identity(rendered.itemId().substring("conjure_".length()), rendered.ownerKey(),
                rendered.payloadKey(), displayName, prompt);
    }

    /** Backslash is escaped first so the backslashes added before quotes are not doubled. */
    static String quote(String value) {
        return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    /** Whole values print without a fraction: 3.0 gives "3", 1.50 gives "1.5". */
    static String decimal(double value) {
        if (value == Math.rint(value)) {
            return Long.toString((long) value);
        }
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    static String lowerMaterial(String material) {
        return material.toLowerCase(Locale.ROOT);
    }

    /** The equipment slot an armour material is worn in; anything else is held in the main hand. */
    static String armorSlot(String baseMaterial) {
        String material = baseMaterial.toUpperCase(Locale.ROOT);
        if (material.endsWith("_HELMET")) return "head";
        if (material.endsWith("_CHESTPLATE") || material.equals("ELYTRA")) return "chest";
        if (material.endsWith("_LEGGINGS")) return "legs";
        if (material.endsWith("_BOOTS")) return "feet";
        if (material.equals("SHIELD")) return "offhand";
        return "mainhand";
    }
}

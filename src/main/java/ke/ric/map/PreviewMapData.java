package ke.ric.map;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Stores and retrieves preview map metadata using PersistentDataContainer.
 */
public class PreviewMapData {

    /**
     * All keys are null until init runs. Only string() and getUrlExpiresAt guard against a null
     * key, so init must come before any other use.
     */
    private static NamespacedKey PREVIEW_KEY;
    private static NamespacedKey IMAGE_URL_KEY;
    private static NamespacedKey PROMPT_KEY;
    private static NamespacedKey GENERATOR_UUID_KEY;
    private static NamespacedKey QUADRANT_KEY; // -1 = full, 0-3 = quadrant
    private static NamespacedKey SPRITE_SIZE_KEY; // The sprite grid size that was generated
    private static NamespacedKey PROPS_PROMPT_KEY; // The props/abilities prompt used for item component generation
    private static NamespacedKey MOCK_MODE_KEY; // Whether this preview was generated with mock mode
    private static NamespacedKey GENERATED_COMPONENTS_KEY; // Pre-generated item components (JSON)
    private static NamespacedKey GENERATION_ID_KEY;
    private static NamespacedKey ASSET_ID_KEY;
    private static NamespacedKey PROFILE_KEY;
    private static NamespacedKey CAPABILITY_SPEC_KEY;
    private static NamespacedKey CAPABILITY_WARNING_KEY;
    private static NamespacedKey URL_EXPIRY_KEY;

    /**
     * The keys are namespaced by the plugin. Renaming a key string leaves data on existing items
     * unreadable under the new name.
     */
    public static void init(Plugin plugin) {
        PREVIEW_KEY = new NamespacedKey(plugin, "preview_map");
        IMAGE_URL_KEY = new NamespacedKey(plugin, "image_url");
        PROMPT_KEY = new NamespacedKey(plugin, "prompt");
        GENERATOR_UUID_KEY = new NamespacedKey(plugin, "generator_uuid");
        QUADRANT_KEY = new NamespacedKey(plugin, "quadrant");
        SPRITE_SIZE_KEY = new NamespacedKey(plugin, "sprite_size");
        PROPS_PROMPT_KEY = new NamespacedKey(plugin, "props_prompt");
        MOCK_MODE_KEY = new NamespacedKey(plugin, "mock_mode");
        GENERATED_COMPONENTS_KEY = new NamespacedKey(plugin, "generated_components");
        GENERATION_ID_KEY = new NamespacedKey(plugin, "generation_id");
        ASSET_ID_KEY = new NamespacedKey(plugin, "asset_id");
        PROFILE_KEY = new NamespacedKey(plugin, "profile");
        CAPABILITY_SPEC_KEY = new NamespacedKey(plugin, "capability_spec");
        CAPABILITY_WARNING_KEY = new NamespacedKey(plugin, "capability_warning");
        URL_EXPIRY_KEY = new NamespacedKey(plugin, "url_expiry_epoch_ms");
    }

    public static void setAssetPreviewData(ItemStack item, String generationId, String assetId, String profile, String signedUrl,
                                           String prompt, String generatorUuid, String capabilitySpec) {
        // An expiry of 0 is stored as is. getUrlExpiresAt also returns 0 when nothing is stored,
        // so the two cases read the same.
        setAssetPreviewData(item, generationId, assetId, profile, signedUrl, 0L, prompt, generatorUuid, capabilitySpec);
    }

    public static void setAssetPreviewData(ItemStack item, String generationId, String assetId, String profile, String signedUrl,
                                           long urlExpiryEpochMillis, String prompt, String generatorUuid, String capabilitySpec) {
        setAssetPreviewData(item, generationId, assetId, profile, signedUrl, urlExpiryEpochMillis, prompt, generatorUuid, capabilitySpec, null);
    }

    public static void setAssetPreviewData(ItemStack item, String generationId, String assetId, String profile, String signedUrl,
                                           long urlExpiryEpochMillis, String prompt, String generatorUuid, String capabilitySpec,
                                           String capabilityWarning) {
        // Items without meta are left untagged, with no error.
        if (item == null || !item.hasItemMeta()) return;
        ItemMeta meta = item.getItemMeta();
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        pdc.set(PREVIEW_KEY, PersistentDataType.BYTE, (byte) 1);
        pdc.set(GENERATION_ID_KEY, PersistentDataType.STRING, generationId);
        pdc.set(ASSET_ID_KEY, PersistentDataType.STRING, assetId);
        pdc.set(PROFILE_KEY, PersistentDataType.STRING, profile);
        pdc.set(IMAGE_URL_KEY, PersistentDataType.STRING, signedUrl);
        pdc.set(URL_EXPIRY_KEY, PersistentDataType.LONG, urlExpiryEpochMillis);
        pdc.set(PROMPT_KEY, PersistentDataType.STRING, prompt);
        pdc.set(GENERATOR_UUID_KEY, PersistentDataType.STRING, generatorUuid);
        // This path never writes a quadrant, props prompt or mock flag. Such items read as a full
        // image (-1), with no props and mock mode off.
        pdc.set(SPRITE_SIZE_KEY, PersistentDataType.INTEGER, 16);
        // A blank spec is not written, but an earlier stored spec is kept, unlike
        // refreshCapability, which removes it.
        if (capabilitySpec != null && !capabilitySpec.isBlank()) {
            pdc.set(CAPABILITY_SPEC_KEY, PersistentDataType.STRING, capabilitySpec);
        }
        if (capabilityWarning != null && !capabilityWarning.isBlank()) {
            pdc.set(CAPABILITY_WARNING_KEY, PersistentDataType.STRING, capabilityWarning);
        }
        // getItemMeta hands back a copy, so the writes above are lost without this call.
        item.setItemMeta(meta);
    }

    public static String getGenerationId(ItemStack item) {
        return string(item, GENERATION_ID_KEY);
    }

    public static String getAssetId(ItemStack item) {
        return string(item, ASSET_ID_KEY);
    }

    public static String getProfile(ItemStack item) {
        return string(item, PROFILE_KEY);
    }

    public static String getCapabilitySpec(ItemStack item) {
        return string(item, CAPABILITY_SPEC_KEY);
    }

    public static String getCapabilityWarning(ItemStack item) {
        return string(item, CAPABILITY_WARNING_KEY);
    }

    /**
     * This returns 0 when the item has no meta, when init has not run, or when no expiry was
     * stored.
     */
    public static long getUrlExpiresAt(ItemStack item) {
        if (item == null || !item.hasItemMeta() || URL_EXPIRY_KEY == null) {
            return 0;
        }
        Long value = item.getItemMeta().getPersistentDataContainer().get(URL_EXPIRY_KEY, PersistentDataType.LONG);
        return value == null ? 0 : value;
    }

    public static void refreshSignedAsset(ItemStack item, String signedUrl, long urlExpiryEpochMillis) {
        // Unlike the setters, this throws on bad input. The expiry must be positive and the item
        // must already be tagged as a preview.
        if (!isPreviewMap(item) || signedUrl == null || signedUrl.isBlank() || urlExpiryEpochMillis <= 0) {
            throw new IllegalArgumentException("refreshed signed asset metadata is invalid");
        }
        ItemMeta meta = item.getItemMeta();
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        pdc.set(IMAGE_URL_KEY, PersistentDataType.STRING, signedUrl);
        pdc.set(URL_EXPIRY_KEY, PersistentDataType.LONG, urlExpiryEpochMillis);
        item.setItemMeta(meta);
    }

    /**
     * A null or blank argument removes the stored value instead of keeping the old one.
     */
    public static void refreshCapability(ItemStack item, String capabilitySpec, String capabilityWarning) {
        if (!isPreviewMap(item)) {
            throw new IllegalArgumentException("item is not a Conjure preview");
        }
        ItemMeta meta = item.getItemMeta();
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        if (capabilitySpec != null && !capabilitySpec.isBlank()) {
            pdc.set(CAPABILITY_SPEC_KEY, PersistentDataType.STRING, capabilitySpec);
        } else {
            pdc.remove(CAPABILITY_SPEC_KEY);
        }
        if (capabilityWarning != null && !capabilityWarning.isBlank()) {
            pdc.set(CAPABILITY_WARNING_KEY, PersistentDataType.STRING, capabilityWarning);
        } else {
            pdc.remove(CAPABILITY_WARNING_KEY);
        }
        item.setItemMeta(meta);
    }

    /**
     * This returns null when the item has no meta, when init has not run, or when the entry is
     * missing.
     */
    private static String string(ItemStack item, NamespacedKey key) {
        if (item == null || !item.hasItemMeta() || key == null) return null;
        return item.getItemMeta().getPersistentDataContainer().get(key, PersistentDataType.STRING);
    }

    /**
     * Marks an ItemStack as a preview map with all generation metadata.
     * This allows regeneration without needing the original UI context.
     *
     * @param item           The ItemStack to mark
     * @param imageUrl       The URL of the pre-generated image
     * @param prompt         The original text prompt used for generation
     * @param generatorUuid  UUID of the player who generated this
     * @param quadrant       Which quadrant (0-3) or -1 for full image
     * @param spriteSize     The sprite grid size that was used
     * @param propsPrompt    The props/abilities prompt for item generation (can be null)
     * @param mockMode       Whether this preview was generated with mock mode
     */
    public static void setPreviewData(ItemStack item, String imageUrl, String prompt, String generatorUuid, int quadrant, int spriteSize, String propsPrompt, boolean mockMode) {
        // Calling this again with no props prompt or with mock mode off leaves earlier props and
        // mock entries in place.
        if (item == null || !item.hasItemMeta()) return;

        ItemMeta meta = item.getItemMeta();
        PersistentDataContainer pdc = meta.getPersistentDataContainer();

        pdc.set(PREVIEW_KEY, PersistentDataType.BYTE, (byte) 1);
        pdc.set(IMAGE_URL_KEY, PersistentDataType.STRING, imageUrl);
        pdc.set(PROMPT_KEY, PersistentDataType.STRING, prompt);
        pdc.set(GENERATOR_UUID_KEY, PersistentDataType.STRING, generatorUuid);
        // The quadrant is stored without a range check. Readers treat only 0-3 as quadrants.
        pdc.set(QUADRANT_KEY, PersistentDataType.INTEGER, quadrant);
        pdc.set(SPRITE_SIZE_KEY, PersistentDataType.INTEGER, spriteSize);
        
        // Store props prompt if provided (used for item component generation)
        if (propsPrompt != null && !propsPrompt.isEmpty()) {
            pdc.set(PROPS_PROMPT_KEY, PersistentDataType.STRING, propsPrompt);
        }
        
        // Store mock mode flag so we know to use mock generation on re-mint
        if (mockMode) {
            pdc.set(MOCK_MODE_KEY, PersistentDataType.BYTE, (byte) 1);
        }

        item.setItemMeta(meta);
    }
    
    /**
     * Overload without mock mode (stored as not mocked).
     */
    public static void setPreviewData(ItemStack item, String imageUrl, String prompt, String generatorUuid, int quadrant, int spriteSize, String propsPrompt) {
        setPreviewData(item, imageUrl, prompt, generatorUuid, quadrant, spriteSize, propsPrompt, false);
    }
    
    /**
     * Overload without props prompt or mock mode.
     */
    public static void setPreviewData(ItemStack item, String imageUrl, String prompt, String generatorUuid, int quadrant, int spriteSize) {
        setPreviewData(item, imageUrl, prompt, generatorUuid, quadrant, spriteSize, null, false);
    }

    /**
     * Overload using the default sprite size of 16.
     */
    public static void setPreviewData(ItemStack item, String imageUrl, String prompt, String generatorUuid, int quadrant) {
        // Every shorter overload ends here with sprite size 16, no props prompt and mock mode off.
        setPreviewData(item, imageUrl, prompt, generatorUuid, quadrant, 16, null, false);
    }

    /**
     * Overload for a full image (no quadrant).
     */
    public static void setPreviewData(ItemStack item, String imageUrl, String prompt, String generatorUuid) {
        // A quadrant of -1 marks the full image.
        setPreviewData(item, imageUrl, prompt, generatorUuid, -1, 16, null, false);
    }

    /**
     * Checks if an ItemStack is a Conjure preview map.
     */
    public static boolean isPreviewMap(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return false;

        ItemMeta meta = item.getItemMeta();
        PersistentDataContainer pdc = meta.getPersistentDataContainer();

        // Only the presence of the tag is checked, not its value.
        return pdc.has(PREVIEW_KEY, PersistentDataType.BYTE);
    }

    /**
     * Gets the image URL from a preview map.
     */
    public static String getImageUrl(ItemStack item) {
        // Unlike string(), these getters do not check for a null key, so they rely on init having
        // run.
        if (item == null || !item.hasItemMeta()) return null;

        ItemMeta meta = item.getItemMeta();
        PersistentDataContainer pdc = meta.getPersistentDataContainer();

        return pdc.get(IMAGE_URL_KEY, PersistentDataType.STRING);
    }

    /**
     * Gets the original prompt from a preview map.
     */
    public static String getPrompt(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return null;

        ItemMeta meta = item.getItemMeta();
        PersistentDataContainer pdc = meta.getPersistentDataContainer();

        return pdc.get(PROMPT_KEY, PersistentDataType.STRING);
    }

    /**
     * Gets the UUID of the player who generated this preview.
     */
    public static String getGeneratorUuid(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return null;

        ItemMeta meta = item.getItemMeta();
        PersistentDataContainer pdc = meta.getPersistentDataContainer();

        return pdc.get(GENERATOR_UUID_KEY, PersistentDataType.STRING);
    }

    /**
     * Gets the quadrant index (0-3) or -1 for full image.
     */
    public static int getQuadrant(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return -1;

        ItemMeta meta = item.getItemMeta();
        PersistentDataContainer pdc = meta.getPersistentDataContainer();

        Integer quadrant = pdc.get(QUADRANT_KEY, PersistentDataType.INTEGER);
        // A missing quadrant reads as -1, the same as a full image, so maps set by
        // setAssetPreviewData count as full images.
        return quadrant != null ? quadrant : -1;
    }

    /**
     * Gets the original sprite grid size, defaulting to 16.
     */
    public static int getSpriteSize(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return 16;

        ItemMeta meta = item.getItemMeta();
        PersistentDataContainer pdc = meta.getPersistentDataContainer();

        Integer size = pdc.get(SPRITE_SIZE_KEY, PersistentDataType.INTEGER);
        return size != null ? size : 16;
    }
    
    /**
     * Gets the props prompt used for item component generation.
     * Returns null if no props were specified.
     */
    public static String getPropsPrompt(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return null;

        ItemMeta meta = item.getItemMeta();
        PersistentDataContainer pdc = meta.getPersistentDataContainer();

        return pdc.get(PROPS_PROMPT_KEY, PersistentDataType.STRING);
    }
    
    /**
     * Checks if this preview was generated with mock mode enabled.
     * Returns false if not a preview map or if mock mode wasn't used.
     */
    public static boolean isMockMode(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return false;

        ItemMeta meta = item.getItemMeta();
        PersistentDataContainer pdc = meta.getPersistentDataContainer();

        // Presence alone means mock mode. The mock entry is only ever written with mock on, and no
        // code here removes it.
        return pdc.has(MOCK_MODE_KEY, PersistentDataType.BYTE);
    }
    
    /**
     * Gets the pre-generated item components JSON.
     * This allows re-minting with the same item properties instead of regenerating.
     * Returns null if no components were pre-generated.
     */
    public static String getGeneratedComponents(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return null;

        ItemMeta meta = item.getItemMeta();
        PersistentDataContainer pdc = meta.getPersistentDataContainer();

        return pdc.get(GENERATED_COMPONENTS_KEY, PersistentDataType.STRING);
    }
    
    /**
     * Sets the pre-generated item components JSON for a preview map.
     * This allows re-minting with the same item properties.
     */
    public static void setGeneratedComponents(ItemStack item, String componentsJson) {
        // A null value is ignored, so stored components cannot be cleared through this method.
        if (item == null || !item.hasItemMeta() || componentsJson == null) return;

        ItemMeta meta = item.getItemMeta();
        PersistentDataContainer pdc = meta.getPersistentDataContainer();

        pdc.set(GENERATED_COMPONENTS_KEY, PersistentDataType.STRING, componentsJson);

        item.setItemMeta(meta);
    }
    
    /**
     * Checks if this preview has pre-generated item components.
     */
    public static boolean hasGeneratedComponents(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return false;

        ItemMeta meta = item.getItemMeta();
        PersistentDataContainer pdc = meta.getPersistentDataContainer();

        // The type must match the STRING used when storing the components, or this reports false.
        return pdc.has(GENERATED_COMPONENTS_KEY, PersistentDataType.STRING);
    }
}

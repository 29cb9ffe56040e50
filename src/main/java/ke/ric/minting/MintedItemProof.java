/*
 * Stamps owner and payload strings into an item's persistent data under the conjure namespace and
 * checks them by reading them back. stampAndVerify works on a clone, so the caller's stack is left
 * unchanged, and it uses matches as its post-write check.
 */
package ke.ric.minting;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** Writes and validates backend-independent PDC proof for a minted item. */
public final class MintedItemProof {
    private static final NamespacedKey OWNER = new NamespacedKey("conjure", "owner");
    private static final NamespacedKey PAYLOAD = new NamespacedKey("conjure", "payload");

    private MintedItemProof() {}

    public static ItemStack stampAndVerify(ItemStack source, String owner, String payload) {
        // Blank keys are rejected up front, so a stamped item never carries an empty owner or
        // payload.
        if (source == null || owner == null || owner.isBlank()
                || payload == null || payload.isBlank()) {
            throw new IllegalArgumentException("item and non-blank proof keys are required");
        }
        ItemStack item = source.clone();
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            throw new IllegalArgumentException("minted item does not support metadata");
        }
        meta.getPersistentDataContainer().set(OWNER, PersistentDataType.STRING, owner);
        meta.getPersistentDataContainer().set(PAYLOAD, PersistentDataType.STRING, payload);
        // The meta is a copy, so it must be written back before the values are visible on the
        // item.
        item.setItemMeta(meta);
        // Reading the values back confirms the write held; if it did not, this throws instead of
        // returning an item without proof.
        if (!matches(item, owner, payload)) {
            throw new IllegalStateException("minted item proof did not persist");
        }
        return item;
    }

    public static boolean matches(ItemStack item, String owner, String payload) {
        if (item == null || !item.hasItemMeta()) {
            return false;
        }
        PersistentDataContainer pdc = item.getItemMeta().getPersistentDataContainer();
        // A null owner or payload, or a missing or different stored value, gives false.
        return owner != null && owner.equals(pdc.get(OWNER, PersistentDataType.STRING))
                && payload != null && payload.equals(pdc.get(PAYLOAD, PersistentDataType.STRING));
    }
}

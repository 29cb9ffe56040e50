/*
 * Outcome of one mint attempt: a status, the item id, and a message set by each factory method,
 * with installed setting none.
 */
package ke.ric.nexo;

public record MintResult(Status status, String itemId, String message) {
    /**
     * Only INSTALLED lets MintFinalizer.finish hand over the item; the other statuses make it
     * return false.
     */
    public enum Status { INSTALLED, STAGED_MANUAL, COLLISION, FAILED }

    public static MintResult installed(String itemId) { return new MintResult(Status.INSTALLED, itemId, null); }
    public static MintResult stagedManual(String itemId) { return new MintResult(Status.STAGED_MANUAL, itemId, "manual item-backend reload required"); }
    public static MintResult collision(String itemId) { return new MintResult(Status.COLLISION, itemId, "item ID belongs to another item"); }
    public static MintResult failed(String itemId, String message) { return new MintResult(Status.FAILED, itemId, message); }
}

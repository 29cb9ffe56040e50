/*
 * Chooses the chat text shown after a mint is staged for manual apply, with wording that depends
 * on whether the player holds administrator permission.
 */
package ke.ric.nexo;

public final class ManualApplyGuidance {
    private ManualApplyGuidance() {}
    public static String message(boolean hasAdministratorPermission) {
        return hasAdministratorPermission
                ? "Files staged. Run /cj mint apply, then mint this preview again to verify it."
                : "Files staged. Ask an administrator to run /cj mint apply, then mint this preview again to verify it.";
    }
}

/*
 * Outcomes of checking a minted item: absent, matching or mismatching.
 */
package ke.ric.minting;

public enum MintItemVerification {
    MISSING,
    MATCH,
    MISMATCH
}

/*
 * Server id and secret returned by a successful pairing claim.
 */
package ke.ric.pairing;

public record PairingResult(String serverId, String serverSecret) {}

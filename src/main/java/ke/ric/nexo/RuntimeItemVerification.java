/*
 * Three outcomes returned by NexoRuntime.verifyItem for one item.
 */
package ke.ric.nexo;

public enum RuntimeItemVerification {
  MISSING,
  MATCH,
  MISMATCH
}

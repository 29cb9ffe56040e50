/*
 * Where a generation was started; UNKNOWN fills in when none is given.
 */
package ke.ric.generation;

public enum GenerationEntryPoint {
  UNKNOWN, COMMAND, BOOK, DIALOG, DASHBOARD
}

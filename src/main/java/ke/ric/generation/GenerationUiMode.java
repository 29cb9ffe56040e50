/*
 * Fixed set of three UI mode constants: direct, book, dialog.
 */
package ke.ric.generation;

public enum GenerationUiMode { DIRECT, BOOK, DIALOG }

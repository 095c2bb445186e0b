package tomato;

/**
 * Signaled by a lexer for input that no terminal of the grammar names.
 */
@SuppressWarnings("serial")
public class IllegalTokenException extends RuntimeException {
}

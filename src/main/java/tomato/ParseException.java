package tomato;

/**
 * Signaled when a sentence is not part of the grammar.
 */
@SuppressWarnings("serial")
class ParseException extends RuntimeException {

	/**
	 * Carries no position; callers add the location themselves.
	 */
	ParseException() {
		super("ParseException");
	}
}

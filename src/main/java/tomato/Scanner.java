package tomato;

/**
 * Stream scanner that can peek at the next character.
 */
interface Scanner {

	/**
	 * Returns the next character without consuming it.
	 */
	public int peek();

	public int next();
}

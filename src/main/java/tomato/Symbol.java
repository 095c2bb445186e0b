package tomato;

import java.io.Serializable;

/**
 * Either a non-terminal or a terminal symbol. Symbols are comparable
 * (via their integer code.)
 */
public abstract class Symbol implements Comparable, Serializable {
	private int c;
	private String s;

	protected Symbol(String s, int c) {
		this.s = s;
		this.c = c;
	}

	/**
	 * Returns <code>true</code> if it is a terminal symbol.
	 */
	public abstract boolean isTerminal();

	/**
	 * Returns a terminal instance.
	 */
	public Terminal asTerminal() {
		// Subclasses override this; here it means "not a terminal".
		return null;
	}

	/**
	 * Returns a non-terminal instance.
	 */
	public NonTerminal asNonTerminal() {
		return null;
	}

	/**
	 * Returns the symbol identifier.
	 */
	public int code() {
		return c;
	}

	/**
	 * Returns the symbol.
	 */
	public String string() {
		return s;
	}

	/**
	 * Returns the symbol.
	 */
	public String toString() {
		return s;
	}

	/**
	 * Compares based on the <code>code()</code> value.
	 */
	public int compareTo(Object o) {
		Symbol y = (Symbol) o;
		// Subtracting the codes could overflow for extreme values; codes are expected to stay
		// small.
		return code() - y.code();
	}
}

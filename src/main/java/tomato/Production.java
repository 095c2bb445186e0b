package tomato;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * A grammar rule.
 */
public class Production implements Comparable, Serializable {
	private int id;
	private NonTerminal lhs;
	private List rhs;
	private ReduceHandler reduceHandler;

	/**
	 * Constructs a production.
	 * The <code>rhs</code> is kept as an unmodifiable list.
	 */
	@SuppressWarnings("unchecked")
	public Production(int id, NonTerminal lhs, List rhs) {
		this.id = id;
		this.lhs = lhs;
		// Wraps the caller's list without copying it, so later changes to that list still show
		// through.
		this.rhs = Collections.unmodifiableList(rhs);
	}

	/**
	 * Returns the id.
	 */
	public int id() {
		return id;
	}

	/**
	 * Returns the left-hand side.
	 */
	public NonTerminal lhs() {
		return lhs;
	}

	/**
	 * Returns an unmodifiable list of the right-hand side.
	 */
	public List rhs() {
		return rhs;
	}

	/**
	 * Returns <code>true</code> if it is an epsilon production,
	 * that is, it has an empty right-hand side.
	 */
	public boolean isEpsilon() {
		return rhs.isEmpty();
	}

	/**
	 * Returns <code>true</code> if the production has a terminal in its
	 * <code>rhs</code>.
	 */
	public boolean hasTerminal() {
		// An unchecked cast; the rhs is assumed to hold only Symbols.
		for (Symbol symbol : (List<Symbol>)rhs) {
			if (symbol.isTerminal())
				return true;
		}
		return false;
	}

	/**
	 * Returns a readable string of the production.
	 */
	public String toString() {
		return lhs + " -> " + rhs;
	}

	/**
	 * Compares based on the <code>lhs</code> and the <code>rhs()</code>
	 * collection.
	 */
	public int compareTo(Object o) {
		Production y = (Production) o;
		int c;
		// Orders first by the lhs code, then element by element over the rhs.
		if ((c = lhs.compareTo(y.lhs())) == 0)
			c = Algorithms.compareCollections(rhs(), y.rhs());
		return c;
	}
	
	/**
	 * Registers an object that implements <code>ReduceHandler</code>
	 * and overrides its reduce action.
	 */
	public void setReduceHandler(ReduceHandler reduceHandler) {
		this.reduceHandler = reduceHandler;
	}
	
	/**
	 * Returns the object that implements the reduce action for this
	 * grammar rule.
	 */
	public ReduceHandler getReduceHandler() {
		return reduceHandler;
	}
	
	/**
	 * Executes the associated reduce action, or returns <code>null</code>
	 * if no handler is registered.
	 */
	public Object reduce(Object[] v) {
		// With no handler registered, the value the parser pushes for the reduction is null.
		return reduceHandler != null ? reduceHandler.execute(v) : null;
	}
}

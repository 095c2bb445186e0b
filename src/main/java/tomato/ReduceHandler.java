package tomato;

/**
 * Interface that overrides the reduce action for a grammar rule. To associate
 * an implementation of this interface to a production rule, use the
 * {@link Production#setReduceHandler(ReduceHandler)} method.
 */
public interface ReduceHandler {

	/**
	 * v holds the values for the rhs symbols in order. For a shifted symbol the value is its
	 * Token.
	 */
	public Object execute(Object[] v);
}

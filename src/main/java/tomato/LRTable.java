package tomato;

import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;

/**
 * <p>
 * An embodiment of the parse table, using a two dimensional array of
 * {@link IntList} as a data structure. This table is read only. For a way how
 * this table can be used, see {@link LRParser#main(String[])}.
 * </p>
 * 
 * <p>
 * The semantic of an entry is encoded in its last bit --- value '0' for
 * <b>reduce</b> and '1' for <b>shift</b>. Right shifting it one bit reveals the
 * concrete semantic: either the integer part is an <b>id</b> (of the
 * {@link Production} for the reduction) as for '0', or it denotes an
 * <b>entrance</b> (of the automata state {@link LR0Item} set) as for '1'.
 * </p>
 */
public class LRTable implements Serializable {

	/** Action for acception, _big enough_. */
	public static final int ACTION_ACCEPT = Integer.MAX_VALUE;

	private Grammar gr;

	/**
	 * Stays -1 when the builder found no super-production item with the dot at position 0.
	 */
	private int ss;

	/**
	 * Rows are states and columns are symbol codes. Terminal columns hold encoded action lists;
	 * non-terminal columns hold plain goto state ids. An empty entry is an invalid IntList.
	 */
	private IntList tb[][];

	private boolean hasConflicts;

	/**
	 * This constructor is called by {@link LRTableBuilder#buildLRTable}. The
	 * parameters should be passed consistently. <b>No additional check</b> is
	 * maintained here.
	 * 
	 * @param gr
	 *                the grammar on which the table is based
	 * @param ss
	 *                the <code>entranceId</code> for the start state
	 * @param tb
	 *                action/goto parsing table
	 * @param hasConflicts
	 *                tells the presence of parsing conflict
	 */
	public LRTable(Grammar gr, int ss, IntList[][] tb, boolean hasConflicts) {
		this.gr = gr;
		this.ss = ss;
		this.tb = tb;
		this.hasConflicts = hasConflicts;
	}

	/** Returns the grammar on which the table is based. */
	public Grammar grammar() {
		return gr;
	}

	/** Returns the number of states in the goto graph. */
	public int numStates() {
		return tb.length;
	}

	/** Returns the start state(entrance of the state set). */
	public int startState() {
		return ss;
	}

	/** Returns whether the table has conflicts. */
	public boolean hasConflicts() {
		return hasConflicts;
	}

	/** Finds possible actions according to state and input. */
	public IntList actions(int curState, Terminal input) {
		return actions(curState, input.code());
	}

	/** Finds possible actions according to state and input. */
	public IntList actions(int curState, int inputCode) {
		// Returns the stored list itself; its first node is the preferred action. The table is
		// shared, so callers must not change it.
		return tb[curState][inputCode];
	}

	/**
	 * Looks up the next state given current state and a non-terminal. When the
	 * expected state does not exist, -1 is returned.
	 */
	public int gotoState(int curState, NonTerminal input) {
		return gotoState(curState, input.code());
	}

	/** Same as {@link #gotoState(int, NonTerminal)} except for code interface. */
	public int gotoState(int curState, int inputCode) {
		// A goto entry holds a plain state id without the shift encoding, so the value is returned
		// unchanged.
		IntList a = tb[curState][inputCode];
		if (a.isValid()) {
			// even the state is 0
			// (the start state),
			return a.intValue();
		} else {
			// the return value if
			// error.
			return -1;
		}
	}

	/**
	 * Reads a grammar specification from a <code>Reader</code> instance and
	 * returns a newly built <code>LRTable</code> instance.
	 */
	public static LRTable newInstance(Reader r)
			throws ClassNotFoundException, InstantiationException,
			IllegalAccessException, IOException {
		// Always uses the default builder class.
		return LRTableBuilder.newInstance(new GrammarBuilder(r).buildGrammar())
				.buildLRTable();
	}
}

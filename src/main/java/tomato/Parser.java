package tomato;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.Stack;

/**
 * A parser for generating a parse tree from a sentence.
 */
public class Parser
{

	LRTable _lrTable;
	Grammar _g;

	/**
	 * Constructs an LR parser.
	 * 
	 * @param lrTable
	 *            The parsing table.
	 */
	public Parser(LRTable lrTable) {
		_lrTable = lrTable;
		_g = lrTable.grammar();
	}

	/**
	 * Parses a sentence and returns the generated parse tree.
	 */
	public Object parse(Lexer lexer) {
		// One reusable argument array for each rhs length. Handlers receive the same array on
		// every reduce of that length, so they must not keep a reference to it.
		Object[][] cache = new Object[_g.maxRhsLength() + 1][];
		for (int i = 0; i <= _g.maxRhsLength(); i++)
			cache[i] = new Object[i];

		Stack<Integer> state = new Stack<Integer>();
		state.push(_lrTable.startState());
		Stack<Object> ret = new Stack<Object>();

		Token t = lexer.current();

		for (;;) {
			// Get action for current state and symbol.
			// If none, signal syntax error.
			int code = t.code();
			// Only the first action is taken, so any conflict is resolved by list order.
			IntList actions = _lrTable.actions(state.peek(), code);
			if (!actions.isValid())
				throw new ParseException();

			// Otherwise...
			int action = actions.intValue();

			// If the action is accept..
			if (action == LRTable.ACTION_ACCEPT) {
				// At accept the stack should hold only the start state and one state above it;
				// anything left over is treated as an error.
				state.pop();
				state.pop();
				if (!state.empty())
					throw new ParseException();
				return ret.pop();
			}

			if ((action & 1) == 0) {
				// The action is reducing...
				Production rule = _g.production(action >> 1);
				Object[] v = cache[rule.rhs().size()];
				// Pops from right to left so that v[i] lines up with rhs position i.
				for (int i = rule.rhs().size() - 1; i >= 0; i--) {
					state.pop();
					v[i] = ret.pop();
				}
				int gotoState = _lrTable.gotoState(state.peek(), rule.lhs()
						.code());
				if (gotoState == -1)
					throw new ParseException();
				ret.push(rule.reduce(v));
				state.push(gotoState);
			} else {
				// The action is shifting...
				state.push(action >> 1);
				ret.push(t);
				// A shift is the only step that consumes input.
				t = lexer.next();
			}
		}
	}

	public static void main(String[] args) throws Exception {
		LRTable lrTable = LRTable.newInstance(new FileReader(args[0]));
		Grammar g = lrTable.grammar();

		Parser parser = new Parser(lrTable);

		BasicLexer lexer = new BasicLexer(g);

		GrammarHandler.newInstance(args[1], g);

		try {
			lexer.reset(new BufferedReader(new InputStreamReader(System.in)));
			System.out.println(parser.parse(lexer));
		} catch (Exception e) {
			// The line reported is wherever the lexer stopped when the exception was raised.
			System.err.println("** @line " + lexer.lineNumber() + ": " + e);
		}
	}
}

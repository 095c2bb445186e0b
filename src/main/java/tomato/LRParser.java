package tomato;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Stack;

/**
 * <p>
 * Table based non-deterministic backtracking LR parser. The parse table is
 * either constructed on the fly by <code>LRTableBuilder</code> or is given
 * using <code>LRTable</code>, which is a faster option.
 * </p>
 * 
 * <p>
 * The parser devised here is used mainly for computing the (exhaustive) set of
 * parse trees for an ambiguous context-free grammar. This set need not be
 * finite, so it is the responsibility of the system user to prevent an
 * infinite loop.
 * </p>
 * 
 * <p>
 * A grammar must always be given using these symbols: a <u>start</u> symbol
 * for a successful parse, an <u>accept</u> symbol the sentinel on the right
 * end of an input sentence, and a <u>super</u> symbol on the left hand side of
 * a sole <u>special</u> production, whose right hand side contains only the
 * <u>start</u> symbol.
 * </p>
 */
public class LRParser {

	/**
	 * Where the parse table is stored.
	 */
	private LRTable lrt;

	/**
	 * Creates an instance using the specified table. In this way, time
	 * consuming construction of parse table is omitted, since the table is
	 * already available.
	 * 
	 * @param lrt
	 *                the <code>LRTable</code> instance
	 */
	public LRParser(LRTable lrt) {
		this.lrt = lrt;
	}

	/**
	 * Creates an instance by specifying a grammar file.
	 * 
	 * @param r
	 *                the reader from which grammar specification is read
	 * @throws Exception
	 *                 if I/O error happens, or the grammar is invalid
	 */
	public LRParser(Reader r) throws Exception {
		this.lrt = LRTableBuilder.newInstance(new GrammarBuilder(r)
				.buildGrammar(), null).buildLRTable();
	}

	/**
	 * Same as the counterpart constructor, except that the input is from a file
	 * with specified file name.
	 */
	public LRParser(String filename) throws Exception {
		FileReader r = new FileReader(filename);
		try {
			this.lrt = LRTableBuilder.newInstance(
					new GrammarBuilder(r).buildGrammar(), null).buildLRTable();
		} finally {
			r.close();
		}
	}

	/**
	 * Returns the grammar on which this parser is based.
	 */
	public Grammar grammar() {
		return lrt.grammar();
	}

	/**
	 * Parses a sentence and returns an <code>Iterator</code> on parse trees.
	 * 
	 * @param sentence
	 *                the sentence to be parsed
	 * @throws IOException
	 *                 if I/O error happens
	 * @throws RuntimeException
	 *                 if an invalid terminal appears
	 */
	public Iterator parse(String sentence) throws IOException {
		return parse(new StringReader(sentence));
	}

	/**
	 * Parses sentence from a <code>Reader</code> instance.
	 * 
	 * @see #parse(String)
	 */
	public Iterator parse(Reader r) throws IOException {

		// Tokens are read until the first one that is not an identifier, which ends the sentence;
		// nothing after it is parsed.
		Tokenizer tzr = new Tokenizer(r);
		ArrayList tmp = new ArrayList();
		while (tzr.nextToken() == Tokenizer.TT_ID) {
			String s = tzr.lastId();
			Terminal t = grammar().lookupTerminal(s);
			// An unknown identifier aborts the parse before any tree is produced.
			if (t == null)
				throw new RuntimeException("Not a valid terminal: " + s);
			tmp.add(t);
		}
		// The end-of-input symbol is appended only here; the array overloads expect callers to
		// append it themselves, since the table accepts only on that symbol.
		tmp.add(grammar().eofSymbol());
		return parse((Terminal[]) tmp.toArray(new Terminal[0]));
	}

	/**
	 * Parses a sentence.
	 * 
	 * @see #parse(String)
	 */
	public Iterator parse(Terminal[] terminals) {
		int[] codes = new int[terminals.length];
		for (int i = 0; i < terminals.length; i++)
			codes[i] = terminals[i].code();
		return parse(codes);
	}

	/**
	 * Parses a sentence.
	 * 
	 * @see #parse(String)
	 */
	public Iterator parse(int[] terminalCodes) {
		// The iterator already searches for the first tree while it is constructed. The array must
		// not be empty.
		return new ParseTreeIterator(terminalCodes);
	}

	/**
	 * Given a LR-parser, parse a token stream. The return is the object
	 * produced by the semantic action invoked during the last reduce step. The
	 * object to return may be specified by your own implemented
	 * {@link Production#reduce(Object[])}. For example, you can directly make a
	 * parse tree.
	 */
	public Object parseOnline(Scanner scanner) {
		// One array per right-hand-side length, reused by every reduction of that length, so the
		// array passed to Production.reduce is overwritten by the next such reduction.
		Object[][] objPool = new Object[grammar().maxRhsLength() + 1][];
		for (int i = 0; i <= grammar().maxRhsLength(); i++) {
			objPool[i] = new Object[i];
		}

		Stack stateStack = new Stack();
		stateStack.push(new Integer(lrt.startState()));
		Stack objStack = new Stack();
		int lookAhead = scanner.peek();

		while (true) {
			// Only the first action of the entry is used. For tables from LRTableBuilder, shifts
			// are sorted first, so a shift/reduce conflict resolves to shift and other
			// alternatives are never tried.
			IntList actionList = lrt.actions(((Integer) stateStack.peek())
					.intValue(), lookAhead);
			if (!actionList.isValid())
				throw new ParseException();

			int action = actionList.intValue();
			// ACTION_ACCEPT is odd, so it must be tested before the shift bit; otherwise it would
			// be taken as a shift to state Integer.MAX_VALUE >> 1.
			if (action == LRTable.ACTION_ACCEPT) {
				// first pop off the 'accept' itself
				stateStack.pop();
				break;
			}
			if ((action & 0x00000001) != 0) {
				// shift
				int state = action >> 1;
				stateStack.push(new Integer(state));
				// A shifted terminal is represented on the object stack by its boxed code.
				objStack.push(new Integer(lookAhead));
				lookAhead = scanner.next();
			} else {
				// reduce
				int rid = action >> 1;
				Production prod = grammar().production(rid);
				// Filled right to left because the top of the stack holds the last right-hand-side
				// symbol.
				Object[] objArr = objPool[prod.rhs().size()];
				for (int i = prod.rhs().size() - 1; i >= 0; i--) {
					stateStack.pop();
					objArr[i] = objStack.pop();
				}
				// One state was popped per right-hand-side symbol, e.g. two for A -> B C, and the
				// state now on top selects the goto.
				int state = ((Integer) stateStack.peek()).intValue();
				state = lrt.gotoState(state, prod.lhs().code());
				if (state == -1)
					throw new ParseException();

				// invoke the semantic action
				Object obj = prod.reduce(objArr);
				objStack.push(obj);

				stateStack.push(new Integer(state));
			}
		}

		// Accept has already popped one of [start, goto state]; the start state is left. Any
		// other remainder is rejected.
		stateStack.pop();
		if (!stateStack.empty())
			throw new ParseException();

		// the result of the last reduction is left on objStack
		return objStack.pop();
	}

	/**
	 * <p>
	 * Same as {@link #parseOnline(Scanner)}, but the given token stream is
	 * parameterized by a {@link java.lang.Iterable<Integer>}. Use with care.
	 * </p>
	 */
	public Object __parseOnline(Iterable<Integer> tokens) {
		Object[][] objPool = new Object[grammar().maxRhsLength() + 1][];
		for (int i = 0; i <= grammar().maxRhsLength(); i++) {
			objPool[i] = new Object[i];
		}

		Stack stateStack = new Stack();
		stateStack.push(new Integer(lrt.startState()));
		Stack objStack = new Stack();

		Iterator iter = tokens.iterator();
		// The stream must not be empty and must end with the end-of-input code; running out before
		// accept makes Iterator.next throw NoSuchElementException.
		int lookAhead = (Integer) iter.next();

		while (true) {
			IntList actionList = lrt.actions(((Integer) stateStack.peek())
					.intValue(), lookAhead);
			if (!actionList.isValid())
				throw new ParseException();

			int action = actionList.intValue();
			// Tested before the shift bit for the same reason as in parseOnline.
			if (action == LRTable.ACTION_ACCEPT) {
				// pop off the two remaining states
				stateStack.pop();
				stateStack.pop();
				if (!stateStack.empty())
					throw new ParseException();
				return objStack.pop();
			}
			if ((action & 0x00000001) == 0) {
				// reduce
				int rid = action >> 1;
				Production prod = grammar().production(rid);
				Object[] objArr = objPool[prod.rhs().size()];
				for (int i = prod.rhs().size() - 1; i >= 0; i--) {
					stateStack.pop();
					objArr[i] = objStack.pop();
				}
				int state = ((Integer) stateStack.peek()).intValue();
				state = lrt.gotoState(state, prod.lhs().code());
				if (state == -1)
					throw new ParseException();
				stateStack.push(new Integer(state));
				Object obj = prod.reduce(objArr);
				objStack.push(obj);
			} else {
				// shift
				int state = action >> 1;
				stateStack.push(new Integer(state));
				objStack.push(new Integer(lookAhead));
				lookAhead = (Integer) iter.next();
			}
		}
	}

	/**
	 * One branch of the backtracking search: the input position, the state stack, the reductions
	 * so far, and the table alternative this branch tries next.
	 */
	private class ParseState {
		int ip; // position of the parsing head

		Stack stack;

		// productions of the right-most derivation so far
		Stack derivation;

		/**
		 * The node itself is the action to try; the nodes after it are the untried alternatives of
		 * the same entry.
		 */
		IntList actionList;

		ParseState(int ip, Stack stack, Stack derivation, IntList actionList) {
			this.ip = ip;
			this.stack = stack;
			this.derivation = derivation;
			this.actionList = actionList;
		}

		boolean isValid() {
			return actionList.isValid();
		}

		/**
		 * True when another alternative follows the current action in the entry.
		 */
		boolean hasNext() {
			return actionList.next().isValid();
		}

		int action() {
			return actionList.intValue();
		}

		/**
		 * Copies both stacks so the alternative starts from this configuration. It must be called
		 * before shift or reduce change this state.
		 */
		ParseState next() {
			Stack stack_ = (Stack) stack.clone();
			Stack derivation_ = (Stack) derivation.clone();
			return new ParseState(ip, stack_, derivation_, actionList.next());
		}

		/**
		 * The caller has already popped the right-hand-side states. If alternatives remain, a new
		 * state is returned; otherwise this state is updated in place. The input position stays,
		 * because a reduce consumes nothing.
		 */
		ParseState reduce(int gotoState, Production production, IntList nextActions) {
			// NOTE: avoid creating new instance of ParseState whenever possible
			if (hasNext()) {
				Stack stack_ = (Stack) stack.clone();
				stack_.push(new Integer(gotoState));
				Stack derivation_ = (Stack) derivation.clone();
				derivation_.push(production);
				return new ParseState(ip, stack_, derivation_, nextActions);
			} else {
				stack.push(new Integer(gotoState));
				derivation.push(production);
				this.actionList = nextActions;
				return this;
			}
		}

		/**
		 * Same copy-or-reuse choice as reduce; the resulting state is one terminal further on.
		 */
		ParseState shift(int dstate, IntList nextActions) {
			if (hasNext()) {
				Stack stack_ = (Stack) stack.clone();
				stack_.push(new Integer(dstate));
				Stack derivation_ = (Stack) derivation.clone();
				return new ParseState(ip + 1, stack_, derivation_, nextActions);
			} else {
				stack.push(new Integer(dstate));
				ip++;
				this.actionList = nextActions;
				return this;
			}
		}
	}

	/**
	 * The iterator returned by the method parse(). Parse trees are computed
	 * lazily, one derivation ahead of the caller.
	 */
	private class ParseTreeIterator implements Iterator {

		/**
		 * Pending branches kept between calls, so each search resumes where the previous
		 * derivation was found.
		 */
		Stack backup = new Stack();

		Stack derivation; // next right-most derivation

		int[] terminals;

		ParseTreeIterator(int[] terminals) {
			this.terminals = terminals;

			// initialize the backup stack
			Stack stack0 = new Stack();
			stack0.push(new Integer(lrt.startState()));
			// Reads terminals[0], so an empty sentence throws ArrayIndexOutOfBoundsException.
			backup.push(new ParseState(0, stack0, new Stack(), lrt.actions(lrt
					.startState(), this.terminals[0])));

			// find the first derivation
			derivation = parseWithBacktracking(backup, this.terminals);
		}

		public boolean hasNext() {
			return derivation != null;
		}

		public Object next() {
			if (!hasNext())
				throw new NoSuchElementException();

			// keep the current derivation and look up the next one
			Stack curDer = derivation;
			// The next derivation is searched first so that hasNext() can answer; converting
			// curDer pops it empty.
			derivation = parseWithBacktracking(backup, this.terminals);

			return rightMostDerivationToTree(curDer);
		}

		void dumpDerivation(Stack stack) {
			// Pops every entry, leaving the stack empty; ids print last reduction first.
			while (!stack.empty()) {
				Production p = (Production) stack.pop();
				System.err.print(p.id() + " ");
			}
			System.err.println();
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Depth-first search over all table alternatives, returning the next derivation or null once
	 * no branch is left. Each call continues from the branches the previous call left on backup.
	 * If the sentence has infinitely many trees, the search need not end.
	 */
	Stack parseWithBacktracking(Stack backup, int[] terminals) {
		while (!backup.empty()) {
			ParseState state = (ParseState) backup.pop();
			// An empty entry means this branch has no action here, so it is dropped.
			if (!state.isValid())
				continue;
			// The alternative is saved before this state's stacks are changed below.
			if (state.hasNext())
				backup.push(state.next());
			if (state.action() == LRTable.ACTION_ACCEPT) {
				// Branches still on backup yield the later derivations.
				return state.derivation;
			} else if ((state.action() & 0x00000001) == 0) {
				// reduce
				int rid = state.action() >> 1;
				Production p = grammar().production(rid);
				// Pops one state per right-hand-side symbol; an empty right-hand side pops
				// nothing.
				for (int i = 0; i < p.rhs().size(); i++) {
					state.stack.pop();
				}
				int topState = ((Integer) state.stack.peek()).intValue();
				topState = lrt.gotoState(topState, p.lhs().code());
				// A missing goto drops this branch.
				if (topState == -1)
					continue;
				// The lookahead stays the same terminal because a reduce consumes no input.
				backup.push(state.reduce(topState, p,
						lrt.actions(topState, terminals[state.ip])));
			} else {
				// shift
				int dstate = state.action() >> 1;
				backup.push(state.shift(dstate, lrt.actions(dstate,
						terminals[state.ip + 1])));
			}
		}
		return null;
	}

	/**
	 * Rebuilds a tree from reductions in the order they were done, so the top is the root. E.g.
	 * after A -> a, B -> b, S -> A B, S is popped first. Its right-hand side is walked right to
	 * left, so B takes B -> b and A then takes A -> a.
	 */
	static Node rightMostDerivationToTree(Stack deriv) {
		Production p = (Production) deriv.pop();
		Node n = new Node(p.lhs());
		List rhs = p.rhs();
		for (int i = rhs.size() - 1; i >= 0; i--) {
			Symbol s = (Symbol) rhs.get(i);
			Node child;
			if (s.isTerminal())
				child = new Node(s);
			else
				child = rightMostDerivationToTree(deriv);
			// Prepending keeps the children in right-hand-side order despite the right-to-left
			// walk.
			n.prependChild(child);
		}
		return n;
	}

	/**
	 * main method. Used to parse a sentence with some specified grammar.
	 */
	public static void main(String[] args) {

		LRParser lrp = null;
		Reader reader = null;
		PrintWriter writer = null;
		String format = "treg";
		boolean onlyCount = false;
		int showAt = -1;
		int show = Integer.MAX_VALUE;

		try {
			for (int i = 0; i < args.length; i++) {
				String opt = args[i];

				if (opt.equals("-i")) {
					// -i and -s both set the sentence source; the later one wins.
					reader = new FileReader(args[++i]);
				} else if (opt.equals("-g")) {
					// -g builds the table from a grammar file; -G loads a table serialized by
					// LRTableBuilder with -f bin. The later one wins.
					lrp = new LRParser(args[++i]);
				} else if (opt.equals("-G")) {
					ObjectInputStream ois = new ObjectInputStream(
							new FileInputStream(args[++i]));
					lrp = new LRParser((LRTable) ois.readObject());
				} else if (opt.equals("-o")) {
					writer = new PrintWriter(new FileWriter(args[++i]));
				} else if (opt.equals("-t")) {
					++i;
					if (!args[i].equals("dot") && !args[i].equals("treg"))
						throw new RuntimeException("unknown tree format: "
								+ args[i]);
					format = args[i];
				} else if (opt.equals("-s")) {
					reader = new StringReader(args[++i]);
				} else if (opt.equals("-a")) {
					// Undoes an earlier -f.
					show = Integer.MAX_VALUE;
				} else if (opt.equals("-c")) {
					onlyCount = true;
				} else if (opt.equals("-n") || opt.equals("-f")) {
					int n = Integer.parseInt(args[++i]);
					if (n > 0) {
						if (opt.equals("-n"))
							showAt = n;
						else
							show = n;
					} else {
						throw new RuntimeException("number must be positive: "
								+ n);
					}
				} else if (opt.equals("-?") || opt.equals("-h")) {
					// usage() exits with status 1, so options after -h are never read.
					usage(System.out);
				} else {
					throw new RuntimeException("unrecognized option: " + opt);
				}
			}

			if (lrp == null)
				throw new RuntimeException(
						"can't create LRParser: grammar is not specified");
			if (reader == null)
				reader = new InputStreamReader(System.in);
			if (writer == null)
				writer = new PrintWriter(new OutputStreamWriter(System.out));

			// The first tree is already searched here, before any output.
			Iterator trees = lrp.parse(reader);

			// -c takes precedence over -n, and -n over -f and -a.
			if (onlyCount) {
				int count = 0;
				while (trees.hasNext()) {
					count++;
					trees.next();
				}
				writer.println(count);
			} else if (showAt >= 0) {
				int count = 0;
				while (trees.hasNext()) {
					Node n = (Node) trees.next();
					count++;
					// showAt counts from 1; with fewer trees nothing is printed.
					if (count == showAt) {
						if (format.equals("treg"))
							writer.println(n.toTreg());
						else
							writer.println(n.toDot());
						break;
					}
				}
			} else {
				int count = 0;
				if (format.equals("treg")) {
					// treg output wraps all trees in one list headed {forest}; dot output has no
					// wrapper.
					writer.println("(\"{forest}\"");
					while (count < show && trees.hasNext()) {
						Node n = (Node) trees.next();
						writer.println(n.toTreg());
						++count;
					}
					writer.println(")");
				} else {
					while (count < show && trees.hasNext()) {
						Node n = (Node) trees.next();
						writer.println(n.toDot());
						count++;
					}
				}
			}

			writer.flush();
		} catch (Exception e) {
			// Any failure, a bad option included, prints the trace and then usage, which exits
			// with status 1.
			e.printStackTrace(System.err);
			usage(System.err);
		}
	}

	static void usage(PrintStream where) {
		where.println("\n"
				+ "Backtracking LR parser.\n"
				+ "Usage: java LRParser <-g|-G> <filename> [OPTION]...\n"
				+ "\n"
				+ "  -g <filename>    grammar specification file\n"
				+ "  -G <filename>    pre-compiled LR parsing table\n"
				+ " [-s <sentence>]   sentence to be parsed\n"
				+ " [-i <filename>]   file with sentence to be parsed (default: STDIN,\n"
				+ "                   if -s is also not specified)\n"
				+ " [-o <filename>]   where to store the parse trees (default: STDOUT)\n"
				+ " [-t <format>]     tree format: one of {\"dot\", \"treg\"} (default: treg)\n"
				+ " [-c]              only count the parse trees and print out the result\n"
				+ " [-n <number>]     output only the n-th parse tree (first tree has index 1)\n"
				+ " [-f <number>]     output the first n parse trees\n"
				+ " [-a]              output all parse trees (default)\n"
				+ " [-? | -h]         print this info and exit\n");
		where.flush();
		System.exit(1);
	}
}

package tomato;

import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;

/**
 * <p>
 * LR parsing table builder abstract class. To note that for different grammar
 * builder implementation, the <code>LRTableBuilder</code> via calling for
 * {@link #selectReduceTerminals(LR0Item)} should be adjusted accordingly, since
 * different lookahead terminal set <code>selectReduceTerminals</code> makes a
 * different parsing table.
 * </p>
 * 
 * <p>
 * The way how LR tables are incorporated into the parser is to extract action
 * and goto information the builder "added" after it has constructed up a
 * grammar state machine.
 * </p>
 */
public abstract class LRTableBuilder {

	/** The default class name for <code>LRTableBuilder</code> instances. */
	public static final String DEFAULT_LR_TABLE_BUILDER_CLASS_NAME = "tomato.SLR1TableBuilder";

	protected Grammar g;

	/**
	 * Sets what grammar this builder shall work on. Called by
	 * <tt>newInstance()</tt> after creating a new builder instance.
	 * 
	 * @see #newInstance(Grammar,String)
	 */
	protected void setGrammar(Grammar g) {
		this.g = g;
	}

	/**
	 * Creates a new <code>LRTableBuilder</code> instance given the class name
	 * and a <code>Grammar</code> instance.
	 * 
	 * @param g
	 *                grammar on which this builder shall work
	 * @param lrBuilderClassName
	 *                class name; if <tt>null</tt>, use the class specified by
	 *                constant {@link #DEFAULT_LR_TABLE_BUILDER_CLASS_NAME}.
	 */
	public static LRTableBuilder newInstance(Grammar g,
			String lrBuilderClassName) throws ClassNotFoundException,
			InstantiationException, IllegalAccessException {
		if (lrBuilderClassName == null)
			lrBuilderClassName = DEFAULT_LR_TABLE_BUILDER_CLASS_NAME;
		// Class.newInstance needs a public no-argument constructor; a class that does not extend
		// LRTableBuilder fails here with ClassCastException.
		LRTableBuilder lrb = (LRTableBuilder) Class.forName(
				lrBuilderClassName).newInstance();
		lrb.setGrammar(g);
		return lrb;
	}

	/** Shortcut of {@link #newInstance(Grammar,String)}. */
	public static LRTableBuilder newInstance(Grammar g)
			throws ClassNotFoundException, InstantiationException,
			IllegalAccessException {
		return newInstance(g, DEFAULT_LR_TABLE_BUILDER_CLASS_NAME);
	}

	/**
	 * Builds up the goto graph of a grammar.
	 * 
	 * @param kernelOnly
	 *                selects which items are stored in each state
	 */
	public abstract GotoGraph buildGotoGraph(boolean kernelOnly);

	/**
	 * Same as {@link #buildGotoGraph(boolean)} called with <tt>false</tt>.
	 */
	public GotoGraph buildGotoGraph() {
		return buildGotoGraph(false);
	}

	public LRTable buildLRTable() {
		return buildLRTable(buildGotoGraph());
	}

	/**
	 * Builds the parsing table from a goto graph.
	 * 
	 * @param gg
	 *                a goto graph used to build parsing table
	 */
	public LRTable buildLRTable(GotoGraph gg) {
		final int ns = gg.numNodes();
		// These fields are reset on each call, so a builder can build several tables in turn but
		// not concurrently.
		ss = -1;
		hasConflicts = false;
		// Terminals and non-terminals share one code space, so each row spans every symbol.
		tb = new IntList[ns][g.numSymbols()];
		// all entries start empty
		for (int i = 0; i < tb.length; i++)
			Arrays.fill(tb[i], IntList.INVALID_LINK);
		for (int i = 0; i < gg.numNodes(); i++) {
			for (IntList adj = gg.adjacencies(i); adj.isValid(); adj = adj
					.next()) {
				// populate all shifting/goto entries
				int nsi = adj.intValue();
				Symbol s = (Symbol) adj.getObject();
				if (s.isTerminal())
					addShift(i, s.asTerminal(), nsi);
				else
					setGoto(i, s.asNonTerminal(), nsi);
			}
			// Incomplete items only locate the start state, which is the first state holding the
			// super production with the dot at 0.
			for (LR0Item item : (Set<LR0Item>) gg.items(i)) {
				if (!item.isCompleted()) {
					// to find the start state
					if (ss == -1 && item.production().lhs() == g.superSymbol()
							&& item.dotPosition() == 0)
						ss = i;
					continue;
				}
				// A second accept in the same entry throws.
				if (item.production().lhs() == g.superSymbol()) {
					// the item [Xs -> S.$]
					setAccept(i, g.eofSymbol());
				} else {
					// reduce items
					for (Iterator lookaheads = selectReduceTerminals(item); lookaheads
							.hasNext();) {
						Terminal lookahead = (Terminal) lookaheads.next();
						addReduce(i, lookahead, item.production());
					}
				}
			}
		}

		// sort the entries -- shift entries are put in front of
		// the reduce ones
		for (int i = 0; i < tb.length; i++) {
			for (int j = 0; j < tb[i].length; j++) {
				// This sort makes shift the first choice in every entry, which parseOnline relies
				// on; it also sets the order in which the backtracking parser tries alternatives.
				tb[i][j] = sortActions(tb[i][j]);
			}
		}

		// ss may still be -1 here.
		return new LRTable(g, ss, tb, hasConflicts);
	}

	/**
	 * Sorts the actions of an entry in place: shift actions come before reduce
	 * actions, each group ordered by its state or production id.
	 */
	static IntList sortActions(IntList heap) {

		// leave this list intact
		if (!heap.isValid() || !heap.next().isValid())
			return heap;

		// copy to a ArrayList -- sorting makes no big deal
		ArrayList list = new ArrayList();
		// The values are copied out, sorted, and written back into the same nodes, so the list
		// keeps its head and length.
		IntList chase = heap;
		do {
			list.add(new Integer(chase.intValue()));
			chase = chase.next();
		} while (chase.isValid());

		Collections.sort(list, new Comparator<Integer>() {

			// Odd (shift) values sort before even (reduce) values, then by id. E.g. [4, 7, 3]
			// becomes [3, 7, 4]: shifts to states 1 and 3, then reduce by production 2.
			// ACTION_ACCEPT is odd, and its id Integer.MAX_VALUE >> 1 puts it after the shifts.
			public int compare(Integer i1, Integer i2) {
				int i1_ = i1.intValue(), i2_ = i2.intValue();
				if ((i1_ & 0x00000001) == 0) {
					if ((i2_ & 0x00000001) != 0)
						return 1;
				} else if ((i2_ & 0x00000001) == 0)
					return -1;

				// final comparing criterion is the state or production id
				return (i1_ >> 1) - (i2_ >> 1);
			}
		});

		// assume sizes equal and no modification of the underlying
		// heaps
		IntList doveTail = heap;
		for (Integer i : (ArrayList<Integer>) list) {
			doveTail.setIntValue(i.intValue());
			doveTail = doveTail.next();
		}
		return heap;
	}

	/**
	 * Selects all terminals which give rise to a reduce.
	 */
	protected abstract Iterator selectReduceTerminals(LR0Item reduceItem);

	// state--
	// (SHIFT) -term>
	protected void addShift(int stateId, Terminal sym, int nextStateId) {
		// Low bit 1 marks a shift; e.g. state 5 encodes as 11. A duplicate is ignored silently.
		addAction(stateId, sym.code(), (nextStateId << 1) | 0x00000001);
	}

	// E.g. <E0->(E)>--
	// (REDUCE)
	protected void addReduce(int stateId, Terminal sym, Production reduceProduction) {
		// Low bit 0 marks a reduce; e.g. production 3 encodes as 6.
		int id = reduceProduction.id() << 1;
		addAction(stateId, sym.code(), id);
	}

	// E.g. <E0-><E>$>--
	// (ACCEPT)
	protected void setAccept(int stateId, Terminal eofSym) {
		if (!addAction(stateId, eofSym.code(), LRTable.ACTION_ACCEPT))
			throw new RuntimeException("accept conflict: " + stateId + "/"
					+ eofSym);
	}

	// GOTO
	protected void setGoto(int stateId, NonTerminal nts, int nextStateId) {
		// Stores the plain state id. Only an identical duplicate throws; a different state for the
		// same entry is added and flagged as a conflict.
		if (!addAction(stateId, nts.code(), nextStateId))
			throw new RuntimeException("goto conflict: " + stateId + "/" + nts
					+ "/" + nextStateId);
	}

	private boolean addAction(int stateId, int symCode, int action) {
		IntList heap = tb[stateId][symCode];
		// An identical action is never stored twice.
		if (heap.find(action).isValid()) {
			// action already present
			return false;
		}
		// Any second distinct action in an entry marks a conflict, whether shift, reduce, accept
		// or goto.
		if (!hasConflicts && heap.isValid()) {
			hasConflicts = true;
		}
		tb[stateId][symCode] = heap.newHead(action);
		return true;
	}

	/**
	 * Used only while buildLRTable runs.
	 */
	private IntList[][] tb;

	private int ss;

	private boolean hasConflicts;

	/**
	 * main method. Used to build a parsing table for some specified grammar.
	 */
	public static final void main(String[] args) {
		try {
			InputStreamReader in = null;
			OutputStream out = null;
			String format = "xml";
			String builderClassName = null;
			boolean kernelOnly = false;
			boolean gotoGraphOnly = false;
			String parserClassFilename = null;

			for (int i = 0; i < args.length; i++) {
				String opt = args[i];
				if (opt.equals("-i")) {
					in = new FileReader(args[++i]);
				} else if (opt.equals("-o")) {
					out = new FileOutputStream(args[++i]);
				} else if (opt.equals("-f")) {
					++i;
					if (!args[i].equals("xml") && !args[i].equals("html")
							&& !args[i].equals("bin"))
						throw new RuntimeException("unknown output format: "
								+ args[i]);
					format = args[i];
				} else if (opt.equals("-b")) {
					builderClassName = args[++i];
				} else if (opt.equals("-g")) {
					// -g and -G both print the goto graph instead of building a table; -g keeps only
					// the kernel items in the states.
					kernelOnly = true;
				} else if (opt.equals("-G")) {
					gotoGraphOnly = true;
				} else if (opt.equals("-c")) {
					parserClassFilename = args[++i];
				} else if (opt.equals("-?") || opt.equals("-h")) {
					usage(System.out);
				} else {
					throw new RuntimeException("unrecognized option: " + opt);
				}
			}

			if (in == null)
				in = new InputStreamReader(System.in);
			if (out == null)
				out = System.out;

			GrammarBuilder grb = new GrammarBuilder(in);
			LRTableBuilder lrb = LRTableBuilder.newInstance(grb
					.buildGrammar(), builderClassName);

			if (kernelOnly || gotoGraphOnly) {
				GotoGraph gg = lrb.buildGotoGraph(kernelOnly);
				PrintWriter dotWriter = new PrintWriter(out);
				dotWriter.println(gg.toDot());
				dotWriter.flush();
			} else {
				LRTable lrt = lrb.buildLRTable();
				if (format.equals("xml"))
					new LRTableToXML(lrt, new OutputStreamWriter(out));
				else if (format.equals("html")) {
					new LRTableToXHTML(lrt, new OutputStreamWriter(out));
				} else {
					// The bin format is a serialized LRTable, which LRParser loads with -G.
					ObjectOutputStream oos = new ObjectOutputStream(out);
					oos.writeObject(lrt);
					oos.flush();
				}
			}
			// Also closes System.out when no -o was given.
			out.close();
			// The grammar handler is written only with -c, after the table output.
			if (parserClassFilename != null) {
				PrintWriter writer = new PrintWriter(
						new FileWriter(parserClassFilename));
				grb.generateGrammarHandler(writer);
				writer.close();
			}
		} catch (Exception e) {
			e.printStackTrace(System.err);
			usage(System.err);
		}
	}

	static final void usage(PrintStream where) {
		where.println("\n"
				+ "LR table builder.\n"
				+ "Usage: java LRTableBuilder [OPTION]...\n"
				+ "\n"
				+ " [-i <filename>]   grammar specification file (default: STDIN)\n"
				+ " [-o <filename>]   output filename (default: STDOUT)\n"
				+ " [-f <format> ]    output format; one of {\"xml\", \"html\", \"bin\"} (default: xml)\n"
				+ " [-b <classname>]  grammar builder class name\n"
				+ "                   (default: tomato.SLR1TableBuilder)\n"
				+ " [-g]              don't build table, just output the GOTO graph\n"
				+ "                   (put only kernel items in the states)\n"
				+ " [-G]              don't build table, just output the GOTO graph\n"
				+ " [-c <filename>]   output filename of the generated grammar handler\n"
				+ " [-? | -h]         print this info and exit\n");
		where.flush();
		System.exit(1);
	}
}

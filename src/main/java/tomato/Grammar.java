package tomato;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Holds a context-free grammar with dense integer symbol codes: nonterminals first, then the
 * super-symbol, then terminals, then eof. Nullability, first and follow sets are computed lazily
 * on first use and cached.
 */
public class Grammar implements Serializable {
  /**
   * The eof symbol.
   */
  public static final String ID_EOF_SYMBOL = "{eof}";

  /**
   * The super-symbol.
   */
  public static final String ID_SUPER_SYMBOL = "{super}";

  /**
   * All the grammar symbols.<p>
   * All the NonTerminals (including the super-symbol), are first in the array. The Terminals are after the last
   * NonTerminal.<p>
   */
  private Symbol[] symbols;

  /**
   * Position of the first Terminal in the symbols array.
   */
  private int firstTerminalIndex;

  /**
   * Length of the longest right-hand-side.
   */
  private int maxRhsLength;

  /**
   * Productions for each nonterminal, indexed by the nonterminal code. The last is a list with one element: the
   * super-production.
   */
  private List[] productions;

  /**
   * All the productions in the Grammar.
   */
  private Production[] production;

  /**
   * The eof symbol.
   */
  private Terminal eofSymbol;

  /**
   * The super symbol.
   */
  private NonTerminal superSymbol;

  /**
   * The start symbol.
   */
  private NonTerminal startSymbol;

  /**
   * The super-production: super symbol -> start symbol
   */
  private Production superProduction;

  /**
   * Nullability flags of the non-terminals, indexed by symbol codes.
   */
  private boolean[] isNullable;
  /**
   * Set when any right-hand side is empty. When false, every nullability query short-circuits to
   * false without computing isNullable.
   */
  private boolean hasEpsilonRules;

  /**
   * First sets of the non-terminals, indexed by symbol codes. Null until they have been computed.
   */
  private Set[] first;

  /**
   * Follow sets.
   */
  private Set[] follow;

  /**
   * Constructor: build a Grammar from the grammar input representation.
   *
   * @param start the start symbol N
   * @param prod  the mapping between N and P. They keys are NonTerminal names (Strings) of the set N and the values
   *              are disjoint java.util.Set of GrammarBuilder.Production. The start symbol needs to have entries in
   *              the map. The right-hand-side items are names (String) of NonTerminals(existing in N as keys), or
   *              names of Terminals.
   * @param t     the alphabet T as a collection of Terminal names. There needs to exist a Terminal (existing in t)
   *              for every word in the right-hand sides of the productions of prod.
   */
  public Grammar(String start, Map prod, Set t) {
    // The keys of prod are the nonterminals. Every symbol named on a right-hand side that is not a
    // key must be in t, or it resolves to null in translateSymbolNames.
    Set n = prod.keySet();
    if (!n.contains(start)) {
      throw new IllegalArgumentException("S is not in N");
    }
    if (!Algorithms.intersection(t, n).isEmpty()) {
      throw new IllegalArgumentException("T and N are not disjoint");
    }
    // Capacity covers every nonterminal, every terminal, the super-symbol and eof.
    ArrayList symbolList = new ArrayList(t.size() + n.size() + 2);
    int symbolCode = 0;
    // Codes follow iteration order. Lookup by name uses binary search, so n and t must iterate in
    // sorted string order (as a TreeMap key set or TreeSet does). The super and eof names start
    // with '{', which sorts after letters and digits, so appending them keeps each range sorted
    // for ordinary names.
    for (Iterator iter = n.iterator(); iter.hasNext(); ) {
      String name = (String) iter.next();
      NonTerminal nonTer = new NonTerminal(name, symbolCode++);
      symbolList.add(nonTer);
      if (name.equals(start)) {
        startSymbol = nonTer;
      }
    }
    superSymbol = new NonTerminal(ID_SUPER_SYMBOL, symbolCode++);
    symbolList.add(superSymbol);
    // Codes below this index are nonterminals and codes at or above it are terminals. With 3
    // nonterminals, the super-symbol gets code 3 and the first terminal gets code 4.
    firstTerminalIndex = symbolCode;
    for (Iterator iter = t.iterator(); iter.hasNext(); ) {
      String name = (String) iter.next();
      Terminal term = new Terminal(name, symbolCode++);
      symbolList.add(term);
    }
    eofSymbol = new Terminal(ID_EOF_SYMBOL, symbolCode++);
    symbolList.add(eofSymbol);
    symbols = (Symbol[]) symbolList.toArray(new Symbol[0]);
    // One slot per nonterminal plus a last slot for the super-symbol. Because the super-symbol's
    // code is n.size(), that last slot also matches its code.
    productions = new List[n.size() + 1];
    LinkedList grammarProductions = new LinkedList();

    for (Iterator iter = prod.entrySet().iterator(); iter.hasNext(); ) {
      Map.Entry entry = (Map.Entry) iter.next();
      NonTerminal lhs = lookupNonTerminal((String) entry.getKey());
      Set prodSet = (Set) entry.getValue();
      List lhsProductions = new ArrayList(prodSet.size());
      for (Iterator piter = prodSet.iterator(); piter.hasNext(); ) {
        GrammarBuilder.Production pr = (GrammarBuilder.Production) piter.next();
        List rhs = translateSymbolNames(pr.rhs);
        maxRhsLength = Math.max(maxRhsLength, rhs.size());
        if (rhs.isEmpty()) {
          hasEpsilonRules = true;
        }
        // The production keeps the builder's id, so ids from the builder must run from 0 without
        // gaps. Otherwise the production array indexed by id below leaves holes or overflows.
        Production myProduction = new Production(pr.id, lhs, rhs);
        lhsProductions.add(myProduction);
        grammarProductions.add(myProduction);
      }
      productions[lhs.code()] = Collections.unmodifiableList(lhsProductions);
    }
    // The super-production takes the next free id. With 5 user productions it gets id 5, and the
    // production array has 6 entries.
    int prodId = grammarProductions.size();
    superProduction = new Production(prodId, superSymbol, Collections.singletonList(startSymbol));
    productions[productions.length - 1] = Collections.singletonList(superProduction);
    grammarProductions.add(superProduction);
    production = new Production[grammarProductions.size()];
    for (Iterator iter = grammarProductions.iterator(); iter.hasNext(); ) {
      Production pro = (Production) iter.next();
      production[pro.id()] = pro;
    }

  }

  /**
   * Maps right-hand-side names to Symbols. A name matching neither range becomes null in the list.
   */
  private ArrayList translateSymbolNames(List names) {
    int size = names.size();
    ArrayList symbols = new ArrayList(size);
    for (Iterator iter = names.iterator(); iter.hasNext(); ) {
      String name = (String) iter.next();
      Symbol symbol = lookupSymbol(name);
      symbols.add(symbol);
    }
    return symbols;
  }

  /**
   * Looks for a symbol with a given name.
   *
   * @param name name of a symbol.
   * @return the symbol identified by the parameter, or null if no such symbol exists.
   */
  public Symbol lookupSymbol(String name) {
    // Terminals are searched first. Names cannot be in both ranges, because the constructor
    // rejects overlapping T and N.
    Symbol result = lookupTerminal(name);
    if (result == null) {
      result = lookupNonTerminal(name);
    }
    return result;
  }

  /**
   * Compares a search name against a Symbol's string, so a name can be binary-searched in the
   * sorted symbol array without building a Symbol.
   */
  private static class SymbolAsStringComparator implements Comparable {
    String s;

    SymbolAsStringComparator(String str) {
      s = str;
    }

    public int compareTo(Object o) {
      Symbol sy = (Symbol) o;
      return s.compareTo(sy.string());
    }
  }

  /**
   * Looks for a Terminal with a given name.
   *
   * @param name name of a symbol.
   * @return the terminal identified by the parameter, or null if no such terminal exists.
   */
  public Terminal lookupTerminal(String name) {
    // The bounds are inclusive: firstTerminalIndex through the last index, eof included. A result
    // of -1 means not found.
    int index = Algorithms.binarySearch(symbols, firstTerminalIndex, symbols.length - 1, new SymbolAsStringComparator(name));
    if (index == -1) {
      return null;
    }
    return symbols[index].asTerminal();
  }

  /**
   * Looks for a NonTerminal with a given name.
   *
   * @param name name of a symbol.
   * @return the non-terminal identified by the parameter, or null if no such non-terminal exists.
   */
  public NonTerminal lookupNonTerminal(String name) {
    // Searches inclusive indices 0 through firstTerminalIndex - 1, which covers the super-symbol.
    int index = Algorithms.binarySearch(symbols, 0, firstTerminalIndex - 1, new SymbolAsStringComparator(name));
    if (index == -1) {
      return null;
    }
    return symbols[index].asNonTerminal();
  }

  /**
   * Looks for a symbol with a given coded id.
   *
   * @param id a code obtained for a symbol by Symbol.code()
   * @return the corresponding symbol. The method does not do error-checking.
   */
  public Symbol lookupSymbol(int id) {
    // No bounds check: an id outside 0..numSymbols()-1 throws ArrayIndexOutOfBoundsException.
    return symbols[id];
  }

  /**
   * Obtains the number of symbols contained by this Grammar.
   */
  public int numSymbols() {
    return this.symbols.length;
  }

  /**
   * The symbols in array order.
   */
  public Iterator<Symbol> symbols() {
    return new ArrayRangeIterator<Symbol>(symbols);
  }

  /**
   * Obtains the number of terminals contained by this Grammar.
   */
  public int numTerminals() {
    // The count includes eof.
    return this.symbols.length - firstTerminalIndex;
  }

  /**
   * The terminals in array order.
   */
  public Iterator<Terminal> terminals() {
    return new ArrayRangeIterator(symbols, firstTerminalIndex, symbols.length);
  }

  /**
   * Obtains the number of non-terminals contained by this Grammar.
   */
  public int numNonTerminals() {
    // The count includes the super-symbol.
    return this.firstTerminalIndex;
  }

  /**
   * The nonterminals in array order.
   */
  public Iterator<NonTerminal> nonTerminals() {
    return new ArrayRangeIterator(symbols, 0, firstTerminalIndex);
  }

  /**
   * Obtains the number of productions contained by this Grammar.
   */
  public int numProductions() {
    return this.production.length;
  }

  /**
   * Obtains the productions with the given nonterminal on the left-hand-side.
   */
  public Iterator<Production> productions(NonTerminal lhs) {
    return productions[lhs.code()].iterator();
  }

  /**
   * The production of the given prodId; the production of given prodId is at array index prodId.
   */
  public Production production(int prodId) {
    return production[prodId];
  }

  /**
   * The length of the longest right-hand-side of the Productions in this Grammar.
   *
   * @return the length.
   */
  public int maxRhsLength() {
    return maxRhsLength;
  }

  /**
   * The super-production: super symbol -> start symbol
   */
  public Production superProduction() {
    return superProduction;
  }

  /**
   * The eof symbol.
   *
   * @return the eof terminal.
   */
  public Terminal eofSymbol() {
    return eofSymbol;
  }

  /**
   * Obtains the start nonterminal.
   *
   * @return the start nonterminal.
   */
  public NonTerminal startSymbol() {
    return startSymbol;
  }

  /**
   * Obtains the super-symbol.
   *
   * @return the super-symbol.
   */
  public NonTerminal superSymbol() {
    return superSymbol;
  }

  /**
   * Determines if this grammar only has epsilon-free rules (including the super-rule).
   *
   * @return true if the Grammar is epsilon-free.
   */
  public boolean isEpsilonFree() {
    return (!hasEpsilonRules);
  }

  /**
   * Determines if a given nonterminal derives epsilon (the empty world).
   *
   * @return true if the given non-terminal derives epsilon.
   */
  public boolean derivesEpsilon(NonTerminal x) {
    if (isEpsilonFree()) {
      return false;
    }
    // Nullability is computed only once and then served from the cache.
    computeNullability();
    return isNullable[x.code()];
  }


  /**
   * Determines whether a string of grammar symbols can derive the empty word e.<br> The symbols are obtained from a
   * list. The first symbol in this string is located at list index 0.
   *
   * @param gsl a string of grammar symbols.
   * @return true if and only if the given string derives e.
   */
  public boolean derivesEpsilon(List gsl) {
    return derivesEpsilon(gsl, 0);
  }

  /**
   * Determines whether a string of grammar symbols (starting from index start) can derive the empty word e.<br> The
   * symbols are obtained from a list. The first symbol in this string is located at list index 0.
   *
   * @param gsl   a string of grammar symbols.
   * @param start the index to start from (inclusive)
   * @return true if and only if the given string derives e.
   */
  public boolean derivesEpsilon(List gsl, int start) {
    if (isEpsilonFree()) {
      return false;
    }
    // An empty range (start at or past the end) derives epsilon, unless the whole grammar is
    // epsilon-free.
    for (int index = start; index < gsl.size(); index++) {
      Symbol s = (Symbol) gsl.get(index);
      // A terminal never derives epsilon, so one terminal is enough to stop.
      if (s.isTerminal() || !derivesEpsilon(s.asNonTerminal())) {
        return false;
      }
    }
    return true;
  }


  /**
   * First(t), for the terminal t.
   *
   * @param t any terminal.
   * @return first(t), which for any terminal t is the singleton set containing t.
   */
  public Set first(Terminal t) {
    return Collections.singleton(t);
  }

  /**
   * the first set of a of a grammar symbol.
   *
   * @param gs the grammar symbol.
   * @return the first set.
   */
  public Set first(Symbol gs) {
    if (gs.isTerminal()) {
      return first(gs.asTerminal());
    }
    else {
      return first(gs.asNonTerminal());
    }
  }

  /**
   * first(gs), for the non-terminal gs.
   *
   * @param gs any non-terminal.
   * @return first(gs)
   */
  public Set first(NonTerminal gs) {
    computeFirstSets();
    return first[gs.code()];
  }

  /**
   * It computes the first set of a list of grammar symbols, given a starting index in the list, and another terminal
   * that is added to the set if all the given symbols derive eps (the last is generally the terminal on which we
   * reduce).
   *
   * @param l       the list of grammar symbols.
   * @param start   the index to start at (inclusive, from index 0).
   * @param reduceT the reduce terminal which is added if all the symbols starting from start big derive eps
   * @return the computed set.
   */
  public Set<Terminal> first(List l, int start, Terminal reduceT) {
    // Stops at the first symbol that cannot vanish. reduceT is added only when the whole suffix is
    // nullable; for an empty suffix the result is just {reduceT}.
    Set set = new TreeSet();
    for (int index = start; index < l.size(); index++) {
      Symbol s = (Symbol) l.get(index);
      if (s.isTerminal()) {
        set.add(s.asTerminal());
        return set;
      }
      else {
        NonTerminal nt = s.asNonTerminal();
        set.addAll(first(nt));
        if (!derivesEpsilon(nt)) {
          return set;
        }
      }
    }
    set.add(reduceT);
    return set;
  }

  /**
   * First set of an affix (or prefix) of a grammar symbol string. The duplicate code is left here to make sure that the
   * above method is not prone to abuses.
   *
   * @param l     the list of grammar symbols.
   * @param start the index to start at (inclusive, from index 0).
   * @return the computed set.
   */
  public Set first(List l, int start) {
    // Same walk as the three-argument form, but nothing is added when the suffix is nullable. An
    // empty suffix yields an empty set.
    Set set = new TreeSet();
    for (int index = start; index < l.size(); index++) {
      Symbol s = (Symbol) l.get(index);
      if (s.isTerminal()) {
        set.add(s);
        break;
      }
      else {
        NonTerminal nt = s.asNonTerminal();
        set.addAll(first(nt));
        if (!derivesEpsilon(nt)) {
          break;
        }
      }
    }
    return set;
  }


  /**
   * follow(x), for the non-terminal x.
   *
   * @param x any non-terminal.
   * @return follow(x)
   */
  public Set follow(NonTerminal x) {
    computeFollowSets();
    return follow[x.code()];
  }

  /**
   * Algorithm:
   * <pre>
   * final = e
   *
   * while (true) {
   * 	for all A-&gt;e any production {
   * 		final = final + A
   * 	}
   *
   * 	if (no changes in this iteration) break
   *
   * 	final = {A in N|Production(A-&gt;X1...Xk e P, Xi in final}
   * }
   * </pre>
   */
  private void computeNullability() {
    // Computed at most once. Later calls return immediately.
    if (isNullable != null) {
      return;
    }

    // Only productions with no terminal can be nullable, so only those are kept, grouped by
    // left-hand side. An epsilon production has an empty rhs, and containsAll of an empty list is
    // true, which seeds the fixpoint.
    Map map = new TreeMap();
    for (int lhsIndex = 0; lhsIndex < productions.length; lhsIndex++) {
      List plist = productions[lhsIndex];
      for (Iterator iter = plist.iterator(); iter.hasNext(); ) {
        Production prod = (Production) iter.next();
        if (!prod.hasTerminal()) {
          Algorithms.mapOneToManyInList(map, prod.lhs(), prod.rhs());
        }
      }
    }
    Set nullable = new TreeSet();
    while (true) {
      int ncount = nullable.size();
      for (Iterator iter = map.entrySet().iterator(); iter.hasNext(); ) {
        Map.Entry entry = (Map.Entry) iter.next();
        NonTerminal lhs = (NonTerminal) entry.getKey();
        List rhsList = (List) entry.getValue();
        for (Iterator riter = rhsList.iterator(); riter.hasNext(); ) {
          List rhs = (List) riter.next();
          // A rhs is nullable when every symbol in it is already known to be nullable. Once one
          // alternative succeeds, the left-hand side is removed from the map so it is not examined
          // again.
          if (nullable.containsAll(rhs)) {
            nullable.add(lhs);
            iter.remove();
            break;
          }
        }
      }
      // Fixpoint: stop after a full pass adds nothing. Each pass removes at least one entry or
      // ends the loop, so this terminates.
      if (ncount == nullable.size()) {
        break;
      }
    }
    isNullable = new boolean[numNonTerminals()];
    for (Iterator iter = nullable.iterator(); iter.hasNext(); ) {
      NonTerminal a = (NonTerminal) iter.next();
      isNullable[a.code()] = true;
    }
  }

  /**
   * Computes the first sets for all non-terminals of the grammar, and stores the result in this.first. The algorithm
   * builds a graph representation of the relation between first sets of non-terminals (an edge a-&gt;b means that
   * first(b) is a subset of first(a), i.e. b appears in a right-hand side of a after symbols that derive epsilon),
   * identifies the strong components so that the graph becomes a DAG, and traverses the sorted DAG in reverse
   * topological order, merging the first sets of each component with those of its successors.
   * <p/>
   * Note, that the productions S -> e do not occur in the graph.
   */
  private void computeFirstSets() {
    // The graph approach avoids repeated fixpoint passes. Nonterminals in one cycle share a single
    // set object.
    if (first != null) {
      return; // already computed.
    }
    int nonTerminalCount = numNonTerminals();
    AdjacencyListGraph g = new AdjacencyListGraph(nonTerminalCount);
    Set[] f = new Set[nonTerminalCount];
    for (int i = 0; i < nonTerminalCount; i++) {
      f[i] = new TreeSet();
    }

    for (int i = 0; i < nonTerminalCount; i++) {
      for (Iterator iter = productions[i].iterator(); iter.hasNext(); ) {
        Production p = (Production) iter.next();
        List rhs = p.rhs();
        // Scans the rhs prefix until a terminal or a non-nullable nonterminal. Every nonterminal
        // passed on the way gets an edge lhs->nt, meaning first(nt) flows into first(lhs).
        for (Iterator riter = rhs.iterator(); riter.hasNext(); ) {
          Symbol s = (Symbol) riter.next();
          if (s.isTerminal()) {
            f[i].add(s);
            break;
          }
          else {
            NonTerminal nt = s.asNonTerminal();
            g.addEdgeIfUnique(p.lhs().code(), nt.code());
            if (!derivesEpsilon(nt)) {
              break;
            }
          }
        }
      }
    }

    // Collapsing strongly connected components turns the graph into a DAG, so the DAG can be
    // processed in one ordered pass.
    IntList[] components = g.strongComponents();
    int[] id = new int[nonTerminalCount];
    for (int i = 0; i < components.length; i++) {
      IntList il;
      for (il = components[i]; il.isValid(); il = il.next()) {
        id[il.intValue()] = i;
      }
    }

    // Edges inside one component are dropped, so the component graph stays acyclic for the
    // topological sort.
    AdjacencyListGraph dag = new AdjacencyListGraph(components.length);
    for (int t = 0; t < nonTerminalCount; t++) {
      IntList more = g.adjacencies(t);
      while (more.isValid()) {
        int from = id[t];
        int to = id[more.intValue()];
        if (from != to) {
          dag.addEdgeIfUnique(from, to);
        }
        more = more.next();
      }
    }
    int[] order = dag.topologicalSort();
    // Reverse topological order processes successors first. Their f entries already hold the
    // merged, final sets when a component reads them.
    for (int x = order.length - 1; x >= 0; x--) {
      int onLevel = order[x];
      Set sum = new TreeSet();
      IntList more = dag.adjacencies(onLevel);
      while (more.isValid()) {
        IntList compIter = components[more.intValue()];
        while (compIter.isValid()) {
          sum.addAll(f[compIter.intValue()]);
          compIter = compIter.next();
        }
        more = more.next();
      }
      // Add the current level component as well
      IntList compIter = components[onLevel];
      while (compIter.isValid()) {
        sum.addAll(f[compIter.intValue()]);
        compIter = compIter.next();
      }
      // make it immutable
      Set unmod = Collections.unmodifiableSet(sum);
      // set sum to all the level elements
      compIter = components[onLevel];
      while (compIter.isValid()) {
        f[compIter.intValue()] = unmod;
        compIter = compIter.next();
      }
    }
    first = f;
  } // end of computeFirstSets().

  /**
   * Computes the follow sets for all non-terminals of the grammar, and stores the result in this.follow.
   * <pre>
   * for all non-terminals A: follow(A)={}
   * follow(super symbol)={eof}
   *
   * for H-&gt;X1X2...Xk in P do
   * for i:1 to k do
   *     if Xi in N then follow(Xi) = follow(Xi) + first(Xi+1...Xk) end
   * end
   *
   * for H-&gt;X1X2...Xk in P, k&gt;0 do
   * for i:1 to k do
   *     if Xi in N and Xi+1...Xk derives epsilon then add edge Xi-&gt;H end
   * end
   *
   * propagate follow sets along the edges of the graph of strong components
   * </pre>
   */
  private void computeFollowSets() {
    if (follow != null) {
      return; // already computed.
    }
    int nonTerminalCount = numNonTerminals();
    // Follow sets are indexed by nonterminal code, so the super-symbol is included.
    Set[] f = new Set[nonTerminalCount];// = {} for all nonterminals
    for (int i = 0; i < nonTerminalCount; i++) {
      f[i] = new TreeSet();
    }
    // follow(super symbol)=eof
    f[superSymbol.code()].add(eofSymbol);
    // follow(Xi) = follow(Xi) + first(Xi+1...Xk) if Xi is non-terminal
    for (int p = 0; p < production.length; p++) {
      Production prod = production[p];
      int i = 0;
      for (Iterator iter = prod.rhs().iterator(); iter.hasNext(); i++) {
        Symbol x = (Symbol) iter.next();
        if (!x.isTerminal()) {
          // first(rhs, i + 1) adds nothing for eof; what follows the end of a rhs comes in through
          // the graph edges. Computing first sets here may also trigger nullability and first-set
          // computation.
          f[x.code()].addAll(first(prod.rhs(), i + 1));
        }
      }
    }
    AdjacencyListGraph graph = new AdjacencyListGraph(nonTerminalCount);
    // main algorithm step
    for (int p = 0; p < production.length; p++) {
      Production prod = production[p];
      // An epsilon production has no last symbol, so rhs.get(size - 1) would fail.
      if (prod.isEpsilon()) {
        continue;
      }
      List rhs = prod.rhs();
      Symbol lhs = prod.lhs();
      // An edge X->H means follow(H) is contained in follow(X). The last symbol always gets this
      // edge, and an earlier symbol gets it only when everything after it can vanish.
      Symbol last = (Symbol) rhs.get(rhs.size() - 1);
      if (!last.isTerminal()) {
        graph.addEdgeIfUnique(last.code(), lhs.code());
      }
      for (int i = rhs.size() - 2; i >= 0; i--) {
        Symbol earlier = (Symbol) rhs.get(i);
        if (!earlier.isTerminal()) {
          if (derivesEpsilon(rhs, i + 1)) {
            graph.addEdgeIfUnique(earlier.code(), lhs.code());
          }
        }
      }
    }
    // Decompose the graph into strong components for easier processing.
    IntList[] components = graph.strongComponents();
    int[] compRep = new int[nonTerminalCount];
    for (int i = 0; i < components.length; i++) {
      IntList il;
      for (il = components[i]; il.isValid(); il = il.next()) {
        compRep[il.intValue()] = i;
      }
    }
    AdjacencyListGraph dag = new AdjacencyListGraph(components.length);
    for (int t = 0; t < nonTerminalCount; t++) {
      IntList more = graph.adjacencies(t);
      while (more.isValid()) {
        int from = compRep[t];
        int to = compRep[more.intValue()];
        if (from != to) {
          dag.addEdgeIfUnique(from, to);
        }
        more = more.next();
      }
    }
    // Same component-DAG propagation as for first sets, with the edge direction pointing from a
    // nonterminal to the one whose follow set it inherits.
    int[] order = dag.topologicalSort();
    for (int x = order.length - 1; x >= 0; x--) {
      int onLevel = order[x];
      Set sum = new TreeSet();
      IntList more = dag.adjacencies(onLevel);
      while (more.isValid()) {
        IntList compIter = components[more.intValue()];
        while (compIter.isValid()) {
          sum.addAll(f[compIter.intValue()]);
          compIter = compIter.next();
        }
        more = more.next();
      }
      // Add the current level component as well
      IntList compIter = components[onLevel];
      while (compIter.isValid()) {
        sum.addAll(f[compIter.intValue()]);
        compIter = compIter.next();
      }
      // make it immutable
      Set unmod = Collections.unmodifiableSet(sum);
      // set sum to all the level elements
      compIter = components[onLevel];
      while (compIter.isValid()) {
        f[compIter.intValue()] = unmod;
        compIter = compIter.next();
      }
    }
    follow = f;
  } // end of computeFollowSets().
}

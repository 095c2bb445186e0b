package tomato;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * A mutable, modifyable representation of a Grammar.
 */
public class GrammarBuilder {
  /**
   * TreeMap keys and the sets it holds keep nonterminals sorted. Grammar's binary-search lookup
   * relies on that order.
   */
  private Map<String, Set<Production>> productions;
  private String startSymbol;

  private String handlerPrologue;
  private String handlerEpilogue;

  /**
   * Single-character terminals are named with this prefix plus the decimal char code, for example
   * 'a' becomes __CHAR_97.
   */
  public static final String CHAR_PREFIX = "__CHAR_";

  /**
   * Creates an empty builder.
   */
  public GrammarBuilder() {
    productions = new TreeMap<String, Set<Production>>();
  }

  /**
   * Builds a grammar builder by reading the productions and properties from a Reader.
   *
   * @param rd the Reader supplying the input
   * @throws IOException in case of IO problems.
   */
  public GrammarBuilder(Reader rd) throws IOException {
    productions = new TreeMap<String, Set<Production>>();
    readProductions(rd);
  }

  /**
   * Adds a production to the grammar.
   *
   * @return true if the production was added (did not exist before).
   */
  public boolean addProduction(Production p) {
    // Production.compareTo compares rhs lists, so they are stored as ComparableArrayList. The
    // builder object's rhs field is replaced with the new list.
    ComparableArrayList rhs = new ComparableArrayList(p.rhs);
    rhs.trimToSize();
    p.rhs = rhs;
    // Unless setStartSymbol is called, the first production added fixes the start symbol.
    if (startSymbol == null) {
      startSymbol = p.lhs;
    }
    // Returns false for a duplicate lhs and rhs. The caller then leaves the id unassigned and does
    // not advance the counter.
    return Algorithms.mapOneToManyInSet(productions, p.lhs, p);
  }

  /**
   * Modifiest the start symbol of the grammar.
   *
   * @param start the new nonterminal.
   */
  public void setStartSymbol(String start) {
    startSymbol = start;
  }

  private static class IllegalProductionFormatException extends RuntimeException {
    IllegalProductionFormatException(String msg) {
      super(msg);
    }
  }

  /**
   * A short class that holds a Production.
   */
  static class Production implements Comparable {
    int id;
    String lhs;
    List rhs;
    String codeBlock;

    Production(String lhs) {
      this.rhs = new LinkedList();
      this.lhs = lhs;
    }

    void clear() {
      rhs.clear();
      codeBlock = null;
    }

    void setCodeBlock(String s) {
      // A code block may be set only once. A null argument leaves it unset.
      if (codeBlock != null) {
        throw new RuntimeException("code-block already defined");
      }
      if (s != null) {
        codeBlock = s.trim();
      }
    }

    void addToRhs(String s) {
      // Once a code block is set, no more rhs symbols are allowed.
      if (codeBlock != null) {
        throw new RuntimeException("code-block needs to be the last part of the production");
      }
      rhs.add(s);
    }

    public int compareTo(Object o) {
      Production p = (Production) o;
      if (lhs.equals(p.lhs)) {
        return Algorithms.compareCollectionsFast(rhs, p.rhs);
      }
      else {
        return lhs.compareTo(p.lhs);
      }
    }
  }

  /**
   * The high level read interface to to the class. The lines before the section separator become the handler
   * prologue, then the production section is read, and the lines after its end become the handler epilogue. The
   * section separator is a line starting with % (leading whitespace ignored).
   */
  public void readProductions(Reader r) throws IOException {
    BufferedReader rr = new BufferedReader(r);
    StringBuilder buff = new StringBuilder();
    // Prologue and epilogue lines are rejoined with the platform line separator, or "\n" when none
    // is set.
    String separator = System.getProperty("line.separator");
    int nl = 0; // newline count
    if (separator == null) {
      separator = "\n";
    }
    String line;
    while ((line = rr.readLine()) != null) {
      nl++;
      if (line.trim().startsWith("%")) {
        break;
      }
      buff.append(line).append(separator);
    }
    handlerPrologue = buff.toString();
    buff.delete(0, buff.length());
    // The Tokenizer is given the line number after the separator line so that error messages show
    // file line numbers.
    Tokenizer tk = new Tokenizer(rr, nl + 1);
    readProductions(tk);
    if (tk.tokenType() == Tokenizer.TT_PERCENT) {
      BufferedReader bl = new BufferedReader(tk.getReader());
      // Skips the rest of the line that ends the production section.
      bl.readLine();
      while ((line = bl.readLine()) != null) {
        buff.append(line).append(separator);
      }
    }
    handlerEpilogue = buff.toString();
  }


  public void readProductions(Tokenizer tk) throws IOException {
    int prCount = 0;
    try {
      for (; ; ) {
        if (tk.nextToken() == Tokenizer.TT_EOF) {
          return;
        }
        else if (tk.tokenType() == Tokenizer.TT_PERCENT) {
          break;
        }
        if (tk.tokenType() != Tokenizer.TT_ID) {
          throw new Exception("|" + tk.tokenType() + "|");
        }
        String lhs = tk.lastId();
        String left_code = null;
        if (tk.nextToken() == Tokenizer.TT_CODEBLOCK) {
          left_code = tk.lastString();
          tk.nextToken();
        }
        if (tk.tokenType() != Tokenizer.TT_ARROW) {
          throw new Exception("|" + tk.tokenType() + "|");
        }
        Production pr = new Production(lhs);
        READ_PRODUCTION:
        for (; ; ) {
          if (tk.nextToken() == Tokenizer.TT_DOT) {
            break;
          }
          if (tk.tokenType() == Tokenizer.TT_CHAR_RANGE) {
            if (!pr.rhs.isEmpty()) {
              throw new Exception("A character range has to be the only member of a production");
            }
            char c1 = tk.lastCharRange()[0];
            char c2 = tk.lastCharRange()[1];
            String code = left_code;
            if (tk.nextToken() == Tokenizer.TT_CODEBLOCK) {
              code = tk.lastString();
              tk.nextToken();
            }
            // one production per character of the range
            while (true) {
              pr.rhs.add(CHAR_PREFIX + ((int) c1));
              // Without a code block each character passes its value up.
              pr.setCodeBlock(code != null ? code : " return _[0]; ");
              if (c1 == c2) {
                if (tk.tokenType() == Tokenizer.TT_DOT) {
                  break READ_PRODUCTION;
                }
                else if (tk.tokenType() != Tokenizer.TT_OR) {
                  throw new Exception("A character range has to be the only member of a production");
                }
                break;
              }
              else {
                if (addProduction(pr)) {
                  // An id is taken only when the production is new, so ids stay dense from 0, as
                  // Grammar requires.
                  pr.id = prCount++;
                }
                pr = new Production(lhs);
                c1++;
              }
            }
          }
          switch (tk.tokenType()) {
            case Tokenizer.TT_OR: { // alternative
              if (pr.codeBlock == null) {
                pr.setCodeBlock(left_code);
              }
              // A single-symbol rule with no code by default passes its only value up.
              if (pr.codeBlock == null && pr.rhs.size() == 1) {
                pr.setCodeBlock(" return _[0]; ");
              }
              if (addProduction(pr)) {
                pr.id = prCount++;
              }
              pr = new Production(lhs);
              break;
            }
            case Tokenizer.TT_CHAR: { // character
              pr.addToRhs(CHAR_PREFIX + ((int) tk.lastChar()));
              break;
            }
            case Tokenizer.TT_STRING: { // string literal
              char[] c = tk.lastString().toCharArray();
              // Each character of the literal becomes a separate character terminal.
              for (Character ch : c) {
                pr.addToRhs(CHAR_PREFIX + ((int) ch));
              }
              break;
            }
            case Tokenizer.TT_ID: { // identifier
              pr.addToRhs(tk.lastId());
              break;
            }
            case Tokenizer.TT_CODEBLOCK: { // code block
              pr.setCodeBlock(tk.lastString());
              break;
            }
            default: {
              throw new Exception("Unexpected token of type |" + tk.tokenType() + "|");
            }
          }
        } // end of while ...production loop
        if (pr.codeBlock == null) {
          pr.setCodeBlock(left_code);
        }
        if (pr.codeBlock == null && pr.rhs.size() == 1) {
          pr.setCodeBlock(" return _[0]; ");
        }
        if (addProduction(pr)) {
          pr.id = prCount++;
        }
      }  // end of global for(;;) loop
    } catch (IOException e) {
      // I/O errors pass through unchanged. Every other error is reported with the current line
      // number.
      throw e;
    } catch (Exception e) {
      throw new IllegalProductionFormatException("@line " + tk.lineNumber() + ": " + e.getMessage());
    }
  } // end of readProductions() function.

  /**
   * Translates the internal building state of the grammar builder. Equivalent to compile();
   *
   * @see #compile
   */
  public Grammar buildGrammar() {
    return compile();
  }

  /**
   * Translates the internal building state of the grammar builder and provides a Grammar object. This method should be
   * called after setStartSymbol and addProduction have been called with all the grammar data.
   */
  public Grammar compile() {
    if (startSymbol == null) {
      throw new IllegalStateException("the start symbol is null");
    }
    if (productions.get(startSymbol) == null) {
      throw new IllegalStateException("no rule for the start symbol");
    }
    TreeSet terminals = new TreeSet();
    TreeSet examined = new TreeSet();
    closure(startSymbol, terminals, examined);
    Set unreachables = new TreeSet(productions.keySet());
    unreachables.removeAll(examined);
    if (!unreachables.isEmpty()) {
      throw new RuntimeException("there are unreachable non-terminals: " + unreachables);
    }
    return new Grammar(startSymbol, productions, terminals);
  }

  /**
   * The closure algorithm starting from a non-terminal.
   */
  private void closure(String start, Set terminals, Set nonTerminals) {
    nonTerminals.add(start);
    for (Iterator piter = productions.get(start).iterator(); piter.hasNext(); ) {
      Production p = (Production) piter.next();
      for (Iterator iter = p.rhs.iterator(); iter.hasNext(); ) {
        String s = (String) iter.next();
        if (productions.containsKey(s)) {
          if (!nonTerminals.contains(s)) {
            closure(s, terminals, nonTerminals);
          }
        }
        else {
          terminals.add(s);
        }
      }
    }
  }

  public void generateGrammarHandler(PrintWriter w) {
    w.println(handlerPrologue);
    // Productions are grouped by identical code text, so each distinct code block is generated
    // once and bound to every production that uses it.
    Map map = new TreeMap();
    for (Iterator iter = productions.values().iterator(); iter.hasNext(); ) {
      Set set = (Set) iter.next();
      for (Iterator inter = set.iterator(); inter.hasNext(); ) {
        Production p = (Production) inter.next();
        if (p.codeBlock != null && p.codeBlock.length() > 0) {
          Algorithms.mapOneToManyInList(map, p.codeBlock, p);
        }
      }
    }
    w.println("    protected void bindReduceHandlers() {");
    w.println("        tomato.ReduceHandler handler;");
    for (Iterator iter = map.entrySet().iterator(); iter.hasNext(); ) {
      Map.Entry e = (Map.Entry) iter.next();
      List list = (List) e.getValue();
      w.println();
      w.println("        handler = new tomato.ReduceHandler() {");
      w.println("            public Object execute(Object[] _) {");
      w.println("                " + e.getKey());
      w.println("            }");
      w.println("        };");
      for (Iterator cur = list.iterator(); cur.hasNext(); ) {
        Production p = (Production) cur.next();
        w.println("        // " + p.lhs + " -> " + p.rhs);
        w.println("        bindReduceHandler(" + p.id + ", handler);");
      }
    }
    w.println("    }");
    w.println(handlerEpilogue);
  }

  /**
   * Reads a grammar from the given file (or standard input) and prints the generated handler code.
   */
  public static void main(String[] args) throws IOException {
    Reader r;
    if (args.length == 1) {
      r = new FileReader(args[0]);
    }
    else {
      r = new InputStreamReader(System.in);
    }
    GrammarBuilder gb = new GrammarBuilder(r);
    gb.compile();
    gb.generateGrammarHandler(new PrintWriter(System.out, true));
  }

}

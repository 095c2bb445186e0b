/*
 * Checks what a grammar read by GrammarBuilder knows about nullability, first and follow sets, and
 * that a parse with empty rules yields every tree. It also checks the reader's error messages and
 * how a string literal becomes terminals.
 */
package tomato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.Iterator;

import org.junit.jupiter.api.Test;

class GrammarTest {

    /**
     * A can derive nothing, and so can B through B -> A. S always needs the terminal c, so S can't
     * derive nothing.
     */
    static final String EMPTY_RULES = "%\nS -> A B c | S d .\nA -> a | .\nB -> b | A .\n%\n";

    static Grammar grammar(String text) throws Exception {
        return new GrammarBuilder(new StringReader(text)).buildGrammar();
    }

    @Test
    void nullabilityFirstAndFollowWithEmptyRules() throws Exception {
        Grammar g = grammar(EMPTY_RULES);
        NonTerminal s = g.lookupNonTerminal("S"), a = g.lookupNonTerminal("A"), b = g.lookupNonTerminal("B");
        assertFalse(g.isEpsilonFree());
        assertTrue(g.derivesEpsilon(a) && g.derivesEpsilon(b));
        assertFalse(g.derivesEpsilon(s));
        assertEquals("[a, b]", g.first(b).toString());
        assertEquals("[a, b, c]", g.first(s).toString());
        // follow(A) gets first(B) = {a, b} from S -> A B c. It also gets c there because B can be
        // empty, and B -> A adds follow(B) = {c}.
        assertEquals("[a, b, c]", g.follow(a).toString());
        assertEquals("[c]", g.follow(b).toString());
        assertEquals("[d, {eof}]", g.follow(s).toString());
    }

    @Test
    void emptyRulesGiveEveryTree() throws Exception {
        // On "a c" the a comes either from A, with B -> A empty, or from B -> A -> a with A empty,
        // so there are exactly two trees.
        Iterator trees = new LRParser(new StringReader(EMPTY_RULES)).parse("a c");
        int count = 0;
        // next is called in the update clause only to advance, so the trees are counted and not
        // read.
        for (; trees.hasNext(); trees.next())
            count++;
        assertEquals(2, count);
    }

    @Test
    void readerReportsErrors() {
        RuntimeException unreachable = assertThrows(RuntimeException.class,
                () -> grammar("%\nS -> A .\nA -> a .\nB -> b .\n%\n"));
        // B can't be reached from the start symbol S.
        assertEquals("there are unreachable non-terminals: [B]", unreachable.getMessage());
        RuntimeException unexpected = assertThrows(RuntimeException.class,
                () -> grammar("%\nS -> A .\nA -> a\n | ; b .\n%\n"));
        // The rule for A is broken after "a", so the error is reported on the fourth line, where
        // "| ;" stands.
        assertEquals("@line 4: Unexpected token of type |0|", unexpected.getMessage());
    }

    @Test
    void stringLiteralEscapesAreTheEscapedCharacters() throws Exception {
        Grammar g = grammar("%\nS -> \"x\\ty\" .\n%\n");
        // Each character of the literal becomes its own terminal, named by its character code: x
        // is 120, the escape \t is the single character 9, and y is 121.
        assertEquals("[__CHAR_120, __CHAR_9, __CHAR_121]", g.production(0).rhs().toString());
    }
}

/*
 * Drives the LR parser with terminal codes handed over one at a time, through a Scanner or a list.
 * It checks the values the reduce handlers build and the exception on rejected input.
 */
package tomato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringReader;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class LRParserOnlineTest {

    /** E -> E plus T | T . T -> id . with handlers that bracket each sum. */
    static LRParser parser() throws Exception {
        LRParser lrp = new LRParser(new StringReader("%\nE -> E plus T | T .\nT -> id .\n%\n"));
        Grammar g = lrp.grammar();
        for (int i = 0; i < g.numProductions(); i++) {
            Production p = g.production(i);
            // Handlers are chosen by the rule's shape. The three-symbol rule brackets its
            // operands, the rule that starts with a terminal yields "id", and E -> T passes its
            // value up.
            if (p.rhs().size() == 3)
                p.setReduceHandler(v -> "(" + v[0] + "+" + v[2] + ")");
            else if (((Symbol) p.rhs().get(0)).isTerminal())
                p.setReduceHandler(v -> "id");
            else
                p.setReduceHandler(v -> v[0]);
        }
        return lrp;
    }

    static Integer[] codes(LRParser lrp, String... terminals) {
        Integer[] codes = new Integer[terminals.length + 1];
        for (int i = 0; i < terminals.length; i++)
            codes[i] = lrp.grammar().lookupTerminal(terminals[i]).code();
        // Every code sequence ends with the grammar's end-of-input code.
        codes[terminals.length] = lrp.grammar().eofSymbol().code();
        return codes;
    }

    static Scanner scanner(Integer[] codes) {
        // peek gives the current code, and next moves on and gives the new one. Nothing checks the
        // bound, so a test can pass only if the parser reads no further than the end-of-input
        // code.
        return new Scanner() {
            int pos;

            public int peek() {
                return codes[pos];
            }

            public int next() {
                return codes[++pos];
            }
        };
    }

    @Test
    void parseOnlineEndsOnAccept() throws Exception {
        LRParser lrp = parser();
        // E is left-recursive, so the first sum is reduced before the second plus is shifted,
        // giving ((id+id)+id).
        assertEquals("((id+id)+id)", lrp.parseOnline(scanner(codes(lrp, "id", "plus", "id", "plus", "id"))));
    }

    @Test
    void iterableParseOnlineEndsOnAccept() throws Exception {
        LRParser lrp = parser();
        assertEquals("(id+id)", lrp.__parseOnline(Arrays.asList(codes(lrp, "id", "plus", "id"))));
    }

    @Test
    void rejectedCodesThrowParseException() throws Exception {
        LRParser lrp = parser();
        // "id id" is rejected because after an id only plus or end of input may follow. "id plus"
        // reaches end of input with no operand.
        assertThrows(ParseException.class, () -> lrp.parseOnline(scanner(codes(lrp, "id", "id"))));
        assertThrows(ParseException.class, () -> lrp.__parseOnline(Arrays.asList(codes(lrp, "id", "plus"))));
    }
}

/*
 * Runs the table builder's command line on the expression grammar and looks for telltale parts of
 * its output. These are the default XML table with its conflicts and follow sets, an XHTML
 * rendering, the LR(0) builder's table, the goto graph with kernel items or whole states, and the
 * generated handler source.
 */
package tomato;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LRTableBuilderTest {

    @TempDir
    Path tmp;

    /** Runs LRTableBuilder's main on examples/expr.g with -o; returns what it wrote. */
    String build(String... options) throws Exception {
        Path out = tmp.resolve("out");
        // Input and output come first and each test's own options after them, so the result is
        // always read from the same file.
        List<String> args = new ArrayList<>(Arrays.asList("-i", "examples/expr.g", "-o", out.toString()));
        args.addAll(Arrays.asList(options));
        LRTableBuilder.main(args.toArray(new String[0]));
        return new String(Files.readAllBytes(out), "UTF-8");
    }

    @Test
    void writesTheSlr1TableAsXml() throws Exception {
        String xml = build();
        // There are seven states. Conflicts arise because the grammar leaves open how plus and
        // times group.
        assertTrue(xml.startsWith("<lr-table num-states=\"7\" start-state=\"0\" has-conflicts=\"true\">"), xml);
        // plus, times and end of input can each follow an E.
        assertTrue(xml.contains("<follow>[plus, times, {eof}]</follow>"), xml);
        // state 5 holds E -> E plus E . : shift first, then reduce
        assertTrue(xml.contains("<action in=\"5\" on=\"plus\">\n\t\t\t<shift to=\"3\"/>\n\t\t\t<reduce rule=\"0\"/>"), xml);
        // SLR(1) reduces E -> id . only on follow(E)
        assertFalse(xml.contains("<action in=\"2\" on=\"id\">"), xml);
    }

    @Test
    void writesTheTableAsXhtml() throws Exception {
        String html = build("-f", "html");
        // The accept entry is one cell. State 5's shift-reduce pair on plus appears in short form
        // as "sh3, re0".
        assertTrue(html.contains("<td class=\"accept part\">acc</td>"), html);
        assertTrue(html.contains("<td class=\"conflict\">sh3, re0</td>"), html);
    }

    @Test
    void lr0BuilderReducesOnEveryTerminal() throws Exception {
        // "-b" names the builder class. With LR(0), state 2 reduces rule 2, E -> id, even on id, a
        // terminal that SLR(1) leaves without an action there.
        String xml = build("-b", "tomato.LR0TableBuilder");
        assertTrue(xml.contains("<action in=\"2\" on=\"id\">\n\t\t\t<reduce rule=\"2\"/>"), xml);
    }

    @Test
    void gotoGraphWithKernelItemsOnlyOrWholeStates() throws Exception {
        // "-g" labels each state with its kernel items only, so state 0 shows just the item of the
        // super production.
        assertTrue(build("-g").contains("0 [label=\"[0]\\n\\n{super} -> . E\\n\"];\n"));
        String whole = build("-G");
        // With "-G", state 0 also holds its closure, the E productions with the dot at 0. Items
        // are listed in the set's order, with the super production's item last.
        assertTrue(whole.contains("0 [label=\"[0]\\n\\nE -> . E plus E\\nE -> . E times E\\nE -> . id\\n{super} -> . E\\n\"];\n"), whole);
        assertTrue(whole.contains("5 [label=\"[5]\\n\\nE -> E . plus E\\nE -> E plus E .\\nE -> E . times E\\n\"];\n"), whole);
        // State 3 is reached by shifting plus and holds E -> E plus . E. Its move over E leads to
        // state 5.
        assertTrue(whole.contains("3 -> 5 [label=\"E\"];\n"), whole);
    }

    @Test
    void writesTheGrammarHandler() throws Exception {
        Path handler = tmp.resolve("Handler.java");
        // "-c" writes the handler to its own file. build still passes "-o", so the other output is
        // written too, but here it isn't looked at.
        build("-c", handler.toString());
        String code = new String(Files.readAllBytes(handler), "UTF-8");
        // E -> id passes its value up by default
        assertTrue(code.contains("return _[0];\n            }\n        };\n        // E -> [id]\n        bindReduceHandler(2, handler);"), code);
    }
}

/*
 * Runs the LR parser's command line on the ambiguous expression grammar and compares its output
 * with expected forests, tree counts and single trees. The sentence is read from a string or a
 * file, and the grammar from source or a binary table. It also checks that an unknown terminal is
 * rejected.
 */
package tomato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LRParserTest {

    /**
     * Both parses of "id plus id times id": first the product nested in the sum, then the sum
     * nested in the product. A blank follows each closing parenthesis because runs of white space
     * are made one blank.
     */
    static final String BOTH_TREES = "(\"{forest}\" "
            + "(\"E\" (\"E\" (\"id\" ) ) (\"plus\" ) (\"E\" (\"E\" (\"id\" ) ) (\"times\" ) (\"E\" (\"id\" ) ) ) ) "
            + "(\"E\" (\"E\" (\"E\" (\"id\" ) ) (\"plus\" ) (\"E\" (\"id\" ) ) ) (\"times\" ) (\"E\" (\"id\" ) ) ) ) ";

    @TempDir
    Path tmp;

    /** Runs LRParser's main with -o; returns what it wrote, with white space runs made one blank. */
    String parse(String... options) throws Exception {
        Path out = tmp.resolve("trees");
        List<String> args = new ArrayList<>(Arrays.asList(options));
        // The output path comes after the given options, and each test reads its result from that
        // one file in its own temporary directory.
        args.addAll(Arrays.asList("-o", out.toString()));
        LRParser.main(args.toArray(new String[0]));
        return new String(Files.readAllBytes(out), "UTF-8").replaceAll("\\s+", " ");
    }

    @Test
    void printsEveryParseTree() throws Exception {
        assertEquals(BOTH_TREES, parse("-g", "examples/expr.g", "-s", "id plus id times id"));
    }

    @Test
    void countsTheTrees() throws Exception {
        // Two operators give two trees and three operators give five, since each split of the
        // sentence at an operator gives one more tree.
        assertEquals("2 ", parse("-g", "examples/expr.g", "-c", "-s", "id plus id times id"));
        assertEquals("5 ", parse("-g", "examples/expr.g", "-c", "-s", "id plus id plus id plus id"));
    }

    @Test
    void printsTheNthOrTheFirstTrees() throws Exception {
        // "-n 2" picks only the second tree, here in dot form. A single "digraph" in the output
        // shows that one tree was written.
        String second = parse("-g", "examples/expr.g", "-t", "dot", "-n", "2", "-s", "id plus id times id");
        assertTrue(second.startsWith("digraph tree {") && second.contains(" 7 [label=\"times\"] "), second);
        assertEquals(1, second.split("digraph").length - 1);
        // The expected text is the forest cut off before its second tree and then closed, so "-f
        // 1" writes a forest that holds just the first tree.
        assertEquals(BOTH_TREES.substring(0, BOTH_TREES.indexOf("(\"E\" (\"E\" (\"E\"")) + ") ",
                parse("-g", "examples/expr.g", "-f", "1", "-s", "id plus id times id"));
    }

    @Test
    void readsTheSentenceFromAFileAndTheTableFromBinary() throws Exception {
        Path sentence = tmp.resolve("sentence");
        Files.write(sentence, "id plus id times id\n".getBytes("UTF-8"));
        Path table = tmp.resolve("expr.tbl");
        // The table builder first writes the table in binary. The parser then reads it with "-G"
        // in place of the grammar and must give the same forest.
        LRTableBuilder.main(new String[] { "-i", "examples/expr.g", "-f", "bin", "-o", table.toString() });
        assertEquals(BOTH_TREES, parse("-G", table.toString(), "-i", sentence.toString()));
    }

    @Test
    void rejectsAnUnknownTerminal() throws Exception {
        LRParser lrp = new LRParser("examples/expr.g");
        // minus isn't a terminal of expr.g, so the sentence is rejected with a message that names
        // it.
        RuntimeException e = assertThrows(RuntimeException.class, () -> lrp.parse("id minus id"));
        assertEquals("Not a valid terminal: minus", e.getMessage());
    }
}

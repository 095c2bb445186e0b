/*
 * Generates a grammar's handler class, compiles it, and runs the parser's main on sample input. It
 * checks the calculator's result, the reports on illegal and incomplete input, and that a
 * character range passes each character up.
 */
package tomato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ParserTest {

    /**
     * The directory is static and shared by all tests of the class, so a handler generated and
     * compiled once is reused by later tests.
     */
    @TempDir
    static Path tmp;

    /**
     * Generates the grammar's handler with GrammarBuilder's main, compiles it where the tests'
     * classes are found, and returns what Parser's main prints for the input.
     */
    static String[] parse(String grammarFile, String className, String input) throws Exception {
        Path src = tmp.resolve(className + ".java");
        // An existing source file means the class is already compiled, so Calc is built only once
        // for the two tests that use it.
        if (!Files.exists(src)) {
            String code = Run.main("", () -> GrammarBuilder.main(new String[] { grammarFile }))[0];
            Files.write(src, code.getBytes("UTF-8"));
            // The class is compiled into the directory the tests' own classes come from, so it is
            // found on the running class path. The tomato classes serve as the compile class path.
            String classes = Paths.get(ParserTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
            String tomato = Paths.get(Parser.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
            ByteArrayOutputStream err = new ByteArrayOutputStream();
            int rc = ToolProvider.getSystemJavaCompiler().run(null, null, err,
                    "--release", "8", "-cp", tomato, "-d", classes, src.toString());
            // If compiling fails, the compiler's messages become the assertion's message.
            assertEquals(0, rc, err.toString());
        }
        return Run.main(input, () -> Parser.main(new String[] { grammarFile, className }));
    }

    @Test
    void runsTheGeneratedCalculator() throws Exception {
        // 12+3*(4-1) = 12+9 = 21, so times binds tighter than plus and the parentheses are
        // honored.
        assertEquals("21", parse("examples/calc.g", "Calc", "12+3*(4-1)\n")[0].trim());
    }

    @Test
    void reportsIllegalTokensAndIncompleteInput() throws Exception {
        // x is no token of the calculator, so the exception is reported on standard error together
        // with the line it stands on.
        assertEquals("** @line 1: tomato.IllegalTokenException", parse("examples/calc.g", "Calc", "1x\n")[1].trim());
        String[] incomplete = parse("examples/calc.g", "Calc", "12+\n");
        // Input that ends after + prints no result, and the parse exception goes to standard
        // error.
        assertEquals("", incomplete[0]);
        assertTrue(incomplete[1].contains("tomato.ParseException"), incomplete[1]);
    }

    @Test
    void everyCharacterOfARangePassesItsValueUp() throws Exception {
        Path grammar = tmp.resolve("letters.g");
        // 'a'-'c' is a range of characters. D has no action, so its value is the matched
        // character, and L joins these values, giving back abc.
        Files.write(grammar, ("public class Letters extends tomato.GrammarHandler {\n%\n"
                + "L -> L D { return \"\" + _[0] + _[1]; } | D .\nD -> 'a'-'c' .\n%\n}\n").getBytes("UTF-8"));
        assertEquals("abc", parse(grammar.toString(), "Letters", "abc")[0].trim());
    }
}

package tomato;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

/** Runs a program's main in this process with a given standard input. */
final class Run {

    interface Main {
        void run() throws Exception;
    }

    /** Returns what the program printed on standard output and on standard error. */
    static String[] main(String input, Main main) throws Exception {
        // The streams are saved so they are put back even when main throws.
        InputStream in = System.in;
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream o = new ByteArrayOutputStream(), e = new ByteArrayOutputStream();
        System.setIn(new ByteArrayInputStream(input.getBytes("UTF-8")));
        // Autoflush sends printed text on to the byte arrays as it is printed.
        System.setOut(new PrintStream(o, true));
        System.setErr(new PrintStream(e, true));
        try {
            main.run();
        } finally {
            System.setIn(in);
            System.setOut(out);
            System.setErr(err);
        }
        // Both are read only after the streams are put back.
        return new String[] { o.toString("UTF-8"), e.toString("UTF-8") };
    }
}

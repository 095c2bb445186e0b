/*
 * Writes an LR parsing table as nested XML through an XMLStack, doing all the work from the
 * constructor. The root lr-table element carries the state count, the start state and the conflict
 * flag. dumpGrammar, dumpActions and dumpGotos then each add one child section in that order,
 * sharing the stack, table and grammar held in fields. Unlike the XHTML view, each action and goto
 * gets its own element, and empty cells are left out.
 */
package tomato;

import java.io.Writer;
import java.util.Iterator;

/**
 * Saves an <code>LRTable</code> in an XML expansive form.
 */
class LRTableToXML
{

    LRTable lrt;
    XMLStack xs;
    /**
     * Grammar cached from lrt and read by every dump method.
     */
    Grammar g;

    LRTableToXML(LRTable lrt, Writer w)
    {
        this.lrt = lrt;
        g = lrt.grammar();
        xs = new XMLStack(w, true);
        xs.push("lr-table");
        xs.attr("num-states", lrt.numStates());
        xs.attr("start-state", lrt.startState());
        xs.attr("has-conflicts", lrt.hasConflicts());

        dumpGrammar();
        dumpActions();
        dumpGotos();

        xs.pop();
        xs.flush();
    }

    void dumpGrammar()
    {
        xs.push("grammar");
        xs.attr("is-epsilon-free", g.isEpsilonFree());

        xs.push("symbols");

        for (Iterator it = g.nonTerminals(); it.hasNext(); )
        {
            NonTerminal nt = (NonTerminal) it.next();

            xs.push("non-terminal");
            symbolAttributes(nt);

            // Flag attributes must be set before the first and follow children are pushed.
            if (nt == g.superSymbol())
                xs.attr("super-symbol", "true");
            if (g.derivesEpsilon(nt))
                xs.attr("derives-epsilon", "true");

            xs.push("first").text(g.first(nt).toString()).pop();
            xs.push("follow").text(g.follow(nt).toString()).pop();

            xs.pop();
        }

        for (Iterator it = g.terminals(); it.hasNext(); )
        {
            Terminal t = (Terminal) it.next();

            xs.push("terminal");
            symbolAttributes(t);

            if (t == g.eofSymbol())
                xs.attr("eof-symbol", "true");

            xs.pop();
        }

        xs.pop();

        xs.push("productions");

        for (int i = 0; i < g.numProductions(); i++)
        {
            Production p = g.production(i);

            xs.push("production");
            xs.attr("id", p.id());
            xs.attr("lhs", p.lhs());
            xs.attr("rhs", p.rhs());
            xs.pop();
        }

        // Closes productions and then grammar.
        xs.pop(2);
    }

    void dumpActions()
    {
        xs.push("actions");

        for (int i = 0; i < lrt.numStates(); i++)
        {
            for (Iterator it = g.terminals(); it.hasNext(); )
            {
                Terminal t = (Terminal) it.next();

                IntList actions = lrt.actions(i, t);
                // Cells with no action are skipped, so only filled cells appear.
                if (!actions.isValid()) continue;

                xs.push("action").attr("in", i).attr("on", t);

                // Uses the same encoding as the XHTML view: ACTION_ACCEPT means accept, even values
                // are reduce rule v>>1, odd values are shift to state v>>1.
                for (; actions.isValid(); actions = actions.next())
                {
                    int action = actions.intValue();

                    // For action 6 this writes reduce with rule 3, and for action 7 it writes
                    // shift to state 3.
                    if (action == LRTable.ACTION_ACCEPT)
                        xs.push("accept");
                    else if ((action & 1) == 0)
                        xs.push("reduce").attr("rule", action >> 1);
                    else
                        xs.push("shift").attr("to", action >> 1);
                    // Closes whichever of accept, reduce or shift was pushed.
                    xs.pop();
                }

                xs.pop();
            }
        }

        xs.pop();
    }

    void dumpGotos()
    {
        xs.push("gotos");

        for (int i = 0; i < lrt.numStates(); i++)
        {
            for (Iterator it = g.nonTerminals(); it.hasNext(); )
            {
                NonTerminal nt = (NonTerminal) it.next();

                int gotoState = lrt.gotoState(i, nt);
                // A value of -1 marks no goto; unlike the XHTML table, the super symbol is not
                // skipped here.
                if (gotoState == -1) continue;

                xs.push("goto").attr("from", i).attr("on", nt);
                xs.attr("to", gotoState).pop();
            }
        }

        xs.pop();
    }

    void symbolAttributes(Symbol s)
    {
        // Used by both terminal and non-terminal elements to write the display string and numeric
        // code.
        xs.attr("string", s.toString()).attr("code", s.code());
    }
}

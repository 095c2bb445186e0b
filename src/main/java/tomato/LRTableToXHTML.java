/*
 * Writes an LR parsing table and its grammar as one XHTML page through an XMLStack, doing all the
 * work inside the constructor. The constructor emits the prolog and the html element, then head
 * adds a title, an inline script and a stylesheet, and body writes the parsing table followed by a
 * numbered rule table. Each helper pops every element it pushes, so it leaves the stack at the
 * depth it found. Reduce cells call the script's hilite on mouse events to toggle the colour of
 * the matching rule cell, found by the id r<rule> that grammar assigns.
 */
package tomato;

import java.io.Writer;
import java.util.Iterator;

/**
 * Saves an <code>LRTable</code> in an abbreviated tabular XHTML form.
 */
class LRTableToXHTML
{

    /**
     * Element stack that every helper writes through; the constructor creates it and flushes it
     * once the page is complete.
     */
    private XMLStack xs;

    LRTableToXHTML(LRTable lrt, Writer w)
    {
        xs = new XMLStack(w, true);

        xs.text("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xs.text("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.1//EN\"\n");
        xs.text("\"http://www.w3.org/TR/xhtml11/DTD/xhtml11.dtd\">\n");
        xs.push("html");
        xs.attr("xmlns", "http://www.w3.org/1999/xhtml");
        xs.attr("xml:lang", "en");

        // head and body must run in this order while html is open, since each closes exactly what
        // it opens.
        head();
        body(lrt);

        xs.pop();
        xs.flush();
    }

    private void head()
    {
        xs.push("head");
        xs.push("title").text("Tomita parsing table").pop();
        xs.push("script").attr("type", "text/javascript");
        xs.text(javascript);
        xs.pop();
        xs.push("style").attr("type", "text/css");
        xs.text(style);
        xs.pop();
        xs.pop();
    }

    private void body(LRTable lrt)
    {
        xs.push("body");
        table(lrt);
        // An empty div holding a br separates the parsing table from the grammar table.
        xs.push("div").push("br").pop().pop();
        grammar(lrt.grammar());
        xs.pop();
    }

    private void grammar(Grammar g)
    {
        xs.push("table");
        xs.push("caption").text("Grammar").pop();
        for (int i = 0; i < g.numProductions(); i++)
        {
            Production p = g.production(i);
            xs.push("tr");
            // The id r<id> is the target of the hilite calls attached to reduce cells in table, so
            // production 3 gets id r3.
            xs.push("td").attr("id", "r" + Integer.toString(p.id()));
            xs.text(Integer.toString(p.id())).text(": ");
            // The arrow is written pre-escaped because text is passed through as markup; the
            // reduce-cell content relies on the same behaviour for "&nbsp;".
            xs.text(p.lhs().string()).text(" -&gt;");
            for (Iterator it = p.rhs().listIterator(); it.hasNext(); )
            {
                Symbol sym = (Symbol) it.next();
                xs.text(" " + sym.string());
            }
            // Closes both the td and the tr; the td holds the whole rule as text.
            xs.pop(2);
        }
        xs.pop();
    }

    private void table(LRTable lrt)
    {
        int numT = lrt.grammar().numTerminals();
        int numNT = lrt.grammar().numNonTerminals();

        xs.push("table").attr("border", "1").attr("rules", "all");
        xs.push("caption").text("Parsing table").pop();
        xs.push("colgroup");
        xs.push("col").pop();
        // One column per terminal for actions, matching the span of the Actions header.
        xs.push("col").attr("span", numT).attr("width", "60").pop();
        // The span is one less than the non-terminal count because the super symbol gets no goto
        // column below.
        xs.push("col").attr("span", numNT - 1).attr("width", "30").pop();
        xs.pop();

        xs.push("tr");
        xs.push("th").pop();
        xs.push("th").attr("colspan", numT).text("Actions").pop();
        xs.push("th").attr("colspan", numNT - 1).text("Gotos").pop();
        xs.pop();

        // Header row of symbol names, marked by tr.first for a thick bottom border; its column
        // order follows the same iterators as the data rows.
        xs.push("tr").attr("class", "first");
        xs.push("td").attr("align", "right").text("State").pop();
        for (Iterator it = lrt.grammar().terminals(); it.hasNext(); )
        {
            Terminal t = (Terminal) it.next();
            xs.push("td").text(t.string()).pop();
        }
        for (Iterator it = lrt.grammar().nonTerminals(); it.hasNext(); )
        {
            NonTerminal t = (NonTerminal) it.next();
            if (t == lrt.grammar().superSymbol()) continue;
            xs.push("td").text(t.string()).pop();
        }
        xs.pop();

        for (int s = 0; s < lrt.numStates(); s++)
        {
            xs.push("tr");
            // Class part gives the state-number cell the thick right border that separates it from
            // the action columns.
            xs.push("td").attr("class", "part").attr("align", "right")
              .text(Integer.toString(s)).pop();

            for (Iterator it = lrt.grammar().terminals(); it.hasNext(); )
            {
                Terminal t = (Terminal) it.next();
                IntList actions = lrt.actions(s, t);

                // The td stays open while the loop below adds hover attributes, so those
                // attributes come before its text.
                xs.push("td");
                String content = "";
                int count = 0;
                String clss = "";
                // Actions are an encoded list: ACTION_ACCEPT means accept, an even value
                // reduces by rule action >> 1, and an odd value shifts to state action >> 1. For
                // example, 7 is shift 3 and 6 is reduce 3.
                for (; actions.isValid(); actions = actions.next())
                {
                    int action = actions.intValue();
                    String rule = Integer.toString(action >> 1);

                    if (count > 0) content += ", ";
                    if (action == LRTable.ACTION_ACCEPT)
                    {
                        content = "acc";
                        clss = "accept";
                    }
                    else if ((action & 1) == 0)
                    {
                        if (count == 0)
                        {
                            // Hover handlers are added only when the first listed action is a
                            // reduce; for actions 7 then 6 the cell reads sh3, re3 with no hover
                            // and class conflict.
                            xs.attr("onmouseover", "hilite('r" + rule + "')");
                            xs.attr("onmouseout", "hilite('r" + rule + "')");
                        }
                        content += "re" + rule;
                    }
                    else
                        content += "sh" + rule;

                    count++;
                }
                // More than one action in a cell is a conflict, which the stylesheet colours red.
                if (count > 1)
                    clss = "conflict";
                // The last terminal column also gets part, which draws the border between actions
                // and gotos.
                if (!it.hasNext())
                    clss = clss + " part";
                if (clss != "")
                    xs.attr("class", clss.trim());

                if (content == "")
                    content = "&nbsp;";
                xs.text(content);
                xs.pop();
            }

            for (Iterator it = lrt.grammar().nonTerminals(); it.hasNext(); )
            {
                NonTerminal t = (NonTerminal) it.next();
                if (t == lrt.grammar().superSymbol()) continue;

                // A value of -1 means no goto, and that cell gets a non-breaking space so it still
                // renders.
                int gotoState = lrt.gotoState(s, t);
                xs.push("td");
                if (gotoState != -1)
                    xs.text(Integer.toString(gotoState));
                else
                    xs.text("&nbsp;");
                xs.pop();
            }
            xs.pop();
        }
        xs.pop();
    }

    /**
     * Inline stylesheet: green accept cells, red conflict cells, and the thick borders used by the
     * first and part classes.
     */
    private static final String style =
          ".accept { background-color: #00ff00;}"
        + ".conflict { background-color: #ff0000;}"
        + "table caption { font-size: 16pt;}"
        + "th { background-color: #bfbfbf;}"
        + "tr.first { border-bottom-style: solid; border-bottom-width: medium; background-color: #dfdfdf;}"
        + "td.part { border-right-style: solid; border-right-width: medium;}";

    /**
     * hilite toggles one shared flag rather than per-cell state, so mouseover and mouseout must
     * arrive in pairs to colour a rule yellow and then clear it.
     */
    private static final String javascript =
          "var t = false;"
        + "function hilite(id) {"
        + "if(t == true)"
        + "document.getElementById(id).bgColor = \"\";"
        + "else "
        + "document.getElementById(id).bgColor = \"#ffff00\";"
        + "t = !t; "
        + "}";
}

/*
 * Writes XML incrementally to a writer through chained calls. push writes a start tag and records
 * its name on a stack, so pop closes elements innermost first; startElement and endElement do the
 * same without the stack. A start tag is left open after its name so attr calls can append
 * attributes. The next child, text or end tag decides whether it is closed with ">" or as "/>".
 * Tabs per nesting level are written only when indenting is enabled.
 */
package tomato;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.Stack;

/**
 **********************************************************************
 * The Tomato Compiler (comming from the tiny) 
 **********************************************************************
 * 
 * XMLStack implements an XML Stack using fluent instructions
 */

public class XMLStack {
    
    private PrintWriter out;
    /**
     * True while a start tag has been written without its closing ">", so attributes may still
     * follow.
     */
    private boolean isElementOpen;
    /**
     * True when text was written into the current element, so its end tag follows on the same
     * line.
     */
    private boolean hasElementText;
    private boolean isIndenting;
    private int indentLevel;
    private Stack st = new Stack();

    public XMLStack(Writer writer, boolean isIndenting)
    {
        if (writer instanceof PrintWriter)
            out = (PrintWriter)writer;
        else
            out = new PrintWriter(writer);
        this.isIndenting = isIndenting;
    }
    
    public void flush()
    {
        out.flush();
    }
    
    public XMLStack push(String elem)
    {
        st.push(elem);
        startElement(elem);
        return this;
    }

    public XMLStack pop()
    {
        return pop(1);
    }

    public XMLStack pop(int n)
    {
        for (int i = 0; i < n; i++)
            endElement((String)st.pop());
        return this;
    }
    
    public XMLStack startElement(String elem)
    {
        // The previous start tag is still unterminated, so it is closed with '>' and the new
        // element nests one indent level deeper; so does a child that follows its parent's text.
        if (isElementOpen) {
            out.println(">");
            indentLevel++;
        }
        else if (hasElementText) {
            out.println();
            indentLevel++;
        }
        indent();
        out.print("<"+elem);
        isElementOpen = true;
        hasElementText = false;
        return this;
    }
    
    /**
     * With indenting on, push a, push b, pop, pop yields "<a>", "\t<b/>" and "</a>" on three
     * lines: b ends while still open, so it self-closes, and a's end tag drops back one level.
     */
    public XMLStack endElement(String elem)
    {
        if (isElementOpen)
            out.println("/>");
        else {
            if (!hasElementText) {
                indentLevel--;
                indent();
            }
            out.println("</"+elem+">");
        }
        hasElementText = false;
        isElementOpen = false;
        return this;
    }
    
    public XMLStack attr(String attr, int i)
    {
        return attr(attr, Integer.toString(i));
    }

    public XMLStack attr(String attr, boolean b)
    {
        return attr(attr, Boolean.toString(b));
    }

    public XMLStack attr(String attr, Object o)
    {
        return attr(attr, o.toString());
    }

    /**
     * Only meaningful while a start tag is open; called later, it prints the attribute into the
     * element content.
     */
    public XMLStack attr(String attr, String val)
    {
        out.print(" " + attr + "=\"" + val + "\"");
        return this;
    }

    /**
     * Closes an open start tag first; text after a child's end tag is printed directly after that
     * tag.
     */
    public XMLStack text(String text)
    {
        if (isElementOpen) {
            out.print(">");
            isElementOpen = false;
            hasElementText = true;
        }
        out.print(text);
        return this;
    }
    
    private void indent()
    {
        if (isIndenting) {
            for (int i = 0; i < indentLevel; i++)
                out.print('\t');
        }
    }
}

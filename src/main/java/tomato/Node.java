package tomato;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;

/**
 * Parse tree node class.
 */
public class Node
{
    /**
     * Default constructor.
     */
    public Node()
    {
    }

    /**
     * Constructor that associates an object with the node.
     * @param object A <code>null</code> or user-specified object.
     */
    public Node(Object object)
    {
        this.object = object;
    }

    /**
     * Returns the object associated with the node.
     * @return The object, or <code>null</code>.
     */
    public Object getObject()
    {
        return object;
    }

    /**
     * Associates an object with the node.
     * @param object The object, or <code>null</code> to dissociate.
     */
    public void setObject(Object object)
    {
        this.object = object;
    }

    /**
     * Prepends a child node.
     * @param node The node.
     */
    public void prependChild(Node node)
    {
        // Children are linked at the head, so the one prepended last comes first; this matches
        // building children from right to left.
        node.nextSibling = firstChild;
        firstChild = node;
    }

    /**
     * Returns the first child node.
     * @return The node, or <code>null</code>.
     */
    public Node firstChild()
    {
        return firstChild;
    }

    /**
     * Returns the next sibling node.
     * @return The node, or <code>null</code>.
     */
    public Node nextSibling()
    {
        return nextSibling;
    }

    /**
     * Returns an iterator for stepping across the child nodes.
     * It does not support removal.
     */
    public Iterator iterator()
    {
        return new Iterator()
        {
			// Captures the first child when the iterator is created; later prepends are not seen.
			private Node u = firstChild;

            public boolean hasNext()
            {
                return u != null;
            }

            public Object next()
            {
                Node w = u;
                // Throws NullPointerException if called after hasNext() returns false, rather than
                // NoSuchElementException.
                u = u.nextSibling;
                return w;
            }

            public void remove()
            {
                throw new UnsupportedOperationException();
            }
        };
    }


    /**
     * Returns a representation of the tree in dot file form.
     * @return The dot text.
     */
    public String toDot()
    {
        StringWriter sw = new StringWriter();
        PrintWriter out = new PrintWriter(sw);
        out.println("digraph tree {");
        out.println("node [shape=plaintext]");
        out.println("edge [arrowhead=none]");
        dotNodes(out, 0);
        dotEdges(out, 0);
        out.println("}");
        out.flush();
        return sw.toString();
    }

    /**
     * Numbers the nodes in preorder, starting at id. It returns the next unused id so that
     * siblings carry on the sequence.
     */
    private int dotNodes(PrintWriter out, int id)
    {
        int myid = id++;
        out.print(myid);
        if (object != null)
            out.print(" [label=\"" + object + "\"]");
        out.println();
        for (Node child = firstChild; child != null; child = child.nextSibling)
            id = child.dotNodes(out, id);
        return id;
    }

    /**
     * Must walk the tree in exactly the same order as dotNodes so that the ids match. For a root
     * with two leaves this gives edges 0->1 and 0->2.
     */
    private int dotEdges(PrintWriter out, int id)
    {
        int myid = id++;
        for (Node child = firstChild; child != null; child = child.nextSibling)
        {
            out.println(myid + " -> " + id);
            id = child.dotEdges(out, id);
        }
        return id;
    }

    /**
     * Returns a representation of the tree in t-reg form.
     * @return The t-reg text, indented with newlines.
     */
    public String toTreg()
    {
        return toTreg(true);
    }

    /**
     * Returns a representation of the tree in t-reg form.
     * @param indent <code>true</code> to indent with newlines, or
     * <code>false</code> to contain to a single line.
     * @return The t-reg text.
     */
    public String toTreg(boolean indent)
    {
        StringWriter sw = new StringWriter();
        PrintWriter out = new PrintWriter(sw);
        tregNode(out, indent, 0);
        out.flush();
        return sw.toString();
    }

    private void tregNode(PrintWriter out, boolean indent, int level)
    {
        if (indent)
        {
            for (int i = 0; i < level; i++)
                out.print("  ");
            // A null object prints as "null".
            out.println("(\"" + object + "\"");
        }
        else
            out.print("(\"" + object + "\" ");

        for (Node child = firstChild; child != null; child = child.nextSibling)
            child.tregNode(out, indent, level + 1);

        if (indent)
        {
            for (int i = 0; i < level; i++)
                out.print("  ");
            out.println(")");
        }
        else
            out.print(")");
    }

    private Object object;
    private Node firstChild;
    private Node lastChild;
    private Node nextSibling;
}

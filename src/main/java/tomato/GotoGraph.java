package tomato;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** The GotoGraph is a set of nodes (i.e. Lists of items) and the
 *  links between them (probably shift actions or rules).
 */
public class GotoGraph extends AdjacencyListGraph {

    private ArrayList items;

    /**
     * The TreeMap keys are item sets and must be comparable, for example ComparableTreeSet.
     */
    private Map itemsToNode;

    public GotoGraph() {
        items = new ArrayList();
        itemsToNode = new TreeMap();
    }

    public Integer addState(Set s) {
        // Returns the existing node for an equal item set, so each state is created only once.
        Integer node = node(s);
        if(node != null)
            return node;
        // Items and graph nodes are appended together, so the item set at index i belongs to node
        // i.
        items.add(s);
        Integer newNode = new Integer(addNode());
        itemsToNode.put(s, newNode);
        return newNode;
    }

    /** Returns the node with the same items if it exists or null
     *  if the node has not been added yet.
     */
    public Integer node(Set s) {
        return (Integer)itemsToNode.get(s);
    }

    /** Returns the set of parser items stored in the given
     *  node.
     */
    public Set items(int num) {
        return (Set)items.get(num);
    }

    public Set items(Integer num) {
        return (Set)items.get(num);
    }

    public void addTransition(int fromNode, int toNode, Symbol symbol) {
        // The symbol is stored on the new edge; findTransition relies on it.
        addEdge(fromNode, toNode).setObject(symbol);
    }

    /**
     * Returns the edge entry whose symbol equals sym, or null if none; intValue is the target
     * node.
     */
    public IntList findTransition(int node, Symbol sym) {
        for(IntList trans = adjacencies(node); trans.isValid(); trans = trans.next()) {
            if(sym.equals(trans.getObject()))
                return trans;
        }
        return null;
    }

    public String toDot() {

        StringWriter strWriter = new StringWriter();
        PrintWriter writer = new PrintWriter(strWriter);

        // nodes...
        writer.println("digraph gg {");
        for(int i=0; i<numNodes(); i++) {
            Set items = items(i);
            writer.print(i);

            // The escaped \\n writes a literal \n, which dot shows as a line break inside the
            // label.
            writer.print(" [label=\"[" + i + "]\\n\\n");
            for(Object o: items) {
                writer.print(o);
                writer.print("\\n");
            }
            writer.println("\"];");
        }

        // now add the edges and their names
        for(int i=0; i<numNodes(); i++) {
            for(IntList list = adjacencies(i); list.isValid(); list = list.next()) {
                writer.print(i);
                writer.print(" -> ");
                writer.print(list.intValue());
                writer.print(" [label=\"");
                writer.print(list.getObject());
                writer.println("\"];");
            }
        }
        writer.println("}");
        writer.flush();
        return strWriter.toString();
    }
}

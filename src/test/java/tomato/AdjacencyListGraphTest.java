/*
 * Checks the adjacency-list graph: its command-line main, its grouping into strongly connected
 * components, and its topological sort, each on a small graph.
 */
package tomato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class AdjacencyListGraphTest {

    @Test
    void mainPrintsTheGraphAndItsComponents() throws Exception {
        String[] printed = Run.main("", () -> AdjacencyListGraph.main(new String[] { "3", "4", "0", "1", "false", "false" }));
        // The expected output has three nodes and no edges, then each node alone in its own
        // component, with component 0 holding node 2. Line separators are turned into "\n" so the
        // check holds on any platform.
        assertEquals("digraph g {\n  /* nodes */\n  0  0;\n  1  1;\n  2  2;\n\n  /* edges */\n}\n\n",
                printed[0].replace(System.lineSeparator(), "\n"));
        assertEquals("/* strong components:\n0 : 2 \n1 : 1 \n2 : 0 \n*/\n", printed[1].replace(System.lineSeparator(), "\n"));
    }

    @Test
    void strongComponentsJoinTheNodesOfACycle() {
        AdjacencyListGraph g = new AdjacencyListGraph(4);
        g.addEdge(0, 1);
        g.addEdge(1, 2);
        g.addEdge(2, 0);
        g.addEdge(2, 3);
        // The cycle 0→1→2→0 becomes one component. Node 3 can't reach back into the cycle, so it
        // forms a second, and two lists come back.
        IntList[] components = g.strongComponents();
        assertEquals(2, components.length);
        List<Set<Integer>> members = new ArrayList<>();
        for (IntList component : components) {
            Set<Integer> nodes = new TreeSet<>();
            // Each component is an IntList walked up to its end marker. The TreeSet drops the
            // order inside a component, but the list of sets keeps the order of the components,
            // and the expected string puts the cycle first.
            for (IntList l = component; l.isValid(); l = l.next())
                nodes.add(l.intValue());
            members.add(nodes);
        }
        assertEquals("[[0, 1, 2], [3]]", members.toString());
    }

    @Test
    void topologicalSortPutsANodeBeforeItsTargets() {
        AdjacencyListGraph g = new AdjacencyListGraph(4);
        g.addEdge(2, 0);
        g.addEdge(0, 3);
        g.addEdge(1, 3);
        int[] order = g.topologicalSort();
        int[] at = new int[4];
        for (int i = 0; i < order.length; i++)
            at[order[i]] = i;
        assertTrue(at[2] < at[0] && at[0] < at[3] && at[1] < at[3], Arrays.toString(order));
        // The edge 3→2 closes the cycle 2→0→3→2, so no order can exist and the sort has to throw.
        g.addEdge(3, 2);
        RuntimeException e = assertThrows(RuntimeException.class, g::topologicalSort);
        assertEquals("the graph is not acyclic", e.getMessage());
    }
}

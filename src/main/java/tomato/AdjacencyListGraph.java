package tomato;

import java.util.ArrayList;
import java.util.List;

/**
 * Adjacency List Graph is a (potential) directed graph and provides some
 * algorithms for digraphs including strong components and topological sorting.
 */
public class AdjacencyListGraph {

    /**
     * Each entry is the head of a node's adjacency list; IntList.INVALID_LINK marks a node with no
     * outgoing edges.
     */
    private List /*<IntList>*/ nodes;

    /**
     * Colours are the DFS states: white is unvisited and equals the zero that new int arrays start
     * with, gray is on the current DFS path, black is finished.
     */
    static final int COLOR_WHITE = 0;

    static final int COLOR_GRAY = -1;

    static final int COLOR_BLACK = -2;

    /**
     * Leaves the graph empty; nodes are added later through addNode, as GotoGraph does.
     */
    AdjacencyListGraph() {
        this.nodes = new ArrayList();
    }

    public AdjacencyListGraph (int numNodes) {
        this.nodes = new ArrayList(numNodes);
        for(int i=0; i<numNodes; i++) {
            // Every node starts as an empty list, so adjacencies is valid for each index below
            // numNodes.
            this.nodes.add(IntList.INVALID_LINK);
        }
    }

    public int numNodes() {
        return nodes.size();
    }

    /**
     * The returned list is shared, so walking it sees edges added later only if they were added
     * before the call.
     */
    public IntList adjacencies(int node) {
        return (IntList)nodes.get(node);
    }

    /**
     * Linear scan of the adjacency list; a duplicate edge is still found on its first entry.
     */
    public boolean isEdge(int from, int to) {
        // Could sort the IntList to make this a
        // binary search, but since nodes shouldn't
        // generally have a ton of adjacent edges, that would only
        // be an optimization if the IntList access was faster
        // (e.g. if it had an IntList[]).

        for(IntList list = adjacencies(from); list.isValid(); list = list.next())
            if(list.intValue() == to) return true;
        return false;
    }

    public int addNode() {
        nodes.add(IntList.INVALID_LINK);
        // The new node's index is the last position, so indices stay dense from 0.
        return numNodes()-1;
    }

    /**
     * New edges go on the front of the list, so adjacencies are visited newest first.
     */
    public IntList addEdge(int from, int to) {
        // Throws if from is not an existing node; to is not checked here.
        IntList newList = new IntList(to, adjacencies(from));
        nodes.set(from, newList);
        return newList;
    }

    /** Checks the edge set and if the given edge doesn't exist, it adds
     *  the edge and returns true, else returns false.
     */
    public boolean addEdgeIfUnique(int from, int to) {
        if(!isEdge(from, to)) {
            addEdge(from, to);
            return true;
        }
        else return false;
    }

    public int [] topologicalSort() {
        return topologicalSort(true);
    }

    /** The topological sort takes a graph in which the edges point from a node
     *  to it's dependencies. E.g A: B,C -> B->D -> one possible answer is [A,B,D,C].
     */
    public int [] topologicalSort(boolean throwOnCycle) {
        // Nodes are written from the back of ret, so a node finishes before anything that depends
        // on it is placed in front. For a graph with A->B, B->D, A->C, DFS from A finishes D, B,
        // C, A, giving [A,C,B,D] or similar.
        int numNodes = numNodes();
        int ret[] = new int[numNodes];
        int curRetPos = ret.length-1;
        int colours[] = new int[numNodes];
        // perform depth first search on the graph, visiting each node
        for(int i=0; i<numNodes; ++i) {
            // Without this loop, nodes that are not reachable from node 0 would be missing from
            // the result.
            if(colours[i] == COLOR_WHITE)
                curRetPos = this.topologicalSortDFS(i, ret, curRetPos, colours, throwOnCycle);
        }
        return ret;
    }

    /**
     * Returns the next free slot in ret, which moves one place left for each finished node.
     */
    private int topologicalSortDFS(int node, int ret[], int curRetPos, int colours[], boolean throwOnCycle) {
        colours[node] = COLOR_GRAY;
        for(IntList adjs = adjacencies(node); adjs.isValid(); adjs = adjs.next()) {
            int adjIndex = adjs.intValue();
            if(colours[adjIndex] == COLOR_WHITE) {
                curRetPos = this.topologicalSortDFS(adjIndex, ret, curRetPos, colours, throwOnCycle);
            }
            else if(throwOnCycle) {
                if(colours[adjIndex] == COLOR_GRAY) {
                    throw new RuntimeException("the graph is not acyclic");
                }
            }
        }
        // A node is marked black only after all its descendants, so a gray neighbour means a back
        // edge and therefore a cycle.
        colours[node] = COLOR_BLACK;
        ret[curRetPos] = node;
        curRetPos--;
        return curRetPos;
    }

    /**
     * Each edge i->j becomes j->i, and parallel edges are copied one for one.
     */
    public AdjacencyListGraph reverseCopy() {
        int numNodes = numNodes();
        AdjacencyListGraph g = new AdjacencyListGraph(numNodes);

        for(int i=0; i<numNodes; ++i) {
            for(IntList adjs = adjacencies(i); adjs.isValid(); adjs = adjs.next()) {
                g.addEdge(adjs.intValue(), i);
            }
        }
        return g;
    }

    /* Strong components in three steps:
    Step 1: Do a DFS traversal of the graph, recording each vertex after all of its adjacent vertices have been visited (the order given by the topological sort).

    Step 2: Reverse directions of all arcs to obtain the transpose graph.

    Step 3: Take the vertices in the order from step 1 and start a DFS in the transpose graph from each one not visited yet. Each such DFS collects one strongly connected component.
    */
    public IntList[] strongComponents() {
        // The cycle check is off because strong components may contain cycles.
        int topo[] = topologicalSort(false);
        ArrayList /*<IntList>*/ scs = new ArrayList();
        int colors[] = new int[numNodes()];

        // there's no obvious delete operation for graphs, but
        // performance wise we might be best to just traverse the graph
        // in reverse
        AdjacencyListGraph reverse = reverseCopy();
        // Walking in finishing order, latest finish first, means each DFS on the reverse graph
        // stays inside a single component.
        for(int i=0; i<topo.length; i++) {
            int node = topo[i];
            if(colors[node] == COLOR_WHITE) {
                scs.add(strongComponentsDFS(reverse, node, colors, IntList.INVALID_LINK));
            }
        }
        // Each element lists the members of one component; a single node with no cycle forms its
        // own component.
        return (IntList[])scs.toArray(new IntList[0]);
    }

    /** returns the list of nodes in a strong component.
     */
    private static IntList strongComponentsDFS(AdjacencyListGraph reverse, int node, int colors[], IntList adjs) {
        // Marked black at once because this DFS only needs visited or not visited.
        colors[node] = COLOR_BLACK;
        // Prepends node, so each component list is built in reverse discovery order.
        adjs = new IntList(node, adjs);
        for(IntList nexts = reverse.adjacencies(node); nexts.isValid(); nexts = nexts.next()) {
            int next = nexts.intValue();
            if(colors[next] == COLOR_WHITE) {
                adjs = strongComponentsDFS(reverse, next, colors, adjs);
            }
        }
        return adjs;
    }

    public static AdjacencyListGraph random(int minNodes, int maxNodes, int minEdges, int maxEdges, boolean multiEdges, boolean selfLoops) {
        // The upper bound is exclusive, so random(5,10,...) gives 5 to 9 nodes; maxNodes must be
        // greater than minNodes for any variation.
        int numNodes = (int)(Math.random()*(maxNodes-minNodes)) + minNodes;
        AdjacencyListGraph graph = new AdjacencyListGraph(numNodes);
        for(int i=0; i<numNodes; i++) {
            int numEdges = (int)(Math.random()*(maxEdges-minEdges)) + minEdges;
            for(int j=0; j < numEdges; j++) {
                int targ = (int)(Math.random()*numNodes);
                // A rejected self loop, or a duplicate when multiEdges is false, still uses up one
                // of the numEdges attempts, so nodes can end up with fewer edges.
                if(i != targ || selfLoops) {
                    if(multiEdges) {
                        graph.addEdge(i, targ);
                    }
                    else {
                        graph.addEdgeIfUnique(i, targ);
                    }
                }
            }
        }
        return graph;
    }

    public String toDot() {
        return toDot(null);
    }

    /**
     * labels must have at least numNodes entries when it is given; the labels are inserted without
     * escaping quotes.
     */
    public String toDot(Object labels[]) {
        StringBuffer buf = new StringBuffer();
        buf.append("digraph g {\n");
        buf.append("  /* nodes */\n");
        for(int i=0; i<this.numNodes(); i++) {
            buf.append("  " + i);
            if(labels != null)
                buf.append(" [label=\"" + labels[i] + "\"]");
            buf.append ("  " + i + ";\n");
        }

        buf.append("\n  /* edges */\n");
        for(int i=0; i<this.numNodes(); i++) {
            for(IntList nexts=this.adjacencies(i); nexts.isValid(); nexts = nexts.next()) {
                int next = nexts.intValue();
                buf.append("  " + i + " -> " + next + ";\n");
            }
        }

        buf.append("}\n");
        return buf.toString();
    }

    public static void main(String argv[]) {
        AdjacencyListGraph ag;
        if(argv.length == 0) {
            // With no arguments the graph has 5 to 9 nodes and 0 to 3 edges per node, with no
            // multi-edges and no self loops.
            ag = random(5,10,0,4,false,false);
        }
        else {
            // When any arguments are given, all six must be present.
            ag = random(
                Integer.parseInt(argv[0]),
                Integer.parseInt(argv[1]),
                Integer.parseInt(argv[2]),
                Integer.parseInt(argv[3]),
                Boolean.parseBoolean(argv[4]),
                Boolean.parseBoolean(argv[5])
            );
        }
        System.out.println(ag.toDot());

        // Components go to stderr inside a comment, so stdout stays a valid dot file.
        System.err.println("/* strong components:");
        IntList sc[] = ag.strongComponents();
        for(int i=0; i<sc.length; i++) {
            System.err.print(i+" : ");
            for(IntList curr= sc[i]; curr.isValid(); curr = curr.next()) {
                System.err.print(curr.intValue() + " ");
            }
            System.err.println();
        }
        System.err.println("*/");
    }
}

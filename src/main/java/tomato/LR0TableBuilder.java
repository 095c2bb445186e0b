package tomato;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * LR(0) builder: builds the canonical collection of LR(0) item sets, and reduces on every
 * terminal.
 */
public class LR0TableBuilder extends LRTableBuilder {

    /**
     * The first state is the closure of <code>{super} -> . start</code>. States are taken in the
     * order they are added; each symbol after a dot leads to the closure of the items moved over it.
     */
    public GotoGraph buildGotoGraph(boolean kernelOnly) {
        GotoGraph gg = new GotoGraph();
        Set start = new ComparableTreeSet();
        start.add(new LR0Item(g.superProduction(), 0));
        // With kernelOnly a state keeps only its kernel; closures are taken again when the state
        // is walked.
        gg.addState(kernelOnly ? start : closure(start));
        // numNodes is read each round, so states added below are walked by this same loop.
        for(int i=0; i<gg.numNodes(); i++) {
            // moved kernels by the symbol they move over
            Map moves = new TreeMap();
            // a whole state is already its closure
            for(Object o: kernelOnly ? closure(gg.items(i)) : gg.items(i)) {
                LR0Item item = (LR0Item)o;
                // A completed item has no symbol after its dot and moves nowhere.
                if(!item.isCompleted())
                    Algorithms.mapOneToManyInSet(moves, item.production().rhs().get(item.dotPosition()),
                            new LR0Item(item.production(), item.dotPosition() + 1));
            }
            // The TreeMap gives moves in symbol order, so new states get numbers in that order.
            for(Iterator iter = moves.entrySet().iterator(); iter.hasNext(); ) {
                Map.Entry e = (Map.Entry)iter.next();
                Set kernel = (Set)e.getValue();
                int to = gg.addState(kernelOnly ? kernel : closure(kernel));
                gg.addTransition(i, to, (Symbol)e.getKey());
            }
        }
        return gg;
    }

    /**
     * The items and, for each non-terminal after a dot, the items of its productions with the dot
     * at 0, repeated until nothing is added.
     */
    Set closure(Set items) {
        Set result = new ComparableTreeSet(items);
        // Only items newly added to the result are queued, so each is expanded once and left
        // recursion such as E -> E plus E ends.
        LinkedList todo = new LinkedList(items);
        while(!todo.isEmpty()) {
            LR0Item item = (LR0Item)todo.removeFirst();
            // Only a non-terminal after the dot brings in more items.
            if(item.isCompleted())
                continue;
            Symbol s = (Symbol)item.production().rhs().get(item.dotPosition());
            if(s.isTerminal())
                continue;
            for(Iterator<Production> iter = g.productions(s.asNonTerminal()); iter.hasNext(); ) {
                LR0Item x = new LR0Item(iter.next(), 0);
                if(result.add(x))
                    todo.add(x);
            }
        }
        return result;
    }

    /**
     * Reduces on every terminal.
     */
    protected Iterator selectReduceTerminals(LR0Item reduceItem) {
        // Unlike SLR(1), no follow set limits it, so this builder can report more conflicts.
        return g.terminals();
    }
}

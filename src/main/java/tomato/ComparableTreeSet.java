/*
 * A TreeSet compared element by element in its sorted order, a shorter matching prefix first.
 */
package tomato;

import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

public class ComparableTreeSet extends TreeSet implements Comparable
{
    public ComparableTreeSet() {
        super();
    }

    public ComparableTreeSet(Collection c) {
        super(c);
    }

    public ComparableTreeSet(SortedSet ss) {
        super(ss);
    }

    /**
     * Any other argument type throws ClassCastException.
     */
    public int compareTo(Object o) {
        return Algorithms.compareCollections(this, (ComparableTreeSet)o);
    }
}

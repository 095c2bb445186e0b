/*
 * An ArrayList compared element by element, a shorter matching prefix first; elements must be
 * Comparable.
 */
package tomato;

import java.util.ArrayList;
import java.util.Collection;

public class ComparableArrayList extends ArrayList implements Comparable
{
    public ComparableArrayList() {
        super();
    }

    public ComparableArrayList(Collection c) {
        super(c);
    }

    public ComparableArrayList(int initialCapacity) {
        super(initialCapacity);
    }

    /**
     * Any other argument type throws ClassCastException.
     */
    public int compareTo(Object o) {
        return Algorithms.compareCollections(this, (ComparableArrayList)o);
    }
}

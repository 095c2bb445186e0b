package tomato;

import java.util.Iterator;

/**
 * Lets a for-each loop walk a given Iterator; it can be walked only once.
 */
public class IterableAdapter<T> implements Iterable<T> {

    private Iterator<T> iterator;

    public IterableAdapter(Iterator<T> iterator) {
        this.iterator = iterator;
    }

    /**
     * Returns the same iterator every time, so a second loop finds nothing left.
     */
    public Iterator<T> iterator() {
        return iterator;
    }
}

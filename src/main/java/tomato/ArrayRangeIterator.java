package tomato;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class ArrayRangeIterator <T> implements Iterator <T> {

    private T [] arr;

    private int pos;

    private int end;

    public ArrayRangeIterator(T [] arr) {
        this.arr = arr;
        this.pos = 0;
        this.end = arr.length;
    }

    /**
     * @param pos the position of the first array element to include.
     * @param end one past the position of the last array element to include.
     */
    public ArrayRangeIterator(T [] arr, int pos, int end) {
        if(pos < 0 || pos > arr.length) {
            throw new ArrayIndexOutOfBoundsException(pos);
        }
        else if(end < 0 || end > arr.length) {
            throw new ArrayIndexOutOfBoundsException(end);
        }
        this.arr = arr;
        this.pos = pos;
        this.end = end;
    }

    public boolean hasNext() {
        return pos < end;
    }

    public T next() {
        if(!hasNext()) throw new NoSuchElementException();
        // Iterates the array in place, so later writes to the array show up during iteration.
        return arr[pos++];
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }
}

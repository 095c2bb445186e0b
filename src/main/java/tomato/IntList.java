package tomato;

import java.io.Serializable;

/**
 * A node of a singly linked list of ints; each node may also carry an object. Every list ends
 * with an invalid link such as INVALID_LINK.
 */
public class IntList implements Serializable {

    /** The end marker of a list; an empty list is this marker itself. */
    public static final IntList INVALID_LINK = new IntList();

    private int value;

    /**
     * Only an end marker has no next node, so a marker read back from a stream is still invalid.
     */
    private IntList next;

    private Object object;

    /**
     * Builds an end marker: next stays null, so isValid is false for it.
     */
    private IntList() {
    }

    /**
     * next must not be null, or this node reads as an end marker.
     */
    public IntList(int value, IntList next) {
        this.value = value;
        this.next = next;
    }

    public boolean isValid() {
        return next != null;
    }

    public IntList next() {
        return next;
    }

    public int intValue() {
        return value;
    }

    public void setIntValue(int value) {
        this.value = value;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    /**
     * Returns the first node from this one on that holds the value, else the invalid link at the
     * end of the list.
     */
    public IntList find(int value) {
        IntList list = this;
        // Stops on the end marker too, so a missing value yields that marker, never null.
        while(list.isValid() && list.intValue() != value)
            list = list.next();
        return list;
    }

    /** Returns a new node holding the value in front of this one. */
    public IntList newHead(int value) {
        return new IntList(value, this);
    }
}

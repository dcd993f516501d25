package network365.agora.utils;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Used as a fast-to-access Enumeration emulating class for arrays of objects.
 */
public final class ArrayEnumeration implements Enumeration {
    /**
     * The objects being enumerated.
     */
    private Object[] objects;

    /**
     * The length of the objects array.
     */
    private int len;

    /**
     * The index of the object to be returned.
     */
    private int pos;

    /**
     * Creates a new instance of enumeration for the given object array.
     *
     * @param objects The objects to be enumerated.
     */
    public ArrayEnumeration(Object[] objects) {
        // A null array leaves len at 0, giving an empty enumeration instead of an exception.
        if (objects != null) {
            // The array is kept, not copied, so element changes the caller makes later are seen
            // here.
            this.objects = objects;
            this.len = objects.length;
        }
    }

    /**
     * Determines if there are anymore elements to be read.
     *
     * @return True if there are and false otherwise.
     */
    public boolean hasMoreElements() {
        return pos < len;
    }

    /**
     * Provides the next object from the enumeration.
     *
     * @return The next object.
     *
     * @exception NoSuchElementException If there are no more elements.
     */
    public Object nextElement() {
        // pos advances only when an element is returned, so a failing call leaves the state
        // unchanged.
        if (pos < len) {
            return objects[pos++];
        } else {
            throw new NoSuchElementException();
        }
    }
}

package network365.agora.utils;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An <code>Iterator</code> wrapper that makes an iterator read-only.
 * The <code>remove()</code> operation is not permitted and will not
 * be passed to the underlying iterator.
 *
 */
public final class ReadOnlyIterator implements Iterator {
    private Iterator iterator;

    /**
     * Creates a new read-only iterator that wraps <code>i</code>.
     *
     * @param i the iterator we want to be read-only
     */
    public ReadOnlyIterator(Iterator i) {
        // The wrapped iterator is kept as given, and hasNext and next pass straight through to it.
        iterator = i;
    }

    // Iterator methods
    public boolean hasNext() {
        return iterator.hasNext();
    }

    public Object next() throws NoSuchElementException, ConcurrentModificationException {
        return iterator.next();
    }

    /**
     * Always throws, so elements can never be removed through this wrapper, even when the
     * underlying iterator supports removal.
     */
    public void remove() throws UnsupportedOperationException {
        throw new UnsupportedOperationException( "This iterator does not support modifications" );
    }
}

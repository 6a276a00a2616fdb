/*
 * A set that keeps its elements in insertion order.
 */
package collection;

import java.util.LinkedHashSet;

public final class CompactSet<E> extends LinkedHashSet<E> {
    public CompactSet(int capacity) {
        super(capacity);
    }
}

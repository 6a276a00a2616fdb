/*
 * Takes a value and does nothing with it.
 */
package misc;

public final class Sink {
    public static void consume(Object value) { }
}

package java9.util.stream;

/**
 * Companion of Sink's default methods: no-op begin and end, no cancellation, and the error of a
 * primitive accept that the sink does not take.
 */
public final class Sink$_CC {
    private Sink$_CC() {}

    public static void $default$begin(Sink self, long size) {
    }

    public static void $default$end(Sink self) {
    }

    public static boolean $default$cancellationRequested(Sink self) {
        return false;
    }

    public static void $default$accept(Sink self, int value) {
        throw new IllegalStateException("called wrong accept method");
    }

    public static void $default$accept(Sink self, long value) {
        throw new IllegalStateException("called wrong accept method");
    }

    public static void $default$accept(Sink self, double value) {
        throw new IllegalStateException("called wrong accept method");
    }
}

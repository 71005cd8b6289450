package java9.util.stream;

/**
 * Companion of Sink.OfLong's boxed accept: it unboxes into accept(long).
 */
public final class Sink$OfLong$_CC {
    private Sink$OfLong$_CC() {}

    public static void $default$accept(Sink.OfLong self, Long value) {
        self.accept(value.longValue());
    }
}

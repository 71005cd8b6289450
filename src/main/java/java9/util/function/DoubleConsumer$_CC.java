package java9.util.function;

import java.util.Objects;

/**
 * Companion of DoubleConsumer's default andThen.
 */
public final class DoubleConsumer$_CC {
    private DoubleConsumer$_CC() {}

    public static DoubleConsumer $default$andThen(DoubleConsumer self, DoubleConsumer after) {
        Objects.requireNonNull(after);
        return t -> {
            self.accept(t);
            after.accept(t);
        };
    }
}

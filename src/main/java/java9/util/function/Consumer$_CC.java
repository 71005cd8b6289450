package java9.util.function;

import java.util.Objects;

/**
 * Companion of Consumer's default andThen.
 */
public final class Consumer$_CC {
    private Consumer$_CC() {}

    public static Consumer $default$andThen(Consumer self, Consumer after) {
        Objects.requireNonNull(after);
        return t -> {
            self.accept(t);
            after.accept(t);
        };
    }
}

package java9.util.function;

import java.util.Objects;

/**
 * Companion of Function's default methods, for the classes that implement Function directly.
 */
public final class Function$_CC {
    private Function$_CC() {}

    public static Function $default$andThen(Function self, Function after) {
        Objects.requireNonNull(after);
        return t -> after.apply(self.apply(t));
    }

    public static Function $default$compose(Function self, Function before) {
        Objects.requireNonNull(before);
        return v -> self.apply(before.apply(v));
    }
}

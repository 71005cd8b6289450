package java9.util.function;

import java.util.Objects;

/**
 * Companion of BiConsumer's default andThen.
 */
public final class BiConsumer$_CC {
    private BiConsumer$_CC() {}

    public static BiConsumer $default$andThen(BiConsumer self, BiConsumer after) {
        Objects.requireNonNull(after);
        return (l, r) -> {
            self.accept(l, r);
            after.accept(l, r);
        };
    }
}

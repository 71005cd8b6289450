package java9.util.function;

import java.util.Objects;

/**
 * Companion of Predicate's default methods, for the classes that implement Predicate directly.
 */
public final class Predicate$_CC {
    private Predicate$_CC() {}

    public static Predicate $default$and(Predicate self, Predicate other) {
        Objects.requireNonNull(other);
        return new AndPredicate(self, other);
    }

    public static Predicate $default$or(Predicate self, Predicate other) {
        Objects.requireNonNull(other);
        return new OrPredicate(self, other);
    }

    public static Predicate $default$negate(Predicate self) {
        return t -> !self.test(t);
    }

    public static boolean _lambda$and$13(Predicate first, Predicate second, Object t) {
        return first.test(t) && second.test(t);
    }

    public static boolean _lambda$or$15(Predicate first, Predicate second, Object t) {
        return first.test(t) || second.test(t);
    }
}

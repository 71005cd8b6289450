/*
 * Stateless shared Predicate that reports whether an OptionalInt holds a value, so empty results
 * can be filtered out.
 */
package java9.util.stream;

import java9.util.OptionalInt;
import java9.util.function.Predicate;

public final class OptionalIntPresentPredicate implements Predicate {
    public static final OptionalIntPresentPredicate INSTANCE = new OptionalIntPresentPredicate();

    private OptionalIntPresentPredicate() {}

    /**
     * The and, negate and or overrides only forward to the Predicate defaults.
     */
    @Override
    public Predicate and(Predicate other) {
        return Predicate.super.and(other);
    }

    @Override
    public Predicate negate() {
        return Predicate.super.negate();
    }

    @Override
    public Predicate or(Predicate other) {
        return Predicate.super.or(other);
    }

    /**
     * A null argument throws NullPointerException, and a non-OptionalInt argument throws
     * ClassCastException.
     */
    @Override
    public final boolean test(Object t) {
        return ((OptionalInt) t).isPresent();
    }
}

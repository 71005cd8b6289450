/*
 * Stateless shared Predicate that reports whether an OptionalDouble holds a value, so empty
 * results can be filtered out.
 */
package java9.util.stream;

import java9.util.OptionalDouble;
import java9.util.function.Predicate;

public final class OptionalDoublePresentPredicate implements Predicate {
    public static final OptionalDoublePresentPredicate INSTANCE = new OptionalDoublePresentPredicate();

    private OptionalDoublePresentPredicate() {}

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
     * A null argument throws NullPointerException, and a non-OptionalDouble argument throws
     * ClassCastException.
     */
    @Override
    public final boolean test(Object t) {
        return ((OptionalDouble) t).isPresent();
    }
}

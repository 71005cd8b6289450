/*
 * Stateless shared Predicate that reports whether an Optional of any element type holds a value.
 */
package java9.util.stream;

import java9.util.Optional;
import java9.util.function.Predicate;

public final class OptionalPresentPredicate implements Predicate {
    public static final OptionalPresentPredicate INSTANCE = new OptionalPresentPredicate();

    private OptionalPresentPredicate() {}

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
     * The wildcard cast accepts every Optional. A null argument throws NullPointerException, and
     * any other type throws ClassCastException.
     */
    @Override
    public final boolean test(Object t) {
        return ((Optional<?>) t).isPresent();
    }
}

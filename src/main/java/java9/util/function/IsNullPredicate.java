/*
 * Shared predicate instance that passes null references and nothing else, with its combinators
 * left to the interface defaults.
 */
package java9.util.function;

import java9.util.Objects;

public final class IsNullPredicate implements Predicate {
    public static final IsNullPredicate INSTANCE = new IsNullPredicate();

    /**
     * Private, so outside code uses INSTANCE instead of creating copies.
     */
    private IsNullPredicate() {
    }

    @Override
    public Predicate and(Predicate predicate) {
        return Predicate.super.and(predicate);
    }

    @Override
    public Predicate negate() {
        return Predicate.super.negate();
    }

    @Override
    public Predicate or(Predicate predicate) {
        return Predicate.super.or(predicate);
    }

    @Override
    public final boolean test(Object obj) {
        return Objects.isNull(obj);
    }
}

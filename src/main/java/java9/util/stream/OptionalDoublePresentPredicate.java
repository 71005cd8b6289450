package java9.util.stream;

import java9.util.OptionalDouble;
import java9.util.function.Predicate;
import java9.util.function.Predicate$_CC;

public final class OptionalDoublePresentPredicate implements Predicate {
    public static final OptionalDoublePresentPredicate INSTANCE = new OptionalDoublePresentPredicate();

    /**
     * Holds no state, so the single INSTANCE can be shared. The private constructor keeps it the
     * only one.
     */
    private OptionalDoublePresentPredicate() {}

    @Override
    public Predicate and(Predicate other) {
        return Predicate$_CC.$default$and(this, other);
    }

    @Override
    public Predicate negate() {
        return Predicate$_CC.$default$negate(this);
    }

    @Override
    public Predicate or(Predicate other) {
        return Predicate$_CC.$default$or(this, other);
    }

    @Override
    public final boolean test(Object t) {
        // A null element reaches isPresent through the cast and fails with NullPointerException.
        return ((OptionalDouble) t).isPresent();
    }
}

/*
 * Combines two predicates into one that passes an object only when both pass it, testing them in
 * order so the second sees only objects the first accepted.
 */
package java9.util.function;

public final class AndPredicate implements Predicate {
    private final Predicate first;
    private final Predicate second;

    public AndPredicate(Predicate first, Predicate second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public Predicate and(Predicate predicate) {
        // Uses the interface's default method unchanged.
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

    /**
     * The second part is tested only when the first one passes.
     */
    @Override
    public final boolean test(Object obj) {
        return first.test(obj) && second.test(obj);
    }
}

package java9.util.function;

/**
 * Combines two predicates fixed at construction; both are stored as given, with no null check
 * here.
 */
public final class AndPredicate implements Predicate {
    private final Predicate first;
    private final Predicate second;

    public AndPredicate(Predicate first, Predicate second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public Predicate and(Predicate predicate) {
        return Predicate$_CC.$default$and(this, predicate);
    }

    @Override
    public Predicate negate() {
        return Predicate$_CC.$default$negate(this);
    }

    @Override
    public Predicate or(Predicate predicate) {
        return Predicate$_CC.$default$or(this, predicate);
    }

    /**
     * Evaluation is handed to the shared helper, passing both stored parts and the tested object.
     */
    @Override
    public final boolean test(Object obj) {
        return Predicate$_CC._lambda$and$13(this.first, this.second, obj);
    }
}

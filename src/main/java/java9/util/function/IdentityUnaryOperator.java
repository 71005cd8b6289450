/*
 * Shared unary operator that returns its argument unchanged, with its composition methods left to
 * the interface defaults.
 */
package java9.util.function;

public final class IdentityUnaryOperator implements UnaryOperator {
    public static final IdentityUnaryOperator INSTANCE = new IdentityUnaryOperator();

    private IdentityUnaryOperator() {
    }

    @Override
    public Function andThen(Function function) {
        return UnaryOperator.super.andThen(function);
    }

    @Override
    public final Object apply(Object t) {
        // Returns the same reference, so null maps to null.
        return t;
    }

    @Override
    public Function compose(Function function) {
        return UnaryOperator.super.compose(function);
    }
}

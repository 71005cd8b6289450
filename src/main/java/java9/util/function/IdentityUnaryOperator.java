package java9.util.function;

public final class IdentityUnaryOperator implements UnaryOperator {
    /**
     * Stateless, so one shared instance is enough; the private constructor keeps it the only one.
     */
    public static final IdentityUnaryOperator INSTANCE = new IdentityUnaryOperator();

    private IdentityUnaryOperator() {
    }

    @Override
    public Function andThen(Function function) {
        return Function$_CC.$default$andThen(this, function);
    }

    @Override
    public final Object apply(Object t) {
        return UnaryOperator$_CC._lambda$identity$0(t);
    }

    @Override
    public Function compose(Function function) {
        return Function$_CC.$default$compose(this, function);
    }
}

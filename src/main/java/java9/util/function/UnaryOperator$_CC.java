package java9.util.function;

/**
 * Companion of UnaryOperator's identity.
 */
public final class UnaryOperator$_CC {
    private UnaryOperator$_CC() {}

    public static Object _lambda$identity$0(Object t) {
        return t;
    }
}

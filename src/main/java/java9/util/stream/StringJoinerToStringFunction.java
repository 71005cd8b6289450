/*
 * Stateless shared Function that reads the joined String out of a StringJoiner, such as one filled
 * by StringJoinerAddConsumer.
 */
package java9.util.stream;

import java9.util.StringJoiner;
import java9.util.function.Function;

public final class StringJoinerToStringFunction implements Function {
    public static final StringJoinerToStringFunction INSTANCE = new StringJoinerToStringFunction();

    private StringJoinerToStringFunction() {}

    /**
     * The andThen and compose overrides only forward to the Function defaults.
     */
    @Override
    public Function andThen(Function after) {
        return Function.super.andThen(after);
    }

    /**
     * The result is typed Object because the Function is raw. A null argument throws
     * NullPointerException, and a non-StringJoiner throws ClassCastException.
     */
    @Override
    public final Object apply(Object t) {
        return ((StringJoiner) t).toString();
    }

    @Override
    public Function compose(Function before) {
        return Function.super.compose(before);
    }
}

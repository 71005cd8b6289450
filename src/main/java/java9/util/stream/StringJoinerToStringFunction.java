package java9.util.stream;

import java9.util.StringJoiner;
import java9.util.function.Function;
import java9.util.function.Function$_CC;

/**
 * Finisher step that turns the accumulated joiner into its String. It holds no state, so INSTANCE
 * is shared.
 */
public final class StringJoinerToStringFunction implements Function {
    public static final StringJoinerToStringFunction INSTANCE = new StringJoinerToStringFunction();

    private StringJoinerToStringFunction() {}

    @Override
    public Function andThen(Function after) {
        return Function$_CC.$default$andThen(this, after);
    }

    @Override
    public final Object apply(Object t) {
        return ((StringJoiner) t).toString();
    }

    @Override
    public Function compose(Function before) {
        return Function$_CC.$default$compose(this, before);
    }
}

/*
 * Stateless shared BiConsumer that adds each CharSequence as the next element of a
 * java9.util.StringJoiner.
 */
package java9.util.stream;

import java9.util.StringJoiner;
import java9.util.function.BiConsumer;

public final class StringJoinerAddConsumer implements BiConsumer {
    public static final StringJoinerAddConsumer INSTANCE = new StringJoinerAddConsumer();

    private StringJoinerAddConsumer() {}

    /**
     * The joiner places delimiters, prefix and suffix, not this class. A wrong type for either
     * argument throws ClassCastException.
     */
    @Override
    public final void accept(final Object t, final Object u) {
        ((StringJoiner) t).add((CharSequence) u);
    }

    @Override
    public BiConsumer andThen(BiConsumer after) {
        return BiConsumer.super.andThen(after);
    }
}

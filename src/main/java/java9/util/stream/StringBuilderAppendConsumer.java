/*
 * Stateless shared BiConsumer that appends a CharSequence to a StringBuilder, so that strings can
 * be concatenated in order.
 */
package java9.util.stream;

import java9.util.function.BiConsumer;

public final class StringBuilderAppendConsumer implements BiConsumer {
    public static final StringBuilderAppendConsumer INSTANCE = new StringBuilderAppendConsumer();

    private StringBuilderAppendConsumer() {}

    /**
     * The cast selects append(CharSequence). A null u is appended as the text "null", and a
     * non-CharSequence throws ClassCastException.
     */
    @Override
    public final void accept(final Object t, final Object u) {
        ((StringBuilder) t).append((CharSequence) u);
    }

    @Override
    public BiConsumer andThen(BiConsumer after) {
        return BiConsumer.super.andThen(after);
    }
}

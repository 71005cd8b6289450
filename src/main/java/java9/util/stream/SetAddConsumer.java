/*
 * Stateless shared BiConsumer that adds its second argument to its first argument, which must be a
 * Set.
 */
package java9.util.stream;

import java.util.Set;

import java9.util.function.BiConsumer;

public final class SetAddConsumer implements BiConsumer {
    public static final SetAddConsumer INSTANCE = new SetAddConsumer();

    private SetAddConsumer() {}

    /**
     * The result of add is ignored, so duplicates disappear silently, and the iteration order
     * depends on the Set passed in.
     */
    @Override
    public final void accept(final Object s, final Object t) {
        ((Set<Object>) s).add(t);
    }

    @Override
    public BiConsumer andThen(BiConsumer after) {
        return BiConsumer.super.andThen(after);
    }
}

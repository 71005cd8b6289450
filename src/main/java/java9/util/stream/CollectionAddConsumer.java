/*
 * Stateless shared BiConsumer that adds its second argument to its first argument, which must be a
 * Collection.
 */
package java9.util.stream;

import java.util.Collection;

import java9.util.function.BiConsumer;

public final class CollectionAddConsumer implements BiConsumer {
    public static final CollectionAddConsumer INSTANCE = new CollectionAddConsumer();

    private CollectionAddConsumer() {}

    /**
     * The boolean from add is dropped, so a duplicate that a set rejects is skipped without any
     * signal.
     */
    @Override
    public final void accept(final Object c, final Object t) {
        ((Collection<Object>) c).add(t);
    }

    @Override
    public BiConsumer andThen(BiConsumer after) {
        return BiConsumer.super.andThen(after);
    }
}

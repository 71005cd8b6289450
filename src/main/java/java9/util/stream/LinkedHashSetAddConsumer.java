/*
 * Stateless shared BiConsumer that adds its second argument to its first argument, a
 * LinkedHashSet, which keeps first-insertion order.
 */
package java9.util.stream;

import java.util.LinkedHashSet;

import java9.util.function.BiConsumer;

public final class LinkedHashSetAddConsumer implements BiConsumer {
    public static final LinkedHashSetAddConsumer INSTANCE = new LinkedHashSetAddConsumer();

    private LinkedHashSetAddConsumer() {}

    /**
     * Adding a value that is already present neither moves it nor adds it again, so the order
     * reflects each element's first arrival.
     */
    @Override
    public final void accept(final Object s, final Object t) {
        ((LinkedHashSet<Object>) s).add(t);
    }

    @Override
    public BiConsumer andThen(BiConsumer after) {
        return BiConsumer.super.andThen(after);
    }
}

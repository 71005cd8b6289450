/*
 * Stateless shared BiConsumer that folds one IntSummaryStatistics into another by calling combine
 * on the first argument.
 */
package java9.util.stream;

import java9.util.IntSummaryStatistics;
import java9.util.function.BiConsumer;

public final class IntSummaryStatisticsCombiner implements BiConsumer {

    public static final IntSummaryStatisticsCombiner INSTANCE = new IntSummaryStatisticsCombiner();

    private IntSummaryStatisticsCombiner() {}

    /**
     * The merged result lands in t. Both arguments must be IntSummaryStatistics, or the casts
     * throw ClassCastException.
     */
    @Override
    public final void accept(final Object t, final Object u) {
        ((IntSummaryStatistics) t).combine((IntSummaryStatistics) u);
    }

    @Override
    public BiConsumer andThen(BiConsumer after) {
        return BiConsumer.super.andThen(after);
    }
}

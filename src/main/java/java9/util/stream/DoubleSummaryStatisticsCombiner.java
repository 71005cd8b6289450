/*
 * Stateless shared BiConsumer that folds one DoubleSummaryStatistics into another by calling
 * combine on the first argument.
 */
package java9.util.stream;

import java9.util.DoubleSummaryStatistics;
import java9.util.function.BiConsumer;

public final class DoubleSummaryStatisticsCombiner implements BiConsumer {

    public static final DoubleSummaryStatisticsCombiner INSTANCE = new DoubleSummaryStatisticsCombiner();

    private DoubleSummaryStatisticsCombiner() {}

    /**
     * The merged result lands in t. Both arguments must be DoubleSummaryStatistics, or the casts
     * throw ClassCastException.
     */
    @Override
    public final void accept(final Object t, final Object u) {
        ((DoubleSummaryStatistics) t).combine((DoubleSummaryStatistics) u);
    }

    @Override
    public BiConsumer andThen(BiConsumer after) {
        return BiConsumer.super.andThen(after);
    }
}

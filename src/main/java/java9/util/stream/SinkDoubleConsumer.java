/*
 * Adapts a Sink to DoubleConsumer, sending each double straight to the sink's double overload of
 * accept.
 */
package java9.util.stream;

import java9.util.function.DoubleConsumer;

public final class SinkDoubleConsumer implements DoubleConsumer {
    /**
     * Set once in the constructor. A null sink fails only at the first accept, with
     * NullPointerException.
     */
    private final Sink sink;

    public SinkDoubleConsumer(Sink sink) {
        this.sink = sink;
    }

    @Override
    public final void accept(double t) {
        sink.accept(t);
    }

    @Override
    public DoubleConsumer andThen(DoubleConsumer after) {
        return DoubleConsumer.super.andThen(after);
    }
}

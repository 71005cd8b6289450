/*
 * Adapts a Sink to Consumer, sending each object straight to the sink's object overload of accept.
 */
package java9.util.stream;

import java9.util.function.Consumer;

public final class SinkObjectConsumer implements Consumer {
    /**
     * Set once in the constructor. A null sink fails only at the first accept, with
     * NullPointerException.
     */
    private final Sink sink;

    public SinkObjectConsumer(Sink sink) {
        this.sink = sink;
    }

    @Override
    public final void accept(final Object t) {
        sink.accept(t);
    }

    @Override
    public Consumer andThen(Consumer after) {
        return Consumer.super.andThen(after);
    }
}

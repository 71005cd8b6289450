/*
 * Sink.OfLong that stores each incoming long in a SpinedBuffer.OfLong held by reference. Only
 * accept(long) has its own behaviour; every other member forwards to the Sink.OfLong default.
 */
package java9.util.stream;

import java9.util.function.Consumer;

public final class SpinedBufferOfLongSink implements Sink.OfLong {
    /**
     * Held by reference, not copied, so the values appended here can be seen through the caller's
     * own reference to the buffer.
     */
    private final SpinedBuffer.OfLong buffer;

    public SpinedBufferOfLongSink(SpinedBuffer.OfLong buffer) {
        this.buffer = buffer;
    }

    @Override
    public void accept(double value) {
        Sink.OfLong.super.accept(value);
    }

    @Override
    public void accept(int value) {
        Sink.OfLong.super.accept(value);
    }

    /**
     * Only this overload writes to the buffer; int, double and boxed Long values go to the
     * interface defaults instead.
     */
    @Override
    public final void accept(long t) {
        buffer.accept(t);
    }

    @Override
    public void accept(Long value) {
        Sink.OfLong.super.accept(value);
    }

    @Override
    public Consumer andThen(Consumer after) {
        return Sink.OfLong.super.andThen(after);
    }

    /**
     * The size hint is not passed to the buffer, because only the interface default receives it.
     */
    @Override
    public void begin(long size) {
        Sink.OfLong.super.begin(size);
    }

    @Override
    public boolean cancellationRequested() {
        return Sink.OfLong.super.cancellationRequested();
    }

    @Override
    public void end() {
        Sink.OfLong.super.end();
    }
}

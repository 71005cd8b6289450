/*
 * Sink that stores each incoming object in a SpinedBuffer held by reference. Only accept(Object)
 * has its own behaviour; the primitive overloads, begin, end, cancellationRequested and andThen
 * forward to the Sink defaults.
 */
package java9.util.stream;

import java9.util.function.Consumer;

public final class SpinedBufferSink implements Sink {
    /**
     * Held by reference, not copied, so the elements appended here can be seen through the
     * caller's own reference to the buffer.
     */
    private final SpinedBuffer buffer;

    public SpinedBufferSink(SpinedBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    public void accept(double value) {
        Sink.super.accept(value);
    }

    @Override
    public void accept(int value) {
        Sink.super.accept(value);
    }

    @Override
    public void accept(long value) {
        Sink.super.accept(value);
    }

    /**
     * Only this overload writes to the buffer. Primitive values go to the interface defaults and
     * are never stored here.
     */
    @Override
    public final void accept(final Object t) {
        buffer.accept(t);
    }

    @Override
    public Consumer andThen(Consumer after) {
        return Sink.super.andThen(after);
    }

    @Override
    public void begin(long size) {
        Sink.super.begin(size);
    }

    @Override
    public boolean cancellationRequested() {
        return Sink.super.cancellationRequested();
    }

    @Override
    public void end() {
        Sink.super.end();
    }
}

package java9.util.stream;

import java9.util.function.Consumer;
import java9.util.function.Consumer$_CC;

/**
 * Writes into a SpinedBuffer.OfLong. Only accept(long) reaches the buffer, and every other member
 * defers to a Sink default.
 */
public final class SpinedBufferOfLongSink implements Sink.OfLong {
    private final SpinedBuffer.OfLong buffer;

    public SpinedBufferOfLongSink(SpinedBuffer.OfLong buffer) {
        this.buffer = buffer;
    }

    /**
     * double and int input go to the generic Sink default, never to the buffer directly.
     */
    @Override
    public void accept(double value) {
        Sink$_CC.$default$accept(this, value);
    }

    @Override
    public void accept(int value) {
        Sink$_CC.$default$accept(this, value);
    }

    @Override
    public final void accept(long t) {
        buffer.accept(t);
    }

    /**
     * Boxed input defers to the OfLong default rather than going straight to the buffer.
     */
    @Override
    public void accept(Long value) {
        Sink$OfLong$_CC.$default$accept(this, value);
    }

    @Override
    public Consumer andThen(Consumer after) {
        return Consumer$_CC.$default$andThen(this, after);
    }

    /**
     * No size hint reaches the buffer. begin and end add nothing of their own.
     */
    @Override
    public void begin(long size) {
        Sink$_CC.$default$begin(this, size);
    }

    @Override
    public boolean cancellationRequested() {
        return Sink$_CC.$default$cancellationRequested(this);
    }

    @Override
    public void end() {
        Sink$_CC.$default$end(this);
    }
}

package java9.util.stream;

import java9.util.function.Consumer;
import java9.util.function.Consumer$_CC;

/**
 * Reference sink into a SpinedBuffer. Only accept(Object) stores, and the primitive accepts go to
 * the Sink defaults.
 */
public final class SpinedBufferSink implements Sink {
    private final SpinedBuffer buffer;

    public SpinedBufferSink(SpinedBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    public void accept(double value) {
        Sink$_CC.$default$accept(this, value);
    }

    @Override
    public void accept(int value) {
        Sink$_CC.$default$accept(this, value);
    }

    @Override
    public void accept(long value) {
        Sink$_CC.$default$accept(this, value);
    }

    @Override
    public final void accept(final Object t) {
        buffer.accept(t);
    }

    @Override
    public Consumer andThen(Consumer after) {
        return Consumer$_CC.$default$andThen(this, after);
    }

    /**
     * The size hint never reaches the buffer. begin, end and cancellationRequested add no
     * behaviour here.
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

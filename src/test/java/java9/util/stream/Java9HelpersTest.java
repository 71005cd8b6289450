package java9.util.stream;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java9.util.DoubleSummaryStatistics;
import java9.util.IntSummaryStatistics;
import java9.util.Optional;
import java9.util.OptionalDouble;
import java9.util.OptionalInt;
import java9.util.StringJoiner;
import java9.util.function.AndPredicate;
import java9.util.function.IdentityUnaryOperator;
import java9.util.function.IsNullPredicate;
import java9.util.function.OrPredicate;
import java9.util.function.Predicate;
import org.junit.Test;

public class Java9HelpersTest {
    @Test
    public void predicatesCombine() {
        Predicate isNull = IsNullPredicate.INSTANCE;
        Predicate isEmpty = t -> "".equals(t);
        assertTrue(isNull.test(null));
        assertFalse(isNull.negate().test(null));
        assertTrue(new OrPredicate(isNull, isEmpty).test(""));
        assertFalse(new OrPredicate(isNull, isEmpty).test("x"));
        assertFalse(new AndPredicate(isNull, isEmpty).test(null));
        assertTrue(isNull.negate().and(isEmpty).test(""));
        assertTrue(OptionalPresentPredicate.INSTANCE.test(Optional.of(1)));
        assertFalse(OptionalPresentPredicate.INSTANCE.test(Optional.empty()));
        assertTrue(OptionalIntPresentPredicate.INSTANCE.test(OptionalInt.of(1)));
        assertFalse(OptionalDoublePresentPredicate.INSTANCE.test(OptionalDouble.empty()));
    }

    @Test
    public void identityAndFinisher() {
        Object o = new Object();
        assertSame(o, IdentityUnaryOperator.INSTANCE.apply(o));
        StringJoiner joiner = new StringJoiner(",", "[", "]");
        StringJoinerAddConsumer.INSTANCE.accept(joiner, "a");
        StringJoinerAddConsumer.INSTANCE.andThen(StringJoinerAddConsumer.INSTANCE).accept(joiner, "b");
        assertEquals("[a,b,b]", StringJoinerToStringFunction.INSTANCE.apply(joiner));
        assertEquals("<[a,b,b]>", IdentityUnaryOperator.INSTANCE.andThen(StringJoinerToStringFunction.INSTANCE)
                .compose(j -> joiner).andThen(s -> "<" + s + ">").apply(null));
    }

    @Test
    public void accumulatorsAndCombiners() {
        List<Object> list = new ArrayList<>();
        CollectionAddConsumer.INSTANCE.accept(list, "x");
        Set<Object> set = new LinkedHashSet<>();
        SetAddConsumer.INSTANCE.accept(set, "b");
        LinkedHashSetAddConsumer.INSTANCE.accept(set, "a");
        StringBuilder sb = new StringBuilder("s");
        StringBuilderAppendConsumer.INSTANCE.accept(sb, "t");
        assertEquals(List.of("x"), list);
        assertEquals(List.of("b", "a"), new ArrayList<>(set));
        assertEquals("st", sb.toString());

        IntSummaryStatistics ints = new IntSummaryStatistics();
        ints.accept(1);
        IntSummaryStatistics more = new IntSummaryStatistics();
        more.accept(5);
        IntSummaryStatisticsCombiner.INSTANCE.accept(ints, more);
        assertEquals(6, ints.getSum());
        assertEquals(5, ints.getMax());
        DoubleSummaryStatistics doubles = new DoubleSummaryStatistics();
        DoubleSummaryStatistics other = new DoubleSummaryStatistics();
        other.accept(2.5);
        DoubleSummaryStatisticsCombiner.INSTANCE.accept(doubles, other);
        assertEquals(1, doubles.getCount());
        assertEquals(2.5, doubles.getSum(), 0);
    }

    @Test
    public void sinksTakeOnlyTheirOwnShape() {
        SpinedBuffer<Object> objects = new SpinedBuffer<>();
        SpinedBufferSink sink = new SpinedBufferSink(objects);
        sink.begin(10);
        new SinkObjectConsumer(sink).accept("a");
        sink.end();
        assertFalse(sink.cancellationRequested());
        assertEquals(1, objects.count());
        assertEquals("a", objects.get(0));
        assertThrows(IllegalStateException.class, () -> new SinkDoubleConsumer(sink).accept(1.0));
        assertThrows(IllegalStateException.class, () -> sink.accept(1));

        SpinedBuffer.OfLong longs = new SpinedBuffer.OfLong();
        SpinedBufferOfLongSink longSink = new SpinedBufferOfLongSink(longs);
        longSink.accept(7L);
        longSink.accept(Long.valueOf(8));
        assertEquals(2, longs.count());
        assertEquals(8, longs.get(1));
        assertThrows(IllegalStateException.class, () -> longSink.accept(1));
    }
}

/*
 * Checks that three network messages survive their own encode and decode unchanged. distinct
 * builds a record instance by reflection, drawing every leaf value from one shared counter so that
 * no two fields hold the same value. roundTrip then writes the message into a fresh Netty buffer,
 * reads it back from the same bytes, and requires an equal message with no bytes left over. Two
 * hand-built messages with empty sections are checked the same way.
 */
package elvinor.reccomplex.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.RecordComponent;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;

import org.junit.jupiter.api.Test;

/** Each message with several fields comes back from its own encode and decode unchanged. */
class MessageRoundTripTest
{
    /**
     * Bumped by every distinct call, nested calls included, so a swapped pair of fields decodes to
     * a different value and fails the equality check.
     */
    private int counter;

    /** A value of the type whose every field differs from its neighbours, nested records and lists included. */
    private Object distinct(Type type) throws ReflectiveOperationException
    {
        // Taken before any branch, so lists, optionals and records use up a number too: if the
        // counter stands at 4 when a List<String> is asked for, the list takes 5 and its elements
        // become "s6" and "s7".
        int n = ++counter;
        if (type instanceof ParameterizedType generic)
        {
            // Only the first type argument is read, and any raw type other than Optional is built
            // as a List.
            Type element = generic.getActualTypeArguments()[0];
            // Lists get two elements so that a reversed or dropped element shows up as inequality.
            return generic.getRawType() == Optional.class ? Optional.of(distinct(element)) : List.of(distinct(element), distinct(element));
        }
        Class<?> c = (Class<?>) type;
        if (c == String.class)
            return "s" + n;
        if (c == int.class)
            return n;
        if (c == long.class)
            return (1L << 40) + n;
        if (c == boolean.class)
            return n % 2 == 0;
        if (c == BlockPos.class)
            return new BlockPos(n, -n, 3 * n);
        if (c.isEnum())
            return c.getEnumConstants()[n % c.getEnumConstants().length];
        // Any other class is filled as a record, component by component in declaration order.
        RecordComponent[] parts = c.getRecordComponents();
        Object[] values = new Object[parts.length];
        for (int i = 0; i < parts.length; i++)
            values[i] = distinct(parts[i].getGenericType());
        // The constructor is looked up by the component types in that same order, so it lines up
        // with values.
        return c.getDeclaredConstructor(Arrays.stream(parts).map(RecordComponent::getType).toArray(Class[]::new)).newInstance(values);
    }

    private static <T> void roundTrip(T message, BiConsumer<T, FriendlyByteBuf> encode, Function<FriendlyByteBuf, T> decode)
    {
        ByteBuf raw = Unpooled.buffer();
        // Encoder and decoder get separate wrappers over the same raw buffer, so decoding starts
        // at the bytes the encoder wrote first.
        encode.accept(message, new FriendlyByteBuf(raw));
        assertEquals(message, decode.apply(new FriendlyByteBuf(raw)));
        // Decode must read exactly what encode wrote; bytes left over mean a field was written but
        // never read.
        assertEquals(0, raw.readableBytes(), () -> "bytes left after " + message.getClass().getSimpleName());
    }

    @Test
    void messagesSurviveEncodeAndDecode() throws ReflectiveOperationException
    {
        roundTrip((BrowserResponseMessage) distinct(BrowserResponseMessage.class), BrowserResponseMessage::encode, BrowserResponseMessage::decode);
        roundTrip((BrowserActionMessage) distinct(BrowserActionMessage.class), BrowserActionMessage::encode, BrowserActionMessage::decode);
        roundTrip((OperationPreviewSyncMessage) distinct(OperationPreviewSyncMessage.class), OperationPreviewSyncMessage::encode, OperationPreviewSyncMessage::decode);

        // Absent sections are sent as a bare flag.
        roundTrip(new BrowserResponseMessage(null, "", 1, 1, 0, List.of(), Optional.empty(), false, ""), BrowserResponseMessage::encode, BrowserResponseMessage::decode);
        roundTrip(OperationPreviewSyncMessage.empty(), OperationPreviewSyncMessage::encode, OperationPreviewSyncMessage::decode);
    }
}

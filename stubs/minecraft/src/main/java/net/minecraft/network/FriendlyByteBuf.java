// Stand-in for Minecraft's net.minecraft.network.FriendlyByteBuf: a growable byte buffer with a reader and a writer index.
package net.minecraft.network;

import java.util.Arrays;

/**
 * Holds only booleans, unlike the game's buffer with its many value types.
 */
public class FriendlyByteBuf {
    private byte[] data = new byte[16];
    private int writerIndex, readerIndex;

    public FriendlyByteBuf writeBoolean(boolean value) {
        if (writerIndex == data.length) data = Arrays.copyOf(data, data.length * 2);
        data[writerIndex++] = (byte) (value ? 1 : 0);
        return this;
    }

    public boolean readBoolean() {
        if (readerIndex >= writerIndex) throw new IndexOutOfBoundsException("read past the end of the buffer");
        return data[readerIndex++] != 0;
    }
}

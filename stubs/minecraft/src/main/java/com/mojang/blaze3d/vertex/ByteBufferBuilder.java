// Stand-in for Minecraft's com.mojang.blaze3d.vertex.ByteBufferBuilder: vertex memory, here counted rather than allocated.
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder implements AutoCloseable {
    private final int capacity;
    int used;
    boolean closed;

    public ByteBufferBuilder(int capacity) { this.capacity = capacity; }

    public int capacity() { return capacity; }

    public void clear() { used = 0; }

    @Override public void close() { closed = true; used = 0; }
}

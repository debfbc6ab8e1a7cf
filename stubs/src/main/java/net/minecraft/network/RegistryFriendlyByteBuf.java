// Stand-in for Minecraft's RegistryFriendlyByteBuf (host: Minecraft 1.21.1): a growable byte
// buffer with separate read and write positions, big-endian like the game's buffers.
package net.minecraft.network;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

public class RegistryFriendlyByteBuf {
    private byte[] data;
    private int writerIndex;
    private int readerIndex;

    public RegistryFriendlyByteBuf() {
        this(new byte[0]);
    }

    public RegistryFriendlyByteBuf(byte[] bytes) {
        data = bytes.clone();
        writerIndex = bytes.length;
    }

    public byte[] toByteArray() {
        return Arrays.copyOf(data, writerIndex);
    }

    public void writeUUID(UUID id) {
        writeLong(id.getMostSignificantBits());
        writeLong(id.getLeastSignificantBits());
    }

    public UUID readUUID() {
        return new UUID(readLong(), readLong());
    }

    public void writeFloat(float value) {
        write(4).putFloat(value);
    }

    public float readFloat() {
        return read(4).getFloat();
    }

    public void writeLong(long value) {
        write(8).putLong(value);
    }

    public long readLong() {
        return read(8).getLong();
    }

    /** The next n bytes to write, the buffer grown to hold them; the writer index moves past them. */
    private ByteBuffer write(int n) {
        if (writerIndex + n > data.length) data = Arrays.copyOf(data, Math.max(64, (writerIndex + n) * 2));
        writerIndex += n;
        return ByteBuffer.wrap(data, writerIndex - n, n);
    }

    private ByteBuffer read(int n) {
        if (readerIndex + n > writerIndex) {
            throw new IndexOutOfBoundsException("readerIndex(" + readerIndex + ") + length(" + n
                    + ") exceeds writerIndex(" + writerIndex + ")");
        }
        readerIndex += n;
        return ByteBuffer.wrap(data, readerIndex - n, n);
    }
}

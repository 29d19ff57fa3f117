/*
 * Stand-in of Minecraft 1.20.1's FriendlyByteBuf, for running the mod here without the game.
 */
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A netty buffer with the game's encodings: var-ints, length-limited UTF-8 strings, UUIDs, enums
 * by ordinal, byte arrays. As in the game it wraps another ByteBuf and passes every ByteBuf
 * method on to it (methods that return the wrapped buffer itself return this one instead).
 */
public class FriendlyByteBuf extends ByteBuf {
    private final ByteBuf source;

    /** A buffer reading from and writing to {@code source}. */
    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    /** writeVarInt: 7 bits a byte, low bits first, the top bit set on every byte but the last. */
    public FriendlyByteBuf m_130130_(int value) {
        while ((value & -128) != 0) {
            writeByte(value & 127 | 128);
            value >>>= 7;
        }
        writeByte(value);
        return this;
    }

    /** readVarInt: reads what writeVarInt wrote; more than 5 bytes is an error. */
    public int m_130242_() {
        int value = 0;
        int bytes = 0;
        byte b;
        do {
            b = readByte();
            value |= (b & 127) << bytes++ * 7;
            if (bytes > 5) throw new IllegalArgumentException("VarInt too big");
        } while ((b & 128) == 128);
        return value;
    }

    /** writeUtf: the UTF-8 bytes after their var-int length; longer than {@code maxLength} characters is an error. */
    public FriendlyByteBuf m_130072_(String s, int maxLength) {
        if (s.length() > maxLength) {
            throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
        }
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        int maxBytes = maxLength * 3;
        if (bytes.length > maxBytes) {
            throw new IllegalArgumentException("String too big (was " + bytes.length + " bytes encoded, max " + maxBytes + ")");
        }
        m_130130_(bytes.length);
        writeBytes(bytes);
        return this;
    }

    /** readUtf: reads what writeUtf wrote; more than {@code maxLength} characters is an error. */
    public String m_130136_(int maxLength) {
        int maxBytes = maxLength * 3;
        int length = m_130242_();
        if (length > maxBytes) {
            throw new IllegalArgumentException("The received encoded string buffer length is longer than maximum allowed (" + length + " > " + maxBytes + ")");
        }
        if (length < 0) {
            throw new IllegalArgumentException("The received encoded string buffer length is less than zero! Weird string!");
        }
        if (length > readableBytes()) {
            throw new IndexOutOfBoundsException("String of " + length + " bytes, but only " + readableBytes() + " left");
        }
        String s = toString(readerIndex(), length, StandardCharsets.UTF_8);
        readerIndex(readerIndex() + length);
        if (s.length() > maxLength) {
            throw new IllegalArgumentException("The received string length is longer than maximum allowed (" + s.length() + " > " + maxLength + ")");
        }
        return s;
    }

    /** writeUUID: the two halves as longs, most significant first. */
    public FriendlyByteBuf m_130077_(UUID id) {
        writeLong(id.getMostSignificantBits());
        writeLong(id.getLeastSignificantBits());
        return this;
    }

    /** readUUID: reads what writeUUID wrote. */
    public UUID m_130259_() {
        return new UUID(readLong(), readLong());
    }

    /** writeByteArray: the bytes after their var-int length. */
    public FriendlyByteBuf m_130087_(byte[] bytes) {
        m_130130_(bytes.length);
        writeBytes(bytes);
        return this;
    }

    /** readByteArray: reads what writeByteArray wrote; more than {@code maxSize} bytes is an error. */
    public byte[] m_130101_(int maxSize) {
        int size = m_130242_();
        if (size > maxSize || size < 0) {
            throw new IllegalArgumentException("ByteArray with size " + size + " is bigger than allowed " + maxSize);
        }
        byte[] bytes = new byte[size];
        readBytes(bytes);
        return bytes;
    }

    /** writeEnum: the constant's ordinal as a var-int. */
    public FriendlyByteBuf m_130068_(Enum<?> value) {
        return m_130130_(value.ordinal());
    }

    /** readEnum: the constant of {@code type} with the ordinal read; an unknown ordinal is an error. */
    public <T extends Enum<T>> T m_130066_(Class<T> type) {
        T[] values = type.getEnumConstants();
        int ordinal = m_130242_();
        if (ordinal < 0 || ordinal >= values.length) {
            throw new IllegalArgumentException("No " + type.getSimpleName() + " with ordinal " + ordinal);
        }
        return values[ordinal];
    }

    /** This buffer in place of the wrapped one, so calls chain on the FriendlyByteBuf. */
    private ByteBuf self(ByteBuf result) {
        return result == source ? this : result;
    }

    // ---- ByteBuf, passed on to the wrapped buffer ----

    /** Delegates to the wrapped buffer. */
    @Override
    public boolean equals(Object a0) {
        return source.equals(a0);
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public boolean getBoolean(int a0) {
        return source.getBoolean(a0);
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public boolean hasArray() {
        return source.hasArray();
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public boolean hasMemoryAddress() {
        return source.hasMemoryAddress();
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public boolean isDirect() {
        return source.isDirect();
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public boolean isReadOnly() {
        return source.isReadOnly();
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public boolean isReadable() {
        return source.isReadable();
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public boolean isReadable(int a0) {
        return source.isReadable(a0);
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public boolean isWritable() {
        return source.isWritable();
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public boolean isWritable(int a0) {
        return source.isWritable(a0);
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public boolean readBoolean() {
        return source.readBoolean();
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public byte getByte(int a0) {
        return source.getByte(a0);
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public byte readByte() {
        return source.readByte();
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public byte[] array() {
        return source.array();
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public char getChar(int a0) {
        return source.getChar(a0);
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public char readChar() {
        return source.readChar();
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public double getDouble(int a0) {
        return source.getDouble(a0);
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public double readDouble() {
        return source.readDouble();
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public float getFloat(int a0) {
        return source.getFloat(a0);
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public float readFloat() {
        return source.readFloat();
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public int arrayOffset() {
        return source.arrayOffset();
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public int bytesBefore(byte a0) {
        return source.bytesBefore(a0);
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public int bytesBefore(int a0, byte a1) {
        return source.bytesBefore(a0, a1);
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public int bytesBefore(int a0, int a1, byte a2) {
        return source.bytesBefore(a0, a1, a2);
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public int capacity() {
        return source.capacity();
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public int compareTo(ByteBuf a0) {
        return source.compareTo(a0);
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public int ensureWritable(int a0, boolean a1) {
        return source.ensureWritable(a0, a1);
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public int forEachByte(int a0, int a1, io.netty.util.ByteProcessor a2) {
        return source.forEachByte(a0, a1, a2);
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public int forEachByte(io.netty.util.ByteProcessor a0) {
        return source.forEachByte(a0);
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public int forEachByteDesc(int a0, int a1, io.netty.util.ByteProcessor a2) {
        return source.forEachByteDesc(a0, a1, a2);
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public int forEachByteDesc(io.netty.util.ByteProcessor a0) {
        return source.forEachByteDesc(a0);
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public int getBytes(int a0, java.nio.channels.FileChannel a1, long a2, int a3) throws java.io.IOException {
        return source.getBytes(a0, a1, a2, a3);
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public int getBytes(int a0, java.nio.channels.GatheringByteChannel a1, int a2) throws java.io.IOException {
        return source.getBytes(a0, a1, a2);
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public int getInt(int a0) {
        return source.getInt(a0);
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public int getIntLE(int a0) {
        return source.getIntLE(a0);
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public int getMedium(int a0) {
        return source.getMedium(a0);
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public int getMediumLE(int a0) {
        return source.getMediumLE(a0);
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public int getUnsignedMedium(int a0) {
        return source.getUnsignedMedium(a0);
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public int getUnsignedMediumLE(int a0) {
        return source.getUnsignedMediumLE(a0);
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public int getUnsignedShort(int a0) {
        return source.getUnsignedShort(a0);
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public int getUnsignedShortLE(int a0) {
        return source.getUnsignedShortLE(a0);
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public int hashCode() {
        return source.hashCode();
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public int indexOf(int a0, int a1, byte a2) {
        return source.indexOf(a0, a1, a2);
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public int maxCapacity() {
        return source.maxCapacity();
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public int maxWritableBytes() {
        return source.maxWritableBytes();
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public int nioBufferCount() {
        return source.nioBufferCount();
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public int readBytes(java.nio.channels.FileChannel a0, long a1, int a2) throws java.io.IOException {
        return source.readBytes(a0, a1, a2);
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public int readBytes(java.nio.channels.GatheringByteChannel a0, int a1) throws java.io.IOException {
        return source.readBytes(a0, a1);
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public int readInt() {
        return source.readInt();
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public int readIntLE() {
        return source.readIntLE();
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public int readMedium() {
        return source.readMedium();
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public int readMediumLE() {
        return source.readMediumLE();
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public int readUnsignedMedium() {
        return source.readUnsignedMedium();
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public int readUnsignedMediumLE() {
        return source.readUnsignedMediumLE();
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public int readUnsignedShort() {
        return source.readUnsignedShort();
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public int readUnsignedShortLE() {
        return source.readUnsignedShortLE();
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public int readableBytes() {
        return source.readableBytes();
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public int readerIndex() {
        return source.readerIndex();
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public int setBytes(int a0, java.io.InputStream a1, int a2) throws java.io.IOException {
        return source.setBytes(a0, a1, a2);
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public int setBytes(int a0, java.nio.channels.FileChannel a1, long a2, int a3) throws java.io.IOException {
        return source.setBytes(a0, a1, a2, a3);
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public int setBytes(int a0, java.nio.channels.ScatteringByteChannel a1, int a2) throws java.io.IOException {
        return source.setBytes(a0, a1, a2);
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public int setCharSequence(int a0, CharSequence a1, java.nio.charset.Charset a2) {
        return source.setCharSequence(a0, a1, a2);
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public int writableBytes() {
        return source.writableBytes();
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public int writeBytes(java.io.InputStream a0, int a1) throws java.io.IOException {
        return source.writeBytes(a0, a1);
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public int writeBytes(java.nio.channels.FileChannel a0, long a1, int a2) throws java.io.IOException {
        return source.writeBytes(a0, a1, a2);
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public int writeBytes(java.nio.channels.ScatteringByteChannel a0, int a1) throws java.io.IOException {
        return source.writeBytes(a0, a1);
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public int writeCharSequence(CharSequence a0, java.nio.charset.Charset a1) {
        return source.writeCharSequence(a0, a1);
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public int writerIndex() {
        return source.writerIndex();
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf asReadOnly() {
        return self(source.asReadOnly());
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf capacity(int a0) {
        return self(source.capacity(a0));
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf clear() {
        return self(source.clear());
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf copy() {
        return self(source.copy());
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf copy(int a0, int a1) {
        return self(source.copy(a0, a1));
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf discardReadBytes() {
        return self(source.discardReadBytes());
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf discardSomeReadBytes() {
        return self(source.discardSomeReadBytes());
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf duplicate() {
        return self(source.duplicate());
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf ensureWritable(int a0) {
        return self(source.ensureWritable(a0));
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf getBytes(int a0, byte[] a1) {
        return self(source.getBytes(a0, a1));
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf getBytes(int a0, byte[] a1, int a2, int a3) {
        return self(source.getBytes(a0, a1, a2, a3));
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf getBytes(int a0, ByteBuf a1) {
        return self(source.getBytes(a0, a1));
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf getBytes(int a0, ByteBuf a1, int a2) {
        return self(source.getBytes(a0, a1, a2));
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf getBytes(int a0, ByteBuf a1, int a2, int a3) {
        return self(source.getBytes(a0, a1, a2, a3));
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf getBytes(int a0, java.io.OutputStream a1, int a2) throws java.io.IOException {
        return self(source.getBytes(a0, a1, a2));
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf getBytes(int a0, java.nio.ByteBuffer a1) {
        return self(source.getBytes(a0, a1));
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf markReaderIndex() {
        return self(source.markReaderIndex());
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf markWriterIndex() {
        return self(source.markWriterIndex());
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf order(java.nio.ByteOrder a0) {
        return self(source.order(a0));
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf readBytes(byte[] a0) {
        return self(source.readBytes(a0));
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf readBytes(byte[] a0, int a1, int a2) {
        return self(source.readBytes(a0, a1, a2));
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf readBytes(int a0) {
        return self(source.readBytes(a0));
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf readBytes(ByteBuf a0) {
        return self(source.readBytes(a0));
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf readBytes(ByteBuf a0, int a1) {
        return self(source.readBytes(a0, a1));
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf readBytes(ByteBuf a0, int a1, int a2) {
        return self(source.readBytes(a0, a1, a2));
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf readBytes(java.io.OutputStream a0, int a1) throws java.io.IOException {
        return self(source.readBytes(a0, a1));
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf readBytes(java.nio.ByteBuffer a0) {
        return self(source.readBytes(a0));
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf readRetainedSlice(int a0) {
        return self(source.readRetainedSlice(a0));
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf readSlice(int a0) {
        return self(source.readSlice(a0));
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf readerIndex(int a0) {
        return self(source.readerIndex(a0));
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf resetReaderIndex() {
        return self(source.resetReaderIndex());
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf resetWriterIndex() {
        return self(source.resetWriterIndex());
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf retain() {
        return self(source.retain());
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf retain(int a0) {
        return self(source.retain(a0));
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf retainedDuplicate() {
        return self(source.retainedDuplicate());
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf retainedSlice() {
        return self(source.retainedSlice());
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf retainedSlice(int a0, int a1) {
        return self(source.retainedSlice(a0, a1));
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf setBoolean(int a0, boolean a1) {
        return self(source.setBoolean(a0, a1));
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf setByte(int a0, int a1) {
        return self(source.setByte(a0, a1));
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf setBytes(int a0, byte[] a1) {
        return self(source.setBytes(a0, a1));
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf setBytes(int a0, byte[] a1, int a2, int a3) {
        return self(source.setBytes(a0, a1, a2, a3));
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf setBytes(int a0, ByteBuf a1) {
        return self(source.setBytes(a0, a1));
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf setBytes(int a0, ByteBuf a1, int a2) {
        return self(source.setBytes(a0, a1, a2));
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf setBytes(int a0, ByteBuf a1, int a2, int a3) {
        return self(source.setBytes(a0, a1, a2, a3));
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf setBytes(int a0, java.nio.ByteBuffer a1) {
        return self(source.setBytes(a0, a1));
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf setChar(int a0, int a1) {
        return self(source.setChar(a0, a1));
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf setDouble(int a0, double a1) {
        return self(source.setDouble(a0, a1));
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf setFloat(int a0, float a1) {
        return self(source.setFloat(a0, a1));
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf setIndex(int a0, int a1) {
        return self(source.setIndex(a0, a1));
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf setInt(int a0, int a1) {
        return self(source.setInt(a0, a1));
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf setIntLE(int a0, int a1) {
        return self(source.setIntLE(a0, a1));
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf setLong(int a0, long a1) {
        return self(source.setLong(a0, a1));
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf setLongLE(int a0, long a1) {
        return self(source.setLongLE(a0, a1));
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf setMedium(int a0, int a1) {
        return self(source.setMedium(a0, a1));
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf setMediumLE(int a0, int a1) {
        return self(source.setMediumLE(a0, a1));
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf setShort(int a0, int a1) {
        return self(source.setShort(a0, a1));
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf setShortLE(int a0, int a1) {
        return self(source.setShortLE(a0, a1));
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf setZero(int a0, int a1) {
        return self(source.setZero(a0, a1));
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf skipBytes(int a0) {
        return self(source.skipBytes(a0));
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf slice() {
        return self(source.slice());
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf slice(int a0, int a1) {
        return self(source.slice(a0, a1));
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf touch() {
        return self(source.touch());
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf touch(Object a0) {
        return self(source.touch(a0));
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf unwrap() {
        return self(source.unwrap());
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf writeBoolean(boolean a0) {
        return self(source.writeBoolean(a0));
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf writeByte(int a0) {
        return self(source.writeByte(a0));
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf writeBytes(byte[] a0) {
        return self(source.writeBytes(a0));
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf writeBytes(byte[] a0, int a1, int a2) {
        return self(source.writeBytes(a0, a1, a2));
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf writeBytes(ByteBuf a0) {
        return self(source.writeBytes(a0));
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf writeBytes(ByteBuf a0, int a1) {
        return self(source.writeBytes(a0, a1));
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf writeBytes(ByteBuf a0, int a1, int a2) {
        return self(source.writeBytes(a0, a1, a2));
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf writeBytes(java.nio.ByteBuffer a0) {
        return self(source.writeBytes(a0));
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf writeChar(int a0) {
        return self(source.writeChar(a0));
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf writeDouble(double a0) {
        return self(source.writeDouble(a0));
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf writeFloat(float a0) {
        return self(source.writeFloat(a0));
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf writeInt(int a0) {
        return self(source.writeInt(a0));
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf writeIntLE(int a0) {
        return self(source.writeIntLE(a0));
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf writeLong(long a0) {
        return self(source.writeLong(a0));
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf writeLongLE(long a0) {
        return self(source.writeLongLE(a0));
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf writeMedium(int a0) {
        return self(source.writeMedium(a0));
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf writeMediumLE(int a0) {
        return self(source.writeMediumLE(a0));
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf writeShort(int a0) {
        return self(source.writeShort(a0));
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf writeShortLE(int a0) {
        return self(source.writeShortLE(a0));
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf writeZero(int a0) {
        return self(source.writeZero(a0));
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBuf writerIndex(int a0) {
        return self(source.writerIndex(a0));
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public ByteBufAllocator alloc() {
        return source.alloc();
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public CharSequence getCharSequence(int a0, int a1, java.nio.charset.Charset a2) {
        return source.getCharSequence(a0, a1, a2);
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public CharSequence readCharSequence(int a0, java.nio.charset.Charset a1) {
        return source.readCharSequence(a0, a1);
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public String toString() {
        return source.toString();
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public String toString(int a0, int a1, java.nio.charset.Charset a2) {
        return source.toString(a0, a1, a2);
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public String toString(java.nio.charset.Charset a0) {
        return source.toString(a0);
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public java.nio.ByteBuffer internalNioBuffer(int a0, int a1) {
        return source.internalNioBuffer(a0, a1);
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public java.nio.ByteBuffer nioBuffer() {
        return source.nioBuffer();
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public java.nio.ByteBuffer nioBuffer(int a0, int a1) {
        return source.nioBuffer(a0, a1);
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public java.nio.ByteBuffer[] nioBuffers() {
        return source.nioBuffers();
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public java.nio.ByteBuffer[] nioBuffers(int a0, int a1) {
        return source.nioBuffers(a0, a1);
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public java.nio.ByteOrder order() {
        return source.order();
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public long getLong(int a0) {
        return source.getLong(a0);
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public long getLongLE(int a0) {
        return source.getLongLE(a0);
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public long getUnsignedInt(int a0) {
        return source.getUnsignedInt(a0);
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public long getUnsignedIntLE(int a0) {
        return source.getUnsignedIntLE(a0);
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public long memoryAddress() {
        return source.memoryAddress();
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public long readLong() {
        return source.readLong();
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public long readLongLE() {
        return source.readLongLE();
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public long readUnsignedInt() {
        return source.readUnsignedInt();
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public long readUnsignedIntLE() {
        return source.readUnsignedIntLE();
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public short getShort(int a0) {
        return source.getShort(a0);
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public short getShortLE(int a0) {
        return source.getShortLE(a0);
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public short getUnsignedByte(int a0) {
        return source.getUnsignedByte(a0);
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public short readShort() {
        return source.readShort();
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public short readShortLE() {
        return source.readShortLE();
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public short readUnsignedByte() {
        return source.readUnsignedByte();
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public int refCnt() {
        return source.refCnt();
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public boolean release() {
        return source.release();
    }

    /** Delegates to the wrapped buffer. */
    @Override
    public boolean release(int a0) {
        return source.release(a0);
    }
}

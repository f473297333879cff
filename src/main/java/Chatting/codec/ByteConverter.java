/*
 * Converts Java primitives to and from byte arrays in big-endian (most significant byte first) or
 * little-endian order, and adds helpers that widen signed values to their unsigned range and that
 * write a string as UTF-16LE. Encoders allocate a fresh array and fill it by shifting the value
 * right 8 bits per byte and casting, which keeps only the low 8 bits. Decoders mask each byte with
 * 255 to undo sign extension before shifting it into place, and read either from index 0 or from a
 * caller-supplied offset. None of them check bounds, so an array that is too short throws
 * ArrayIndexOutOfBoundsException. Floating-point values travel as their IEEE 754 bit patterns.
 */
package Chatting.codec;

import java.io.IOException;

public final class ByteConverter
{
    /*
     *	Primitive Type--->Byte	
     */
	//BigEndian 방식의 바이트 배열로 변환한다
    private static byte[] toBytesBE(short value)
    {
    	// Example: 0x1234 becomes {0x12, 0x34}; the sign bits brought in by the arithmetic shift
    	// are dropped by the byte cast.
    	byte b[] = new byte[2];
        b[0] = (byte)(value >> 8);
        b[1] = (byte)value;
        return b;
    }

    private static byte[] toBytesBE(char value)
    {
    	byte b[] = new byte[2];
        b[0] = (byte)(value >> 8);
        b[1] = (byte)value;
        return b;
    }

    public static byte[] toBytesBE(int value)
    {
    	byte b[] = new byte[4];
        // >>> and >> give the same byte here because the cast keeps only the low 8 bits;
        // 0x12345678 becomes {0x12, 0x34, 0x56, 0x78}.
        b[0] = (byte)(value >>> 24);
        b[1] = (byte)(value >> 16);
        b[2] = (byte)(value >> 8);
        b[3] = (byte)value;
        return b;
    }

    public static byte[] toBytesBE(long value)
    {
    	byte b[] = new byte[8];
        // Element i holds bits 63-8i down to 56-8i, so element 0 is the most significant byte.
        b[0] = (byte)(value >> 56 & 255L);
        b[1] = (byte)(value >> 48 & 255L);
        b[2] = (byte)(value >> 40 & 255L);
        b[3] = (byte)(value >> 32 & 255L);
        b[4] = (byte)(value >> 24 & 255L);
        b[5] = (byte)(value >> 16 & 255L);
        b[6] = (byte)(value >> 8 & 255L);
        b[7] = (byte)(value & 255L);
        return b;
    }

    
    //LittleEndian 방식의 바이트 배열로 변환한다
    private static byte[] toBytesLE(short value)
    {
    	byte b[] = new byte[2];
        // Low byte first: 0x1234 becomes {0x34, 0x12}.
        b[0] = (byte)value;
        b[1] = (byte)(value >> 8);
        return b;
    }

    private static byte[] toBytesLE(char value)
    {
    	byte b[] = new byte[2];
        b[0] = (byte)value;
        b[1] = (byte)(value >> 8);
        return b;
    }
   
    private static byte[] toBytesLE(int value)
    {
    	byte b[] = new byte[4];
        b[0] = (byte)value;
        b[1] = (byte)(value >> 8);
        b[2] = (byte)(value >> 16);
        b[3] = (byte)(value >> 24);
        return b;
    }
 
    private static byte[] toBytes24BE(int value)
    {
    	byte b[] = new byte[4];
        // Only the low 24 bits are encoded, most significant first: 0x123456 gives 0x12, 0x34,
        // 0x56 in b[0..2], and any higher bits are discarded.
        b[0] = (byte)(value >> 16);
        b[1] = (byte)(value >> 8);
        b[2] = (byte)value;
        return b;
    }

    private static byte[] toBytesLE(long value)
    {
    	byte b[] = new byte[8];
        b[0] = (byte)value;
        b[1] = (byte)(value >> 8);
        b[2] = (byte)(value >> 16);
        b[3] = (byte)(value >> 24);
        b[4] = (byte)(value >> 32);
        b[5] = (byte)(value >> 40);
        b[6] = (byte)(value >> 48);
        b[7] = (byte)(value >> 56);
        return b;
    }

    private static byte[] toBytesBE(float value)
    {
    	// floatToIntBits maps every NaN to one canonical pattern, so NaN payloads are not kept;
    	// 1.0f gives 0x3F800000, which becomes {0x3F, 0x80, 0, 0}.
    	int bits = Float.floatToIntBits(value);
    	byte b[] = new byte[4];
        b[0] = (byte)(bits >>> 24);
        b[1] = (byte)(bits >> 16);
        b[2] = (byte)(bits >> 8);
        b[3] = (byte)bits;
        return b;
    }

    private static byte[] toBytesBE(double value)
    {
    	// doubleToLongBits also makes NaN canonical; 1.0 becomes 0x3FF0000000000000, whose first
    	// byte is 0x3F.
    	long bits = Double.doubleToLongBits(value);
    	byte b[] = new byte[8];
        b[0] = (byte)(bits >> 56 & 255L);
        b[1] = (byte)(bits >> 48 & 255L);
        b[2] = (byte)(bits >> 40 & 255L);
        b[3] = (byte)(bits >> 32 & 255L);
        b[4] = (byte)(bits >> 24 & 255L);
        b[5] = (byte)(bits >> 16 & 255L);
        b[6] = (byte)(bits >> 8 & 255L);
        b[7] = (byte)(bits & 255L);
        return b;
    }
    
    
    /*
     *	Byte--->Primitive Type	
     */
    private static short readShortBE(byte readBuf[], int off)
    {
        // Masking with 255 turns a negative byte such as 0xFF into 255 before the shift, and the
        // final cast restores the sign, so {0xFF, 0xFE} reads as -2.
        return (short)((readBuf[off] & 255) << 8 | (readBuf[off + 1] & 255) << 0);
    }

    private static int readUnsignedShortBE(byte readBuf[], int off)
    {
        // Same bits as readShortBE, but the result is left as an int, so {0xFF, 0xFE} gives 65534
        // instead of -2.
        return (readBuf[off] & 255) << 8 | (readBuf[off + 1] & 255) << 0;
    }

    private static char readCharBE(byte readBuf[], int off)
    {
        // char is unsigned, so the result ranges from 0 to 65535 with no sign handling.
        return (char)((readBuf[off] & 255) << 8 | (readBuf[off + 1] & 255) << 0);
    }

    public static int readIntBE(byte readBuf[], int off)
    {
        // The top byte is not masked because its sign extension is shifted out past bit 31; {0x80,
        // 0, 0, 1} gives 0x80000001, a negative int. Needs off+3 to be inside the array.
        return readBuf[off] << 24 | (readBuf[off + 1] & 255) << 16 | (readBuf[off + 2] & 255) << 8 | (readBuf[off + 3] & 255) << 0;
    }

    public static long readLongBE(byte readBuf[], int off)
    {
        // Each byte is widened to long and masked before shifting; without the mask a negative
        // byte would set every bit above it.
        return ((long)readBuf[off] & 255L) << 56 | ((long)readBuf[off + 1] & 255L) << 48 | ((long)readBuf[off + 2] & 255L) << 40 | ((long)readBuf[off + 3] & 255L) << 32 | ((long)readBuf[off + 4] & 255L) << 24 | ((long)readBuf[off + 5] & 255L) << 16 | ((long)readBuf[off + 6] & 255L) << 8 | (long)readBuf[off + 7] & 255L;
    }

    private static float readFloatBE(byte readBuf[], int off)
        throws IOException
    {
        // Rebuilds the int bit pattern the same way readIntBE does, then reinterprets it, so
        // {0x3F, 0x80, 0, 0} yields 1.0f.
        return Float.intBitsToFloat(readBuf[off] << 24 | (readBuf[off + 1] & 255) << 16 | (readBuf[off + 2] & 255) << 8 | (readBuf[off + 3] & 255) << 0);
    }

    private static double readDoubleBE(byte readBuf[], int off)
        throws IOException
    {
        return Double.longBitsToDouble(((long)readBuf[off] & 255L) << 56 | ((long)readBuf[off + 1] & 255L) << 48 | ((long)readBuf[off + 2] & 255L) << 40 | ((long)readBuf[off + 3] & 255L) << 32 | ((long)readBuf[off + 4] & 255L) << 24 | ((long)readBuf[off + 5] & 255L) << 16 | ((long)readBuf[off + 6] & 255L) << 8 | (long)readBuf[off + 7] & 255L);
    }

    private static short readShortBE(byte readBuf[])
    {
        return (short)((readBuf[0] & 255) << 8 | (readBuf[1] & 255) << 0);
    }

    private static char readCharBE(byte readBuf[])
    {
        return (char)((readBuf[0] & 255) << 8 | (readBuf[1] & 255) << 0);
    }

    public static int readIntBE(byte readBuf[])
    {
        // Offset-free form of readIntBE that reads bytes 0 to 3.
        return readBuf[0] << 24 | (readBuf[1] & 255) << 16 | (readBuf[2] & 255) << 8 | (readBuf[3] & 255) << 0;
    }

    public static long readLongBE(byte readBuf[])
    {
        return ((long)readBuf[0] & 255L) << 56 | ((long)readBuf[1] & 255L) << 48 | ((long)readBuf[2] & 255L) << 40 | ((long)readBuf[3] & 255L) << 32 | ((long)readBuf[4] & 255L) << 24 | ((long)readBuf[5] & 255L) << 16 | ((long)readBuf[6] & 255L) << 8 | (long)readBuf[7] & 255L;
    }

    private static float readFloatBE(byte readBuf[])
        throws IOException
    {
        return Float.intBitsToFloat(readBuf[0] << 24 | (readBuf[1] & 255) << 16 | (readBuf[2] & 255) << 8 | (readBuf[3] & 255) << 0);
    }

    private static double readDoubleBE(byte readBuf[])
        throws IOException
    {
        return Double.longBitsToDouble(((long)readBuf[0] & 255L) << 56 | ((long)readBuf[1] & 255L) << 48 | ((long)readBuf[2] & 255L) << 40 | ((long)readBuf[3] & 255L) << 32 | ((long)readBuf[4] & 255L) << 24 | ((long)readBuf[5] & 255L) << 16 | ((long)readBuf[6] & 255L) << 8 | (long)readBuf[7] & 255L);
    }

    private static short readShortLE(byte readBuf[], int off)
    {
        return (short)((readBuf[off] & 255) << 0 | (readBuf[off + 1] & 255) << 8);
    }

    private static int readUnsignedShortLE(byte readBuf[], int off)
    {
        return (readBuf[off] & 255) << 0 | (readBuf[off + 1] & 255) << 8;
    }

    private static int readInt24LE(byte readBuf[], int off)
    {
        // The loop variable j is the bit position and j/8 is the byte index, so j = 0, 8, 16 reads
        // off, off+1, off+2. Bit 23 is not sign-extended, so {0xFF, 0xFF, 0xFF} gives 16777215 and
        // the result is never negative.
        int i = 0;
        for(int j = 0; j < 24; j += 8)
            i |= (readBuf[off + j / 8] & 255) << j;

        return i;
    }

    private static int readIntLE(byte readBuf[], int off)
    {
        int i = 0;
        // There are four iterations, and the byte at off+3 lands in bits 24 to 31, so its high bit
        // becomes the int's sign: {1, 0, 0, 0x80} gives 0x80000001.
        for(int j = 0; j < 32; j += 8)
            i |= (readBuf[off + j / 8] & 255) << j;

        return i;
    }

    private static long readUnsignedIntLE(byte readBuf[], int off)
    {
        long l = 0L;
        // The masked byte is widened to long before the shift, so a high byte of 0x80 lands at bit
        // 31 without making the result negative; results range from 0 to 4294967295.
        for(int i = 0; i < 32; i += 8)
            l |= (long)(readBuf[off + i / 8] & 255) << i;

        return l;
    }

    private static long readLongLE(byte readBuf[], int off)
    {
        long l = 0L;
        // The cast to long before the shift matters once i reaches 32: an int shift uses only the
        // low 5 bits of its count, so << 32 on an int would shift by 0.
        for(int i = 0; i < 64; i += 8)
            l |= (long)(readBuf[off + i / 8] & 255) << i;

        return l;
    }

    private static double readDoubleLE(byte readBuf[], int off)
    {
        long l = 0L;
        for(int i = 0; i < 64; i += 8)
            l |= (long)(readBuf[off + i / 8] & 255) << i;

        // Builds the same little-endian long as readLongLE, then reinterprets its bits as a
        // double.
        return Double.longBitsToDouble(l);
    }

    private static float readFloatLE(byte readBuf[], int off)
    {
        int i = 0;
        for(int j = 0; j < 32; j += 8)
            i |= (readBuf[off + j / 8] & 255) << j;

        return Float.intBitsToFloat(i);
    }

    private static short readShortLE(byte readBuf[])
    {
        return (short)((readBuf[0] & 255) << 0 | (readBuf[1] & 255) << 8);
    }

    public static int readIntLE(byte readBuf[])
    {
        int i = 0;
        // Reads bytes 0 to 3 low byte first, so {0x78, 0x56, 0x34, 0x12} gives 0x12345678.
        for(int j = 0; j < 32; j += 8)
            i |= (readBuf[j / 8] & 255) << j;

        return i;
    }

    private static long readLongLE(byte readBuf[])
    {
        long l = 0L;
        for(int i = 0; i < 64; i += 8)
            l |= (long)(readBuf[i / 8] & 255) << i;

        return l;
    }

    private static double readDoubleLE(byte readBuf[])
    {
        long l = 0L;
        for(int i = 0; i < 64; i += 8)
            l |= (long)(readBuf[i / 8] & 255) << i;

        return Double.longBitsToDouble(l);
    }

    private static float readFloatLE(byte readBuf[])
    {
        int i = 0;
        for(int j = 0; j < 32; j += 8)
            i |= (readBuf[j / 8] & 255) << j;

        return Float.intBitsToFloat(i);
    }

    private static short unsignedByte(byte b)
    {
        // -1 (0xFF) becomes 255; the result is a short because 255 does not fit in a signed byte.
        return (short)(b & 255);
    }

    private static int unsignedShort(short s)
    {
        // (short)-1 becomes 65535.
        return s & 65535;
    }

    private static long unsignedInt(int i)
    {
        // The long mask keeps the sign bit as ordinary data: -1 becomes 4294967295.
        return (long)i & 0xffffffffL;
    }
    
    private static void writeUtf16String(String string, byte buffer[], boolean terminate)
    {
        // Each UTF-16 code unit is written low byte first at index i*2, so 'A' (0x41) becomes
        // 0x41, 0x00, and a surrogate pair is copied as two units. The buffer must hold 2*length
        // bytes, plus 2 more when terminate is true, or an ArrayIndexOutOfBoundsException is
        // thrown partway through.
        for(int i = 0; i < string.length(); i++)
        {
            char c = string.charAt(i);
            buffer[i * 2] = (byte)c;
            buffer[i * 2 + 1] = (byte)(c >> 8);
        }

        // the terminator goes right after the last character
        if(terminate)
        {
            buffer[string.length() * 2] = 0;
            buffer[string.length() * 2 + 1] = 0;
        }
    }
}

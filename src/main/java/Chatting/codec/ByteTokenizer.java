package Chatting.codec;

import java.io.IOException;
import java.util.Vector;

/**
 * Splits a string on a delimiter into tokens, and converts between primitive
 * values and big- or little-endian byte arrays.
 */
public class ByteTokenizer{
    
    /**
     * Tokens from the last split. This stays null with the no-argument constructor, so hasMore and
     * next then throw NullPointerException.
     */
    private Vector tokens;
    private String fallback;
    private String label;
    /**
     * Position of the last token returned by next; -1 before the first call.
     */
    private int index;
    
    
    public ByteTokenizer() {
    	//空构造方法
    }
    
    /**
     * Constructs a {@link ByteTokenizer} holding the tokens of the given text.
     */
    public ByteTokenizer(final String textString, final String delimString) {
        // The text is trimmed first and the delimiter is matched as a literal string, not a
        // regular expression.
        split(textString, delimString);            
    }


    /**
     * Gets whether there are more tokens.
     * @return true if has more tokens left.
     */
    public final boolean hasMore() {
        // Direction is ascending.
        boolean result = false;
        // There are more tokens while the slot after index exists. For example, with 3 tokens and
        // index 1, one is left.
        if (tokens.size() > index+1) {
            result = true;
        }
        return (result);
    }
    /**
     * Gets the next token.
     * @return The next token, or an empty string if none is left.
     */
    public final String next() {
    	String val;
		if (hasMore()) {
			val = (String) tokens.get(++index);
		} else {
			// When exhausted, returns "" rather than null, which cannot be told apart from an
			// empty token.
			val = fallback;
		}
		return (val);
    }
	
    private String tokenAt(final int index) {
		// Past the end gives the fallback; a negative index throws ArrayIndexOutOfBoundsException
		// from Vector.
		if (index >= tokens.size()) {
			return fallback;
		} else {
			return (String) tokens.get(index);
		}
	}

    /*
     * Split the given string into tokens and reset the read position.
     */
	private void split(final String text, final String delimString) {
		int index = 0, lastIndex = 0, delimiterSize;
		String text2 = text.trim();
		fallback = "";
		this.index = -1;
        tokens = new Vector();
	    
		// An empty delimiter must return here: indexOf("") matches at lastIndex and lastIndex
		// would never advance, so the loop would not end.
		if (text2.equals("") == true || delimString.length() == 0) {
			return;
		}

	    // Walk through delimiter locations to identify strings
	    delimiterSize = delimString.length();
	    while (index != -1) {
	        index = text2.indexOf (delimString, lastIndex);
	        if (index != -1) {
	             // Adjacent or leading delimiters give empty tokens: ",a,,b" on "," gives "", "a",
	             // "", "b".
	             if (index == lastIndex) {
	            	 tokens.add("");
	            } else {
	            	 tokens.add(text2.substring (lastIndex, index));
	            }
	        } else {
	        	 // A trailing delimiter adds no empty token: "a," gives just "a".
	        	 if (text2.length() > lastIndex) {
		        	 tokens.add(text2.substring(lastIndex));
		        }
	        	 break;
	        }
	        // Skip the whole delimiter so multi-character delimiters are not matched again inside
	        // themselves.
	        lastIndex = index + delimiterSize;
	    }
    }
    /**
     * Gets the token count.
     */
    private int count() {
    	return (tokens.size());
    }
    /**
     * Converts a short value into a byte array.
     */
    private static byte[] shortToBytes(final short data) {
    	byte[] result = new byte[2];
    	// Big-endian: 0x1234 becomes {0x12, 0x34}. The cast keeps only the low 8 bits, so the
    	// shift kind does not matter.
    	result[0] = (byte)(data >> 8);
    	result[1] = (byte)data;
    	return (result);
    }
    
    /**
     * Converts a char value into a byte array.
     */
    private static byte[] charToBytes(final char data) {
    	byte[] result = new byte[2];
		result[0] = (byte) (data >> 8);
		result[1] = (byte) data;
    	return (result);
    }

    /**
     * Converts an int value into a byte array.
     */
    public static byte[] intToBytes(final int num) {
    	byte[] result = new byte[4];
    	result[0] = (byte)(num >>> 24);
    	result[1] = (byte)(num >> 16);
    	result[2] = (byte)(num >> 8);
    	result[3] = (byte)num;
    	return (result);
    }
    /**
     * Converts a long value into a byte array.
     */
    public static byte[] longToBytes(final long num) {
    	byte[] result = new byte[8];
    	result[0] = (byte)((num >> 56) & 0xff);
    	result[1] = (byte)((num >> 48) & 0xff);
    	result[2] = (byte)((num >> 40) & 0xff);
    	result[3] = (byte)((num >> 32) & 0xff);
    	result[4] = (byte)((num >> 24) & 0xff);
    	result[5] = (byte)((num >> 16) & 0xff);
    	result[6] = (byte)((num >> 8) & 0xff);
    	result[7] = (byte)((num >> 0) & 0xff);
    	return (result);
    }
    
    // little-endian IO
    private static byte[] shortToBytesLE(final short data) {
    	byte[] result = new byte[2];
    	result[0] = (byte)data;
    	result[1] = (byte)(data >> 8);
    	return (result);
    }
    /**
     * Converts a char value into a little-endian byte array.
     */
    private static byte[] charToBytesLE(final char data) {
    	byte[] result = new byte[2];
		result[0] = (byte) data;
		result[1] = (byte) (data >> 8);
    	return (result);
    }
    /**
     * Converts an int value into a little-endian byte array.
     */
    private static byte[] intToBytesLE(final int num) {
    	byte[] result = new byte[4];
    	result[0] = (byte) num;
    	result[1] = (byte)(num >> 8);
    	result[2] = (byte)(num >> 16);
    	result[3] = (byte)(num >> 24);
    	return (result);
    }

    /**
     * Converts a 24-bit value into the first three bytes of a four-byte array.
     */
    private static byte[] intToBytes3(final int num) {
    	// Only the low 24 bits are written, big-endian, into the first three bytes. The fourth
    	// byte stays 0: 0x123456 gives {0x12, 0x34, 0x56, 0x00}.
    	byte[] result = new byte[4];
    	result[0] = (byte)(num >> 16);
    	result[1] = (byte)(num >> 8);
    	result[2] = (byte)num;
    	return (result);
    }
    /**
     * Converts a long value into a little-endian byte array.
     */
    private static byte[] longToBytesLE(final long num) {
    	byte[] result = new byte[8];
    	result[0] = (byte)(num >> 0);
    	result[1] = (byte)(num >> 8);
    	result[2] = (byte)(num >> 16);
    	result[3] = (byte)(num >> 24);
    	result[4] = (byte)(num >> 32);
    	result[5] = (byte)(num >> 40);
    	result[6] = (byte)(num >> 48);
    	result[7] = (byte)(num >> 56);
    	return (result);
    }

    
    /**
     * Converts a float value into a byte array.
     */
    private static byte[] floatToBytes(final float data) {
        // floatToIntBits turns every NaN into one canonical bit pattern, so NaN payloads are not
        // preserved.
        int intNum = Float.floatToIntBits(data);
    	byte[] result = new byte[4];
    	result[0] = (byte)(intNum >>> 24);
    	result[1] = (byte)(intNum >> 16);
    	result[2] = (byte)(intNum >> 8);
    	result[3] = (byte)intNum;
    	return (result);
    }
    /**
     * Converts a double value into a byte array.
     */
    private static byte[] doubleToBytes(final double data) {
    	// doubleToLongBits likewise collapses all NaNs to one bit pattern.
    	long longNum = Double.doubleToLongBits(data);
    	byte[] result = new byte[8];
    	result[0] = (byte)((longNum >> 56) & 0xff);
    	result[1] = (byte)((longNum >> 48) & 0xff);
    	result[2] = (byte)((longNum >> 40) & 0xff);
    	result[3] = (byte)((longNum >> 32) & 0xff);
    	result[4] = (byte)((longNum >> 24) & 0xff);
    	result[5] = (byte)((longNum >> 16) & 0xff);
    	result[6] = (byte)((longNum >> 8) & 0xff);
    	result[7] = (byte)((longNum >> 0) & 0xff);
    	return (result);
    }


    /**
     * Converts a byte array into a short value.
     */
    private static short bytesToShort(final byte[] bytes, final int offset) {
    	// The low byte must be masked or its sign extension would set the high bits. {0x01, 0x80}
    	// gives 384, but unmasked it would give -128.
    	short result = (short)(bytes[offset] << 8);
    	result |= (short)(bytes[offset+1] & 0xff);
    	return (result);
    }
    /**
     * Converts a byte array into an unsigned short value.
     */
    private static int bytesToUnsignedShort(final byte[] bytes, final int offset) {
    	// The result ranges from 0 to 65535; {0xFF, 0xFF} gives 65535, not -1.
    	int result = (bytes[offset] & 0xff) << 8;
    	result |= (bytes[offset+1] & 0xff);
    	return (result);
    }
    /**
     * Converts a byte array into a char value.
     */
    private static char bytesToChar(final byte[] bytes, final int offset) {
    	char result= (char)((bytes[offset] & 0xff) << 8);
    	result |= (char)(bytes[offset+1] & 0xff);
    	return (result);
    }
    
    /**
     * Converts a byte array into an int value.
     */
    public static int bytesToInt(final byte[] bytes, final int offset) {
		int result;
		// The top byte needs no mask because shifting by 24 pushes its sign bits out; {0xFF, 0xFF,
		// 0xFF, 0xFE} gives -2. The array needs four bytes from offset or the read throws.
		result  = ((int)bytes[offset]) << 24;
        result |= ((bytes[offset+1] & 0xff) << 16);
		result |= ((bytes[offset+2] & 0xff) << 8);
		result |= (bytes[offset+3] & 0x000000ff);
		return (result);
	}

    /**
     * Converts a byte array into a long value.
     */
    public static long bytesToLong(final byte[] bytes, final int offset) {
		long result;
		// Each byte is widened and then masked, because a negative byte widened to long would fill
		// every higher bit with ones.
		result  = ((long)bytes[offset] & 0x00000000000000FF) << 56L;
		result |= ((long)bytes[offset+1] & 0x00000000000000FF) << 48L;
		result |= ((long)bytes[offset+2] & 0x00000000000000FF) << 40L;
		result |= ((long)bytes[offset+3] & 0x00000000000000FF) << 32L;
		result |= ((long)bytes[offset+4] & 0x00000000000000FF) << 24L;
		result |= ((long)bytes[offset+5] & 0x00000000000000FF) << 16L;
		result |= ((long)bytes[offset+6] & 0x00000000000000FF) << 8L;
		result |= ((long)bytes[offset+7] & 0x00000000000000FF);
		return (result);
	}

    /**
     * Converts a byte array into a float value.
     */
    private static float bytesToFloat(final byte[] bytes, final int offset) throws IOException {
		int result;
		result  = ((int)bytes[offset]) << 24;
        result |= ((bytes[offset+1] & 0xff) << 16);
		result |= ((bytes[offset+2] & 0xff) << 8);
		result |= (bytes[offset+3] & 0x000000ff);
		return (Float.intBitsToFloat(result));
	}
    /**
     * Converts a byte array into a double value.
     */
    private static double bytesToDouble(final byte[] bytes, final int offset) throws IOException {
		long result;
		result  = ((long)bytes[offset] & 0x00000000000000FF) << 56L;
		result |= ((long)bytes[offset+1] & 0x00000000000000FF) << 48L;
		result |= ((long)bytes[offset+2] & 0x00000000000000FF) << 40L;
		result |= ((long)bytes[offset+3] & 0x00000000000000FF) << 32L;
		result |= ((long)bytes[offset+4] & 0x00000000000000FF) << 24L;
		result |= ((long)bytes[offset+5] & 0x00000000000000FF) << 16L;
		result |= ((long)bytes[offset+6] & 0x00000000000000FF) << 8L;
		result |= ((long)bytes[offset+7] & 0x00000000000000FF);
		return (Double.longBitsToDouble(result));
	}

    private static short bytesToShort(final byte[] bytes) {
    	short result = (short)(bytes[0] << 8);
    	result |= (short)(bytes[1] & 0xff);
    	return (result);
    }
    private static char bytesToChar(final byte[] bytes) {
    	char result= (char)((bytes[0] & 0xff) << 8);
    	result |= (char)(bytes[1] & 0xff);
    	return (result);
    }
    public static int bytesToInt(final byte[] bytes) {
		int result;
		result  = ((int)bytes[0]) << 24;
        result |= ((bytes[1] & 0xff) << 16);
		result |= ((bytes[2] & 0xff) << 8);
		result |= (bytes[3] & 0x000000ff);
		return (result);
	}
    public static long bytesToLong(final byte[] bytes) {
		long result;
		result  = ((long)bytes[0] & 0x00000000000000FF) << 56L;
		result |= ((long)bytes[1] & 0x00000000000000FF) << 48L;
		result |= ((long)bytes[2] & 0x00000000000000FF) << 40L;
		result |= ((long)bytes[3] & 0x00000000000000FF) << 32L;
		result |= ((long)bytes[4] & 0x00000000000000FF) << 24L;
		result |= ((long)bytes[5] & 0x00000000000000FF) << 16L;
		result |= ((long)bytes[6] & 0x00000000000000FF) << 8L;
		result |= ((long)bytes[7] & 0x00000000000000FF);
		return (result);
	}
    private static float bytesToFloat(final byte[] bytes) throws IOException {
		int result;
		result  = ((int)bytes[0]) << 24;
        result |= ((bytes[1] & 0xff) << 16);
		result |= ((bytes[2] & 0xff) << 8);
		result |= (bytes[3] & 0x000000ff);
		return (Float.intBitsToFloat(result));
	}
    private static double bytesToDouble(final byte[] bytes) throws IOException {
		long result;
		result  = ((long)bytes[0] & 0x00000000000000FF) << 56L;
		result |= ((long)bytes[1] & 0x00000000000000FF) << 48L;
		result |= ((long)bytes[2] & 0x00000000000000FF) << 40L;
		result |= ((long)bytes[3] & 0x00000000000000FF) << 32L;
		result |= ((long)bytes[4] & 0x00000000000000FF) << 24L;
		result |= ((long)bytes[5] & 0x00000000000000FF) << 16L;
		result |= ((long)bytes[6] & 0x00000000000000FF) << 8L;
		result |= ((long)bytes[7] & 0x00000000000000FF);
		return (Double.longBitsToDouble(result));
	}


    // little-endian conversions.
    private static short bytesToShortLE(final byte[] bytes, final int offset) {
		int b0=bytes[offset] & 0xFF;
		int b1=bytes[offset + 1] & 0xFF;
		// The cast to short restores the sign: {0x34, 0x12} gives 0x1234, and {0x00, 0x80} gives
		// -32768.
		return (short)(b1 << 8 | b0);
    }
    /**
     * Reads an unsigned little-endian 16-bit value.
     */
    private static int bytesToUnsignedShortLE(final byte[] bytes, final int offset) {
    	int b0 = bytes[offset] & 0xFF;
		int b1 = bytes[offset + 1] & 0xFF;
		return b0 | (b1 << 8);
    }
    
    // reads a little-endian 24-bit value.
    private static int bytesToInt24LE (final byte[] bytes, final int offset) {
		int val = 0;
		// Three bytes, least significant first. The result is never negative: {0xFF, 0xFF, 0xFF}
		// gives 16777215.
		for (int i=0; i< 24; i+=8) {
			int b = (bytes[offset+i/8] & 0xFF);
			val |= b << i;
		}
		return val;
	}
    
    /**
     * Reads a little-endian int value.
     */
    private static int bytesToIntLE (final byte[] bytes, final int offset) {
    	int val = 0;
		for (int i=0; i< 32; i+=8) {
			int b = (bytes[offset+i/8] & 0xFF);
			val |= b << i;
		}
		return val;
    }
    
    /**
     * Reads an unsigned little-endian 32-bit value.
     */
    private static long bytesToUnsignedIntLE (final byte[] bytes, final int offset) {
    	long val = 0;
		for (int i=0; i< 32; i+=8) {
			int b = (bytes[offset+i/8] & 0xFF);
			// Widen to long before shifting, or b << 24 with b >= 0x80 would go negative. {0, 0,
			// 0, 0x80} gives 2147483648.
			val |= (long) b << i;
		}
		return val;

    }


    
    /**
     * Converts input into an long value.
     */
    private static long bytesToLongLE (final byte[] bytes, final int offset) {
    	long val = 0;
		for (int i=0; i< 64; i+=8) {
			int b = (bytes[offset+i/8] & 0xFF);
			// The long cast is required because an int shift distance is taken mod 32, so b << 32
			// would act as b << 0.
			val |= (long) b << i;
		}
		return val;

    }
    /**
     * Converts input into an double value.
     */
    private static double bytesToDoubleLE (final byte[] bytes, final int offset) {
    	long val = 0;
		for (int i=0; i< 64; i+=8) {
			int b = (bytes[offset+i/8] & 0xFF);
			val |= (long) b << i;
		}
		return Double.longBitsToDouble(val);
    }
    /**
     * Converts input into an float value.
     */
    private static float bytesToFloatLE (final byte[] bytes, final int offset) {
    	int val = 0;
		for (int i=0; i< 32; i+=8) {
			int b = (bytes[offset+i/8] & 0xFF);
			val |= b << i;
		}
		return Float.intBitsToFloat(val);
    }

    
    /**
     * Converts input into an short value.
     */
    private static short bytesToShortLE(final byte[] bytes) {
		int b0 = bytes[0] & 0xFF;
		int b1 = bytes[1] & 0xFF;
		return (short)(b1 << 8 | b0);
    }
    
    public static int bytesToIntLE(final byte[] bytes) {
    	int val = 0;
		for (int i=0; i< 32; i+=8) {
			int b = (bytes[i/8] & 0xFF);
			val |= b << i;
		}
		return val;
    }
    
    private static long bytesToLongLE(final byte[] bytes) {
    	long val = 0L;
		for (int i=0; i<64; i+=8) {
			long b = bytes[i/8] & 0xFF;
			val |= b << i;
		}
		return val;
    }
    
    private static double bytesToDoubleLE(final byte[] bytes) {
    	long val = 0;
		for (int i=0; i< 64; i+=8) {
			int b = (bytes[i/8] & 0xFF);
			val |= (long) b << i;
		}
		return Double.longBitsToDouble(val);
    }
    
    private static float bytesToFloatLE(final byte[] bytes) {
    	int val = 0;
		for (int i=0; i< 32; i+=8) {
			int b = (bytes[i/8] & 0xFF);
			val |= b << i;
		}
		return Float.intBitsToFloat(val);
    }

    private static short unsignedByte(final byte number) {
		// Zero-extends: (byte) -1 gives 255, (short) -1 gives 65535 and -1 gives 4294967295.
		return (short)(number & 0xFF);
	}
    private static int unsignedShort(final short number) {
		return number & 0xFFFF;
	}
    private static long unsignedInt(final int number) {
		return number & 0xFFFFFFFFL;
	}

	/**
	 * Writes the string as UTF-16LE code units into the byte array,
	 * optionally followed by a two-byte zero terminator.
	 * @param data the string to write
	 * @param bytes the target array
	 * @param useTerminator whether to append the terminator
	 */
    private static void encodeUtf16Le(final String data, final byte[] bytes, final boolean useTerminator) {
        // bytes must hold 2 * length bytes, plus 2 with the terminator. Chars are written as
        // UTF-16 code units, so "A" gives {0x41, 0x00}.
        for (int i = 0; i < data.length(); ++i) {
        	char dataChar = data.charAt(i);
        	bytes[2 * i] = (byte)dataChar;
            bytes[2 * i + 1] = (byte)(dataChar >> 8);
        }
        if (useTerminator) {
            bytes[2*data.length()] = 0;
            bytes[2*data.length() + 1] = 0;
        }
    }
}

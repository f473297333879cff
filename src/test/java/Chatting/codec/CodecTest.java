/*
 * Checks ByteTokenizer's splitting, compares the big- and little-endian conversions of
 * ByteConverter and ByteTokenizer against each other by round trips, and checks which tag names
 * HtmlTagReader maps to text.
 */
package Chatting.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** ByteTokenizer's split, the byte order conversions and HtmlTagReader's pairing. */
public class CodecTest {

    /**
     * Drains the tokenizer, then asserts that next() past the end returns "" rather than throwing.
     */
    static List<String> split(String text, String delimiter) {
        ByteTokenizer tokens = new ByteTokenizer(text, delimiter);
        List<String> result = new ArrayList<String>();
        while (tokens.hasMore())
            result.add(tokens.next());
        assertEquals("", tokens.next());
        return result;
    }

    @Test
    public void splitKeepsEmptyTokensButNoTrailingOne() {
        // Empty text, or an empty delimiter, yields no tokens at all.
        assertEquals(List.of(), split("", "@"));
        assertEquals(List.of(), split("a@b", ""));
        // A leading delimiter gives an empty first token and a doubled one an empty middle token,
        // but the trailing one adds nothing.
        assertEquals(List.of("", "a", "", "b"), split("@a@@b@", "@"));
        // The surrounding spaces are dropped and only the whole "::" splits, so the single "@"
        // stays inside "b=x@y".
        assertEquals(List.of("a=1", "b=x@y"), split("  a=1::b=x@y  ", "::"));
    }

    @Test
    public void bigEndianAndLittleEndianRoundTrips() {
        assertArrayEquals(new byte[] { 1, 2, 3, 4 }, ByteConverter.toBytesBE(0x01020304));
        assertArrayEquals(ByteConverter.toBytesBE(0x01020304), ByteTokenizer.intToBytes(0x01020304));
        // Each value has a byte with its top bit set, which catches sign extension when the bytes
        // are joined again.
        for (int value : new int[] { -2, Integer.MIN_VALUE, 0x7f80ff01 }) {
            assertEquals(value, ByteConverter.readIntBE(ByteConverter.toBytesBE(value)));
            // The two leading bytes 9 and 8 are skipped by reading from offset 2.
            assertEquals(value, ByteTokenizer.bytesToInt(new byte[] { 9, 8, ByteTokenizer.intToBytes(value)[0], ByteTokenizer.intToBytes(value)[1],
                    ByteTokenizer.intToBytes(value)[2], ByteTokenizer.intToBytes(value)[3] }, 2));
        }
        for (long value : new long[] { -2L, Long.MIN_VALUE, 0x0102030480ff7f01L }) {
            assertEquals(value, ByteConverter.readLongBE(ByteTokenizer.longToBytes(value)));
            assertEquals(value, ByteTokenizer.bytesToLong(ByteConverter.toBytesBE(value), 0));
        }
        byte[] little = { 4, 3, 2, (byte) 0x81 };
        // Little-endian puts the lowest byte first: 04 03 02 81 reads as 0x81020304, a negative
        // int.
        assertEquals(0x81020304, ByteConverter.readIntLE(little));
        assertEquals(0x81020304, ByteTokenizer.bytesToIntLE(little));
    }

    @Test
    public void htmlTagReaderPairsSameNamedTagsWithTheTextBetween() throws Exception {
        HtmlTagReader reader = new HtmlTagReader();
        // Mismatched <a>…</b> gives no entry, <empty></empty> maps to "", the second msg replaces
        // the first, and html and body, which enclose other tags, have no entry.
        Map<?, ?> tags = reader.parse(new StringReader("<html><body><retcode>0</retcode><a>x</b><empty></empty><msg>one</msg><msg>two</msg></body></html>"));
        assertEquals(Map.of("retcode", "0", "empty", "", "msg", "two"), tags);
        // A page without a retcode tag gives no "retcode" key.
        assertFalse(reader.parse(new StringReader("<p>plain</p>")).containsKey("retcode"));
    }
}

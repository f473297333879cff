/*
 * Stand-in for sun.misc.BASE64Decoder, which Java 17 no longer has. ChatWindow decodes the
 * launch string's user_name with it. Compiled on its own and patched into module
 * jdk.unsupported (--patch-module jdk.unsupported=...); it hands on to java.util.Base64.
 */
package sun.misc;

import java.io.IOException;
import java.util.Base64;

public class BASE64Decoder {

    public byte[] decodeBuffer(String text) throws IOException {
        try {
            return Base64.getMimeDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}

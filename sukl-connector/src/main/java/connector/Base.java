package connector;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Kódování Base64.
 *
 */
public class Base {

    /**
     * Zakódování textu (UTF-8) do Base64.
     *
     * @param text text
     * @return text v Base64
     */
    public static String encode(String text) {
        // Always encodes the text as UTF-8, whatever the platform default charset is.
        return encode(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Zakódování bajtů do Base64.
     *
     * @param data bajty
     * @return text v Base64
     */
    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /**
     * Dekódování textu v Base64.
     *
     * @param text text v Base64
     * @return bajty
     */
    public static byte[] decode(String text) {
        // Text that is not valid Base64 throws IllegalArgumentException.
        return Base64.getDecoder().decode(text);
    }
}

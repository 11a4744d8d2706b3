/*
 * Stand-in: the code's own hidden base URL is not decoded in this project, so decrypt returns null,
 * which every caller treats as "no endpoint". It holds no cipher, no key and no plain URL.
 */
package com.app.filmyandroydd;

public final class EncryptionUtils {
    private EncryptionUtils() {
    }

    public static String decrypt(String encrypted) {
        return null;
    }
}

package com.valmelix.cache;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class CharUtils {
    private CharUtils() {
    }

    /** Decodes UTF-8 bytes into a char array without going through a String; the work buffer is wiped. */
    public static char[] decodeUtf8(byte[] bytes) {
        CharBuffer cb = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(bytes));
        char[] chars = Arrays.copyOfRange(cb.array(), cb.position(), cb.limit());
        Arrays.fill(cb.array(), '\0');
        return chars;
    }
}

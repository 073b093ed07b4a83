package com.valnovia.base64;

import android.util.Base64;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.annotations.Kroll;

/**
 * Exposes android.util.Base64 encoding; the output is encoded with the
 * Base64.NO_WRAP flag.
*/
public class Base64Module extends KrollModule
{

    /**
     * Encodes the given string as base64 after converting it to bytes with the specified charset.
     * @param blob string to encode
     * @param charsetString charset to encode, valid parameters are listed as below, any other value falls back to UTF_8: <br>
     * ISO_8859_1 - ISO Latin Alphabet No. 1, that is, ISO-LATIN-1 <br>
     * US_ASCII - Seven-bit ASCII, a.k.a. ISO646-US, a.k.a. the Basic Latin block of the Unicode character set <br>
     * UTF_16 - Sixteen-bit UCS Transformation Format, byte order identified by an optional byte-order mark <br>
     * UTF_16BE - Sixteen-bit UCS Transformation Format, big-endian byte order <br>
     * UTF_16LE -  Sixteen-bit UCS Transformation Format, little-endian byte order <br>
     * UTF_8 - Eight-bit UCS Transformation Format <br>
     * @return The encoded string
     */

    @Kroll.method
    public String encode(@Kroll.argument(optional = false) String blob, @Kroll.argument(optional = true) String charsetString) {
        // UTF_8 is used both when charsetString is null and when it matches none of the listed
        // names. Names are compared exactly and case-sensitively, so "utf-8" or "UTF-8" also fall
        // back to UTF_8.
        Charset charset = StandardCharsets.UTF_8;
        if( charsetString == null || charsetString.equals("UTF_8")){
            charset = StandardCharsets.UTF_8;
        }else if(charsetString.equals("ISO_8859_1")){
            charset = StandardCharsets.ISO_8859_1;
        }else if (charsetString.equals("US_ASCII")){
            charset = StandardCharsets.US_ASCII;
        }else if(charsetString.equals("UTF_16")){
            charset =  StandardCharsets.UTF_16;
        }else if (charsetString.equals("UTF_16BE")){
            charset =  StandardCharsets.UTF_16BE;
        }else if(charsetString.equals("UTF_16LE")){
            charset = StandardCharsets.UTF_16LE;
        }else {
            charset = StandardCharsets.UTF_8;
        }
        // blob must not be null, since getBytes is called on it directly. NO_WRAP keeps the result
        // on one line with no line breaks. For example, "hi" in UTF_8 is bytes 0x68 0x69, which
        // encode to "aGk=". Under UTF_16, Java prepends a big-endian byte-order mark, so the same
        // input becomes 6 bytes.
        return Base64.encodeToString(blob.getBytes(charset), Base64.NO_WRAP);
    }
}

/*
 * Checks through the Titanium test app that the Base64 module's encode maps charset names spelt
 * like StandardCharsets fields to their charsets, uses UTF-8 for null or other names, and keeps
 * long output on one line.
 */
package com.valnovia.base64;

import static org.junit.Assert.assertEquals;

import com.valmelix.testing.GrantedLicence;

import org.appcelerator.titanium.TiTestApp;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Base64ModuleTest {
    @After
    public void tearDown() {
        GrantedLicence.reset();
    }

    @Test
    public void encodesWithNamedCharsetsAndFallsBackToUtf8() throws Exception {
        // The module is obtained by its id after the test app starts, the way a script would
        // require it.
        TiTestApp.start();
        Base64Module m = TiTestApp.require("com.valnovia.base64");
        assertEquals("aGk=", m.encode("hi", null));
        assertEquals("aGk=", m.encode("hi", "UTF_8"));
        // U+00FF is one byte 0xFF in ISO_8859_1 ("/w=="), two bytes C3 BF in UTF-8 ("w78="), and
        // unmappable in US_ASCII, where it becomes '?' 0x3F ("Pw==").
        assertEquals("/w==", m.encode("\u00ff", "ISO_8859_1"));
        assertEquals("w78=", m.encode("\u00ff", "UTF_8"));
        assertEquals("Pw==", m.encode("\u00ff", "US_ASCII"));
        // Plain UTF_16 prefixes the big-endian byte-order mark FE FF, so "hi" encodes six bytes FE
        // FF 00 68 00 69.
        assertEquals("/v8AaABp", m.encode("hi", "UTF_16"));
        assertEquals("AGgAaQ==", m.encode("hi", "UTF_16BE"));
        assertEquals("aABpAA==", m.encode("hi", "UTF_16LE"));
        // unknown and differently spelt names fall back to UTF-8
        assertEquals("w78=", m.encode("\u00ff", "latin1"));
        assertEquals("w78=", m.encode("\u00ff", "ISO-8859-1"));
        // NO_WRAP: a long result stays on one line
        assertEquals(-1, m.encode(new String(new char[100]).replace('\0', 'a'), null).indexOf('\n'));
    }
}

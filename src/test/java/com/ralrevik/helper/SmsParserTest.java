/*
 * Builds SMS-DELIVER PDUs by hand and feeds them to SmsParser.parseSmsMessages in a "pdus" intent
 * extra, the way an incoming message broadcast carries them. The tests check that parts from one
 * sender are joined in arrival order into one conversation per sender, and that a missing, empty
 * or unparseable extra gives null.
 */
package com.ralrevik.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SmsParserTest {

    /** A GSM SMS-DELIVER PDU from an international number with a 7-bit text. */
    public static byte[] pdu(String from, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The third byte holds the count of address digits, not of address bytes.
        out.write(new byte[]{0x00, 0x04, (byte) from.length(), (byte) 0x91}, 0, 4);
        // An odd digit count is padded with F, and each pair is written swapped, so "85" becomes
        // the byte 0x58.
        String digits = from.length() % 2 == 1 ? from + "F" : from;
        for (int i = 0; i < digits.length(); i += 2) {
            out.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        out.write(new byte[]{0, 0, 0x62, 0x21, 0x51, 0x21, 0x43, 0x00, 0x00}, 0, 9);
        // The length counts characters, not bytes, since each character takes 7 bits.
        out.write(text.length());
        // Packs 7 bits per character from the low end, writing a byte each time 8 bits have built
        // up; "hello" takes 35 bits, so four full bytes are written in the loop and the 3 bits
        // left over go out as a fifth.
        int acc = 0, bits = 0;
        for (char c : text.toCharArray()) {
            acc |= (c & 0x7f) << bits;
            bits += 7;
            while (bits >= 8) {
                out.write(acc & 0xff);
                acc >>>= 8;
                bits -= 8;
            }
        }
        if (bits > 0) out.write(acc & 0xff);
        return out.toByteArray();
    }

    static Intent intentWith(Object[] pdus) {
        Intent intent = new Intent();
        intent.putExtra("pdus", pdus);
        return intent;
    }

    @Test
    public void groupsPartsBySenderInArrivalOrder() {
        ArrayList<SmsParser.SmsConversation> list = SmsParser.parseSmsMessages(intentWith(new Object[]{
                pdu("85291234567", "Your code "), pdu("85299990000", "hello"), pdu("85291234567", "123456")}));
        assertEquals(2, list.size());
        assertEquals("+85291234567", list.get(0).address);
        // The address comes back with a leading plus, and the two parts are joined with nothing
        // between them.
        assertEquals("Your code 123456", list.get(0).body.toString());
        assertEquals("hello", list.get(1).body.toString());
    }

    @Test
    public void missingOrBrokenPdusGiveNull() {
        assertNull(SmsParser.parseSmsMessages(new Intent()));
        assertNull(SmsParser.parseSmsMessages(intentWith(new Object[0])));
        // A two-byte array is too short to parse, and the whole result is then null.
        assertNull(SmsParser.parseSmsMessages(intentWith(new Object[]{new byte[]{1, 2}})));
    }
}

/*
 * Tests that HexDump.dump labels its output with the start offset in hex and returns null when the
 * requested count runs past the end of the array.
 */
package app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class HexDumpTest {

    @Test
    public void theDumpBeginsAtTheStartGiven() {
        byte[] bytes = new byte[21];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (0xF0 + i);
        }
        // Index 17 holds (byte) 0x101, which is 0x01, so four bytes from offset 0x11 read 01 02 03
        // 04. Five bytes would need index 21, one past the 21-byte array.
        assertEquals("0011: 01 02 03 04\n", HexDump.dump(bytes, 17, 4, false));
        assertNull("a count past the end", HexDump.dump(bytes, 17, 5, false));
    }
}

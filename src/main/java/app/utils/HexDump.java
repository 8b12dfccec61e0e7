package app.utils;

public final class HexDump {

    public static String dump(byte[] bytes, int start, int byteCount, boolean includeRulers) {
        // Returns null for a null or empty array, a non-positive count, or a count larger than the
        // array from start on.
        if (bytes == null || bytes.length == 0 || byteCount <= 0 || byteCount > bytes.length - start) {
            return null;
        }

        // Rounds up to whole 16-byte rows, so 20 bytes give 2 rows and 114 reserved chars.
        int size = (byteCount + 16 - 1) / 16;
        StringBuilder sb = new StringBuilder(size * 57);

        int col = 0;
        int arrayPos = start;

        for (int i = byteCount; i > 0; i--) {
            if (col == 0) {
                String head;
                // Offsets are four hex digits below 64 KiB of output, eight otherwise.
                if (byteCount < 0x10000) {
                    head = String.format("%04X:", arrayPos);
                } else {
                    head = String.format("%08X:", arrayPos);
                }
                sb.append(head);
            } else if (col == 8) {
                sb.append(" -");
            }
            int dataAt = bytes[arrayPos++];
            // Masking keeps negative bytes at two digits, so -1 prints as FF.
            sb.append(String.format(" %02X", dataAt & 0xFF));

            // i is only decremented after this check, so 1 marks the last byte
            if (++col == 16 || i == 1) {
                sb.append('\n');
                col = 0;
            }
        }

        return sb.toString();
    }
}

/*
 * Unpacks valueCount integers of bitLength bits each, packed back to back, most significant bit
 * first. Bytes are shifted into a 64-bit buffer, and whenever it holds enough bits the top
 * bitLength bits become the next value and are cleared. Any extra bits are ignored, and missing
 * values stay 0.
 */
package elvinor.reccomplex.legacy;

final class LegacyPackedIntegerArray {
    private LegacyPackedIntegerArray() {
    }

    static int[] unpackValues(byte[] packed, byte bitLength, int valueCount) {
        int[] values = new int[valueCount];

        int currentArrayIndex = 0;
        long currentVal = 0;
        byte currentSavedBits = 0;
        for (byte value : packed) {
            currentVal = currentVal << 8 | moveMsbToBytePos(value);
            currentSavedBits += 8;

            while (currentSavedBits >= bitLength && currentArrayIndex < valueCount) {
                values[currentArrayIndex] = (int) (currentVal >>> (currentSavedBits - bitLength));
                currentSavedBits -= bitLength;

                currentVal = deleteLeftBits(currentVal, 64 - currentSavedBits);
                currentArrayIndex++;
            }
        }

        return values;
    }

    /**
     * This prevents sign extension by keeping bit 7 and the low seven bits, so byte -1 becomes
     * 0xFF.
     */
    private static long moveMsbToBytePos(byte value) {
        long longValue = value;
        return (longValue >>> 56 & 0x80) | (longValue & 0x7F);
    }

    private static long deleteLeftBits(long val, int bits) {
        return bits >= 64 ? 0 : val << bits >>> bits;
    }
}

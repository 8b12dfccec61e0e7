/*
 * Scrambles text and files with a key by treating both as streams of hex digits and shifting each
 * digit modulo 16. encryptText turns the message into hex digits and adds three key-derived shifts
 * to every digit, once or for ten rounds: a cyclic walk of the key's hex digits, a walk of its
 * odd-position digits, and the key's digital root. It then emits each digit as a char with code
 * 101 to 116, and decryptText subtracts the same shifts and rebuilds the text. decryptFile undoes
 * three rounds over a file's hex form in blocks of bufferSize digits and writes the result over
 * the same file. The private encrypt and decrypt methods read their input from the output and
 * message fields, which the public methods fill first.
 */
package app.chat2;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;

public class MessageCipher {
    /**
     * Each char of the key becomes hex digits whose values drive the shifts. An empty key makes
     * encryptText and decryptText skip the shift passes. A key whose hex form has fewer than two
     * digits makes those passes index past the end of the key array.
     */
    private String key = null;
    /**
     * Holds the encoded plaintext that encryptDirect and encryptRounds read, and receives the
     * decrypted text in decryptFile.
     */
    private String output = null;
    /**
     * Holds the ciphertext the decrypt methods read: chars with codes from 101 up for decryptText,
     * or hex digits from bytesToHex for decryptFile.
     */
    private String message = null;
    /**
     * Block length, in hex digits, for decryptBlocks; key positions restart at index 1 in every
     * block, so the shift a digit gets depends on its offset within its block.
     */
    private int bufferSize = 4096;
    /**
     * Both flags gate extra Log output; verbose additionally turns on the per-pass dumps in
     * logHexChars and hexToBytes.
     */
    private boolean debug = false;
    private boolean verbose = false;

    public MessageCipher(String key) {
        this.key = key;
    }

    /**
     * Writes every char as unpadded hex, so codes below 0x10 give one digit and codes above 0xff
     * give three or four; the digit count is therefore not always twice the char count. Example:
     * the key "ab" yields "6162".
     */
    private String stringToHex(String s) {
        char[] stringArray = s.toCharArray();
        StringBuffer buffer = new StringBuffer();
        for (char c : stringArray) {
            String hex = Integer.toHexString(c);
            buffer.append(hex);
        }
        return buffer.toString();
    }

    /**
     * Joins the signed byte values with no separator, since the empty appends add nothing, so {1,
     * -2, 30} becomes "1-230"; null or empty input gives an empty string.
     */
    public static String bytesToDecimalString(byte[] byteData) {
        if (byteData == null || byteData.length == 0) {
            return "";
        }
        StringBuilder buf = new StringBuilder(256);
        buf.append(byteData[0]);
        for (int j = 1; j < byteData.length; j++) {
            buf.append("");
            buf.append(byteData[j]);
        }
        return buf.toString();
    }

    /**
     * Each byte is masked to 0..255 before formatting, so -1 becomes "ff" and every byte yields
     * exactly two lowercase digits. The input array and the result are logged at debug level on
     * every call.
     */
    private String bytesToHex(byte[] aByte) {
        Log.d("MessageEncrypter", "byte -> hex");
        Log.d("MessageEncrypter", Arrays.toString(aByte));
        StringBuilder sb = new StringBuilder();
        for (byte b : aByte) {
            sb.append(String.format("%02x", b & 255));
        }
        String message = sb.toString();
        Log.d("MessageEncrypter", message);
        return message;
    }

    /**
     * Adds or subtracts rotation and wraps by a single 16, so the result stays in 0..15 only when
     * both inputs are in 0..15. Example: 12 forward by 7 gives 19, wrapped to 3; 3 backward by 7
     * gives -4, wrapped back to 12, which is how each decryption pass undoes an encryption pass.
     */
    private int rotateMod16(int original, int rotation, boolean forward) {
        int rotated = 0;
        if (forward) {
            rotated = original + rotation;
            if (rotated > 15) { rotated -= 16; }
        } else {
            rotated = original - rotation;
            if (rotated < 0) { rotated += 16; }
        }
        return rotated;
    }

    /**
     * Same joining as bytesToDecimalString, applied to chars: no separator, and an empty string
     * for null or empty input.
     */
    public static String charsToString(char[] chars) {
        if (chars == null || chars.length == 0) {
            return "";
        }
        StringBuilder buf = new StringBuilder(256);
        buf.append(chars[0]);
        for (int j = 1; j < chars.length; j++) {
            buf.append("");
            buf.append(chars[j]);
        }
        return buf.toString();
    }

    /**
     * Reads two digits at a time and turns each pair into one char with a code of 0..255, so
     * "4142" gives chars 65 and 66. The loop bound drops a final unpaired digit, and a non-hex
     * pair throws NumberFormatException.
     */
    private String hexToString(String hex) {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < hex.length()-1; i+=2) {
            String output = hex.substring(i, (i + 2));
            int decimal = Integer.parseInt(output, 16);
            sb.append((char) decimal);
        }
        return sb.toString();
    }

    /**
     * Maps each hex digit char to its value 0..15 and throws NumberFormatException for any other
     * char. In decryptFile that exception is caught and the file is left unchanged.
     */
    private int[] hexCharsToInts (char[] array) {
        int length = array.length;
        int[] dec = new int[length];
        for (int i = 0; i < length; i++) {
            dec[i] = Integer.valueOf(String.valueOf(array[i]), 16);
        }
        return dec;
    }

    private int hexDigitValue(char c) {
        return Integer.valueOf(String.valueOf(c), 16);
    }

    /**
     * Parses pairs of hex digits into bytes; the cast turns values above 127 negative. An
     * odd-length string is first padded with a leading "0", which shifts every pair, so "abc"
     * becomes "0abc" and yields 0x0a, 0xbc. A non-hex pair is logged and its NumberFormatException
     * rethrown for the caller.
     */
    private byte[] hexToBytes(String hexString) {
        Log.e("MessageEncrypter", "hex -> byte");
        Log.e("MessageEncrypter", "length " + hexString.length());
        if (hexString.length() % 2 != 0) {
            hexString = "0" + hexString;
        }
        int len = hexString.length() / 2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++) {
            String instr = hexString.substring(i * 2, i * 2 + 2);
            try {
                result[i] = (byte) Integer.parseInt(instr, 16);
            } catch (NumberFormatException e) {
                Log.w("MessageEncrypter", "NumberFormatException f\u00fcr : " + instr);
                throw e;
            }
        }
        if (verbose) {
            Log.e("MessageEncrypter", Arrays.toString(result));
        }
        return result;
    }

    /**
     * Keeps only the first char of each value's hex form. Values 0..15 map to their single digit,
     * but 26 ("1a") would give '1'.
     */
    private char[] intsToHexChars (int[] array) {
        int length = array.length;
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = Integer.toHexString(array[i]).charAt(0);
        }
        return chars;
    }

    /**
     * Joins ints with no separator, so {1, 12} and {11, 2} both give "112".
     */
    public static String intsToString(int[] values) {
        if (values == null || values.length == 0) {
            return "";
        }
        StringBuilder buf = new StringBuilder(256);
        buf.append(values[0]);
        for (int j = 1; j < values.length; j++) {
            buf.append("");
            buf.append(values[j]);
        }
        return buf.toString();
    }

    /**
     * Converts to hex chars on every call but logs them only when verbose is set; encryptRounds
     * calls it after each pass.
     */
    private void logHexChars (int[] array) {
        char[] chars = intsToHexChars(array);
        if (verbose) {
            Log.e("MessageEncrypter", String.valueOf(chars));
        }
    }

    /**
     * Splits long text into log entries of 4000 chars under the tag plus "_LL", recursing on the
     * rest, so 9000 chars give entries of 4000, 4000 and 1000. pos stays 0, so each call takes the
     * head of its own remainder.
     */
    public static void logChunked(String tag, String msg) {
        int pos = 0;
        int logMaxSize = 4000;
        if (msg.length() > logMaxSize) {
            Log.e(tag + "_LL", msg.substring(pos, logMaxSize));
            logChunked(tag, msg.substring(logMaxSize));
        } else {
            Log.e(tag + "_LL", msg);
        }
    }

    /**
     * Sums the hex digit values, then repeatedly adds the decimal digits of the sum until one
     * digit remains. Example: "6162" sums to 15, then 1 + 5 = 6; a sum of 99 gives 18, then 9. The
     * result is added as a shift to every message digit.
     */
    private int digitalRoot(char[] charArray) {
        String digits = "";
        int sum = 0;
        for (char c : charArray) {
            sum += hexDigitValue(c);
        }
        digits = String.valueOf(sum);
        // a sum below 10 yields 0
        int root = 0;
        while (digits.length() > 1) {
            root = 0;
            for (int i = 0; i < digits.length(); i++) {
                root += Integer.parseInt(digits.substring(i, (i + 1)));
            }
            digits = String.valueOf(root);
        }
        return root;
    }

    /**
     * Reads the file with a single read call into an array sized from file.length(). It returns
     * null when the file cannot be opened or read, and decryptFile checks for that before
     * decrypting.
     */
    private byte[] readFile(File file) {
        int length = (int) file.length();
        BufferedInputStream inputStream;
        byte[] byteArray = new byte[length];
        try {
            inputStream = new BufferedInputStream(new FileInputStream(file));
            inputStream.read(byteArray, 0, byteArray.length);
            inputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return byteArray;
    }

    /**
     * Overwrites destinationFile with content and returns true; any I/O error is printed and gives
     * false, which decryptFile does not check.
     */
    private boolean writeFile(byte[] content, File destinationFile) {
        BufferedOutputStream outputStream;
        try {
            outputStream = new BufferedOutputStream(new FileOutputStream(destinationFile));
            outputStream.write(content);
            outputStream.flush();
            outputStream.close();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Single-round encryption of the output field. Digit i of the message's hex form gets key
     * digit (i + 1) mod keyLength added, then the next odd-position key digit, then the digital
     * root, all mod 16. Each pass only adds per digit, so a digit's total shift is their sum mod
     * 16, which decryptDirect subtracts again.
     */
    private String encryptDirect () {
        char[] charKeyHexMap = stringToHex(key).toCharArray();
        char[] charMessageMap = stringToHex(output).toCharArray();
        int[] intMessageMap = hexCharsToInts (charMessageMap);
        int[] intKeyMap = hexCharsToInts(charKeyHexMap);
        int quersumme = digitalRoot(charKeyHexMap);
        int messageLength = intMessageMap.length;
        int keyLength = intKeyMap.length;
        int keyIndex = 0;
        int[] intMessageByCode = new int[messageLength];
        keyIndex = 1;
        for (int i = 0; i < messageLength; i++) {
            int current = intMessageMap[i];
            // keyIndex is bumped before use and reset to 0 on reaching keyLength, so digit i reads
            // key[(i + 1) % keyLength]. With keyLength 4 the positions used are 1, 2, 3, 0, 1, and
            // so on.
            keyIndex = keyIndex + 1;
            intMessageByCode[i] = rotateMod16(current, intKeyMap[keyIndex - 1], true);
            if (keyIndex >= keyLength) {
                keyIndex = 0;
            }
        }
        int j = 0;
        keyIndex = 1;
        // keyIndex steps by two from 1 and wraps back to 1, so only odd key positions are used.
        // With keyLength 5 the sequence is 1, 3, 1, 3, because 5 is reset before it is read.
        while (j < messageLength) {
            if (keyIndex >= keyLength) {
                keyIndex = 1;
            }
            intMessageByCode[j] = rotateMod16(intMessageByCode[j], intKeyMap[keyIndex], true);
            j = j + 1;
            keyIndex = keyIndex + 2;
        }
        keyIndex = 1;
        for (int i = 0; i < messageLength; i++) {
            intMessageByCode[i] = rotateMod16(intMessageByCode[i], quersumme, true);
        }
        String c = "";
        for (int i = 0; i < messageLength; i++) {
            // Each digit 0..15 becomes the char with code digit + 101, so the ciphertext uses
            // codes 101 to 116 and has as many chars as the message has hex digits.
            c += (char)(intMessageByCode[i] + 101);
        }
        return c;
    }

    /**
     * Runs the same three passes as encryptDirect rounds times, each round reading the previous
     * round's digits. After the first round, currentIntMessageMap and intMessageByCode are the
     * same array; every pass reads digit i before writing it. Because key positions restart every
     * round, ten rounds shift each digit by ten times the single-round sum mod 16.
     */
    private String encryptRounds (int rounds) {
        char[] charKeyHexMap = stringToHex(key).toCharArray();
        char[] charMessageMap = stringToHex(output).toCharArray();
        int[] intMessageMap = hexCharsToInts (charMessageMap);
        int[] intKeyMap = hexCharsToInts(charKeyHexMap);
        int quersumme = digitalRoot(charKeyHexMap);
        int messageLength = intMessageMap.length;
        int keyLength = intKeyMap.length;
        int keyIndex = 0;
        int[] intMessageByCode = new int[messageLength];
        int[] currentIntMessageMap = intMessageMap;
        logHexChars(currentIntMessageMap);
        for (int s = 0; s < rounds; s++) {
            keyIndex = 1;
            for (int i = 0; i < messageLength; i++) {
                int current = currentIntMessageMap[i];
                keyIndex = keyIndex + 1;
                intMessageByCode[i] = rotateMod16(current, intKeyMap[keyIndex - 1], true);
                if (keyIndex >= keyLength) {
                    keyIndex = 0;
                }
            }
            logHexChars(intMessageByCode);
            int j = 0;
            keyIndex = 1;
            while (j < messageLength) {
                if (keyIndex >= keyLength) {
                    keyIndex = 1;
                }
                intMessageByCode[j] = rotateMod16(intMessageByCode[j], intKeyMap[keyIndex], true);
                j = j + 1;
                keyIndex = keyIndex + 2;
            }
            logHexChars(intMessageByCode);
            keyIndex = 1;
            for (int i = 0; i < messageLength; i++) {
                intMessageByCode[i] = rotateMod16(intMessageByCode[i], quersumme, true);
            }
            logHexChars(intMessageByCode);
            currentIntMessageMap = intMessageByCode;
        }

        String c = "";
        for (int i = 0; i < messageLength; i++) {
            c += (char)(currentIntMessageMap[i] + 101);
        }
        return c;
    }

    /**
     * Undoes encryptDirect for the message field. It subtracts 101 from each char, then removes
     * the digital root, the odd-position key pass and the cyclic key pass, using the same key
     * positions as encryption. hexToString then pairs the recovered digits back into chars.
     */
    private String decryptDirect () {
        char[] charKeyHexMap = stringToHex(key).toCharArray();
        char[] charMessagesHexMap = message.toCharArray();
        int[] intKeyMap = hexCharsToInts(charKeyHexMap);
        int quersumme = digitalRoot(charKeyHexMap);
        int messageLength = charMessagesHexMap.length;
        int keyLength = intKeyMap.length;
        int keyIndex = 1;
        int[] hexByCodeIntarray = new int[messageLength];
        for (int c = 0; c < messageLength; c ++) {
            hexByCodeIntarray[c] = (char)(charMessagesHexMap[c] - 101);
        }
        for (int i = 0; i < messageLength; i++) {
            hexByCodeIntarray[i] = rotateMod16(hexByCodeIntarray[i], quersumme, false);
        }
        keyIndex = 1;
        int q = 0;
        while (q < messageLength) {
            if (keyIndex >= keyLength) {
                keyIndex = 1;
            }
            hexByCodeIntarray[q] = rotateMod16(hexByCodeIntarray[q], intKeyMap[keyIndex], false);
            q = q + 1;
            keyIndex = keyIndex + 2;
        }
        keyIndex = 1;
        // Here keyIndex is read before the bump, so digit i still uses key[(i + 1) % keyLength],
        // matching the first encryption pass.
        for (int i = 0; i < messageLength; i++) {
            int keyValue = intKeyMap[keyIndex];
            hexByCodeIntarray[i] = rotateMod16(hexByCodeIntarray[i], keyValue, false);
            keyIndex = keyIndex + 1;
            if (keyIndex >= keyLength) {
                keyIndex = 0;
            }
        }
        char[] chars = intsToHexChars(hexByCodeIntarray);
        String output = "";
        String hexString = String.valueOf(chars);
        output = hexToString (hexString);
        return output;
    }

    /**
     * Decrypts the message field as raw hex digits, with no 101 offset, in blocks of bufferSize
     * digits, undoing inputRounds rounds in each block. Each finished block is copied into
     * decryptedMessageArray before all digits are paired back into chars. An empty message skips
     * the loop and yields an empty string.
     */
    private String decryptBlocks (int inputRounds) {
        if (debug) {
            Log.e("MessageEncrypter", "###################################");
            Log.e("MessageEncrypter", "##  DECRYPT FILE");
            Log.e("MessageEncrypter", "###################################");
        }
        if (verbose) {
            Log.i("CRYPT-MSG", message);
            Log.i("MessageEncrypter.tm2()", "Message: " + message);
        }
        char[] charKeyHexMap = stringToHex(key).toCharArray();
        char[] charMessagesHexMap = message.toCharArray();
        int[] intKeyMap = hexCharsToInts(charKeyHexMap);
        int quersumme = digitalRoot(charKeyHexMap);
        int[] decryptedMessageArray = new int[charMessagesHexMap.length];
        int startPos = 0;
        int messageLength = charMessagesHexMap.length;

        // the last block runs to the end of the message
        while (startPos < messageLength-1) {
            if (debug) { Log.w("MessageEncrypter", "### Decrypt Current: " + startPos + " / " + messageLength); }
            // Example with 10000 digits: the blocks are [0, 4096), [4096, 8192) and [8192, 10000).
            // After the last block, startPos 12288 is clamped to 9999, which ends the loop.
            int blockEndPos = startPos + bufferSize;
            int endLoop = 0;
            if (blockEndPos > messageLength-1) {
                blockEndPos = messageLength;
                endLoop = 1;
            }
            char[] blockCharMap = Arrays.copyOfRange(charMessagesHexMap, startPos, blockEndPos);
            if (debug) { Log.w("MessageEncrypter", "### Length: " + blockCharMap.length); }

            if (verbose) {
                logChunked("DECRYPT-OUT_0", charsToString(blockCharMap));
            }
            int blockLength = blockCharMap.length;
            int keyLength = intKeyMap.length;
            int[] intMessagesHexMap = hexCharsToInts(blockCharMap);
            if (verbose) {
                logChunked("DECRYPT-OUT_1", intsToString(intMessagesHexMap));
            }
            // Each round removes the three passes in the reverse order of encryption, each as a
            // subtraction mod 16 per digit.
            for (int i = 0; i < inputRounds; i++) {
                for (int c = 0; c < blockLength; c++) {
                    intMessagesHexMap[c] = rotateMod16(intMessagesHexMap[c], quersumme, false);
                }
                if (verbose) {
                    Log.i("DECRYPT-OUT", "-QS: " + quersumme);
                    logChunked("DECRYPT-OUT_2", intsToString(intMessagesHexMap));
                }
                int kCounter = 0;
                int keyIndex = 1;
                while (kCounter < blockLength) {
                    if (keyIndex >= keyLength) {
                        keyIndex = 1;
                    }
                    intMessagesHexMap[kCounter] = rotateMod16(intMessagesHexMap[kCounter], intKeyMap[keyIndex], false);
                    kCounter = kCounter + 1;
                    keyIndex = keyIndex + 2;
                }
                if (verbose) {
                    logChunked("DECRYPT-OUT_3", intsToString(intMessagesHexMap));
                }
                keyIndex = 1;
                for (int h = 0; h < blockLength; h++) {
                    intMessagesHexMap[h] = rotateMod16(intMessagesHexMap[h], intKeyMap[keyIndex], false);
                    keyIndex = keyIndex + 1;
                    if (keyIndex >= keyLength) {
                        keyIndex = 0;
                    }
                }
                if (verbose) {
                    logChunked("DECRYPT-OUT_4", intsToString(intMessagesHexMap));
                }
            }
            // Debug-only check that the block's decrypted chars parse as hex; a failure is printed
            // and decryption carries on.
            if (debug) {
                char[] chars = intsToHexChars(intMessagesHexMap);
                Log.w("MessageEncrypter", "LastStuff - checking...");
                try {
                    String output = hexToString (String.valueOf(chars));
                    Log.w("MessageEncrypter", output);
                    byte[] byteArray = hexToBytes(output);
                    String byteString = bytesToDecimalString(byteArray);
                    logChunked("MessageEncrypter", byteString);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            // The block's digits land at startPos, the same offset they had in the message.
            System.arraycopy(intMessagesHexMap, 0, decryptedMessageArray, startPos, intMessagesHexMap.length);
            startPos = startPos + bufferSize;
            if (startPos > messageLength-1) { startPos = messageLength-1; }
        }

        if (debug) {
            Log.e("DECRYPT-OUT", "HEX After Decoding");
            logChunked("MessageEncrypter", Arrays.toString(decryptedMessageArray));
            Log.e("DECRYPT-OUT", "-------------------");
            char[] finalChars = intsToHexChars(decryptedMessageArray);
            logChunked("MessageEncrypter", Arrays.toString(finalChars));
            Log.e("DECRYPT-OUT", "-------------------");
        }
        String output = "";
        char[] decChars = intsToHexChars(decryptedMessageArray);
        String hexString = String.valueOf(decChars);
        output = hexToString (hexString);
        if (verbose) {
            logChunked("MessageEncrypter", hexString);
            Log.v("DECRYPT-HEX", hexString);
            Log.v("DECRYPT-DONE", output);
        }
        return output;
    }

    /**
     * Undoes encryptRounds. After removing the 101 offset, it subtracts the three passes
     * inputRounds times, restarting key positions each round. inputRounds must equal the round
     * count used to encrypt; encryptText and decryptText both use 10.
     */
    private String decryptRounds (int inputRounds) {
        if (debug) {
            Log.v("CRYPT-MSG", message);
            Log.wtf("MessageEncrypter.tm2()", "Message: " + message);
        }
        char[] charKeyHexMap = stringToHex(key).toCharArray();
        char[] charMessagesHexMap = message.toCharArray();
        int[] intKeyMap = hexCharsToInts(charKeyHexMap);
        int quersumme = digitalRoot(charKeyHexMap);
        int messageLength = charMessagesHexMap.length;
        int keyLength = intKeyMap.length;
        int keyIndex = 1;
        int[] intMessagesHexMap = new int[messageLength];
        if (debug) { Log.v("CRYPT-OUT_0", Arrays.toString(charMessagesHexMap)); }
        for (int c = 0; c < messageLength; c ++) {
            intMessagesHexMap[c] = (char)(charMessagesHexMap[c] - 101);
        }
        if (debug) { Log.v("CRYPT-OUT_1", Arrays.toString(intMessagesHexMap)); }
        for (int i = 0; i < inputRounds; i++) {
            for (int c = 0; c < messageLength; c++) {
                intMessagesHexMap[c] = rotateMod16(intMessagesHexMap[c], quersumme, false);
            }
            if (debug) {
                Log.i("CRYPT-OUT", "-QS: " + quersumme);
                Log.v("CRYPT-OUT_2", Arrays.toString(intMessagesHexMap));
            }
            int kCounter = 0;
            keyIndex = 1;
            while (kCounter < messageLength) {
                if (keyIndex >= keyLength) {
                    keyIndex = 1;
                }
                intMessagesHexMap[kCounter] = rotateMod16(intMessagesHexMap[kCounter], intKeyMap[keyIndex], false);
                kCounter = kCounter + 1;
                keyIndex = keyIndex + 2;
            }
            if (debug) {
                Log.v("CRYPT-OUT_3", Arrays.toString(intMessagesHexMap));
            }
            keyIndex = 1;
            for (int h = 0; h < messageLength; h++) {
                intMessagesHexMap[h] = rotateMod16(intMessagesHexMap[h], intKeyMap[keyIndex], false);
                keyIndex = keyIndex + 1;
                if (keyIndex >= keyLength) {
                    keyIndex = 0;
                }
            }
            if (debug) {
                Log.v("CRYPT-OUT_4", Arrays.toString(intMessagesHexMap));
            }
        }
        String output = "";
        char[] chars = intsToHexChars(intMessagesHexMap);
        String hexString = String.valueOf(chars);
        if (debug) { Log.v("CRYPT-HEX", hexString); }
        output = hexToString (hexString);
        if (debug) { Log.v("CRYPT-DONE", output); }
        return output;
    }

    /**
     * Reads the file, hex-encodes its bytes and undoes three block rounds. The decrypted chars
     * must themselves be hex digits, since hexToBytes parses them into the bytes written over the
     * same file. If the read returns null or decryption throws, the file is left untouched; f is
     * returned in every case.
     */
    public File decryptFile (File f) {
        try {
            byte[] bytes = readFile(f);
            if (bytes == null) { return f; }
            message = bytesToHex(bytes);
            output = decryptBlocks(3);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("MessageEncrypter", e.getMessage());
            return f;
        }
        if (debug) {
            Log.e("MessageEncrypter", "Decrypted File as Hex --- Hier ist der Schaden bereits vorhanden");
            logChunked("MessageEncrypter", output);
        }
        try {
            byte[] byteOutput = hexToBytes (output);
            writeFile(byteOutput, f);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            Log.e("MessageEncrypter", "NumberFormatException abgefangen");
            Log.e("MessageEncrypter", e.getMessage());
            Log.e("MessageEncrypter", "Versuch 2...");
            // retry without the last character
            try {
                // This helps only when the offending char is the last one; a second failure is
                // only logged, and the file is not written.
                String removedEndOutput = output.substring(0, output.length()-1);
                byte[] byteOutput = hexToBytes(removedEndOutput);
                writeFile(byteOutput, f);
            } catch (NumberFormatException ne) {
                ne.printStackTrace();
                Log.e("MessageEncrypter", "NumberFormatException abgefangen");
                Log.e("MessageEncrypter", e.getMessage());
            }
        } catch (Exception e) {
            // Any other exception is logged without writing the file.
            e.printStackTrace();
            Log.e("MessageEncrypter", e.getMessage());
        }
        return f;
    }

    /**
     * Returns the message unchanged for an empty key. A rounds value other than 1 or 2 skips
     * decryption but still runs the two decoding steps. The decrypted string holds one char per
     * byte value, and re-reading those bytes as UTF-8 reverses the conversion done in encryptText.
     */
    public String decryptText(String message, int rounds) {
        if (key.equals("")) {
            return message;
        }

        this.message = message;
        this.output = "";
        if (rounds == 1) { message = decryptDirect(); }
        if (rounds == 2) { message = decryptRounds(10); }

        try {
            message = new String(message.getBytes("ISO-8859-1"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        try {
            // URLDecoder would turn a literal "+" into a space, so pluses are escaped to %2B
            // first. A malformed % escape throws IllegalArgumentException, and the string is then
            // returned without URL decoding.
            return URLDecoder.decode(message.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        return message;
    }

    /**
     * Clears the message field, encodes the text through HtmlHelper with line breaks removed, and
     * stores the result in output. Encoding to UTF-8 and decoding as ISO-8859-1 makes every char a
     * byte value 0..255, so stringToHex gives at most two digits per char. An empty key, or a
     * rounds value other than 1 or 2, returns this text without shifting.
     */
    public String encryptText (String message, int rounds) {
        this.message = "";
        String sendMessage = HtmlHelper.encodeBase64Trimmed(message).replaceAll("\\r?\\n", "");
        try {
            sendMessage = new String(sendMessage.getBytes("UTF-8"), "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        this.output = sendMessage;
        if (key.equals("")) { return sendMessage; }
        if (rounds == 1) { return encryptDirect(); }
        if (rounds == 2) { return encryptRounds(10); }
        return sendMessage;
    }
}

package no.quanevan.bankid.hat.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * This class provides utility functions for Base64 encoding and decoding
 * byte arrays.
 *
 */
public class Base64Utility {

    private int linePos = 0;
    private byte[] encodeBuffer = new byte[3];
    private int encodeCount = 0;
    private byte[] decodeBuffer = new byte[4];
    private int decodeCount = 0;
    private boolean padFound = false;

    /**
     * Clears array with first loading it with the constant 0
     *
     * @param buffer byte[]
     */
    public static final void clear(byte[] buffer) {
        if (buffer == null) return;
        for (int i=buffer.length-1; i>=0; i--)
            buffer[i]=0;
        // This sets only the local reference to null. The caller's array stays allocated, filled
        // with zeros.
        buffer=null;
    }

    /**
     * Decodes data from Base64 notation, skipping any PEM style
     * "-----BEGIN " and "-----END " lines.
     *
     * @param s stuff to decode
     * @return decoded data
     * @throws Exception
     */
    public static byte[] decode(byte[] s) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Build the in stream
        BufferedReader in = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(s), "ISO-8859-1"));
        String line;
        try {
            line = in.readLine(); // Get the first line, possibly a -----BEGIN header
            // If the input is empty, the second read also returns null and the result is empty.
            if (line == null) {
               line = in.readLine(); // Read again if nothing was returned
            }
            if (line == null) return baos.toByteArray();

            int begin = line.indexOf ("-----BEGIN ");
            int end = line.indexOf ("-----END ");

            if (begin >= 0 && end > 0)
            {
                // For a BEGIN and END header on one line, this skips past the header's closing
                // dashes so that only the body between them is kept.
                begin = line.indexOf ("-----", begin + 1);
                line = line.substring(begin + 5, end);
            }

            if (line.startsWith("-----BEGIN ") && line.endsWith("-----")) {
                line = in.readLine(); // Throw away the line with "-----BEGIN "
            }
            Base64Utility tl = new Base64Utility(); // get the decoder object
            for (; line != null; line = in.readLine()) {
                // Only one marker line is skipped per pass. A second marker line right after it is
                // passed to the decoder.
                if (line.startsWith("-----BEGIN ") && line.endsWith("-----") || line.startsWith("-----END ") && line.endsWith("-----"))
                    line = in.readLine(); // Throw away the line with any -----
                if (line != null && line.length() > 0)
                    baos.write(tl.fromBase64Update(line.getBytes("ISO-8859-1")));
            }
            // Called with empty input, so it only flushes. Characters left in the buffer from an
            // incomplete quartet are an error.
            if (tl.decodeCount != 0)
                throw new Exception("Base64 decoding error: incomplete final quartet");
            baos.write(tl.fromBase64Final(new byte[]{}));
        }
        catch (IOException e) {
            throw new Exception("Base64 decoding error: " + e.getMessage());
        }

        return baos.toByteArray();
    }

    /**
     * Encodes byte data to Base64 notation.
     *
     * @param bytesToEncode data to encode
     * @return Base64 encoded bytes
     * @throws Exception
     */
    public static byte[] encode(byte[] bytesToEncode) throws Exception {
        return new Base64Utility().toBase64(bytesToEncode);
    }

    /**
     * Converts the base 64 encoded input into a byte array.
     *
     * @param input    A byte array which is base-64 encoded input data.
     * @return         A byte array containing the decoded data bytes.
     *
     * @exception      Exception if the input data is invalid.
     */
    public byte[] fromBase64(byte[] input)
        throws Exception
    {
        // Resets the line position, the buffers and the pad flag, so that this call does not carry
        // state from earlier use.
        linePos=0;
        decodeCount=0;
        clear(encodeBuffer);
        clear(decodeBuffer);
        padFound=false;

        return
            fromBase64Final(input);
    } //fromBase64()


    /**
     * Converts the base 64 encoded input into a byte array.
     *
     * @param input    A byte array which is base-64 encoded input data.
     * @return         A byte array containing the decoded data bytes.
     *
     * @exception      Exception if the input data is invalid.
     */
    public  byte[] fromBase64Final(byte[] input)
        throws Exception
    {
        return
            fromBase64Final(input,0,input.length);
    } //fromBase64Final()


    /**
     * Converts the base 64 encoded input into a byte array.
     *
     * @param input    A byte array which is base-64 encoded input data.
     * @return         A byte array containing the decoded data bytes.
     *
     * @exception      Exception if the input data is invalid.
     */
    public byte[] fromBase64Final(byte[] input, int start, int end) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The third argument is a length, not an end index. Callers with a nonzero start must pass
        // the remaining count.
        BufferedReader in = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(input,start,end), "ISO-8859-1"));
        String line;
        try {
            while ((line = in.readLine()) != null) {
                if (line.length() > 0)
                    baos.write(fromBase64Update(line.getBytes("ISO-8859-1")));
            }
        }
        catch (IOException e) {
            //we're reading from a ByteArrayInputStream, so an IOException shouldn't be possible
            throw new Exception("Decode failure: " + e);
        }

        return baos.toByteArray();

    } //fromBase64Final()


    /**
     * Translates the base 64 encoded input data to the decoded the
     * raw byte data.
     *
     * @param b       A single byte of base 64 encoded data.
     *
     * @return        The byte array containing the translated raw data.
     *
     * @exception     Exception if the input data is invalid.
     */
    public byte[] fromBase64Update(byte b)
        throws Exception {
            byte[] result = new byte[1];
            result[0] = b;
        return
            fromBase64Update(result,0,1);
    } //fromBase64Update()

    /**
     * Translates the base 64 encoded input data to the decoded the
     * raw byte data.
     *
     * @param input   A tetrad of base 64 encoded data.
     *
     * @return        The byte array containing the translated raw data.
     *
     * @exception     Exception if the input data is invalid.
     */
    public byte[] fromBase64Update(byte[] input)
        throws Exception
    {
        return
            fromBase64Update(input,0,input.length);
    } //fromBase64Update()

    /**
     * Translates the base 64 encoded input data to the decoded the
     * raw byte data.
     *
     * @param input   A tetrad of base 64 encoded data.
     *
     * @return        The byte array containing the translated raw data.
     *
     * @exception     Exception if the input data is invalid.
     */
    public byte[] fromBase64Update(byte[] input, int start, int end)
        throws Exception
    {
        byte[] temp = new byte[3];
        // Decoded output is never longer than the input, so end + 2 leaves enough room.
        byte[] result = new byte[end + 2]; // Allowing for padding.
        int resultLen = 0;
        int size;

        int i;

        do {
            // Takes only as many bytes as fill the 4-character decode buffer. Characters not yet
            // decoded stay in decodeBuffer across calls.
            size = (end <= 4 - decodeCount) ? end : 4 - decodeCount;
            System.arraycopy(input,start,decodeBuffer,decodeCount,size);
            end-=size;
            decodeCount = (decodeCount + size) % 4;
            start += size;
            // Only the slots that hold input are checked; the rest are empty or left from before.
            int filled = (decodeCount == 0 && size > 0) ? 4 : decodeCount;

            for (i=0; i<filled; i++) {
                // Input bytes index decodeTable directly. A negative byte or one above 0x7A is
                // outside the table and throws ArrayIndexOutOfBoundsException.
                switch (Base64Utility.decodeTable[decodeBuffer[i]])
                {
            case PAD:
                if (padFound) break; // valid
                if (filled < 4) break; // checked again once the quartet is full
                // '=' is accepted only in the last position, or in the last two positions.
                if ((i == 3) || ((i == 2) && (Base64Utility.decodeTable[decodeBuffer[3]] == PAD))) {
                    // Padding is accepted only if at most 2 input bytes remain after this quartet.
                    // Otherwise it counts as padding in mid-stream.
                    if (end <= 2) {
                        // Two pads leave one byte and one pad leaves two: i - 1 bytes.
                        for (int j=0; j<i-1; j++)
                            temp[j]=Base64Utility.decodeOctet(decodeBuffer,0,j);

                        System.arraycopy(temp, 0, result, resultLen, i - 1);
                        resultLen += i - 1;
                        padFound=true; // flag last pad
                    }
                    else
                        throw new Exception
                        (" Base64Coder::fromBase64Update - " +
                            "Padding appears before the end of the input at index "+((start-4)+i));
                    break;
                }
                else {
                    throw new Exception
                        (" Base64Coder::fromBase64Update - " +
                        "Incorrect Padding entry on the input at index "+((start-4)+i)+" with value "+decodeBuffer[i]);
                }
            case NEWLINE:
            case CRETURN:
            case WSPACE:
                // Whitespace is removed by shifting the rest of the quartet left, and the fill
                // count drops by one.
                if (i < 3)
                    System.arraycopy(decodeBuffer,i+1,decodeBuffer,i,3-i); // compact

                decodeCount=(decodeCount+3)%4; // Reset the total for the decode buffer.
                filled--;
                i--; // the slot now holds the next character
                break;

            case ERROR:
                throw new Exception
                        (" Base64Coder::fromBase64Update - " +
                        "Incorrect Base64 entry on the input at index "+((start-4)+i)+" with value "+decodeBuffer[i]);

            default:
                break;
                }
            } // for (inner)

            // A full quartet without padding decodes to exactly three bytes.
            if (filled == 4 && !padFound) {
                for (i=0; i<3; i++)
                    temp[i]= Base64Utility.decodeOctet(decodeBuffer,0,i);

                System.arraycopy(temp, 0, result, resultLen, 3);
                resultLen += 3;
            }
        } while (end > 0 && !padFound); // for (outer)

        byte[] resizedResult = new byte[resultLen];
        System.arraycopy(result, 0, resizedResult, 0, resultLen);

        return resizedResult;
    } //fromBase64Update()


    /** Decodes four bytes of decodeTable data based on the order.
          * @param data Data Variable.
          * @param off Offset.
          * @param order Order.
          * @return    byte
          */
    private static byte decodeOctet(byte[] data,int off,int order) throws Exception {
        byte out=0x00;

        switch (order) {
            case 0:
                // Each output byte takes bits from two adjacent 6-bit values: 6+2, 4+4, then 2+6.
                out = (byte) (((Base64Utility.decodeTable[ data[off]] << 2) | ((Base64Utility.decodeTable[ data[off+1]]&0x30) >>> 4)));
                break;

            case 1:
                out = (byte) ((((Base64Utility.decodeTable[ data[off+1]]&0x0F) << 4) | ((Base64Utility.decodeTable[ data[off+2]]&0x3C) >>>2)));
                break;

            case 2:
                out = (byte)  ((((Base64Utility.decodeTable[ data[off+2]]&0x03)<<6)| ((Base64Utility.decodeTable[data[off+3]]) )));
                break;

            default:
                // This scope should never occur.
                throw new Exception
                    ("Base64Coder::getBytesFromPem - " +
                    "passed the wrong order = "+order);
        }

        return out; // Return byte
    } //endDecodeOctet()


     /** Encodes according to the base 64 encoding scheme
      * @param data Data.
     * @param off Offset.
     * @param order Order.
     * @return    byte
     */
    private static byte encodeSextet(byte[] data,int off,int order) throws Exception {
        byte out='A';

        switch (order) {
        case 0:
            out=Base64Utility.encodeTable[(data[off] & 0xFC) >>> 2];
            break;

        case 1:
            // Joins the low 2 bits of the first byte with the high 4 bits of the second byte to
            // index the 64-character table.
            out=Base64Utility.encodeTable[((data[off] & 0x03) << 4) | ((data[off+1] & 0xF0) >>> 4) ];
            break;

        case 2:
            out=Base64Utility.encodeTable[((data[off+1] & 0x0F) << 2) | ((data[off+2] & 0xC0) >>> 6) ];
            break;

        case 3:
            out=Base64Utility.encodeTable[(data[off+2] & 0x3F)];
            break;

        default:
            // This scope should never occur.
            throw new Exception
                ("Base64Coder::getPemFromBytes - " +
                "passed the wrong order = "+order);
        }

        return out;
    } //endEncodeSextet()

    /** Translates the input raw data to the base 64 encoded output.
     * @param input Data.
     * @return    byte[]
     */
    public byte[] toBase64(byte[] input) throws Exception {
            // Starts a fresh encoding, dropping leftover bytes and the line position from any
            // earlier stream.
            linePos =0;
        encodeCount=0;
        clear(encodeBuffer);
        clear(decodeBuffer);
        padFound = false;

        return
            toBase64Final(input);
    } //toBase64()


    /**
     * Performs the final encoding operation of the raw data to the
     * base 64 encoded output.
     *
     * @param input   A triplet of data to be encoded
     *                represented as a byte array.
     * @return        The byte array containing the translated base 64 data.
     *
     * @exception     Exception if the input data is invalid.
     */
    public byte[] toBase64Final(byte[] input) throws Exception {
        return toBase64Final(input, 0, input.length);
    } //toBase64Final()


    /**
     * Performs the final encoding operation of the raw data to the
     * base 64 encoded output.
     *
     * @param input   A triplet of data to be encoded
     *                represented as a byte array.
     * @return        The byte array containing the translated base 64 data.
     *
     * @exception     Exception if the input data is invalid.
     */
    public byte[] toBase64Final(byte[] input, int start, int length) throws Exception {
        byte[] next= toBase64Update(input,start,length);

        // encodeCount is the number of raw bytes left over, 0 to 2. A leftover of 1 yields two pad
        // characters and a leftover of 2 yields one.
        switch (encodeCount)
        {
        case 0:
            linePos=0;
            // Has the final crlf been added
            if (next.length > 0 && next[next.length-1] != 0x0A) {
                byte[] newNext = new byte[next.length+2];
                System.arraycopy(next, 0, newNext, 0, next.length);
                newNext[next.length] = 0x0D;
                newNext[next.length+1] = 0x0A;
                next = newNext;
            }
            return next;

        // The leftover byte is filled out with two zero bytes and encoded. The last two output
        // characters are then replaced with '='.
        case 1:
            byte[] zeros=new byte[2];
            zeros[0]=0x00;
            zeros[1]=0x00;
            byte[] temp=toBase64Update(zeros);
            // If the output has more than 4 bytes, a CRLF was placed inside the quartet. linePos,
            // now advanced by the flush, gives the column where it landed, so the '=' signs skip
            // over it.
            if (temp.length == 4) {
                temp[2]=PAD_CHAR;
                temp[3]=PAD_CHAR;
            }
            else
            {
                switch (linePos)
                {
                case 0:
                    temp[2]=PAD_CHAR;
                    temp[3]=PAD_CHAR;
                    break;

                case 1:
                    temp[2]=PAD_CHAR;
                    temp[4]=PAD_CHAR;
                    break;

                case 2:
                case 3:
                    temp[3]=PAD_CHAR;
                    temp[4]=PAD_CHAR;
                    break;
                }
            }

            byte[] result;
            // A CRLF is added only when the padded quartet does not already end in one.
            if (temp[temp.length - 1] == 0x0A)
            {
                result = new byte[next.length+temp.length];
                 // Copy the next and add the temp
                System.arraycopy(next, 0, result, 0, next.length);
                System.arraycopy(temp, 0, result, next.length, temp.length);
            }
            else
            {
                result = new byte[next.length+temp.length+2];
                // Copy the next and add the temp
                System.arraycopy(next, 0, result, 0, next.length);
                System.arraycopy(temp, 0, result, next.length, temp.length);
                // Add the \r\n
                result[next.length+temp.length]=0x0D;
                result[next.length+temp.length+1]=0x0A;
            }
            linePos=0;
            return result;

        // One zero byte completes the triplet. The last character is replaced with '='. linePos is
        // used to skip any CRLF that was placed inside the quartet.
        case 2:
            byte[] zero=new byte[1];
            zero[0]=0x00;
            byte[] temp1=toBase64Update(zero);
            if (temp1.length == 4)
                temp1[3] = PAD_CHAR;
            else
            {
                switch (linePos)
                {
                case 0:
                    temp1[3]=PAD_CHAR;
                    break;

                case 1:
                case 2:
                case 3:
                    temp1[4]=PAD_CHAR;
                    break;
                }
            }

            byte[] result1;
            if (temp1[temp1.length-1] == 0x0A)
            {
                result1 = new byte[next.length+temp1.length];
                 // Copy the next and add the temp1
                System.arraycopy(next, 0, result1, 0, next.length);
                System.arraycopy(temp1, 0, result1, next.length, temp1.length);
            }
            else
            {
                result1 = new byte[next.length+temp1.length+2];
                // Copy the next and add the temp
                System.arraycopy(next, 0, result1, 0, next.length);
                System.arraycopy(temp1, 0, result1, next.length, temp1.length);
                 // Add the \r\n
                result1[next.length+temp1.length] = 0x0D;
                result1[next.length+temp1.length+1] = 0x0A;
            }
            linePos=0;
            return result1;

        default:
            return next;
        }
     } //toBase64Final()

    /** Removes carriage return and line feed occurrences from a String.
     * @param in String to clean.
     * @return    String
     */
    public static String removeCRLF(String in) {
        StringBuffer temp = new StringBuffer (in.length());
        for (int i = 0; i < in.length(); i++) {
            if (((in.charAt(i) == 0x0D)) || ((in.charAt(i) == 0x0A))) {
            }
            else
                temp.append(in.charAt(i));
        }

        return temp.toString();
    }

    /**
     * Translates the raw data to the base 64 encoded output.
     *
     * @param b       A single raw input byte.
     *
     * @return        The byte array containing the translated base 64 data.
     *
     * @exception     Exception if the input data is invalid.
     */
    public byte[] toBase64Update(byte b) throws Exception {
        byte[] result = new byte[1];
        result[0] = b;
        return
            toBase64Update(result,0,1);
    } //toBase64Update()

    /**
     * Translates the raw data to the base 64 encoded output.
     *
     * @param input   A byte array containing the raw data input.*
     *
     * @return        The byte array containing the translated base 64 data.
     *
     * @exception     Exception if the input data is invalid.
     */
    public byte[] toBase64Update(byte[] input) throws Exception {
        return toBase64Update(input, 0, input.length);
    } //toBase64Update()


    /**
     * Translates the raw data to the base 64 encoded output.
     *
     * @param input   A byte array containing the raw data input.*
     *
     * @return        The byte array containing the translated base 64 data.
     *
     * @exception     Exception if the input data is invalid.
     */
    public byte[] toBase64Update(byte[] input, int start, int length) throws Exception {
        // The count includes bytes still held from earlier calls, so the buffer is large enough
        // when they are flushed.
        int charCount=(length + encodeCount)* 4;
        // Output size is four characters per three input bytes plus two bytes for each CRLF line
        // break due before column 76. Example: 57 bytes at linePos 0 gives 76 chars, and
        // (76+0)/76*2 = 2 bytes for one break.
        byte[] ascii=new byte[charCount/3+(charCount/3+linePos)/76*2];
        int asciiLen=0;
        int size;
        byte[] temp=new byte[4];

        do
        {
            // Takes only as many bytes as fill the 3-byte encode buffer. Leftover bytes stay in
            // encodeBuffer across calls, and encodeCount records how many.
            size=(length <= 3 - encodeCount) ? length : 3 - encodeCount;
            System.arraycopy(input,start,encodeBuffer,encodeCount,size);
            length-=size;
            encodeCount=(encodeCount+size)%3;
            start+=size;

            // The size > 0 test keeps an empty call from encoding whatever bytes are left in the
            // buffer.
            if (encodeCount == 0 && size > 0) {
                for (int i=0; i<4; i++)
                    temp[i]=encodeSextet(encodeBuffer,0,i);

                // Lines wrap at 76 characters. When 4 or fewer columns remain, the CRLF goes
                // inside this quartet at the column where the line ends, not after it.
                if ( (76 - linePos) <= 4 )
                    switch (76 - linePos)
                    {
                    case 1:
                        System.arraycopy(temp, 0, ascii, asciiLen, 1);
                        ascii[asciiLen+1]=0x0D;
                        ascii[asciiLen+2]=0x0A;
                        System.arraycopy(temp, 1, ascii, asciiLen + 3, 3);
                        break;

                    case 2:
                        System.arraycopy(temp, 0, ascii, asciiLen, 2);
                        ascii[asciiLen+2]=0x0D;
                        ascii[asciiLen+3]=0x0A;
                        System.arraycopy(temp, 2, ascii, asciiLen + 4, 2);
                        break;

                    case 3:
                        System.arraycopy(temp, 0, ascii, asciiLen, 3);
                        ascii[asciiLen+3]=0x0D;
                        ascii[asciiLen+4]=0x0A;
                        System.arraycopy(temp, 3, ascii, asciiLen + 5, 1);
                        break;

                    case 4:
                        System.arraycopy(temp, 0, ascii, asciiLen, 4);
                        ascii[asciiLen+4]=0x0D;
                        ascii[asciiLen+5]=0x0A;
                        break;
                    }
                 else
                     System.arraycopy(temp, 0, ascii, asciiLen, 4);

                // Two extra bytes are counted only when the CRLF went into this quartet, that is
                // when 76 - linePos is 4 or less.
                asciiLen+= 4 + (4 - (76 - linePos) < 0 ? 0 : 2);
                // Example: linePos 74 plus 4 gives 2. The two characters after the break start the
                // next line.
                linePos=(linePos+4)%76;
            }
        } while (length > 0);

        byte[] resizedAscii = new byte[asciiLen];
        System.arraycopy(ascii, 0, resizedAscii, 0, asciiLen);

        return resizedAscii;
    } //toBase64Update()


    //------------------
    //  Tables
    //------------------

    /** Decode table marker for the '=' padding character. */
    private static final byte PAD = -128;
    /** Decode table marker for a space character. */
    private static final byte WSPACE = -127;
    /** Decode table marker for an invalid character. */
    private static final byte ERROR = 119;
    /** Decode table marker for a line feed. */
    private static final byte NEWLINE = 120;
    /** Decode table marker for a carriage return. */
    private static final byte CRETURN = 121;
    /** Padding character written by the encoder. */
    private static final byte PAD_CHAR = '=';

    /** Encode Table. */
    private static byte encodeTable[]= {
                'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H','I',
                'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q',
                'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y',
                'Z',
                'a', 'b', 'c', 'd',
                'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l',
                'm', 'n', 'o', 'p', 'q', 'r', 's', 't',
                'u', 'v', 'w', 'x', 'y', 'z',
                '0', '1', '2', '3', '4', '5', '6', '7',
                '8', '9', '+', '/'
                };

    /** Decode Table. */
    private static byte decodeTable[] = {

            ERROR,  ERROR,  ERROR,  ERROR,  ERROR,  ERROR,  ERROR,  ERROR,   /* 00-07 */
            ERROR,  ERROR,  NEWLINE,  ERROR,  ERROR,  CRETURN,  ERROR,  ERROR,   /* 08-0F */
            ERROR,  ERROR,  ERROR,  ERROR,  ERROR,  ERROR,  ERROR,  ERROR,   /* 10-17 */
            ERROR,  ERROR,  ERROR,  ERROR,  ERROR,  ERROR,  ERROR,  ERROR,   /* 18-1F */
            WSPACE,  ERROR,  ERROR,  ERROR,  ERROR,  ERROR,  ERROR,  ERROR,   /* 20-27 */
            ERROR,  ERROR,  ERROR,  62,  ERROR,  ERROR,  ERROR,  63,   /* 28-2F */
            52,  53,  54,  55,  56,  57,  58,  59,   /* 30-37 */
            60,  61,  ERROR,  ERROR,  ERROR,  PAD,  ERROR,  ERROR,   /* 38-3F */
            ERROR,  00,  01,  02,  03,  04,  05,  06,   /* 40-47 */
            07,  8,  9,  10,  11,  12,  13,  14,   /* 48-4F */
            15,  16,  17,  18,  19,  20,  21,  22,   /* 50-57 */
            23,  24,  25,  ERROR,  ERROR,  ERROR,  ERROR,  ERROR,   /* 58-5F */
            ERROR,  26,  27,  28,  29,  30,  31,  32,   /* 60-67 */
            33,  34,  35,  36,  37,  38,  39,  40,   /* 68-6F */
            41,  42,  43,  44,  45,  46,  47,  48,   /* 70-77 */
            49,  50,  51    /* 78-7A */
            };
}

package com.zalberio.tab.io.dat;

import com.zalberio.dp.Attribute;
import com.zalberio.tab.CharSet;
import com.zalberio.tab.ColumnMetaData;
import com.zalberio.tab.TABRuntimeException;
import com.zalberio.util.MathUtil;
import com.zalberio.util.io.MIByteBuffer;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Index key: a byte string whose unsigned byte order matches the column's value order, paired with
 * the record number it points to.
 */
public class INDKey
{
    private byte[] m_bytes;
    private int m_num;
    private CharSet m_charSet;

    /**
     * Reads exactly length key bytes and then a 4-byte record number from the buffer's current
     * position.
     */
    INDKey(MIByteBuffer bb, int length, CharSet charset)
    {
        m_bytes = new byte[length];
        m_charSet = charset;
        read(bb);
    }

    INDKey(int length, CharSet charset)
    {
        m_bytes = new byte[length];
        m_charSet = charset;
    }

    /**
     * The array is kept as given, so later changes to it by the caller change this key.
     */
    INDKey(byte[] bytes, int num, CharSet charset)
    {
        m_bytes = bytes;
        m_num = num;
        m_charSet = charset;
    }

    /**
     * Constructor.
     *
     * @param attr the attribute value for the field in this record
     * @param recordNum the record number
     * @param columnInfo meta data about the field
     * @param charset the character set for string type fields
     */
    public INDKey(Attribute attr, int recordNum, ColumnMetaData columnInfo, CharSet charset)
    {
        this(attr, columnInfo, charset);
        m_num = recordNum;
    }

    /**
     * constructs an INDKey from a value for a given attribute.
     *
     * @param attribute the attribute value in a record
     * @param columnInfo the field meta data
     * @param charset the character set information for char fields
    */
    INDKey(Attribute attribute, ColumnMetaData columnInfo, CharSet charset)
    {
        m_charSet = charset;

        int type= columnInfo.getType();
        switch(type)
        {
            case 0:
                {
                    // Values are trimmed and folded to upper case without accents, so "café" and
                    // "CAFE" produce the same key and match in a lookup.
                    String s = attribute != null ? normalizeString(attribute.getString().trim()) : "";
                    byte[] bytes;
                    try
                    {
                        // get the character representation of this String as a byte array
                        bytes = s.getBytes(m_charSet.getJavaNIOEncoding());
                    }
                    catch (java.io.UnsupportedEncodingException e)
                    {
                        // This fallback depends on the platform charset, so keys built on
                        // different machines may differ for non-ASCII text.
                        bytes = s.getBytes(); // use platform default
                    }

                    // create a byte array for the fixed width char field data
                    m_bytes = new byte[Math.min(columnInfo.getPrecision()[0], 128)];

                    // now copy contents of bytes into the new buffer
                    System.arraycopy(bytes, 0, m_bytes, 0, Math.min(bytes.length, m_bytes.length));
                }
                break;

            case 1:
            case 4:
                {
                    // A null value is indexed as 0.0, so it sorts with real zeros.
                    double d = attribute == null ? 0 : attribute.getDouble();

                    // round the value
                    if(type == 1)
                        d = MathUtil.round(d, Math.pow(10.0, - columnInfo.getPrecision()[1]));

                    // Flipping only the sign bit of a positive value, and every bit of a negative
                    // one, makes unsigned byte order follow numeric order. 1.0 (3FF0…) becomes
                    // BFF0…, and -1.0 (BFF0…) becomes 400F…, so -1.0 sorts first.
                    long bits = Double.doubleToLongBits(d);
                    if((bits & 0x8000000000000000L) == 0)
                        bits ^= 0x8000000000000000L;
                    else
                        bits ^= 0xffffffffffffffffL;

                    setBytes(bits, 8);
                }
                break;

            case 2:
                // Flipping the sign bit gives order-preserving unsigned bytes: -1 becomes 7FFFFFFF
                // and 0 becomes 80000000. A null becomes 00000000, which sorts below every real
                // value.
                setBytes(attribute == null ? 0L : attribute.getInt() ^ 0x80000000, 4);
                break;

            case 3:
                // The short is widened to int before the XOR, but only the low 2 bytes are kept:
                // -1 becomes 7FFF and 0 becomes 8000. A null becomes 0000.
                setBytes(attribute == null ? 0L : attribute.getShort() ^ 0x8000, 2);
                break;

            case 5:
                m_bytes = new byte[4];
                // Null and the null-date value both become four zero bytes, which sort before any
                // real date.
                if (attribute == null || Attribute.DATE_NULL_VALUE.equals(attribute.getDate()))
                {
                    Arrays.fill(m_bytes, (byte) 0x00);
                }
                else
                {
                    // use a Calendar to decompose the time in milliseconds
                    // to year, month an day components
                    Calendar c = Calendar.getInstance();
                    // Resetting to 0 first means no field value is left over from the current
                    // time.
                    c.setTimeInMillis(0); // clear all fields
                    c.setTime(attribute.getDate());
                    int year = c.get(Calendar.YEAR);
                    // The year is stored high byte first, then the 1-based month, then the day, so
                    // byte order is date order.
                    m_bytes[0] = (byte)(year >> 8);
                    m_bytes[1] = (byte)year;
                    m_bytes[2] = (byte)(c.get(Calendar.MONTH) + 1);
                    m_bytes[3] = (byte)(c.get(Calendar.DATE));
                }
                break;

            case 6:
                // The constant 0x80 first byte comes before a 0 (false) or 1 (true) second byte.
                // Null is indexed as false.
                m_bytes = new byte[2];
                m_bytes[0] = (byte)0x80;
                m_bytes[1] = (byte)(attribute == null ? 0 : (attribute.getBoolean() ? 1 : 0));
                break;

            default:
                throw new TABRuntimeException("Unsupported index column type");
        }
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer("[INDKey: ");
        sb.append("bytes=");
        for(int i = 0; i < Math.min(m_bytes.length, 128); i++)
        {
            sb.append(Integer.toHexString(m_bytes[i]) + "  ");
        }
        sb.append(", num=" + m_num);
        sb.append(", charset=" + m_charSet);
        return sb.toString();
    }

    /**
     * Stores the low numBytes bytes of value, most significant first; higher bits are dropped.
     */
    private void setBytes(long value, int numBytes)
    {
        m_bytes = new byte[numBytes];
        for(int i = 0; i < numBytes; i++)
            m_bytes[i] = (byte)(value >> (8 * (numBytes - 1 - i)));
    }

    public void setBytes(byte[] bytes)
    {
        m_bytes = bytes;
    }

    /**
     * On-disk entry layout: the key bytes, followed by the 4-byte record number.
     */
    void write(MIByteBuffer buffer)
    {
        buffer.put(m_bytes);
        buffer.putInt(m_num);
    }

    void read(MIByteBuffer buffer)
    {
        buffer.get(m_bytes);
        m_num = buffer.getInt();
    }

    int getNum()
    {
        return m_num;
    }

    byte[] getBytes()
    {
        return m_bytes;
    }

    /**
     * Maps lowercase ASCII and the listed accented Latin letters to a plain uppercase letter.
     * Every other character, including digits, punctuation and other scripts, is left as it is.
     * The result has the same length as the input.
     */
    private static String normalizeString(String s)
    {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            switch (chars[i])
            {
                case '\u00C0': // LATIN CAPITAL LETTER A WITH GRAVE  
                case '\u00C1': // LATIN CAPITAL LETTER A WITH ACUTE  
                case '\u00C2': // LATIN CAPITAL LETTER A WITH CIRCUMFLEX  
                case '\u00C3': // LATIN CAPITAL LETTER A WITH TILDE  
                case '\u00C4': // LATIN CAPITAL LETTER A WITH DIAERESIS  
                case '\u00C5': // LATIN CAPITAL LETTER A WITH RING ABOVE  
                case '\u00C6': // LATIN CAPITAL LIGATURE AE  
                case '\u00E0': // LATIN SMALL LETTER A WITH GRAVE  
                case '\u00E1': // LATIN SMALL LETTER A WITH ACUTE  
                case '\u00E2': // LATIN SMALL LETTER A WITH CIRCUMFLEX  
                case '\u00E3': // LATIN SMALL LETTER A WITH TILDE  
                case '\u00E4': // LATIN SMALL LETTER A WITH DIAERESIS  
                case '\u00E5': // LATIN SMALL LETTER A WITH RING ABOVE  
                case '\u00E6': // LATIN SMALL LIGATURE AE  
                case '\u0102': // LATIN CAPITAL LETTER A WITH BREVE  
                case '\u0103': // LATIN SMALL LETTER A WITH BREVE  
                case '\u0104': // LATIN CAPITAL LETTER A WITH OGONEK  
                case '\u0105': // LATIN SMALL LETTER A WITH OGONEK      
                case 'a':
                    chars[i] = 'A';
                    break;

                case 'b':
                    chars[i] = 'B';
                    break;

                case '\u00C7': // LATIN CAPITAL LETTER C WITH CEDILLA    
                case '\u00E7': // LATIN SMALL LETTER C WITH CEDILLA    
                case '\u0106': // LATIN CAPITAL LETTER C WITH ACUTE    
                case '\u0107': // LATIN SMALL LETTER C WITH ACUTE    
                case '\u010C': // LATIN CAPITAL LETTER C WITH CARON    
                case '\u010D': // LATIN SMALL LETTER C WITH CARON    
                case 'c':
                    chars[i] = 'C';
                    break;

                case '\u00D0': // LATIN CAPITAL ETH
                case '\u00F0': // LATIN SMALL LETTER ETH 
                case '\u010E': // LATIN CAPITAL LETTER D WITH CARON     
                case '\u010F': // LATIN SMALL LETTER D WITH CARON     
                case '\u0110': // LATIN CAPITAL LETTER D WITH STROKE     
                case '\u0111': // LATIN SMALL LETTER D WITH STROKE     
                case 'd':
                    chars[i] = 'D';
                    break;

                case '\u00C8': // LATIN CAPITAL LETTER E WITH GRAVE 
                case '\u00C9': // LATIN CAPITAL LETTER E WITH ACUTE 
                case '\u00CA': // LATIN CAPITAL LETTER E WITH CIRCUMFLEX 
                case '\u00CB': // LATIN CAPITAL LETTER E WITH DIAERESIS 
                case '\u00E8': // LATIN SMALL LETTER E WITH GRAVE 
                case '\u00E9': // LATIN SMALL LETTER E WITH ACUTE 
                case '\u00EA': // LATIN SMALL LETTER E WITH CIRCUMFLEX 
                case '\u00EB': // LATIN SMALL LETTER E WITH DIAERESIS 
                case '\u0118': // LATIN CAPITAL LETTER E WITH OGONEK 
                case '\u0119': // LATIN SMALL LETTER E WITH OGONEK 
                case '\u011A': // LATIN CAPITAL LETTER E WITH CARON 
                case '\u011B': // LATIN SMALL LETTER E WITH CARON 
                case 'e':
                    chars[i] = 'E';
                    break;

                case 'f':
                case '\u0192': // LATIN SMALL LETTER F WITH HOOK 
                // Each ligature becomes a single 'F', so "fi" written as one character does not
                // match "FI".
                case '\uFB01': // ligature fi
                case '\uFB02': // ligature fl
                    chars[i] = 'F';
                    break;

                case 'g':
                    chars[i] = 'G';
                    break;

                case 'h':
                    chars[i] = 'H';
                    break;

                case '\u00CC': // LATIN CAPITAL LETTER I WITH GRAVE    
                case '\u00CD': // LATIN CAPITAL LETTER I WITH ACUTE    
                case '\u00CE': // LATIN CAPITAL LETTER I WITH CIRCUMFLEX    
                case '\u00CF': // LATIN CAPITAL LETTER I WITH DIAERESIS    
                case '\u00EC': // LATIN SMALL LETTER I WITH GRAVE    
                case '\u00ED': // LATIN SMALL LETTER I WITH ACUTE    
                case '\u00EE': // LATIN SMALL LETTER I WITH CIRCUMFLEX    
                case '\u00EF': // LATIN SMALL LETTER I WITH DIAERESIS    
                case 'i':
                    chars[i] = 'I';
                    break;

                case 'j':
                    chars[i] = 'J';
                    break;

                case 'k':
                    chars[i] = 'K';
                    break;

                case '\u0139': // LATIN CAPITAL LETTER L WITH ACUTE     
                case '\u013A': // LATIN SMALL LETTER L WITH ACUTE     
                case '\u013D': // LATIN CAPITAL LETTER L WITH CARON     
                case '\u013E': // LATIN SMALL LETTER L WITH CARON     
                case '\u0141': // LATIN CAPITAL LETTER L WITH STROKE     
                case '\u0142': // LATIN SMALL LETTER L WITH STROKE     
                case 'l':
                    chars [i] = 'L';
                    break;

                case 'm':
                    chars[i] = 'M';
                    break;

                case '\u00D1': // LATIN CAPITAL LETTER N WITH TILDE
                case '\u00F1': // LATIN SMALL LETTER N WITH TILDE
                case '\u0143': // LATIN CAPITAL LETTER N WITH ACUTE      
                case '\u0144': // LATIN SMALL LETTER N WITH ACUTE      
                case '\u0147': // LATIN CAPITAL LETTER N WITH CARON      
                case '\u0148': // LATIN SMALL LETTER N WITH CARON      
                case 'n':
                    chars[i] = 'N';
                    break;

                case '\u00D2': // LATIN CAPITAL LETTER O WITH GRAVE    
                case '\u00D3': // LATIN CAPITAL LETTER O WITH ACUTE    
                case '\u00D4': // LATIN CAPITAL LETTER O WITH CIRCUMFLEX    
                case '\u00D5': // LATIN CAPITAL LETTER O WITH TILDE    
                case '\u00D6': // LATIN CAPITAL LETTER O WITH DIAERESIS    
                case '\u00D8': // LATIN CAPITAL LETTER O WITH STROKE    
                case '\u00F2': // LATIN SMALL LETTER O WITH GRAVE    
                case '\u00F3': // LATIN SMALL LETTER O WITH ACUTE    
                case '\u00F4': // LATIN SMALL LETTER O WITH CIRCUMFLEX    
                case '\u00F5': // LATIN SMALL LETTER O WITH TILDE    
                case '\u00F6': // LATIN SMALL LETTER O WITH DIAERESIS    
                case '\u00F8': // LATIN SMALL LETTER O WITH STROKE    
                case '\u0150': // LATIN CAPITAL LETTER O WITH DOUBLE ACUTE    
                case '\u0151': // LATIN SMALL LETTER O WITH DOUBLE ACUTE    
                case '\u0152': // LATIN CAPITAL LIGATURE OE    
                case '\u0153': // LATIN SMALL LIGATURE OE    
                case 'o':
                    chars[i] = 'O';
                    break;

                case 'p':
                    chars[i] = 'P';
                    break;

                case 'q':
                    chars[i] = 'Q';
                    break;

                case '\u0154': // LATIN CAPITAL LETTER R WITH ACUTE      
                case '\u0155': // LATIN SMALL LETTER R WITH ACUTE      
                case '\u0158': // LATIN CAPITAL LETTER R WITH CARON      
                case '\u0159': // LATIN SMALL LETTER R WITH CARON      
                case 'r':
                    chars [i] = 'R';
                    break;

                // Sharp s becomes one 'S', not "SS".
                case '\u00DF': // LATIN SMALL LETTER SHARP S
                case '\u015B': // LATIN SMALL LETTER S WITH ACUTE    
                case '\u015E': // LATIN CAPITAL LETTER S WITH CEDILLA    
                case '\u015F': // LATIN SMALL LETTER S WITH CEDILLA    
                case '\u0160': // LATIN CAPITAL LETTER S WITH CARON    
                case '\u0161': // LATIN SMALL LETTER S WITH CARON         
                case 's':
                    chars[i] = 'S';
                    break;

                case '\u00DE': // LATIN CAPITAL LETTER THORN
                case '\u00FE': // LATIN SMALL LETTER THORN
                case '\u0162': // LATIN CAPITAL LETTER T WITH CEDILLA
                case '\u0163': // LATIN SMALL LETTER T WITH CEDILLA
                case '\u0164': // LATIN CAPITAL LETTER T WITH CARON
                case '\u0165': // LATIN SMALL LETTER T WITH CARON
                case 't':
                    chars[i] = 'T';
                    break;

                case '\u00D9': // LATIN CAPITAL LETTER U WITH GRAVE
                case '\u00DA': // LATIN CAPITAL LETTER U WITH ACUTE
                case '\u00DB': // LATIN CAPITAL LETTER U WITH CIRCUMFLEX
                case '\u00DC': // LATIN CAPITAL LETTER U WITH DIAERESIS
                case '\u00F9': // LATIN SMALL LETTER U WITH GRAVE
                case '\u00FA': // LATIN SMALL LETTER U WITH ACUTE
                case '\u00FB': // LATIN SMALL LETTER U WITH CIRCUMFLEX
                case '\u00FC': // LATIN SMALL LETTER U WITH DIAERESIS
                case '\u016E': // LATIN CAPITAL LETTER U WITH RING ABOVE
                case '\u016F': // LATIN SMALL LETTER U WITH RING ABOVE
                case '\u0170': // LATIN CAPITAL LETTER U WITH DOUBLE ACUTE
                case '\u0171': // LATIN SMALL LETTER U WITH DOUBLE ACUTE
                case 'u':
                    chars[i] = 'U';
                    break;

                case 'v':
                    chars[i] = 'V';
                    break;

                case 'w':
                    chars[i] = 'W';
                    break;

                case 'x':
                    chars[i] = 'X';
                    break;

                case '\u00DD': // LATIN CAPITAL LETTER Y WITH ACUTE
                case '\u00FD': // LATIN SMALL LETTER Y WITH ACUTE
                case '\u00FF': // LATIN SMALL LETTER Y WITH DIAERESIS
                case '\u0178': // LATIN CAPITAL LETTER Y WITH DIAERESIS
                case 'y':
                    chars[i] = 'Y';
                    break;

                case '\u017A': // LATIN SMALL LETTER Z WITH ACUTE   
                case '\u017B': // LATIN CAPITAL LETTER Z WITH DOT ABOVE   
                case '\u017C': // LATIN SMALL LETTER Z WITH DOT ABOVE   
                case '\u017D': // LATIN CAPITAL LETTER Z WITH CARON   
                case '\u017E': // LATIN SMALL LETTER Z WITH CARON   
                case 'z':
                    chars[i] = 'Z';
                    break;
            }
        }
        return new String(chars);
    }


    /**
     * Unlike the byte comparator, equality also needs the same record number and charset.
     */
    public boolean equals(Object obj)
    {
        if(obj == this)
            return true;

        if(!(obj instanceof INDKey))
            return false;

        INDKey that = (INDKey)obj;
        return ((m_num == that.m_num) &&
        (m_charSet.equals(that.m_charSet)) &&
        (Arrays.equals(m_bytes, that.m_bytes)));
    }

    /**
     * Debug text: the key bytes decoded with the column charset, then ": " and the record number.
     * Numeric and date keys will not decode to readable text.
     */
    public String getValue()
    {
        try
        {
            return new String(m_bytes, m_charSet.getJavaNIOEncoding()) + ": " + m_num;
        }
        catch (UnsupportedEncodingException e)
        {
            return new String(m_bytes) + ": " + m_num;
        }
    }

}

package com.zalberio.dp.tab;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.dat.ColumnInfo;
import com.zalberio.util.MathUtil;

import java.io.DataInput;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;

/**
 * The index key class. One IndexKey must be created for each search key. Search key
 * can then be compared to nodes during tree traversal.
 */
class IndexKey
{
    /**
     * Key bytes compared as unsigned values, most significant first, so byte order matches value
     * order for every supported column type.
     */
    private byte[] data;
    /**
     * Row number read after the key bytes; compareKeys never looks at it, so equal keys from
     * different rows compare as equal.
     */
    private int rowId;


    /**
     * Create a new, empty index key.
     */
    IndexKey(int size)
    {
        // Size must equal the key width stored in the index, since readFrom fills exactly this
        // many bytes.
        data = new byte[size];
    }


    /**
     * Create an index key based on a particular attribute. The column and charset specify how to turn
     * the attribute into an array of bytes which can be compared.<br><br>
     *
     * The key is stored in a big-endian (most significant byte first) format to facilitate comparison.
     */
    IndexKey(Attribute attribute, ColumnInfo column, CharSet charSet) throws Exception
    {
        byte[] bytes;
        int type = column.getType();
        int min;
        switch (type)
        {
            case 'C':    // char

                // create string
                data = new byte[column.getSize()];
                // Case and accent folding plus trimming make "  été" and "ETE" produce the same
                // key bytes.
                String folded = foldToUpper(attribute.getString().trim());

                // turn into bytes
                try
                {
                    bytes = folded.getBytes(charSet.getEncoding());
                }
                catch (UnsupportedEncodingException ex)
                {   // just default
                    // Falls back to the platform default charset, so keys may not match the index
                    // if the file used another encoding.
                    bytes = folded.getBytes();
                }

                // copy into buffer, padding any remaining with zero
                min = Math.min(data.length, bytes.length);
                System.arraycopy(bytes, 0, data, 0, min);
                for(int i = min ; i < data.length ; i++)
                    data[i] = 0;
                break;

            case 'L':    // logical

                data = new byte[1];
                // False encodes as 0 and true as 1, so false sorts first.
                data[0] = attribute.getBoolean() ? (byte) 1 : (byte) 0;
                break;

            case 'S':    // short

                // convert sign bit for MSB
                int index = (int) attribute.getShort();
                setEncodedLong(index ^ 0x8000, 2);
                break;

            case 'I':    // int/long

                index = attribute.getInt();
                // Widening to long before the xor keeps the top bits clear, so only the 4 low
                // bytes carry the biased value; Integer.MIN_VALUE becomes 0.
                setEncodedLong(((long)index) ^ 0x80000000L, 4);
                break;

            case 'D':    // date

                // convert date to its calendar fields
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(attribute.getDate());

                // save in map data file format
                data = new byte[4];
                // Year is stored in two bytes, high byte first, so years compare correctly before
                // the lower fields.
                min = calendar.get(Calendar.YEAR);
                data[0] = (byte) (min >> 8);
                data[1] = (byte) min;
                // Bytes 2 and 3 hold month (1 to 12) and day of month; each is cut to one byte.
                data[2] = (byte) (calendar.get(Calendar.MONTH) + 1);
                data[3] = (byte) calendar.get(Calendar.DAY_OF_MONTH);
                break;

            case 'F':    // float
            case 'N':    // numeric

                double doubleAtt = attribute.getDouble();
                if (type == 'N')
                {   // need to include correct number of decimals
                    // Rounds to the column's decimal places, e.g. 2 decimals rounds 3.14159 to the
                    // step 0.01, giving 3.14, so the key matches the stored value.
                    doubleAtt = MathUtil.round(doubleAtt, Math.pow(10, -column.getDecimalSize()));
                }
                long longAtt = Double.doubleToLongBits(doubleAtt);
                long key;
                // Sign bit clear: setting it puts every positive double above every negative one
                // while keeping their order.
                if ((longAtt & 0x8000000000000000L) == 0)
                {   // positive
                    key = (longAtt ^ 0x8000000000000000L);
                }
                else
                {   // negative
                    // Inverting all bits reverses the order of negative doubles, so -2.0 sorts
                    // below -1.0.
                    key = ~longAtt;
                }
                setEncodedLong(key, 8);
                break;

            default:
                throw new Exception("Unsupported index column type");
        }
    }


    /**
     * Writes the low numBytes bytes of key, most significant first; higher bytes are dropped.
     */
    private void setEncodedLong(long key, int numBytes)
    {
        data = new byte[numBytes];
        for(int i = 0 ; i < numBytes ; i++)
            data[i] = (byte) (key >> (8 * (numBytes - 1 - i)));
    }


    /**
     * Read an index key from the given data input.
     */
    void readFrom(DataInput input) throws IOException
    {
        // Reads exactly data.length bytes, so the key must already have the width stored in the
        // index.
        input.readFully(data);
        rowId = input.readInt();
    }


    /**
     * Get the rowId specified in this key.
     */
    int getRowId()
    {
        return rowId;
    }


    /**
     * Compare the key bytes of this key with those of another. Returns a negative, zero or
     * positive value; the rowId is not compared.
     */
    int compareKeys(IndexKey other)
    {
        int thisSize = data.length;
        int otherSize = other.data.length;
        for(int i = 0 ; i < thisSize && i < otherSize ; i++)
        {
            // Masking with 0xff compares bytes as unsigned, so 0x80 sorts after 0x7F.
            int diff = (data[i] & 0xff) - (other.data[i] & 0xff);
            if (diff != 0)
                return diff;
        }

        // When one key is a prefix of the other, the shorter one sorts first.
        return thisSize - otherSize;
    }


    /**
     * Every letter folds to plain uppercase A-Z without accents; characters not listed, including
     * uppercase letters without accents, stay as they are.
     */
    private static String foldToUpper(String input)
    {
        char[] chars = input.toCharArray();
        for(int i = 0 ; i < chars.length ; i++)
        {
            switch (chars[i])
            {
                case 'a':    // latin-1
                case 'À':
                case 'Á':
                case 'Â':
                case 'Ã':
                case 'Ä':
                case 'Å':
                case 'Æ':
                case 'à':
                case 'á':
                case 'â':
                case 'ã':
                case 'ä':
                case 'å':
                case 'æ':
                case 'Ă':    // latin-2
                case 'ă':
                case 'Ą':
                case 'ą':
                    chars[i] = 'A';
                    break;

                case 'b':    // latin-1
                    chars[i] = 'B';
                    break;

                case 'c':    // latin-1
                case 'Ç':
                case 'ç':
                case 'Ć':    // latin-2
                case 'ć':
                case 'Č':
                case 'č':
                    chars[i] = 'C';
                    break;

                case 'd':    // latin-1
                case 'Ð':
                case 'ð':
                case 'Ď':    // latin-2
                case 'ď':
                case 'Đ':    // latin-4
                case 'đ':
                    chars[i] = 'D';
                    break;

                case 'e':    // latin-1
                case 'È':
                case 'É':
                case 'Ê':
                case 'Ë':
                case 'è':
                case 'é':
                case 'ê':
                case 'ë':
                case 'Ę':    // latin-2
                case 'ę':
                case 'Ě':
                case 'ě':
                    chars[i] = 'E';
                    break;

                case 'f':    // latin-1
                case 'ƒ':
                // Ligatures fold to a single letter, so the string length does not change.
                case 'ﬁ':
                case 'ﬂ':
                    chars[i] = 'F';
                    break;

                case 'g':    // latin-1
                    chars[i] = 'G';
                    break;

                case 'h':    // latin-1
                    chars[i] = 'H';
                    break;

                case 'i':    // latin-1
                case 'Ì':
                case 'Í':
                case 'Î':
                case 'Ï':
                case 'ì':
                case 'í':
                case 'î':
                case 'ï':
                    chars[i] = 'I';
                    break;

                case 'j':    // latin-1
                    chars[i] = 'J';
                    break;

                case 'k':    // latin-1
                    chars[i] = 'K';
                    break;

                case 'l':    // latin-1
                case 'Ĺ':
                case 'ĺ':
                case 'Ľ':
                case 'ľ':
                case 'Ł':
                case 'ł':
                    chars[i] = 'L';
                    break;

                case 'm':    // latin-1
                    chars[i] = 'M';
                    break;

                case 'n':    // latin-1
                case 'Ñ':
                case 'ñ':
                case 'Ń':    // latin-2
                case 'ń':
                case 'Ň':
                case 'ň':
                    chars[i] = 'N';
                    break;

                case 'o':    // latin-1
                case 'Ò':
                case 'Ó':
                case 'Ô':
                case 'Õ':
                case 'Ö':
                case 'Ø':
                case 'ò':
                case 'ó':
                case 'ô':
                case 'õ':
                case 'ö':
                case 'ø':
                case 'Ő':    // latin-2
                case 'ő':
                case 'Œ':
                case 'œ':
                    chars[i] = 'O';
                    break;

                case 'p':    // latin-1
                    chars[i] = 'P';
                    break;

                case 'q':    // latin-1
                    chars[i] = 'Q';
                    break;

                case 'r':    // latin-1
                case 'Ŕ':
                case 'ŕ':
                case 'Ř':
                case 'ř':
                    chars[i] = 'R';
                    break;

                case 's':    // latin-1
                case 'ß':
                case 'ś':    // latin-2
                case 'Ş':
                case 'ş':
                case 'Š':
                case 'š':
                    chars[i] = 'S';
                    break;

                case 't':    // latin-1
                case 'Þ':
                case 'þ':
                case 'Ţ':    // latin-2
                case 'ţ':
                case 'Ť':
                case 'ť':
                    chars[i] = 'T';
                    break;

                case 'u':    // latin-1
                case 'Ù':
                case 'Ú':
                case 'Û':
                case 'Ü':
                case 'ù':
                case 'ú':
                case 'û':
                case 'ü':
                case 'Ů':    // latin-2
                case 'ů':
                case 'Ű':
                case 'ű':
                    chars[i] = 'U';
                    break;

                case 'v':    // latin-1
                    chars[i] = 'V';
                    break;

                case 'w':    // latin-1
                    chars[i] = 'W';
                    break;

                case 'x':    // latin-1
                    chars[i] = 'X';
                    break;

                case 'y':    // latin-1
                case 'Ý':
                case 'ý':
                case 'ÿ':
                case 'Ÿ':
                    chars[i] = 'Y';
                    break;

                case 'z':    // latin-1
                case 'ź':    // latin-2
                case 'Ż':
                case 'ż':
                case 'Ž':
                case 'ž':
                    chars[i] = 'Z';
                    break;
            }
        }

        return new String(chars);
    }
}

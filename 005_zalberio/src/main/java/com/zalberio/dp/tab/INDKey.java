package com.zalberio.dp.tab;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.dat.ColumnInfo;
import com.zalberio.util.MathUtil;

import java.io.DataInput;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;

/**
 * An INDKey is used to represent an index entry in an INDBlock.
 */
class INDKey
{
	private byte[]	m_Bytes;
	private int		m_Num;

	INDKey(int len)
	{
		m_Bytes = new byte[len];
	}

	INDKey(Attribute attribute, ColumnInfo col, CharSet srcCharSet)
	throws Exception
	{
		int type = col.getType();

		switch (type)
		{
			case 67 : // character
				// Character keys hold at most 128 bytes. Longer values are cut and shorter ones
				// are padded with 0x00, so the length matches the stored keys.
				m_Bytes = new byte[Math.min(col.getSize(), 128)];
				// Stored keys are compared after this accent folding and upper-casing, so the
				// query key must be built the same way or equal strings will not match.
				String str = normalizeString(attribute.getString().trim());
				byte[] tmp;
				try
				{
					tmp = str.getBytes(srcCharSet.getEncoding());
				}
				catch (UnsupportedEncodingException e)
				{
					// If the file's charset has no Java encoding, the platform default is used,
					// and non-ASCII text may then fail to match.
					tmp = str.getBytes();
				}
				int min = Math.min(m_Bytes.length, tmp.length);
				System.arraycopy(tmp, 0, m_Bytes, 0, min);
				//if IndexStringBytes has unfilled bytes
				//filled with 0x00
				for(int i=min ; i<m_Bytes.length ;i++)
				{
					m_Bytes[i]=0x00;
				}
				break;

			case 78 : // decimal
			case 70 : // float

				double num = attribute.getDouble();

				// Decimal values are rounded to the column's scale first; with 2 decimals, 1.005
				// is rounded to a step of 0.01.
				if (type == 78)
				{
					num = MathUtil.round(
						num,
						Math.pow(10.0, -col.getDecimalSize()));
				}

				// use 64bits version and NOT 32 bits for number
				long nNum = Double.doubleToLongBits(num);

				// Flipping the sign bit of positives and every bit of negatives makes the unsigned
				// byte order match the numeric order: -1.0 ends up below 0.0, and 0.0 below 1.0.
				if ( (nNum & 0x8000000000000000L) == 0L )
				nNum = (nNum ^ 0x8000000000000000L); // For positive numbers: flip the top bit

				else
				nNum = (~ nNum );                   // For negative numbers: flip the whole field

				setBytes( nNum, 8 );                  // Write the integer in Big-Endian

				break;

			case 83 : // small integer
			case 73 : // integer
				int nInt;

				if (type == 83)
				{
					// Flipping the sign bit moves the signed range onto an unsigned one, so -1
					// (0xFFFF) becomes 0x7FFF and sorts below 0, which becomes 0x8000.
					nInt =  (attribute.getShort() ^ 0x8000);

				setBytes( nInt, 2 );

				}
			else
			{
				nInt =  (attribute.getInt() ^ 0x80000000);

				setBytes( nInt, 4 );
			}
			break;

			case 68 : // date
				Calendar cal = Calendar.getInstance();
				cal.setTime(attribute.getDate());

				m_Bytes = new byte[4];
				int year = cal.get(Calendar.YEAR);
				// The year is stored big-endian in two bytes, then the month (1 to 12, since
				// Calendar months start at 0) and the day, so the bytes sort by date.
				m_Bytes[0] = (byte) (year >> 8);
				m_Bytes[1] = (byte) (year);
				m_Bytes[2] = (byte) (cal.get(Calendar.MONTH) + 1);
				m_Bytes[3] = (byte) cal.get(Calendar.DATE);

				break;

			case 76 : // logical
				m_Bytes = new byte[2];
				m_Bytes[0] = -128;
				// A null attribute is keyed as false.
				m_Bytes[1] = (byte) ((attribute == null)
									 ? 0
									 : (attribute.getBoolean() ? 1 : 0));
				break;

			default :
				throw new Exception("Unsupported index column type");
		}
	}

    /**
     * @param nNum long  value  on 8 bytes or Int value on 4 bytes
     * @param size int   8(long) or 4 (int)
     */
    private void setBytes( long nNum, int size ) {
        // Writes the low size bytes of nNum, most significant first; the int results are
        // sign-extended, but only their low bytes are kept.
        m_Bytes = new byte[size];
        for (int x = 0; x < size; x++)  {
            m_Bytes[x] = (byte)(nNum >> (8 * (size - 1 - x )));
        }
    }

	/**
	 * The key length must already match the index key length, because the key bytes are followed
	 * directly by a 4-byte record or block number.
	 */
	void read(DataInput in)
	throws IOException
	{
		in.readFully(m_Bytes);
		m_Num = in.readInt();
	}

	int getNum()
	{
		return m_Num;
	}

int compareTo(INDKey other)
{
int len = m_Bytes.length;
int otherLen = other.m_Bytes.length;

// unsigned byte-wise comparison, shorter key first on a common prefix
for (int i = 0; i < len && i < otherLen; i++)
{
       int ret = (m_Bytes[i] & 0xFF) - (other.m_Bytes[i] & 0xFF);
if (ret != 0)
 return ret;
}

      return len - otherLen;
}

/**
 * Folds the listed accented letters to their base capital and upper-cases ASCII letters; any other
 * character is left as it is.
 */
private static String normalizeString(String p_strData)
{
    char acData[]= p_strData.toCharArray();

    for(int i = 0; i < acData.length ; i++)
    {
    	switch(acData[i])
    	{
			case '\u00C7' : // Ç
			case '\u00E7' : // ç
			case '\u010C' : // Č
    		case '\u010D' : // č
			case '\u0106' : // Ć
			case '\u0107' : // ć
    		case 'c' : acData[i]='C'; break;

			case '\u00C0' : // À
			case '\u00C1' : // Á
			case '\u00C2' : // Â
			case '\u00C3' : // Ã
    		case '\u00C4' : // Ä
			case '\u00C5' : // Å
    		case '\u00C6' : // Æ
    		case '\u00E0' : // à
			case '\u00E1' : // á
			case '\u00E2' : // â
    		case '\u00E3' : // ã
    		case '\u00E4' : // ä
    		case '\u00E5' : // å
    		case '\u00E6' : // æ
    		case '\u0102' : // Ă
			case '\u0103' : // ă
			case '\u0104' : // Ą
			case '\u0105' : // ą
    		case 'a' : acData[i]='A'; break;

			case '\u00C8' : // È
			case '\u00C9' : // É
    		case '\u00CA' : // Ê
    		case '\u00CB' : // Ë
			case '\u00E8' : // è
    		case '\u00E9' : // é
    		case '\u00EA' : // ê
    		case '\u00EB' : // ë
    		case '\u0118' : // Ę
    		case '\u0119' : // ę
    		case '\u011A' : // Ě
    		case '\u011B' : // ě
    		case 'e' : acData[i]='E'; break;

    		case '\u00CC' : // Ì
    		case '\u00CD' : // Í
    		case '\u00CE' : // Î
    		case '\u00CF' : // Ï
    		case '\u00EC' : // ì
			case '\u00ED' : // í
    		case '\u00EE' : // î
    		case '\u00EF' : // ï
    		case 'i' : acData[i]='I'; break;

    		case '\u00D2' : // Ò
    		case '\u00D3' : // Ó
    		case '\u00D4' : // Ô
    		case '\u00D5' : // Õ
    		case '\u00D6' : // Ö
    		case '\u00D8' : // Ø
			case '\u00F2' : // ò
    		case '\u00F3' : // ó
    		case '\u00F4' : // ô
    		case '\u00F5' : // õ
    		case '\u00F6' : // ö
    		case '\u00F8' : // ø
    		case '\u0150' : // Ő
    		case '\u0151' : // ő
			case '\u0152' : // Œ
    		case '\u0153' : // œ
    		case 'o' : acData[i]='O'; break;

    		case '\u00D1' : // Ñ
    		case '\u00F1' : // ñ
    		case '\u0143' : // Ń
    		case '\u0144' : // ń
    		case '\u0148' : // ň
    		case '\u0147' : // Ň
    		case 'n' : acData[i]='N'; break;

    		case '\u00D9' : // Ù
    		case '\u00DA' : // Ú
			case '\u00DB' : // Û
			case '\u00DC' : // Ü
    		case '\u00F9' : // ù
    		case '\u00FA' : // ú
    		case '\u00FB' : // û
    		case '\u00FC' : // ü
    		case '\u016E' : // Ů
    		case '\u016F' : // ů
    		case '\u0170' : // Ű
    		case '\u0171' : // ű
    		case 'u' : acData[i]='U'; break;

    		case 'g' : acData[i]='G'; break;

			case '\u00DF' : // ß
			case '\u015B' : // ś
			case '\u015E' : // Ş
			case '\u015F' : // ş
			case '\u0160' : // Š
			case '\u0161' : // š
    		case 's' : acData[i]='S'; break;

			case '\u00DD' : // Ý
			case '\u00FD' : // ý
			case '\u00FF' : // ÿ
    		case '\u0178' : // Ÿ
			case 'y' : acData[i]='Y'; break;

			case '\u0154' : // Ŕ
			case '\u0155' : // ŕ
			case '\u0158' : // Ř
    		case '\u0159' : // ř
    		case 'r' : acData[i]='R'; break;

			case '\u00DE' : // Þ
    		case '\u00FE' : // þ
    		case '\u0162' : // Ţ
    		case '\u0163' : // ţ
    		case '\u0164' : // Ť
    		case '\u0165' : // ť
    		case 't' : acData[i]='T'; break;

			case '\u0139' : // Ĺ
    		case '\u013A' : // ĺ
    		case '\u013D' : // Ľ
    		case '\u013E' : // ľ
    		case '\u0141' : // Ł
    		case '\u0142' : // ł
			case 'l' : acData[i]='L'; break;

			case '\u017A' : // ź
    		case '\u017B' : // Ż
    		case '\u017C' : // ż
    		case '\u017D' : // Ž
    		case '\u017E' : // ž
    		case 'z' : acData[i]='Z'; break;

			case '\u00D0' : // Ð
			case '\u00F0' : // ð
			case '\u010E' : // Ď
			case '\u010F' : // ď
			case '\u0110' : // Đ
			case '\u0111' : // đ
    		case 'd' : acData[i]='D'; break;

    		case 'b' : acData[i]='B'; break;
    		case 'j' : acData[i]='J'; break;
    		case 'p' : acData[i]='P'; break;
			case '\uFB01' : // ﬁ
			case '\uFB02' : // ﬂ
			case '\u0192' : // ƒ
    		case 'f' : acData[i]='F'; break;
    		case 'v' : acData[i]='V'; break;

    		case 'w' : acData[i]='W'; break;
    		case 'x' : acData[i]='X'; break;
    		case 'm' : acData[i]='M'; break;
    		case 'k' : acData[i]='K'; break;
    		case 'h' : acData[i]='H'; break;
    		case 'q' : acData[i]='Q'; break;
    	}
    }
    return new String(acData);
}

}

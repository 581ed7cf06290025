package com.zalberio.dp.tab;

import com.zalberio.xmlprot.XMLUtils;

/**
 * Mapping of MapInfo character set codes to character set names and Java
 * encoding names.
 */
public class CharSet
{
    /**
     * The MapInfo numeric representation of the charset.
     */
    private int m_Code;

    // MapInfo numeric character set codes.
    public static final int
        NEUTRAL = 0, // *-neutral, used as a request for the platform default charset
        ISO8859_1 = 1,
        ISO8859_2 = 2,
        ISO8859_3 = 3,
        ISO8859_4 = 4,
        ISO8859_5 = 5,
        ISO8859_6 = 6,
        ISO8859_7 = 7,
        ISO8859_8 = 8,
        ISO8859_9 = 9,
        WLATIN1 = 10,
        WLATIN2 = 11,
        WARABIC = 12,
        WCYRILLIC = 13,
        WGREEK = 14,
        WHEBREW = 15,
        WTURKISH = 16,
        WTCHINESE = 17,
        WSCHINESE = 18,
        WJAPANESE = 19,
        WKOREAN = 20,
        MROMAN = 21,
        MARABIC = 22,
        MGREEK = 23,
        MHEBREW = 24,
        MCENTEURO = 25,
        MCROATIAN = 26,
        MCYRILLIC = 27,
        MICELANDIC = 28,
        MTHAI = 29,
        MTURKISH = 30,
        MTCHINESE = 31,
        MJAPANESE = 32,
        MKOREAN = 33,
        CP437 = 34,
        CP850 = 35,
        CP852 = 36,
        CP857 = 37,
        CP860 = 38,
        CP861 = 39,
        CP863 = 40,
        CP865 = 41,
        CP855 = 42,
        CP864 = 43,
        CP869 = 44,
        LICS = 45,
        LMBCS = 46,
        LMBCS1 = 47,
        LMBCS2 = 48,
        MSCHINESE = 49,
        UTCHINESE = 50,
        USCHINESE = 51,
        UJAPANESE = 52,
        UKOREAN = 53,
        WTHAI = 54,
        WBALTICRIM = 55,
        WVIETNAMESE = 56;

    /**
     * Character set for windows latin 1 characters.
     */
    public static final CharSet windowsLatin1 = new CharSet( WLATIN1 );
    
    /**
     * The number of character set codes supported.
     */
    private static final int NUM_CHARSETS = 57;

    /**
     * The encoding used in place of the "Neutral" character set name.
     */
    private static final String PLATFORM_DEFAULT_ENCODING = XMLUtils.getXmlEncoding();
    
    /**
     * The character set names indexed by code. For each character set code, the names
     * consist of the character set name and the Java encoding name. Blank names
     * indicate no match.
     */
    private static final String[] m_Names =
    {
        "Neutral", "ASCII",
        "ISO8859_1", "ISO8859_1",
        "ISO8859_2", "ISO8859_2",
        "ISO8859_3", "ISO8859_3",
        "ISO8859_4", "ISO8859_4",
        "ISO8859_5", "ISO8859_5",
        "ISO8859_6", "ISO8859_6",
        "ISO8859_7", "ISO8859_7",
        "ISO8859_8", "ISO8859_8",
        "ISO8859_9", "ISO8859_9",
        "WindowsLatin1", "Cp1252",
        "WindowsLatin2", "Cp1250",
        "WindowsArabic", "Cp1256",
        "WindowsCyrillic", "Cp1251",
        "WindowsGreek", "Cp1253",
        "WindowsHebrew", "Cp1255",
        "WindowsTurkish", "Cp1254",
        "WindowsTradChinese", "MS950",
        "WindowsSimpChinese", "MS936",
        "WindowsJapanese", "MS932",
        "WindowsKorean", "MS949",
        "MacRoman", "MacRoman",
        "MacArabic", "MacArabic",
        "MacGreek", "MacGreek",
        "MacHebrew", "MacHebrew",
        "MacCentralEuropean", "MacCentralEurope",
        "MacCroatian", "MacCroatian",
        "MacCyrillic", "MacCyrillic",
        "MacIcelandic", "MacIceland",
        "MacThai", "MacThai",
        "MacTurkish", "MacTurkish",
        "MacTradChinese", "Big5",
        "MacJapanese", "SJIS",
        "MacKorean", "EUC_KR",
        "CodePage437", "Cp437",
        "CodePage850", "Cp850",
        "CodePage852", "Cp852",
        "CodePage857", "Cp857",
        "CodePage860", "Cp860",
        "CodePage861", "Cp861",
        "CodePage863", "Cp863",
        "CodePage865", "Cp865",
        "CodePage855", "Cp855",
        "CodePage864", "Cp864",
        "CodePage869", "Cp869",
        "LICS", "",
        "LMBCS", "",
        "LMBCS1", "",
        "LMBCS2", "",
        "MacSimpChinese", "EUC_CN",
        "?PackedEUCTradChinese", "EUC_TW",
        "?PackedEUCSimpChinese", "EUC_CN",
        "PackedEUCJapanese", "EUC_JP",
        "?PackedEUCKorean", "EUC_KR",
        "WindowsThai", "MS874",
        "WindowsBalticRim", "Cp1257",
        "WindowsVietnamese", "Cp1258",
    };

    /**
     * Create a code specified character set..
     * @param code = the character set code. May be out of range for which case Windows Latin1 encoding is used.
     */
    public CharSet( int code )
    {
        // Codes 0 to 56 index the name table directly; anything outside that range, including
        // negatives, falls back to Windows Latin 1 so getName and getEncoding can never index past
        // the table.
        if (code >= 0 && code < NUM_CHARSETS)
        {
            m_Code = code;
        }
        else
        {
            // Out-of-range codes are silently replaced rather than rejected, so getCode may return
            // a different value than was passed in.
            m_Code = WLATIN1;
        }
    }

    /**
     * Create a named character set. The name is matched against the character set
     * names; "Neutral" is replaced by the platform default encoding before matching.
     * Defaults to Windows Latin 1 if no match can be found.
     *
     * @param name is the name of the character set. The matching is case insensitive.
     *
     */
    public CharSet( String name )
    {
        // Set first so that a name matching no entry leaves the instance as Windows Latin 1.
        m_Code = WLATIN1;
        // A null name throws NullPointerException here. "Neutral" itself can never be matched,
        // because the loop below starts at code 1.
        if (name.equalsIgnoreCase( "Neutral" ))
        {
            // The platform default encoding name is then matched against the character set names,
            // not the Java encoding names; if it matches none, the result stays Windows Latin 1.
            name = PLATFORM_DEFAULT_ENCODING;
        }
        // Starts at 1 to skip "Neutral". The first match wins, so a name listed twice resolves to
        // the lower code.
        for (int i = 1; i < NUM_CHARSETS; i++)
        {
            // Names sit at even indexes, for example code 10 at index 20 holds "WindowsLatin1".
            // Only these names are compared, never the Java encoding names such as "Cp1252".
            if (name.equalsIgnoreCase( m_Names[ i * 2 ] ))
            {
                m_Code = i;
                break;
            }
        }
    }

    /**
     * Get numeric code for the character set.
     *
     * @return the code.
     */
    public int getCode()
    {
        return m_Code;
    }

    /**
     * Get the character set name.
     *
     * @return the name.
     */
    public String getName()
    {
        // The constructors keep m_Code within 0 to 56, so index m_Code * 2 always falls inside the
        // 114-entry table.
        return m_Names[ m_Code * 2 ];
    }

    /**
     * Get the java encoding name for the character set.
     *
     * @return the encoding.
     */
    public String getEncoding()
    {
        // The odd slot after the name holds the Java encoding. For the LICS and LMBCS codes (45 to
        // 48) it is an empty string.
        return m_Names[ m_Code * 2 + 1 ];
    }

    // Two character sets are equal when their codes are equal.
    public boolean equals( CharSet charset )
    {
        // This overloads equals rather than overriding equals(Object), so collections and
        // equals(Object) calls still compare by identity; a null argument throws
        // NullPointerException.
        return m_Code == charset.m_Code;
    }

} // end-class CharSet

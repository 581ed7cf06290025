/*
 * Defines a fixed set of character sets, each pairing a numeric code and a name with the encoding
 * names to use for Java stream readers and for Java NIO charsets. Instances exist only as the
 * constants below, because the constructor is private, and each constructor call registers the new
 * instance in a shared map keyed by its lower-cased name. Lookup is then by name through that map,
 * or by code through a scan of its values that falls back to Windows Latin 1.
 */
package com.zalberio.tab;

import java.util.HashMap;
import java.util.Iterator;

public class CharSet {
    /**
     * Must stay declared before the constants: static fields initialise in source order, and each
     * constant's constructor puts itself into this map, which would still be null if it came
     * later.
     */
    private static final HashMap CHARSETS = new HashMap();

    public static final CharSet NEUTRAL = new CharSet(0, "Neutral", "ASCII", "US-ASCII");
    public static final CharSet ISO8859_1 = new CharSet(1, "ISO8859_1", "ISO8859_1", "ISO8859-1");
    public static final CharSet ISO8859_2 = new CharSet(2, "ISO8859_2", "ISO8859_2", "ISO8859-2");
    public static final CharSet ISO8859_3 = new CharSet(3, "ISO8859_3", "ISO8859_3", "ISO8859-3");
    public static final CharSet ISO8859_4 = new CharSet(4, "ISO8859_4", "ISO8859_4", "ISO8859-4");
    public static final CharSet ISO8859_5 = new CharSet(5, "ISO8859_5", "ISO8859_5", "ISO8859-5");
    public static final CharSet ISO8859_6 = new CharSet(6, "ISO8859_6", "ISO8859_6", "ISO8859-6");
    public static final CharSet ISO8859_7 = new CharSet(7, "ISO8859_7", "ISO8859_7", "ISO8859-7");
    public static final CharSet ISO8859_8 = new CharSet(8, "ISO8859_8", "ISO8859_8", "ISO8859-8");
    public static final CharSet ISO8859_9 = new CharSet(9, "ISO8859_9", "ISO8859_9", "ISO8859-9");

    public static final CharSet WLATIN1 = new CharSet(10, "WindowsLatin1", "Cp1252", "windows-1252");
    public static final CharSet WLATIN2 = new CharSet(11, "WindowsLatin2", "Cp1250", "windows-1250");
    public static final CharSet WARABIC = new CharSet(12, "WindowsArabic", "Cp1256", "windows-1256");
    public static final CharSet WCYRILLIC = new CharSet(13, "WindowsCyrillic", "Cp1251", "windows-1251");
    public static final CharSet WGREEK = new CharSet(14, "WindowsGreek", "Cp1253", "windows-1253");
    public static final CharSet WHEBREW = new CharSet(15, "WindowsHebrew", "Cp1255", "windows-1255");
    public static final CharSet WTURKISH = new CharSet(16, "WindowsTurkish", "Cp1254", "windows-1254");
    public static final CharSet WTCHINESE = new CharSet(17, "WindowsTradChinese", "MS950", "windows-950");
    public static final CharSet WSCHINESE = new CharSet(18, "WindowsSimpChinese", "MS936", "windows-936");
    public static final CharSet WJAPANESE = new CharSet(19, "WindowsJapanese", "MS932", "windows-31j");
    public static final CharSet WKOREAN = new CharSet(20, "WindowsKorean", "MS949", "windows-949");

    public static final CharSet MROMAN = new CharSet(21, "MacRoman", "MacRoman", "");
    public static final CharSet MARABIC = new CharSet(22, "MacArabic", "MacArabic", "");
    public static final CharSet MGREEK = new CharSet(23, "MacGreek", "MacGreek", "");
    public static final CharSet MHEBREW = new CharSet(24, "MacHebrew", "MacHebrew", "");
    public static final CharSet MCENTEURO = new CharSet(25, "MacCentralEuropean", "MacCentralEurope", "");
    public static final CharSet MCROATIAN = new CharSet(26, "MacCroatian", "MacCroatian", "");
    public static final CharSet MCYRILLIC = new CharSet(27, "MacCyrillic", "MacCyrillic", "");
    public static final CharSet MICELANDIC = new CharSet(28, "MacIcelandic", "MacIceland", "");
    public static final CharSet MTHAI = new CharSet(29, "MacThai", "MacThai", "");
    public static final CharSet MTURKISH = new CharSet(30, "MacTurkish", "MacTurkish", "");
    public static final CharSet MTCHINESE = new CharSet(31, "MacTradChinese", "Big5", "Big5");
    public static final CharSet MJAPANESE = new CharSet(32, "MacJapanese", "SJIS", "Shift_JIS");
    public static final CharSet MKOREAN = new CharSet(33, "MacKorean", "EUC_KR", "EUC-KR");

    public static final CharSet CP437 = new CharSet(34, "CodePage437", "Cp437", "");
    public static final CharSet CP850 = new CharSet(35, "CodePage850", "Cp850", "");
    public static final CharSet CP852 = new CharSet(36, "CodePage852", "Cp852", "");
    public static final CharSet CP857 = new CharSet(37, "CodePage857", "Cp857", "");
    public static final CharSet CP860 = new CharSet(38, "CodePage860", "Cp860", "");
    public static final CharSet CP861 = new CharSet(39, "CodePage861", "Cp861", "");
    public static final CharSet CP863 = new CharSet(40, "CodePage863", "Cp863", "");
    public static final CharSet CP865 = new CharSet(41, "CodePage865", "Cp865", "");
    public static final CharSet CP855 = new CharSet(42, "CodePage855", "Cp855", "");
    public static final CharSet CP864 = new CharSet(43, "CodePage864", "Cp864", "");
    public static final CharSet CP869 = new CharSet(44, "CodePage869", "Cp869", "");

    public static final CharSet LICS = new CharSet(45, "LICS", "", "");
    public static final CharSet LMBCS = new CharSet(46, "LMBCS", "", "");
    public static final CharSet LMBCS1 = new CharSet(47, "LMBCS1", "", "");
    public static final CharSet LMBCS2 = new CharSet(48, "LMBCS2", "", "");

    public static final CharSet MSCHINESE = new CharSet(49, "MacSimpChinese", "EUC_CN", "EUC-CN");

    public static final CharSet UTCHINESE = new CharSet(50, "?PackedEUCTradChinese", "EUC_TW", "EUC-TW");
    public static final CharSet USCHINESE = new CharSet(51, "?PackedEUCSimpChinese", "EUC_CN", "EUC-CN");
    public static final CharSet UJAPANESE = new CharSet(52, "PackedEUCJapanese", "EUC_JP", "EUC-JP");
    public static final CharSet UKOREAN = new CharSet(53, "?PackedEUCKorean", "EUC_KR", "EUC-KR");

    public static final CharSet WTHAI = new CharSet(54, "WindowsThai", "MS874", "windows-874");
    public static final CharSet WBALTICRIM = new CharSet(55, "WindowsBalticRim", "Cp1257", "windows-1257");
    public static final CharSet WVIETNAMESE = new CharSet(56, "WindowsVietnamese", "Cp1258", "windows-1258");

    /**
     * An alias of WLATIN1 rather than a new instance, so it adds no map entry; it serves as the
     * default for unknown codes.
     */
    public static final CharSet windowsLatin1 = WLATIN1;
	
    private int m_code;
    private String m_mapinfo = null;
    private String m_io = null;
    private String m_nio = null;
    
    private CharSet(int code, String mapinfoName, String ioName, String nioName) {
        m_code = code;
        m_mapinfo = mapinfoName;
        m_io = ioName;
        m_nio = nioName;
        // Keys are lower-cased names, so two constants whose names differ only in case would
        // replace one another in the map; the current names are all distinct.
        CHARSETS.put(m_mapinfo.toLowerCase(), this);
    }

    public static final CharSet getCharSet(String name) {
        // Matching ignores case because the key and the argument are both lower-cased, so
        // "windowslatin1" returns WLATIN1; an unknown name returns null and a null name throws
        // NullPointerException.
        return (CharSet) CHARSETS.get(name.toLowerCase());
    }
	
    public static final CharSet getCharSet(int id) {
        // Codes not held by any constant, such as 57 or -1, return Windows Latin 1 instead of
        // null; every code from 0 to 56 is held by exactly one constant.
        CharSet charset = windowsLatin1;
        Iterator iter = CHARSETS.values().iterator();
        // A linear scan over all 57 map values, since the map is keyed by name and offers no
        // direct lookup by code.
        while (iter.hasNext()) {
            CharSet cs = (CharSet) iter.next();
            if (cs.getCode() == id) {
                charset = cs;
                break;
            }
        }
        return charset;
    }
	
    public int getCode() {
        return m_code;
    }
	
    public String getName() {
        return m_mapinfo;
    }
	
    /**
     * The io and nio names can differ for the same set, e.g. Cp1252 and windows-1252 for WLATIN1.
     */
    public String getJavaIOEncoding() {
        return m_io;
    }

    public String getJavaNIOEncoding() {
        return m_nio;
    }

    /**
     * Two instances count as equal when their codes match; names are not compared.
     */
    public boolean equals(CharSet cs) {
        return m_code == cs.m_code;
    }
}

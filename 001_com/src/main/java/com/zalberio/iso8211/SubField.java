package com.zalberio.iso8211;

/**
 * One value of a field, with the label and format its field description gives it.
 */
public class SubField
{
    private final String label;
    private final char type;
    private final String value;

    public SubField(String label, char type, String value)
    {
        this.label = label;
        this.type = type;
        this.value = value;
    }

    public String getLabel()
    {
        return label;
    }

    public char getType()
    {
        return type;
    }

    public String getString()
    {
        return value;
    }

    /**
     * The value as an integer; a blank value is 0.
     */
    public int getLong()
    {
        String s = value.trim();
        if (s.length() == 0)
            return 0;
        // Only a plus sign is stripped; a minus sign is left for parseInt.
        if (s.charAt(0) == '+')
            s = s.substring(1);
        return Integer.parseInt(s);
    }

    public double getDouble()
    {
        String s = value.trim();
        if (s.length() == 0)
            return 0;
        if (s.charAt(0) == '+')
            s = s.substring(1);
        return Double.parseDouble(s);
    }

    /**
     * The value as decimal degrees. Angles written as [+-]DDDMMSS.SS or [+-]DDMMSS.SS (six or more
     * digits before the decimal point) are converted from degrees, minutes and seconds; shorter
     * values are taken as degrees already.
     */
    public double getForceDegree()
    {
        String s = value.trim();
        if (s.length() == 0)
            return 0;
        double sign = 1;
        if (s.charAt(0) == '+' || s.charAt(0) == '-')
        {
            if (s.charAt(0) == '-')
                sign = -1;
            s = s.substring(1);
        }
        int dot = s.indexOf('.');
        // Digits are counted after the sign is removed, so "-1233015.5" has seven whole digits.
        int wholeDigits = dot < 0 ? s.length() : dot;
        double v = Double.parseDouble(s);
        // "12.5" has two whole digits and is returned as 12.5 degrees.
        if (wholeDigits < 6)
            return sign * v;
        // For "-1233015.5": deg 123, min 30, sec 15.5, giving -(123 + 0.5 + 0.0043) = -123.5043.
        double deg = Math.floor(v / 10000);
        double min = Math.floor((v - deg * 10000) / 100);
        double sec = v - deg * 10000 - min * 100;
        return sign * (deg + min / 60.0 + sec / 3600.0);
    }

    public String toString()
    {
        return label + "=" + value;
    }
}

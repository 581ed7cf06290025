package com.zalberio.mapj;

/**
 * Parses the key/value lines of a metadata section, as found in geosets and between
 * begin_metadata and end_metadata in TAB files, e.g. <code>"\TABLE\1\FILE" = "world.tab"</code>.
 */
public final class MetadataParser
{
    private MetadataParser()
    {
    }

    /**
     * Splits a line into its key and value. The key is returned in upper case without its
     * leading backslash ("TABLE\1\FILE"), the value as written ("world.tab").
     *
     * @param quote the quote character around keys and values, usually "\""
     * @param pair receives the key at index 0 and the value at index 1
     * @return 0 when the line held a key and a value, otherwise -1 (pair is then unchanged)
     */
    public static int parseKeyValuePair(String quote, String line, String[] pair)
    {
        String s = line.trim();
        if (!s.startsWith(quote))
        {
            return -1;
        }
        // The search starts past the opening quote, so the key ends at the next quote and cannot
        // hold one.
        int keyEnd = s.indexOf(quote, quote.length());
        if (keyEnd == -1)
        {
            return -1;
        }
        String key = s.substring(quote.length(), keyEnd);
        String rest = s.substring(keyEnd + quote.length()).trim();
        if (!rest.startsWith("="))
        {
            return -1;
        }
        rest = rest.substring(1).trim();
        String value;
        if (rest.startsWith(quote))
        {
            // The last quote closes the value, so inner quotes are kept: "a"b" gives a"b.
            int valueEnd = rest.lastIndexOf(quote);
            // A lone opening quote with no closing one rejects the line; "" gives an empty value.
            if (valueEnd < quote.length())
            {
                return -1;
            }
            value = rest.substring(quote.length(), valueEnd);
        }
        else
        {
            // An unquoted value is taken as it stands, already trimmed.
            value = rest;
        }
        if (key.startsWith("\\"))
        {
            key = key.substring(1);
        }
        // Keys are upper-cased so they compare without regard to case; the value keeps its case.
        pair[0] = key.toUpperCase();
        pair[1] = value;
        return 0;
    }
}

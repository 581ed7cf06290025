package com.zalberio.dp.nitf;

import com.zalberio.dp.util.BitUtil;

import java.io.IOException;
import java.util.Properties;

import javax.imageio.stream.ImageInputStream;

/**
 * Text segment entry in the NITF file header: the lengths of one segment's subheader and data.
 */
public class NitfTextDescriptor extends AbstractNitfSegment
{
    /** length of text subheader */
    public String LTSH;

    /** length of text */
    public String LT;

    public long length()
    {
        // Must match read(): 4 characters of LTSH and 5 of LT, 9 bytes in all.
        return 4 + 5;
    }

    public long getLTSH()
    {
        // A blank or non-numeric value throws NumberFormatException.
        return Long.parseLong(LTSH.trim());
    }

    public long getLT()
    {
        return Long.parseLong(LT.trim());
    }

    public void read(ImageInputStream iis, Properties props) throws IOException, NitfFormatException
    {
        LTSH = BitUtil.readFixedLengthString(iis, 4);
        LT = BitUtil.readFixedLengthString(iis, 5);
    }

    public String toString()
    {
        return "LTSH=" + LTSH + " LT=" + LT;
    }
}

package com.zalberio.dp.nitf;

import com.zalberio.dp.util.BitUtil;

import java.io.IOException;
import java.util.Properties;

import javax.imageio.stream.ImageInputStream;

/**
 * Reserved extension segment entry in the NITF file header: the lengths of one segment's subheader and data.
 */
public class NitfReservedExtensionDescriptor extends AbstractNitfSegment
{
    /** length of reserved extension subheader */
    public String LRSH;

    /** length of reserved extension */
    public String LR;

    public long length()
    {
        // Must match read(): 4 characters of LRSH and 7 of LR, 11 bytes in all.
        return 4 + 7;
    }

    public long getLRSH()
    {
        // A blank or non-numeric value throws NumberFormatException.
        return Long.parseLong(LRSH.trim());
    }

    public long getLR()
    {
        return Long.parseLong(LR.trim());
    }

    public void read(ImageInputStream iis, Properties props) throws IOException, NitfFormatException
    {
        LRSH = BitUtil.readFixedLengthString(iis, 4);
        LR = BitUtil.readFixedLengthString(iis, 7);
    }

    public String toString()
    {
        return "LRSH=" + LRSH + " LR=" + LR;
    }
}

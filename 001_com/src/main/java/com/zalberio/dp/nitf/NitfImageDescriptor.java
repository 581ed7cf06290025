package com.zalberio.dp.nitf;

import com.zalberio.dp.util.BitUtil;

import java.io.IOException;
import java.util.Properties;

import javax.imageio.stream.ImageInputStream;

/**
 * Image segment entry in the NITF file header: the lengths of one segment's subheader and data.
 */
public class NitfImageDescriptor extends AbstractNitfSegment
{
    /** length of image subheader */
    public String LISH;

    /** length of image */
    public String LI;

    public long length()
    {
        // Must match read(): 6 characters of LISH and 10 of LI, 16 bytes in all.
        return 6 + 10;
    }

    public long getLISH()
    {
        // Returns long because a ten-digit image length can exceed Integer.MAX_VALUE.
        return Long.parseLong(LISH.trim());
    }

    public long getLI()
    {
        return Long.parseLong(LI.trim());
    }

    public void read(ImageInputStream iis, Properties props) throws IOException, NitfFormatException
    {
        LISH = BitUtil.readFixedLengthString(iis, 6);
        LI = BitUtil.readFixedLengthString(iis, 10);
    }

    public String toString()
    {
        return "LISH=" + LISH + " LI=" + LI;
    }
}

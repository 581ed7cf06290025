package com.zalberio.dp.nitf;

import com.zalberio.dp.util.BitUtil;

import java.io.IOException;
import java.util.Properties;

import javax.imageio.stream.ImageInputStream;

/**
 * Data extension segment entry in the NITF file header: the lengths of one segment's subheader and data.
 */
public class NitfDataExtensionDescriptor extends AbstractNitfSegment
{
    /** length of data extension subheader */
    public String LDSH;

    /** length of data extension */
    public String LD;

    public long length()
    {
        // The bytes this entry takes in the file header: 4 for LDSH plus 9 for LD, the same widths
        // read() uses.
        return 4 + 9;
    }

    public long getLDSH()
    {
        // A blank or non-numeric value throws NumberFormatException.
        return Long.parseLong(LDSH.trim());
    }

    public long getLD()
    {
        return Long.parseLong(LD.trim());
    }

    public void read(ImageInputStream iis, Properties props) throws IOException, NitfFormatException
    {
        LDSH = BitUtil.readFixedLengthString(iis, 4);
        LD = BitUtil.readFixedLengthString(iis, 9);
    }

    public String toString()
    {
        return "LDSH=" + LDSH + " LD=" + LD;
    }
}

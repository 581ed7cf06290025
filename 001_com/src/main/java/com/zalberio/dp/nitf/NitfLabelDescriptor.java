package com.zalberio.dp.nitf;

import com.zalberio.dp.util.BitUtil;

import java.io.IOException;
import java.util.Properties;

import javax.imageio.stream.ImageInputStream;

/**
 * Label segment entry in the NITF file header: the lengths of one segment's subheader and data.
 */
public class NitfLabelDescriptor extends AbstractNitfSegment
{
    /** length of label subheader */
    public String LLSH;

    /** length of label */
    public String LL;

    public long length()
    {
        // Must match read(): 4 characters of LLSH and 3 of LL, 7 bytes in all.
        return 4 + 3;
    }

    public long getLLSH()
    {
        // Calling this before read() throws NullPointerException, and blank text throws
        // NumberFormatException.
        return Long.parseLong(LLSH.trim());
    }

    public long getLL()
    {
        return Long.parseLong(LL.trim());
    }

    public void read(ImageInputStream iis, Properties props) throws IOException, NitfFormatException
    {
        LLSH = BitUtil.readFixedLengthString(iis, 4);
        LL = BitUtil.readFixedLengthString(iis, 3);
    }

    public String toString()
    {
        return "LLSH=" + LLSH + " LL=" + LL;
    }
}

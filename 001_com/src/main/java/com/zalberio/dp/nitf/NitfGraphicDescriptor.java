package com.zalberio.dp.nitf;

import com.zalberio.dp.util.BitUtil;

import java.io.IOException;
import java.util.Properties;

import javax.imageio.stream.ImageInputStream;

/**
 * Graphic (symbol) segment entry in the NITF file header: the lengths of one segment's subheader and data.
 */
public class NitfGraphicDescriptor extends AbstractNitfSegment
{
    /** length of graphic subheader */
    public String LSSH;

    /** length of graphic */
    public String LS;

    public long length()
    {
        // Must match read(): 4 characters of LSSH and 6 of LS, 10 bytes in all.
        return 4 + 6;
    }

    public long getLSSH()
    {
        // A blank or non-numeric value throws NumberFormatException.
        return Long.parseLong(LSSH.trim());
    }

    public long getLS()
    {
        return Long.parseLong(LS.trim());
    }

    public void read(ImageInputStream iis, Properties props) throws IOException, NitfFormatException
    {
        LSSH = BitUtil.readFixedLengthString(iis, 4);
        LS = BitUtil.readFixedLengthString(iis, 6);
    }

    public String toString()
    {
        return "LSSH=" + LSSH + " LS=" + LS;
    }
}

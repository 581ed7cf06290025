/*
 * Base for NITF segments: subclasses supply length() and read(iis, props), and this class builds
 * on them a skip by that length and a read with no properties.
 */
package com.zalberio.dp.nitf;

import java.io.IOException;
import java.util.Properties;

import javax.imageio.stream.ImageInputStream;

public abstract class AbstractNitfSegment implements NitfSegment
{
	public abstract long length();
	
	public void skip(ImageInputStream iis) throws IOException, NitfFormatException 
	{
		long len = length();
		// A negative length means the segment's size is not known, so it cannot be skipped.
		if (len >= 0)
		{
			iis.skipBytes(len);
		}
		else
		{
			throw new NitfFormatException("Operation skip is NOT supported.");
		}
	}

	public void read(ImageInputStream iis) throws IOException, NitfFormatException 
	{
		read(iis, null);
	}
	
	public abstract void read(ImageInputStream iis, Properties props) throws IOException, NitfFormatException;

}

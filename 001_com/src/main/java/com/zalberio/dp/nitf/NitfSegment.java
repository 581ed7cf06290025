/*
 * Contract for a NITF file part that reports its byte length, skips itself in a stream, and reads
 * itself with or without properties.
 */
package com.zalberio.dp.nitf;

import java.io.IOException;
import java.util.Properties;

import javax.imageio.stream.ImageInputStream;

public interface NitfSegment
{
	public long length();
	
	public void skip(ImageInputStream iis) throws IOException, NitfFormatException;
	
	public void read(ImageInputStream iis) throws IOException, NitfFormatException;
	
	public void read(ImageInputStream iis, Properties props) throws IOException, NitfFormatException;
}

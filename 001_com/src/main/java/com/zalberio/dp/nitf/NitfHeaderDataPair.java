/*
 * Models a segment made of a header followed by a data field: read parses the header and skips
 * over the data field, and length() adds the two lengths.
 */
package com.zalberio.dp.nitf;

import java.io.IOException;
import java.util.Properties;

import javax.imageio.stream.ImageInputStream;

public abstract class NitfHeaderDataPair extends AbstractNitfSegment
{
	protected NitfSegment header;
	protected NitfSegment dataField;
	
	protected NitfHeaderDataPair()
	{
	}
	
	protected NitfHeaderDataPair(long hdrLen, long dataLen)
	{
		// Both parts become NitfRawDataField of the given sizes, e.g. 200 and 1000 make length()
		// return 1200.
		this.header = new NitfRawDataField(hdrLen);
		this.dataField = new NitfRawDataField(dataLen);
	}
	
	protected NitfHeaderDataPair(String hdrLen, String dataLen)
	{
		this(Long.parseLong(hdrLen), Long.parseLong(dataLen));
	}

	public long length()
	{
		return header.length() + dataField.length();
	}
	
	public NitfSegment getHeader()
	{
		return header;
	}
	
	public NitfSegment getDataField()
	{
		return dataField;
	}
	
	public void read(ImageInputStream iis, Properties props)
			throws IOException, NitfFormatException 
	{
		header.read(iis);
		// Subclasses may leave dataField null, as NitfExtendedHeaderData does until its own read;
		// in that case only the header is read here.
		if (dataField != null)
		{
			dataField.skip(iis);
		}
	}
	
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append(header + "\n");
		if (dataField != null)
		{
			buf.append(dataField + "\n");
		}
		return buf.toString();
	}

}

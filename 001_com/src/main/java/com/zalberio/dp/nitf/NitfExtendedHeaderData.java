package com.zalberio.dp.nitf;

import java.io.IOException;
import java.util.Properties;

import javax.imageio.stream.ImageInputStream;

public class NitfExtendedHeaderData extends NitfHeaderDataPair
{
	private long dataLength;
	
	/**
	 * dataLength is the total bytes after the overflow field; the data field is created only
	 * during read.
	 */
	public NitfExtendedHeaderData(long dataLength)
	{
		this.dataLength = dataLength;
		header = new NitfRegisteredExtSubheader();
		dataField = null;
	}

	/**
	 * The length is given at construction, so it is stored and
	 * returned here instead of checking the header.
	 */
	public long length() 
	{
		return dataLength;
	}
	
	public void read(ImageInputStream iis, Properties props)
			throws IOException, NitfFormatException 
	{
		header.read(iis);
		NitfRegisteredExtSubheader subheader = (NitfRegisteredExtSubheader)header;
		// The data field type and length come from the subheader, so the header must be read
		// first.
		dataField = NitfDataFieldFactory.createDataField(
				subheader.RETAG,
				subheader.DL);
		
		// Unlike the base pair, the data is read here rather than skipped.
		dataField.read(iis);
	}

	
}

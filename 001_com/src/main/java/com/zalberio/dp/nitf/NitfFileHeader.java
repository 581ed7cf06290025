/*
 * Parses and holds the fields of a NITF file header, read in a fixed order from an
 * ImageInputStream. read must start at the header's first byte and takes the fields strictly in
 * sequence. Each count field (NUMI, NUMS, NUML, NUMT, NUMDES, NUMRES) is parsed by its getter
 * before the matching descriptor array is filled from the bytes that follow it. Optional fields
 * (FSDEVT and the user-defined and extended header data) are read only when an earlier field calls
 * for them, and stay null otherwise. length() reports the header size from HL, and toString lists
 * every field and descriptor, which needs read to have run first.
 */
package com.zalberio.dp.nitf;

import com.zalberio.dp.util.BitUtil;

import java.io.IOException;
import java.util.Properties;

import javax.imageio.stream.ImageInputStream;

/**
 * Implementation of NITF File Header.
 *
 */
public class NitfFileHeader extends AbstractNitfSegment
{

    /** file header and version */
    public String FHDR;
    
    /** NITF complience level */
    public String CLEVEL;
    
    /** System type of originiater */
    public String STYPE;

    /** Originating station ID */
    public String OSTAID;

    /** File date and time */
    public String FDT;

    /** File title */
    public String FTITLE;

    /** file security classification */
    public String FSCLAS;

    /** file secuiriity cioode words */
    public String FSCODE;

    /** file security control and handling */
    public String FSCTLH;

    /** file releaseing instructions */
    public String FSREL;

    /** file classification authority*/
    public String FSCAUT;

    /** file securety control number */
    public String FSCTLN;

    /** file security downgrade */
    public String FSDWNG;

    /** file downgrading event */
    /* only present when FSDWNG == 999998 */
    public String FSDEVT;

    /** file message copy number */
    public String FSCOP;

    /** file number of copies */
    public String FSCPYS;

    /** encryption */
    public String ENCRYP;

    /** originator's name */
    public String ONAME;

    /** originator's phone number */
    public String OPHONE;

    /** file length */
    public String FL;

    /** NITF header Length */
    public String HL;

    /** number of images */
    public String NUMI;
    
    /**
     * One descriptor per image, stored in stream order; after read the array length equals
     * getNUMI().
     */
    public NitfImageDescriptor[] IDESC;

    /** number of greaphics */
    public String NUMS;
    
    /**
     * Graphic descriptors, sized by NUMS and filled the same way as IDESC.
     */
    public NitfGraphicDescriptor[] SDESC;

    /** number of labels */
    public String NUML;
    
    public NitfLabelDescriptor[] LDESC;

    /** number of text files */
    public String NUMT;
    
    public NitfTextDescriptor[] TDESC;

    /** number of data extension files */
    public String NUMDES;
    
    public NitfDataExtensionDescriptor[] DESDESC;

    /** number of reserved extension */
    public String NUMRES;
    
    /**
     * Reserved extension descriptors, sized by NUMRES; like the other descriptor arrays, it stays
     * null until read runs.
     */
    public NitfReservedExtensionDescriptor[] RESDESC;
    
    /** user defined header data length */
    public String UDHDL;
    
    /** user defined header data overflow */
    /* only present when UDHDL > 0*/
    public String UDHOFL;
    
    /**
     * Set only when UDHDL is above zero; its declared length leaves out the 3-character UDHOFL
     * field.
     */
    public NitfExtendedHeaderData UDHD;
    
    /** extended header data length */
    public String XHDL;
    
    /** extended header data overflow */
    /* only present when XHDL > 0*/
    public String XHDOFL;
    
    /**
     * Holds a NitfExtendedHeaderData when XHDL is above zero and stays null otherwise, though it
     * is typed as NitfSegment.
     */
    public NitfSegment XHD;
    
    /**
     * Parses the stored digits, so "003" gives 3; null text (before read) or non-digit text such
     * as spaces throws NumberFormatException.
     */
    public int getNUMI()
    {
    	return Integer.parseInt(NUMI);
    }

    /**
     * Same parsing rule as getNUMI; the other count getters below follow it too.
     */
    public int getNUMS()
    {
    	return Integer.parseInt(NUMS);
    }

    public int getNUML()
    {
    	return Integer.parseInt(NUML);
    }

    public int getNUMT()
    {
    	return Integer.parseInt(NUMT);
    }

    public int getNUMDES()
    {
    	return Integer.parseInt(NUMDES);
    }

    public int getNUMRES()
    {
    	return Integer.parseInt(NUMRES);
    }

    /**
     * The value also counts the 3-character overflow field, which read subtracts when sizing UDHD.
     */
    public int getUDHDL()
    {
    	return Integer.parseInt(UDHDL);
    }

    /**
     * Includes the 3-character XHDOFL field, which read subtracts before XHD is created.
     */
    public int getXHDL()
    {
    	return Integer.parseInt(XHDL);
    }

	/**
	 * The NITF file header is $HL long.
	 */
	public long length() 
	{
		try
		{
			// HL holds the header size in bytes as digits, e.g. "000404" gives 404.
			return Long.parseLong(HL);
		}
		catch (Exception e)
		{
			// Every parse failure, including HL still being null before read, becomes an unchecked
			// exception, so skip on this header throws that exception rather than a
			// NitfFormatException.
			throw new RuntimeException("NITF Header Length is unknown");
		}
	}

	/* (non-Javadoc)
	 * @see com.zalberio.dp.nitf.NitfSegment#read(javax.imageio.stream.ImageInputStream, java.util.Properties)
	 */
	public void read(ImageInputStream iis, Properties props)
			throws IOException, NitfFormatException 
	{
		/* file header and version always appears first */
        FHDR = BitUtil.readFixedLengthString(iis, 9);
        // Only the first four of the nine characters are checked; the rest stay in FHDR unchecked.
        if (!FHDR.startsWith("NITF"))
        {
        	throw new NitfFormatException("NITF Header not found");
        }
        
        CLEVEL = BitUtil.readFixedLengthString(iis, 2);

        STYPE = BitUtil.readFixedLengthString(iis, 4);

        OSTAID = BitUtil.readFixedLengthString(iis, 10);

        FDT = BitUtil.readFixedLengthString(iis, 14);

        FTITLE = BitUtil.readFixedLengthString(iis, 80);
        
        FSCLAS = BitUtil.readFixedLengthString(iis, 1);

        FSCODE = BitUtil.readFixedLengthString(iis, 40);

        FSCTLH = BitUtil.readFixedLengthString(iis, 40);        
        
        FSREL = BitUtil.readFixedLengthString(iis, 40);
        
        FSCAUT = BitUtil.readFixedLengthString(iis, 20);       
        
        FSCTLN = BitUtil.readFixedLengthString(iis, 20);
        
        FSDWNG = BitUtil.readFixedLengthString(iis, 6);
        
        // FSDEVT is in the stream only for this downgrade value, so reading it only in that case
        // keeps the following fields aligned.
        if (FSDWNG.startsWith("999998"))
        {
        	FSDEVT = BitUtil.readFixedLengthString(iis, 40);
        }
        
        FSCOP = BitUtil.readFixedLengthString(iis, 5);
        
        FSCPYS = BitUtil.readFixedLengthString(iis, 5);
        
        ENCRYP = BitUtil.readFixedLengthString(iis, 1);
        
        ONAME = BitUtil.readFixedLengthString(iis, 27);
        
        OPHONE = BitUtil.readFixedLengthString(iis, 18);
        
        FL = BitUtil.readFixedLengthString(iis, 12);
        
        HL = BitUtil.readFixedLengthString(iis, 6);
        
        NUMI = BitUtil.readFixedLengthString(iis, 3);
        
        int numi = getNUMI();
        // A zero count gives an empty array, not null, and toString's loops then append nothing.
        IDESC = new NitfImageDescriptor[numi];
        
        for (int i=0; i<numi; i++)
        {
        	NitfImageDescriptor img = new NitfImageDescriptor();
        	// Each descriptor reads its own bytes, which leaves the stream at the next descriptor
        	// or at NUMS; a wrong byte count here would shift every later field.
        	img.read(iis);
        	IDESC[i] = img;
        }
        
        NUMS = BitUtil.readFixedLengthString(iis, 3);
        
        int nums = getNUMS();
        SDESC = new NitfGraphicDescriptor[nums];
        
        for (int i=0; i<nums; i++)
        {
        	NitfGraphicDescriptor graph = new NitfGraphicDescriptor();
        	graph.read(iis);
        	SDESC[i] = graph;
        }

        NUML = BitUtil.readFixedLengthString(iis, 3);

        int numl = getNUML();
        LDESC = new NitfLabelDescriptor[numl];
        
        for (int i=0; i<numl; i++)
        {
        	NitfLabelDescriptor label = new NitfLabelDescriptor();
        	label.read(iis);
        	LDESC[i] = label;
        }
        
        NUMT = BitUtil.readFixedLengthString(iis, 3);

        int numt = getNUMT();
        TDESC = new NitfTextDescriptor[numt];
        
        for (int i=0; i<numt; i++)
        {
        	NitfTextDescriptor text = new NitfTextDescriptor();
        	text.read(iis);
        	TDESC[i] = text;
        }
        
        NUMDES = BitUtil.readFixedLengthString(iis, 3);

        int numdes = getNUMDES();
        DESDESC = new NitfDataExtensionDescriptor[numdes];
        
        for (int i=0; i<numdes; i++)
        {
        	NitfDataExtensionDescriptor desDesc = new NitfDataExtensionDescriptor();
        	desDesc.read(iis);
        	DESDESC[i] = desDesc;
        }
        
        NUMRES = BitUtil.readFixedLengthString(iis, 3);

        int numres = getNUMRES();
        RESDESC = new NitfReservedExtensionDescriptor[numres];
        
        for (int i=0; i<numres; i++)
        {
        	NitfReservedExtensionDescriptor resDesc = new NitfReservedExtensionDescriptor();
        	resDesc.read(iis);
        	RESDESC[i] = resDesc;
        }
        
        UDHDL = BitUtil.readFixedLengthString(iis, 5);
        
        int udhdl = getUDHDL();
        // Example: UDHDL "00100" gives 100; 3 bytes go to UDHOFL and 97 become UDHD's declared
        // length.
        if (udhdl > 0)
        {
        	UDHOFL = BitUtil.readFixedLengthString(iis, 3);
        	UDHD = new NitfExtendedHeaderData(udhdl - 3);
        	// Goes through read(iis) with null properties; NitfExtendedHeaderData.read then reads
        	// its subheader and a data field chosen by RETAG and DL.
        	UDHD.read(iis);
        }
        
        // Its position in the stream depends on the optional user-defined block above, so that
        // block must be fully read first.
        XHDL = BitUtil.readFixedLengthString(iis, 5);
        int xhdl = getXHDL();
        if (xhdl > 0)
        {
        	XHDOFL = BitUtil.readFixedLengthString(iis, 3);
        	// Same split as UDHD, e.g. XHDL "00050" gives a 3-byte XHDOFL and a declared length of
        	// 47.
        	XHD = new NitfExtendedHeaderData(xhdl - 3);
        	((NitfExtendedHeaderData) XHD).read(iis);
        }
	}
    
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		// Call only after read: the descriptor arrays are null until then, and the loops below
		// would throw NullPointerException.
		StringBuffer buf = new StringBuffer();
		buf.append("File type and Version: " + FHDR + "\n");
		buf.append("Compliance Level: " + CLEVEL + "\n");
		buf.append("System Type: " + STYPE + "\n");
		buf.append("Originating Station ID: " + OSTAID + "\n");
		buf.append("File Date and Time: " + FDT + "\n");
		buf.append("File Title: " + FTITLE + "\n");
		buf.append("File Security Classification: " + FSCLAS + "\n");
		buf.append("File Codewords: " + FSCODE + "\n");
		buf.append("File Control and Handling: " + FSCTLH + "\n");
		buf.append("File Releasing Instructions: " + FSREL + "\n");
		buf.append("File Classification Authority: " + FSCAUT + "\n");
		buf.append("File Security Control Number: " + FSCTLN + "\n");
		buf.append("File Security Downgrade: " + FSDWNG + "\n");
		// Optional fields that were not in the stream are appended as the text "null".
		buf.append("File Downgrading Event: " + FSDEVT + "\n");
		buf.append("Message Copy Number: " + FSCOP + "\n");
		buf.append("Message Number of Copies: " + FSCPYS + "\n");
		buf.append("Encryption: " + ENCRYP + "\n");
		buf.append("Originator's Name: " + ONAME + "\n");
		buf.append("Originator's Phone Number: " + OPHONE + "\n");
		buf.append("File Length: " + FL + "\n");
		buf.append("NITF File Header Length: " + HL + "\n");
		buf.append("Headers {NUMI=" + NUMI + " NUMS=" + NUMS + " NUML=" + NUML + " NUMT=" + NUMT + " NUMDES=" + NUMDES + " NUMRES=" + NUMRES + "}\n");
		// Descriptors follow by type, in the same order read filled them, each on a tab-indented
		// line.
		for(int i=0; i<IDESC.length; i++)
		{
			buf.append("\t" + IDESC[i].toString() + "\n");
		}
		
		for(int i=0; i<SDESC.length; i++)
		{
			buf.append("\t" + SDESC[i].toString() + "\n");
		}
		
		for(int i=0; i<LDESC.length; i++)
		{
			buf.append("\t" + LDESC[i].toString() + "\n");
		}
		
		for(int i=0; i<TDESC.length; i++)
		{
			buf.append("\t" + TDESC[i].toString() + "\n");
		}
		
		for(int i=0; i<DESDESC.length; i++)
		{
			buf.append("\t" + DESDESC[i].toString() + "\n");
		}
		
		for(int i=0; i<RESDESC.length; i++)
		{
			buf.append("\t" + RESDESC[i].toString() + "\n");
		}
		
		buf.append("User Defined Header Data Length: " + UDHDL + "\n");
		buf.append("User Defined Header Data Overflow: " + UDHOFL + "\n");
		// UDHD and XHD use their own toString, which NitfHeaderDataPair builds from the header
		// and, when it is set, the data field.
		buf.append("User Defined Header Data: " + UDHD + "\n");
		buf.append("Extended Header Data Header Length: " + XHDL + "\n");
		buf.append("Extended Header Data Header Overflow: " + XHDOFL + "\n");
		buf.append("Extended Header Data Header: " + XHD + "\n");
		
		return buf.toString();
	}
}

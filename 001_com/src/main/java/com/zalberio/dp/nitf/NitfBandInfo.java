package com.zalberio.dp.nitf;

import com.zalberio.dp.util.BitUtil;

import java.io.IOException;
import java.util.Properties;

import javax.imageio.stream.ImageInputStream;

/**
 * One band entry of a NITF image subheader, with its optional look-up tables.
 */
public class NitfBandInfo extends AbstractNitfSegment
{
	public String IREPBAND; // band representation, hdr len=2
	public String ISUBCAT; // band subcategory, hdr len=6
	public String IFC; // band image filter condition, hdr len=1
	public String IMFLT; // band standard image filter code, hdr len=3
	public String NLUTS; // number of LUTs for the band (0 to 4), hdr len=1
	public String NELUT; // number of LUT entries, hdr len=5 (only present if NLUTS > 0)
	/**
	 * Stays null when NLUTS is 0, and NELUT then stays null too.
	 */
	public byte[][] LUTD; // LUT data, NLUTS tables of NELUT bytes each

	public int getNLUTS() {
		// A blank field throws NumberFormatException.
		return Integer.parseInt(NLUTS.trim());
	}

	public int getNELUT() {
		return Integer.parseInt(NELUT.trim());
	}

	public long length() {
		// The fixed fields take 13 bytes. Tables add 5 for NELUT plus their bytes. Example: 3 LUTs
		// of 256 entries give 13 + 5 + 768 = 786.
		long len = 2 + 6 + 1 + 3 + 1;
		if (LUTD != null) {
			len += 5 + LUTD.length * (long) getNELUT();
		}
		return len;
	}

	public void read(ImageInputStream input, Properties props) throws IOException, NitfFormatException {
		IREPBAND = BitUtil.readFixedLengthString(input, 2);
		ISUBCAT = BitUtil.readFixedLengthString(input, 6);
		IFC = BitUtil.readFixedLengthString(input, 1);
		IMFLT = BitUtil.readFixedLengthString(input, 3);
		NLUTS = BitUtil.readFixedLengthString(input, 1);
		int nluts = getNLUTS();
		// NELUT is present only when there are tables, so otherwise the next band starts right
		// after NLUTS.
		if (nluts > 0) {
			NELUT = BitUtil.readFixedLengthString(input, 5);
			int nelut = getNELUT();
			// All tables of a band share one entry count.
			LUTD = new byte[nluts][nelut];
			for (int i = 0; i < nluts; i++) {
				input.readFully(LUTD[i]);
			}
		}
	}

	public String toString() {
		return "IREPBAND=" + IREPBAND + " ISUBCAT=" + ISUBCAT + " IFC=" + IFC + " IMFLT=" + IMFLT
				+ " NLUTS=" + NLUTS + (NELUT != null ? " NELUT=" + NELUT : "");
	}
}

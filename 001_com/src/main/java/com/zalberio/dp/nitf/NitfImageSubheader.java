/*
 * Parses an image subheader field by field from a stream positioned at its start, keeping each
 * value as the fixed-width text it was read as and turning counts into ints through the parse
 * getters. read walks the fields in file order, and several fields appear only when an earlier one
 * allows them (ICORDS, IC, NBANDS, UDIDL, IXSHDL), so each one read or skipped moves every later
 * field. For the compression codes that carry one, a binary mask header and block and pad mask
 * tables follow. The values stay in public fields for toString and other callers.
 */
package com.zalberio.dp.nitf;

import com.zalberio.dp.util.BitUtil;

import java.io.IOException;
import java.util.Properties;

import javax.imageio.stream.ImageInputStream;

public class NitfImageSubheader extends AbstractNitfSegment {

	/**
	 * Indexes 0 to 3 for getIGEOLO; each picks one 15-character slice of the 60-character IGEOLO
	 * field.
	 */
	public final int IGEOLO_MINX = 0;
	public final int IGEOLO_MAXX = 1;
	public final int IGEOLO_MINY = 2;
	public final int IGEOLO_MAXY = 3;

	/**
	 * Length given by the caller and returned by length(); read never checks it against the bytes
	 * it consumes.
	 */
	protected long dataLength;
	public String IM;          // hdr len=2 + 0
	public String IID1;        // hdr len=10 + 2
	public String IDATIM;      // hdr len=14 + 12
	public String TGTID;       // hdr len=17 + 26
	public String IID2;        // hdr len=80 + 43
	public String ISCLAS;      // hdr len=1 + 123
	public String ISCLSY;      // hdr len=2 + 124
	public String ISCODE;      // hdr len=11 + 126
	public String ISCTLH;      // hdr len=2 + 137
	public String ISREL;       // hdr len=20 + 139
	public String ISDCTP;      // hdr len=2 + 159
	public String ISDCDT;      // hdr len=8 + 161
	public String ISDCXM;      // hdr len=4 + 169
	public String ISDG;        // hdr len=1 + 173
	public String ISDGDT;      // hdr len=8 + 174
	public String ISCLTX;      // hdr len=43 + 182
	public String ISCLTP;      // hdr len=1 + 225
	public String ISCAUT;      // hdr len=40 + 226
	public String ISCRSN;      // hdr len=1 + 266
	public String ISSRDT;      // hdr len=8 + 267
	public String ISCTLN;      // hdr len=15 + 275
	public String ENCRYP;      // hdr len=1 + 290
	public String ISORCE;      // hdr len=42 + 291
	public String NROWS;       // hdr len=8 + 333
	public String NCOLS;       // hdr len=8 + 341
	public String PVTYPE;      // hdr len=3 + 349
	public String IREP;        // hdr len=8 + 352
	public String ICAT;        // hdr len=8 + 360
	public String ABPP;        // hdr len=2 + 368
	public String PJUST;       // hdr len=1 + 370
	public String ICORDS;      // hdr len=1 + 371
	public String IGEOLO;      // hdr len=60 + 372
	public String NICOM;       // hdr len=1 + 432   (0 to 9)
	public String[] ICOM;      // hdr len=(80 x NICOM)
	public String IC;     // hdr len=2
	public String COMRAT; // hdr len=0 or 4
	public String NBANDS; // (0 to 9) hdr len=1
	public String XBANDS; // (00000 to 99999) hdr len=5 (This field is ONLY present if NBANDS field equals 0.)
	/**
	 * One entry per band, NBANDS long, or XBANDS long when NBANDS is 0.
	 */
	public NitfBandInfo[] BANDS;
	public String ISYNC;					// hdr len=1	Must have value of "0"
	public String IMODE;				// hdr len=1
	public String NBPR;					// hdr len=4
	public String NBPC;					// hdr len=4
	public String NPPBH;					// hdr len=4
	public String NPPBV;					// hdr len=4
	public String NBPP;					// hdr len=2
	public String IDLVL;					// hdr len=3
	public String IALVL;					// hdr len=3
	public String ILOC;					// hdr len=10
	public String IMAG;        	// hdr len=4
	public String UDIDL;   			// hdr len=5
	public String UDOFL;					// hdr len=0 or 3
	public NitfSegment UDID;    	// hdr len=UDIDL-3
	public String IXSHDL;          // hdr len=5
	public String IXSOFL;          // hdr len=3 (only present if IXSHDL > 0)
	public String IXSHD;           // hdr len=IXSHDL-3 (only present if IXSHDL > 0)

	// data fields
	public int IMDATOFF;
	/**
	 * Mask header values, set only when IC is NM, M1, M3, M4 or M5; otherwise they keep 0.
	 */
	public int BMRLNTH;
	public int TMRLNTH;
	public int TPXCDLNTH;
	/**
	 * Pad pixel code bytes packed with the first byte highest; stays 0 when TPXCDLNTH is 0.
	 */
	public long TPXCD;
  /**
   * Block offsets as [row][column], filled only when BMRLNTH is above 0 and null otherwise.
   */
  public int[][] BMRBND;
  /**
   * Pad pixel mask offsets, same shape as BMRBND, filled only when TMRLNTH is above 0.
   */
  public int[][] TMRBND;

	/**
	 * Returns slice i of IGEOLO, 15 characters starting at 15 * i: i = 0 gives characters 0 to 14
	 * and i = 3 gives 45 to 59. Returns null when ICORDS was blank and IGEOLO was not read; an i
	 * above 3 runs past the 60 characters and throws.
	 */
	public String getIGEOLO(int i) {
		if (IGEOLO == null) {
			return null;
		}
		return IGEOLO.substring(15 * i, 15 * (i + 1));
	}
	
	/**
	 * Each count getter parses the stored text with Integer.parseInt, so a null field (one that
	 * read skipped) or text with spaces or non-digits throws NumberFormatException.
	 */
	public int getNICOM() {
		return Integer.parseInt(NICOM);
	}

	public int getNBANDS() {
		return Integer.parseInt(NBANDS);
	}

	public int getXBANDS() {
		return Integer.parseInt(XBANDS);
	}
	
	public int getUDIDL() {
		return Integer.parseInt(UDIDL);
	}

	public int getIXSHDL() {
		return Integer.parseInt(IXSHDL);
	}
	public int getIXSOFL() {
		return Integer.parseInt(IXSOFL);
	}

	public int getNBPR() { return Integer.parseInt(NBPR);	}
	public int getNBPC() { return Integer.parseInt(NBPC);	}
	public int getNPPBH() { return Integer.parseInt(NPPBH);	}
	public int getNPPBV() { return Integer.parseInt(NPPBV);	}

	public int getNBPP() {
		return Integer.parseInt(NBPP);
	}

	public int getABPP() {
		return Integer.parseInt(ABPP);
	}



	////////////////////////////////////////////////////////////////////////////
	//
	// NitfSegment methods
	//
	////////////////////////////////////////////////////////////////////////////

	public NitfImageSubheader(long dataLength) {
		super();
		this.dataLength = dataLength;
	}

	@Override
	public long length() {
		return dataLength;
	}

	/*
	This method should be called when the seek position is at the beginning of the image header
	*/
	@Override
	public void read(ImageInputStream input, Properties prop) throws IOException, NitfFormatException {
		// Fields are read strictly in file order, each a fixed number of characters, so moving any
		// call shifts every later field; a first field other than IM aborts at once.
		IM = BitUtil.readFixedLengthString(input, 2);
		if (!IM.equals("IM")) {
			throw new NitfFormatException("IM Header not found");
		}
		IID1 = BitUtil.readFixedLengthString(input, 10);
		IDATIM = BitUtil.readFixedLengthString(input, 14);
		TGTID = BitUtil.readFixedLengthString(input, 17);
		IID2 = BitUtil.readFixedLengthString(input, 80);
		ISCLAS = BitUtil.readFixedLengthString(input, 1);
		ISCLSY = BitUtil.readFixedLengthString(input, 2);
		ISCODE = BitUtil.readFixedLengthString(input, 11);
		ISCTLH = BitUtil.readFixedLengthString(input, 2);
		ISREL = BitUtil.readFixedLengthString(input, 20);
		ISDCTP = BitUtil.readFixedLengthString(input, 2);
		ISDCDT = BitUtil.readFixedLengthString(input, 8);
		ISDCXM = BitUtil.readFixedLengthString(input, 4);
		ISDG = BitUtil.readFixedLengthString(input, 1);
		ISDGDT = BitUtil.readFixedLengthString(input, 8);
		ISCLTX = BitUtil.readFixedLengthString(input, 43);
		ISCLTP = BitUtil.readFixedLengthString(input, 1);
		ISCAUT = BitUtil.readFixedLengthString(input, 40);
		ISCRSN = BitUtil.readFixedLengthString(input, 1);
		ISSRDT = BitUtil.readFixedLengthString(input, 8);
		ISCTLN = BitUtil.readFixedLengthString(input, 15);
		ENCRYP = BitUtil.readFixedLengthString(input, 1);
		ISORCE = BitUtil.readFixedLengthString(input, 42);
		NROWS = BitUtil.readFixedLengthString(input, 8);
		NCOLS = BitUtil.readFixedLengthString(input, 8);
		PVTYPE = BitUtil.readFixedLengthString(input, 3);
		IREP = BitUtil.readFixedLengthString(input, 8);
		ICAT = BitUtil.readFixedLengthString(input, 8);
		ABPP = BitUtil.readFixedLengthString(input, 2);
		PJUST = BitUtil.readFixedLengthString(input, 1);
		ICORDS = BitUtil.readFixedLengthString(input, 1);
		// A blank ICORDS means no coordinates follow, so the 60-character IGEOLO is not read and
		// stays null.
		if (!" ".equals(ICORDS)) {
			IGEOLO = BitUtil.readFixedLengthString(input, 60);
		}
		NICOM= BitUtil.readFixedLengthString(input, 1);
		// NICOM is a single digit, so 0 to 9 comments of 80 characters each follow; 2 comments
		// take 160 characters.
		int nicom = getNICOM();
		ICOM = new String[nicom];
		for (int i = 0; i < nicom; i++) {
			ICOM[i] = BitUtil.readFixedLengthString(input, 80);
		}
		IC = BitUtil.readFixedLengthString(input, 2);
		// COMRAT is present only for compression codes other than NC and NM; for those two it
		// stays null.
		if (!"NC".equals(IC) && !"NM".equals(IC)) {
			COMRAT = BitUtil.readFixedLengthString(input, 4);
		}
		NBANDS = BitUtil.readFixedLengthString(input, 1);
		int nbands = getNBANDS();
		// A band count of 0 means the real count is in the 5-digit XBANDS field, e.g. 00012 gives
		// 12 bands; otherwise XBANDS is not read and stays null.
		if (nbands == 0){
			XBANDS = BitUtil.readFixedLengthString(input, 5);
			nbands = getXBANDS();
		}

		BANDS = new NitfBandInfo[nbands];

		// Each NitfBandInfo reads its band's fields from the current position, so bands are
		// consumed one after another in order.
		for (int i = 0; i < nbands; i++) {
			NitfBandInfo bi = new NitfBandInfo();
			bi.read(input);
			BANDS[i] = bi;
		}

		ISYNC = BitUtil.readFixedLengthString(input, 1);
		// ISYNC must be 0; any other value stops parsing with NitfFormatException.
		if (!"0".equals(ISYNC)) {
			throw new NitfFormatException("Image Sync Failed");
		}
		IMODE = BitUtil.readFixedLengthString(input, 1);
		NBPR = BitUtil.readFixedLengthString(input, 4);
		NBPC = BitUtil.readFixedLengthString(input, 4);
		NPPBH = BitUtil.readFixedLengthString(input, 4);
		NPPBV = BitUtil.readFixedLengthString(input, 4);
		NBPP = BitUtil.readFixedLengthString(input, 2);
		IDLVL = BitUtil.readFixedLengthString(input, 3);
		IALVL = BitUtil.readFixedLengthString(input, 3);
		ILOC = BitUtil.readFixedLengthString(input, 10);
		IMAG = BitUtil.readFixedLengthString(input, 4);
		UDIDL = BitUtil.readFixedLengthString(input, 5);
		// UDIDL includes the 3 overflow characters: a UDIDL of 00103 reads 3 characters of UDOFL,
		// then 100 bytes of user data. A UDIDL of 0 skips both, leaving UDOFL and UDID null.
		if (getUDIDL() > 0) {
			UDOFL = BitUtil.readFixedLengthString(input, 3);
			UDID = new NitfExtendedHeaderData(getUDIDL() - 3);		// -3 for the three characters of UDOFL
			UDID.read(input);
		}
		IXSHDL = BitUtil.readFixedLengthString(input, 5);
		// IXSHDL works the same way: 00050 reads 3 characters of IXSOFL and 47 characters of
		// IXSHD, and 0 skips both.
		if (getIXSHDL() > 0) {
			IXSOFL = BitUtil.readFixedLengthString(input, 3);
			IXSHD = BitUtil.readFixedLengthString(input, getIXSHDL() - 3);
		}

		// Only these compression codes carry the binary mask header, read with ImageInputStream's
		// integer reads in the stream's byte order; for other codes the mask fields keep their
		// defaults.
		if ("NM".equals(IC) || "M1".equals(IC) || "M3".equals(IC) || "M4".equals(IC) || "M5".equals(IC)) {
			//read the NITF image data offset
			IMDATOFF = input.readInt();
			BMRLNTH = input.readUnsignedShort();
			TMRLNTH = input.readUnsignedShort();
			TPXCDLNTH = input.readUnsignedShort();
			// The pad pixel code is TPXCDLNTH bits long, stored in whole bytes.
			if (TPXCDLNTH > 0) {
				TPXCD = 0;
				// Rounds the bit count up to whole bytes: a TPXCDLNTH of 12 reads (12 + 7) / 8 = 2
				// bytes, shifted in so the first byte ends up highest.
				for (int i = 0; i < (TPXCDLNTH + 7) / 8; i++) {
					TPXCD = (TPXCD << 8) | input.readUnsignedByte();
				}
			}
			if (BMRLNTH > 0) {
				//do block mask table
				int nbpr = getNBPR() * ("S".equals(IMODE) ? BANDS.length : 1);
				int nbpc = getNBPC();
				// Checked before allocating, so a table larger than the bytes left in the stream
				// fails with NitfFormatException instead of creating the array.
				checkMaskTableSize(input, nbpr, nbpc);
				// One 4-byte offset is stored per block, indexed first by row (NBPR rows per band for
				// band-sequential images) and then by NBPC.
				BMRBND = new int[nbpr][nbpc];
				for (int brow = 0; brow < nbpr; brow++) {
					for (int bcol = 0; bcol < nbpc; bcol++) {
						BMRBND[brow][bcol] = input.readInt();
					}
				}
			}
			// The pad pixel mask table follows the block mask table and uses the same row and
			// column counts.
			if (TMRLNTH > 0) {
				//do pad pixel mask table
				int nbpr = getNBPR() * ("S".equals(IMODE) ? BANDS.length : 1);
				int nbpc = getNBPC();
				checkMaskTableSize(input, nbpr, nbpc);
				TMRBND = new int[nbpr][nbpc];
				for (int brow = 0; brow < nbpr; brow++) {
					for (int bcol = 0; bcol < nbpc; bcol++) {
						TMRBND[brow][bcol] = input.readInt();
					}
				}
			}
		}
	}

	/**
	 * Rejects negative counts and, when the stream length is known, any table of nbpr * nbpc
	 * 4-byte entries that would run past the stream's end. The product is formed in long, so 50000
	 * by 50000 blocks gives 10,000,000,000 bytes instead of wrapping as an int; a stream length of
	 * -1 (unknown) skips the end check.
	 */
	private static void checkMaskTableSize(ImageInputStream input, int nbpr, int nbpc) throws IOException, NitfFormatException {
		if (nbpr < 0 || nbpc < 0) {
			throw new NitfFormatException("Invalid number of blocks");
		}
		long required = (long) nbpr * nbpc * 4L;
		long streamLength = input.length();
		if (streamLength >= 0 && required > streamLength - input.getStreamPosition()) {
			throw new NitfFormatException("Mask table exceeds stream length");
		}
	}

	/**
	 * Expects read to have run, since ICOM and BANDS are iterated without null checks; fields that
	 * read skipped print as null and TPXCD prints in hex.
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("File Part Type: " + IM + "\n");
		sb.append("Image ID: " + IID1 + "\n");
		sb.append("Image Date & Time: " + IDATIM + "\n");
		sb.append("Target ID: " + TGTID + "\n");
		sb.append("Image Title: " + IID2 + "\n");
		sb.append("Image Security Classification: " + ISCLAS + "\n");
		sb.append("Image Classification Security System: " + ISCLSY + "\n");
		sb.append("Image Codewords: " + ISCODE + "\n");
		sb.append("Image Control and Handling: " + ISCTLH + "\n");
		sb.append("Image Releasing Instructions: " + ISREL + "\n");
		sb.append("Image Declassification Type: " + ISDCTP + "\n");
		sb.append("Image Declassification Date: " + ISDCDT + "\n");
		sb.append("Image Declassification Exemption: " + ISDCXM + "\n");
		sb.append("Image Downgrade: " + ISDG + "\n");
		sb.append("Image Downgrade Date: " + ISDGDT + "\n");
		sb.append("Image Classification Text: " + ISCLTX + "\n");
		sb.append("Image Classification Authority Type: " + ISCLTP + "\n");
		sb.append("Image Classification Authority: " + ISCAUT + "\n");
		sb.append("Image Classification Reason: " + ISCRSN + "\n");
		sb.append("Image Security Source Date: " + ISSRDT + "\n");
		sb.append("Image Security Control Number: " + ISCTLN + "\n");
		sb.append("Encryption: " + ENCRYP + "\n");
		sb.append("Image Source: " + ISORCE + "\n");
		sb.append("Number of Significant Rows in image: " + NROWS + "\n");
		sb.append("Number of Significant Columns in image: " + NCOLS + "\n");
		sb.append("Pixel Value Type: " + PVTYPE + "\n");
		sb.append("Image Representation: " + IREP + "\n");
		sb.append("Image Category: " + ICAT + "\n");
		sb.append("Actual Bits-Per-Pixel Per Band: " + ABPP + "\n");
		sb.append("Pixel Justification: " + PJUST + "\n");
		sb.append("Image Coordinate System: " + ICORDS + "\n");
		sb.append("Image Geographic Location: " + IGEOLO + "\n");
		sb.append("Number of Image Comments: " + NICOM + "\n");
		for (int i = 0; i < ICOM.length; i++) {
			sb.append("Image Comment " + i + ": " + ICOM[i] + "\n");
		}
		sb.append("Image Compression: " + IC + "\n");
		sb.append("Compression Rate Code: " + COMRAT + "\n");
		sb.append("Number of Bands: " + NBANDS + "\n");
		sb.append("Number of Multi-Spectral Bands: " + XBANDS + "\n");
		for (int i = 0; i < BANDS.length; i++) {
			sb.append("Image Band " + i + ": " + BANDS[i] + "\n");
		}
		sb.append("Image Sync Code: " + ISYNC + "\n");
		sb.append("Image Mode: " + IMODE + "\n");
		sb.append("Number of Blocks per Row: " + NBPR + "\n");
		sb.append("Number of Blocks per Column: " + NBPC + "\n");
		sb.append("Number of pixels Per Block Horizontal: " + NPPBH + "\n");
		sb.append("Number of pixels Per Block Vertical: " + NPPBV + "\n");
		sb.append("Number of Bits per Pixel: " + NBPP + "\n");
		sb.append("Display Level: " + IDLVL + "\n");
		sb.append("Attachment Level: " + IALVL + "\n");
		sb.append("Image Location: " + ILOC + "\n");
		sb.append("Image magnification: " + IMAG + "\n");
		sb.append("User Defined Image Data Length: " + UDIDL + "\n");
		sb.append("User Defined Overflow: " + UDOFL + "\n");
		sb.append("User Defined Image Data: " + UDID + "\n");
		sb.append("Extended Subheader Data Length: " + IXSHDL + "\n");
		sb.append("Extended Subheader Overflow: " + IXSOFL + "\n");
		sb.append("Extended Subheader Data: " + IXSHD + "\n");
		sb.append("Blocked Image Data Offset: " + IMDATOFF + "\n");
		sb.append("Block Mask Record Length: " + BMRLNTH + "\n");
		sb.append("Pad Pixel Mask Record Length: " + TMRLNTH + "\n");
		sb.append("Transparent Output Pixel Code Length: " + TPXCDLNTH + "\n");
		sb.append("Pad Output Pixel Code: " + Long.toHexString(TPXCD) + "\n");
		sb.append("BMRBND:\n" + BitmaskPrinter.printBitmask2D(BMRBND) + "\n");
		sb.append("TMRBND:\n" + BitmaskPrinter.printBitmask2D(TMRBND) + "\n");
		return sb.toString();
	}

}

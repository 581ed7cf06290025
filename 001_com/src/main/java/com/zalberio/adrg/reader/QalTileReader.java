/*
 * Reads palette-indexed ADRG tiles and turns them into ARGB ints or separate R, G and B byte
 * planes, using a ColorTable loaded from the sibling .qal file. buildTileIndex walks the stream
 * once and records each tile's start and byte length in TIM. getRGB and getRGBs then seek to that
 * start, read that many bytes and decode them by PCB: 0 for raw index bytes, 4 for nibble-packed
 * runs, 8 for count/value pairs. Every read passes through an internal buffer that seek
 * invalidates.
 */
package com.zalberio.adrg.reader;

import java.io.EOFException;
import java.io.IOException;

public class QalTileReader extends AbstractTileReader {

	private ColorTable colorTable = null;

	public QalTileReader(String fileName, AdrgFile adrgFile)
			throws IOException {
		super(fileName, adrgFile);

		// The palette path keeps everything up to and including the last dot and appends qal, so
		// maps/tile.IMG becomes maps/tile.qal; a name with no dot becomes just qal.
		int i = fileName.lastIndexOf('.');
		String s = new StringBuffer().append(fileName.substring(0, i + 1))
				.append("qal").toString();
		colorTable = new ColorTable(s);
	}

	/**
	 * These initializers run only after the super constructor returns, so any buffer state that
	 * buildTileIndex left during construction is dropped here.
	 */
	private byte[] buffer = null;

	private int bufferPos = 0;

	private int bufferLength = 0;

	private boolean hasData = false;

	private void fillBuffer() throws IOException {
		bufferLength = super.read(buffer);
		bufferPos = 0;

		if (bufferLength > 0)
			hasData = true;
		else
			hasData = false;
	}

	/**
	 * Copies from the tile-sized buffer into aByteBuf, refilling as the buffer drains, and returns
	 * the count copied. That count is short only when the underlying stream runs out, and 0 when
	 * nothing is left.
	 */
	public int read(byte[] aByteBuf) throws IOException {
		if (buffer == null) {
			buffer = new byte[getTileSize()];
			hasData = false;
		}

		if (!hasData) {
			fillBuffer();
			if (!hasData)
				return 0;
		}

		int srcLen, destLen, srcOff = 0, destOff = 0;
		do {
			if (aByteBuf.length - destOff > bufferLength - bufferPos) {
				srcLen = bufferLength - bufferPos;
			} else {
				srcLen = aByteBuf.length - destOff;
			}

			destLen = srcLen;
			System.arraycopy(buffer, srcOff + bufferPos, aByteBuf, destOff,
					destLen);

			destOff += destLen;
			bufferPos += destLen;

			if (bufferLength == bufferPos) {
				fillBuffer();
			}

		} while (destOff < aByteBuf.length
				&& (bufferLength - bufferPos > 0));

		return destOff;
	}

	/**
	 * Clearing hasData makes the next read refill from the new position instead of returning stale
	 * buffered bytes.
	 */
	public void seek(long aFilePointer) throws IOException {
		hasData = false;
		super.seek(aFilePointer);
	}

	/**
	 * TIM row i holds the byte offset and compressed length set by buildTileIndex. A non-positive
	 * offset marks an empty tile, which yields null.
	 */
	public int[] getRGB(int i) throws IOException {
		int[][] tim = getTIM();
		int[] rgbs = null;

		if (tim[i][0] > 0) { // tile has data
			rgbs = new int[getTileSize()];

			int dp = 0, offset;
			offset = tim[i][0];
			seek(offset);
			byte[] scp = new byte[tim[i][1]]; //save compressed pixels
			read(scp);//read compressed pixels from rgb data file

			switch (getPCB()) {
			case 0:
				for (i = 0; i < scp.length; i++) {
					// one byte per pixel
					int b = scp[i] & 0xff;
					rgbs[dp++] = colorTable.getRGB(b);
				}
				break;

			// Each line is a series of runs, each a 4-bit length plus an 8-bit palette index,
			// packed so that two runs fill three bytes. For example, bytes 0x3A 0xB2 0x07 give 3
			// pixels of index 0xAB, then 2 pixels of index 0x07.
			case 4:// 4bit
			{
				int iSrc = -1;
				int iNibble = 0;
				int iValue;
				int iLen;
				int iCount;
				int spv = 0, len = 0;

				for (int y = 0; y < getPNL(); y++) {
					iNibble = 0;
					iValue = 0;
					iCount = 0;
					int newValue = 0;
					while (iCount < getPNC()) {
						checkRange(iSrc + 1, 1, scp.length);
						iLen = (scp[++iSrc] >> (4 - iNibble)) & 0xf;
						iCount += iLen;
						// On the second nibble, the byte's high half completes the pending index
						// and its low half is the next run's length; that run's index is the whole
						// following byte.
						if (iNibble == 4) {
							newValue = ((scp[iSrc] & 0xF0) >> 4);
							spv = spv | newValue;

							checkRange(dp, len, rgbs.length);
							for (int ii = 0; ii < len; ii++) {
								rgbs[dp++] = colorTable.getRGB(spv);
							}
							checkRange(iSrc + 1, 1, scp.length);
							spv = scp[++iSrc] & 0xFF;
							checkRange(dp, iLen, rgbs.length);
							for (int ii = iLen; ii > 0; ii--) {
								rgbs[dp++] = colorTable.getRGB(spv);
							}
						} else {
							len = iLen;
							spv = (scp[iSrc] & 0x0f) << 4;
						}
						iNibble = iNibble ^ 4;
					}

					// A line with an odd number of runs ends mid-byte. The next byte's high nibble
					// finishes the last index and its low nibble is padding, so iSrc skips that
					// byte and the next line starts on a byte boundary.
					if (iNibble == 4) {
						checkRange(iSrc + 1, 1, scp.length);
						newValue = ((scp[iSrc + 1] & 0xF0) >> 4);
						spv = spv | newValue;

						checkRange(dp, len, rgbs.length);
						for (int ii = 0; ii < len; ii++) {
							rgbs[dp++] = colorTable.getRGB(spv);
						}

						iSrc++;
					}

				}

			}
				break;

			// Bytes come in pairs, repeat count first and palette index second; a trailing odd
			// byte is ignored.
			case 8:// 8bit
				for (i = 0; i + 1 < scp.length; i += 2) {
					// a value u8-bit
					int b = scp[i + 1] & 0xff;
					// b repeat count u8-bit
					int count = scp[i] & 0xFF;
					checkRange(dp, count, rgbs.length);
					while (count > 0) {
						rgbs[dp++] = colorTable.getRGB(b);
						count--;
					}
				}
				break;
			}
		}

		return rgbs;
	}

	/**
	 * Uses the same decoding as getRGB but fills three byte planes of getTileSize entries each. It
	 * returns null for an empty tile and throws for an unknown PCB.
	 */
	public byte[][] getRGBs(int i) throws IOException {
		int[][] tim = getTIM();
		byte[][] rgbs = new byte[3][getTileSize()];
		if (tim[i][0] > 0) { // tile has data
			int dp = 0, offset;
			offset = tim[i][0];
			seek(offset);
			byte[] scp = new byte[tim[i][1]]; //save compressed pixels
			read(scp);//read compressed pixels from rgb data file

			switch (getPCB()) {
			case 0:
				for (i = 0; i < scp.length; i++) {
					// one byte per pixel
					int b = scp[i] & 0xff;
					rgbs[0][dp] = colorTable.getRed(b);
					rgbs[1][dp] = colorTable.getGreen(b);
					rgbs[2][dp] = colorTable.getBlue(b);
					dp++;
				}
				break;

			case 4:// 4bit
			{
				int iSrc = -1;
				int iNibble = 0;
				int iValue;
				int iLen;
				int iCount;
				int spv = 0, len = 0;

				for (int y = 0; y < getPNL(); y++) {
					iNibble = 0;
					iValue = 0;
					iCount = 0;
					int newValue = 0;
					while (iCount < getPNC()) {
						checkRange(iSrc + 1, 1, scp.length);
						iLen = (scp[++iSrc] >> (4 - iNibble)) & 0xf;
						iCount += iLen;
						if (iNibble == 4) {
							newValue = ((scp[iSrc] & 0xF0) >> 4);
							spv = spv | newValue;

							byte red = colorTable.getRed(spv);
							byte green = colorTable.getGreen(spv);
							byte blue = colorTable.getBlue(spv);

							checkRange(dp, len, rgbs[0].length);
							for (int ii = 0; ii < len; ii++) {
								rgbs[0][dp] = red;
								rgbs[1][dp] = green;
								rgbs[2][dp] = blue;
								dp++;
							}
							checkRange(iSrc + 1, 1, scp.length);
							spv = scp[++iSrc] & 0xFF;
							red = colorTable.getRed(spv);
							green = colorTable.getGreen(spv);
							blue = colorTable.getBlue(spv);

							checkRange(dp, iLen, rgbs[0].length);
							for (int ii = iLen; ii > 0; ii--) {
								rgbs[0][dp] = red;
								rgbs[1][dp] = green;
								rgbs[2][dp] = blue;
								dp++;
							}
						} else {
							len = iLen;
							spv = (scp[iSrc] & 0x0f) << 4;
						}
						iNibble = iNibble ^ 4;
					}

					if (iNibble == 4) {
						checkRange(iSrc + 1, 1, scp.length);
						newValue = ((scp[iSrc + 1] & 0xF0) >> 4);
						spv = spv | newValue;

						byte red = colorTable.getRed(spv);
						byte green = colorTable.getGreen(spv);
						byte blue = colorTable.getBlue(spv);

						checkRange(dp, len, rgbs[0].length);
						for (int ii = 0; ii < len; ii++) {
							rgbs[0][dp] = red;
							rgbs[1][dp] = green;
							rgbs[2][dp] = blue;
							dp++;
						}

						iSrc++;
					}
				}

			}
				break;

			case 8:// 8bit
				byte red, green, blue;
				for (i = 0; i + 1 < scp.length; i += 2) {
					// a value u8-bit
					int b = scp[i + 1] & 0xff;
					red = colorTable.getRed(b);
					green = colorTable.getGreen(b);
					blue = colorTable.getBlue(b);
					// b repeat count u8-bit
					int count = scp[i] & 0xFF;
					checkRange(dp, count, rgbs[0].length);
					while (count > 0) {
						rgbs[0][dp] = red;
						rgbs[1][dp] = green;
						rgbs[2][dp] = blue;
						dp++;
						count--;
					}
				}
				break;

			default:
				throw new UnsupportedOperationException("Unknown PCB: "
						+ getPCB());
			}
		} else {
			return null;
		}

		return rgbs;
	}

	/**
	 * Testing count > limit - pos instead of pos + count > limit keeps a large count from
	 * overflowing int and slipping past the check.
	 */
	private static void checkRange(int pos, int count, int limit)
			throws IOException {
		if (pos < 0 || count < 0 || count > limit - pos) {
			throw new IOException("Tile data exceeds tile bounds");
		}
	}

	/**
	 * This runs inside the super constructor, before colorTable is assigned, so it may use only
	 * file reads and TIM.
	 */
	protected void buildTileIndex() {
		int[][] aiTIM = getTIM();
		int startRGB = getRGBOffset();
		int rgb;
		int paddedRgbStart, paddedRgbLength;
		paddedRgbStart = startRGB;
		paddedRgbLength = paddedRgbStart;

		byte[] buffer = null;
		switch (getPCB()) {
		case 4: // 4bit
			buffer = new byte[1];
			break;
		case 8: // 8bit
			buffer = new byte[2];
			break;
		}

		switch (getPCB()) {
		case 0:
		// one byte per pixel
		{
			// Uncompressed tiles are fixed size, so each offset follows from the tile number
			// alone; this covers every TIM row, including rows marked -1.
			for (rgb = 0; rgb < aiTIM.length; rgb++) {
				aiTIM[rgb][0] = startRGB + (rgb * getTileSize());
				aiTIM[rgb][1] = getTileSize();
			}// endfor
			break;
		}
		case 4:// compressed
		{
			try {
				seek(startRGB);
			} catch (IOException _ex) {
				break;
			}
			// Compressed tiles are taken to lie back to back in TIM order from startRGB. Rows
			// marked -1 are skipped and keep -1; for each other tile, the length comes from
			// decoding only the run lengths, line by line, and counting the bytes consumed.
			for (rgb = 0; rgb < aiTIM.length; rgb++) {
				if (aiTIM[rgb][0] != -1) {

					for (int y = 0; y < getPNL(); y++) {
						int iNibble = 0;
						int iValue 	= 0;
						// An IOException, EOF included, ends only the current line, and the tile's
						// length is still recorded from the bytes counted so far.
						try {
							// count compressed bytes in line
							for (int p = 0; p < getPNC();) {
								if(0 >= read(buffer)){
									System.out.println("????????");
									throw new EOFException();
								}
								paddedRgbLength++;
								// Counting mirrors the decoder: one byte per run start, one more
								// for the index byte on the second nibble, and one padding byte
								// when a line ends mid-byte.
								int iLen = (buffer[0] >> (4 - iNibble)) & 0xf;

								if (0 == iLen) {
									System.out.println("????????");
								}

								p += iLen;
								if (iNibble == 4) {
									if(0 >= read(buffer)){
										System.out.println("????????");
									}
									paddedRgbLength++;
								}

								// each time switch nibble
								iNibble = iNibble ^ 4;
							}// endfor
							// each line 4 bits padding
							if (iNibble == 4) {
								if(0 >= read(buffer)){
									System.out.println("????????");
								}
								paddedRgbLength++;
							}// endif
						} catch (IOException _ex) {
						}
					}
					aiTIM[rgb][0] = paddedRgbStart;
					aiTIM[rgb][1] = paddedRgbLength - paddedRgbStart;
					paddedRgbStart = paddedRgbLength;
				}// endif
			}// endfor

			break;
		}
		case 8:// 8bit
		{
			try {
				seek(startRGB);
			} catch (IOException _ex) {
				break;
			}
			for (rgb = 0; rgb < aiTIM.length; rgb++) {
				if (aiTIM[rgb][0] != -1) {
					for (int y = 0; y < getPNL(); y++) {
						// each time get two byte:|count|value|
						int p = 0;
						try {
							// Each two-byte read is one count/value pair, and the line ends once
							// the counts reach PNC.
							while (p < getPNC()){
								if (0 >= read(buffer)) {
									throw new EOFException();
								}
								paddedRgbLength += 2;
								p += buffer[0] & 0xff;
							}
						} catch (IOException _ex) {
						}
					}
					aiTIM[rgb][0] = paddedRgbStart;
					aiTIM[rgb][1] = paddedRgbLength - paddedRgbStart;
					paddedRgbStart = paddedRgbLength;
				}
			}

			break;
		}
		}
	}
}

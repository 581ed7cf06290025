/*
 * Reads uncompressed ADRG tiles stored as three planes of getTileSize bytes each, in red, green,
 * blue order as getRGB packs them. It returns either the planes themselves or packed opaque ARGB
 * ints.
 */
package com.zalberio.adrg.reader;

import java.io.IOException;

public class RgbTileReader extends AbstractTileReader {

	public RgbTileReader(String fileName, AdrgFile adrgFile) throws IOException {
		super(fileName, adrgFile);
	}

	public byte[][] getRGBs(int i) throws IOException {
		int[][] tim = getTIM();
		if (tim[i][0] > 0) { // tile has data
			seek(tim[i][0]);
			byte[][] rgbs = new byte[3][getTileSize()];
			read(rgbs);
			return rgbs;
		}
		return null;
	}

	public int[] getRGB(int i) throws IOException {
		int tileSize = getTileSize();
		int[] rgbs = null;
		int[][] tim = getTIM();
		if (tim[i][0] > 0) { // tile has data
			seek(tim[i][0]);
			byte[][] irgb = new byte[3][tileSize];
			read(irgb);

			rgbs = new int[tileSize];

			for (int p = 0; p < tileSize; p++) {
				int a = 0xff000000;
				int r = (irgb[0][p] & 0xff) << 16;
				int g = (irgb[1][p] & 0xff) << 8;
				int b = irgb[2][p] & 0xff;
				rgbs[p] = a | r | g | b;
			}
		}

		return rgbs;
	}

	/**
	 * Present tiles take consecutive slots of 3 * tileSize bytes in TIM order, and -1 rows are
	 * skipped. With PNC = PNL = 128 each slot is 49152 bytes, so the third present tile starts at
	 * rgbOffset + 98304.
	 */
	protected void buildTileIndex() {
		int[][] tim = getTIM();
		int rgbOffset = getRGBOffset();
		int startrgb = 0;
		
		for (int i = 0; i < tim.length; i++) {
			if (tim[i][0] != -1) {
				tim[i][0] = rgbOffset + startrgb * getTileSize() * 3;
				tim[i][1] = getTileSize() * 3;
				startrgb++;
			}
		}
	}
}

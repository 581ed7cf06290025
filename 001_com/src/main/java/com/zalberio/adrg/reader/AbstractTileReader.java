/*
 * Base for ADRG tile readers that open the image file as an ISO 8211 stream, find where pixel data
 * starts, and have a subclass fill the shared tile index matrix (TIM) before any tile is read. The
 * constructor sets tileSize and rgbOffset and then calls buildTileIndex, so that override runs
 * before the subclass's own constructor body and field initializers.
 */
package com.zalberio.adrg.reader;

import com.zalberio.iso8211.Iso8211Reader;
import com.zalberio.iso8211.Iso8211Record;

import java.io.IOException;

abstract class AbstractTileReader extends Iso8211Reader  {
	
	private int rgbOffset = 0;
	private AdrgFile tileInfo = null;
	private int tileSize = 0;
	
	public AbstractTileReader(String fileName,
			AdrgFile adrgFile) throws IOException {
		tileInfo = adrgFile;
		tileSize = tileInfo.getPNC() * tileInfo.getPNL();
		open(fileName);
		readDRRecord();
		// each record length is followed by its 24-byte leader
		Iso8211Record ddr = getDDRRecord();
		// rgbOffset is the DDR length plus a leader, plus the first data record's length, the SCN
		// field's offset inside it and another leader; subclasses use it as the position of the
		// first tile's bytes.
		rgbOffset = ddr.getRecordLength() + Iso8211Record.LEADER_LENGTH;
		
		Iso8211Record scn = (Iso8211Record) getDRRecord();
		rgbOffset += scn.getRecordLength() + getDRRecord().getField("SCN").getOffset() + Iso8211Record.LEADER_LENGTH;
		
		buildTileIndex();
	}
	
	/**
	 * 得到单片影像像素数
	 */
	public int getTileSize() {
		return tileSize;
	}
	
	public int getTilesWidth(){
		return tileInfo.getTilesDimension().width;
	}
	
	public int getTilesHeight(){
		return tileInfo.getTilesDimension().height;
	}
	
	public int getRGBOffset() {
		return rgbOffset;
	}
	
	public int getPNC() {
		return tileInfo.getPNC();
	}

	public int getPNL() {
		return tileInfo.getPNL();
	}
	
	public int[][] getTIM() {
		return tileInfo.getTIM();
	}

	public int getPCB() {
		return tileInfo.getPCB();
	}
	
	public int getPVB(){
		return tileInfo.getPVB();
	}
	
	/**
	 * 得到单片影像RGB矩阵数据.
	 * @return 三个一维数组（R,G,B）
	 * @throws IOException
	 */
	public abstract byte[][] getRGBs(int i) throws IOException;
	/**
	 * 得到单片影像RGB值数据.
	 * @return 像素RGB组合值
	 * @throws IOException
	 */
	public abstract int[] getRGB(int i) throws IOException;
	/**
	 * 建立tile索引
	 */
	protected abstract void buildTileIndex();
}

/*
 * Opens a .map file read-only and keeps its header, from which it answers the bounds, the
 * coordinate system, the per-type record sizes and the style lookups. The first constructor reads
 * the header from the file itself, and the second takes a header that is already built. dispose
 * closes the file, after which hasFile reports false.
 */
package com.zalberio.dp.tab.map;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.tab.styles.Brush;
import com.zalberio.tab.styles.Font;
import com.zalberio.tab.styles.Pen;
import com.zalberio.tab.styles.Symbol;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.Verify;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class MapFile {

  public MapFile(String fileName,String charset) throws Exception{
    Verify.notNull(fileName,"fileName");
    Verify.notNull(charset,"charset");
    m_filename = fileName;
    m_File = new RandomAccessFile(m_filename, "r");
    m_mapHeader = new MapFileHeader();
    m_charset =charset;
    // m_charset is assigned before readHeader is given this object.
    m_mapHeader.readHeader(m_File, this);
  }

  public MapFile(String filename,
                 MapFileHeader mapFileHeader,
                 String charset) throws FileNotFoundException{
    Verify.notNull(filename,"filename");
    Verify.notNull(mapFileHeader,"mapFileHeader");
    Verify.notNull(charset,"charset");
    m_filename = filename;
    m_File = new RandomAccessFile(m_filename, "r");
    // No header is read here; the supplied header is used as it stands.
    m_mapHeader = mapFileHeader;
    m_charset=charset;
  }

  boolean hasFile() {
    return (m_File != null);
  }

  public void dispose() throws IOException {
    // Closing the file and clearing the field makes a second call do nothing and makes hasFile
    // return false.
    if (m_File != null) {
      m_File.close();
      m_File = null;
    }
  }

  public DoubleRect getBounds() {
    // Returns a new DoubleRect built from the header's bounds on each call.
    return new DoubleRect(m_mapHeader.m_EntireBounds);
  }

  public CoordSys getCoordSys() {
    return m_mapHeader.m_CoordSys;
  }

  int getGeometrySize(int type) {
    // Keeps only the low 7 bits of the stored size; for example, 0x8C becomes 12. The type must be
    // a valid index into the size table.
    return m_mapHeader.m_GeometrySizes[type] & 0x7F;
  }

  public String getFilename() {
    return m_filename;
  }

  public MapFileHeader getMapHeader() {
    return m_mapHeader;
  }

  public Pen getPen(int refNumber) {
    // A reference outside the table falls back to entry 0; for example, ref 7 with three pens
    // gives pen 0.
    if (refNumber < 0 || refNumber >= m_mapHeader.m_penTable.size()) refNumber = 0;
    return (Pen)(m_mapHeader.m_penTable.get(refNumber));
  }

  public Brush getBrush(int refNumber) {
    // The same out-of-range fallback to entry 0 applies to brushes.
    if (refNumber < 0 || refNumber >= m_mapHeader.m_brushTable.size()) refNumber = 0;
    return ((Brush)(m_mapHeader.m_brushTable.get(refNumber)));
  }

  public Font getFont(int refNumber) {
    // The same fallback to entry 0 applies to fonts.
    if (refNumber < 0 || refNumber >= m_mapHeader.m_fontTable.size()) refNumber = 0;
    return (Font)(m_mapHeader.m_fontTable.get(refNumber));
  }

  public Symbol getSymbol(int refNumber) {
    // The same fallback to entry 0 applies to symbols.
    if (refNumber < 0 || refNumber >= m_mapHeader.m_symbolTable.size()) refNumber = 0;
    return (Symbol)(m_mapHeader.m_symbolTable.get(refNumber));
  }

  public String getCharset() {
    return m_charset;
  }

  static final int MAGIC_NUMBER   = 42424242;
  static final int CURRENT_VERSION = 500;
  static final int DEFAULT_BLOCKSIZE = 512;
  static final int MAX_CSYS_PARMS  = 6;

  static final int VERSION_100_BYTES   = 105;
  static final int VERSION_200_BYTES   = 216;
  static final int VERSION_400_BYTES   = 256;
  static final int VERSION_500_BYTES   = 312;
  static final int HEADER_SIZE         = VERSION_500_BYTES;

  static final int STYLE_PEN       = 1;
  static final int STYLE_BRUSH     = 2;
  static final int STYLE_FONT      = 3;
  static final int STYLE_SYMBOL    = 4;

  // member variables
  RandomAccessFile m_File;
  MapFileHeader    m_mapHeader = null;
  private String   m_filename;
  private String   m_charset;
}

package com.zalberio.dp.tab.map;

import com.zalberio.coordsys.AffineTransform;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.Ellipsoid;
import com.zalberio.coordsys.GeographicCoordinateSystem;
import com.zalberio.coordsys.HorizontalDatum;
import com.zalberio.coordsys.NonEarthCoordinateSystem;
import com.zalberio.coordsys.PrimeMeridian;
import com.zalberio.coordsys.SpatialReferenceSystem;
import com.zalberio.io.LittleEndianDataInput;
import com.zalberio.tab.styles.Brush;
import com.zalberio.tab.styles.Font;
import com.zalberio.tab.styles.FontPen;
import com.zalberio.tab.styles.Pen;
import com.zalberio.tab.styles.Symbol;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.UnitFactory;
import com.zalberio.util.IntRect;

import java.awt.Color;
import java.io.DataInput;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * This class contains the current header information for a
 * MapFile.
 */
public class MapFileHeader {

  int m_ModifyCount = 0;

  List m_penTable;
  List m_brushTable;
  List m_symbolTable;
  List m_fontTable;

  CoordSys m_CoordSys;

  //  Read from the MapInfo files
  byte[] m_GeometrySizes = new byte[256];
  int m_MagicNumber;
  short m_Version;
  short m_BlockSize;
  double m_UnitsPerCoord;
  IntRect m_EntireBounds = new IntRect();
  IntRect m_DefaultViewBounds = new IntRect();
  int m_FirstBlockOffset;
  int m_FirstUnusedOffset;
  int m_FirstStyleOffset;
  int m_NumPointGeometries;
  int m_NumLineGeometries;
  int m_NumAreaGeometries;
  int m_NumMiscGeometries;
  // The length of the longest instance of a variable-length
  // geometry
  int m_MaxVarLenData;
  // Linear unit code of the source coordinates (old-style files).
  short m_UPCUnits;
  short m_NumLevels;
  // Power of ten used to scale old-style coordinates.
  short m_NumShifts;
  short m_SysQuadrant;
  boolean m_bSpherical;
  short m_NumGeometryTypes;
  short m_NumPens;
  short m_NumBrushes;
  short m_NumSymbols;
  short m_NumFonts;
  short m_NumStyleBlocks;
  short m_CSysType;
  short m_Ellipsoid;
  short m_CoordUnits;
  double m_MultiplierX;
  double m_MultiplierY;
  double m_OffsetX;
  double m_OffsetY;
  double[] m_CSysParms = new double[6];
  double m_DatumShiftX;
  double m_DatumShiftY;
  double m_DatumShiftZ;
  double m_DatumRotateX;
  double m_DatumRotateY;
  double m_DatumRotateZ;
  double m_DatumScaleAdjust;
  double m_DatumPrimeMeridian;
  // Only used in V500+ files
  boolean m_bProjAffine;
  short m_UserCoordUnits;
  double[] m_ProjAffineInfoBeta = new double[6];

  /**
   * <p>Read the MapFile's header information.</p>
   * @param f
   * @throws Exception
   */
  void readHeader(RandomAccessFile f, MapFile mapFile) throws Exception {

    // Every header value is little-endian, and reads through this wrapper advance the file pointer
    // of f itself.
    DataInput input = new LittleEndianDataInput(f);

    // The header starts at byte 0, so seeking first makes the read independent of where earlier
    // calls left the file pointer.
    f.seek(0);
    // The first 256 bytes form the per-type geometry size table, which comes before the magic
    // number.
    input.readFully(m_GeometrySizes);
    m_MagicNumber = input.readInt();

    // Any other value rejects the file before any other field is read.
    if (m_MagicNumber != MapFile.MAGIC_NUMBER) {
      throw new MapFileException("Invalid header");
    }

    m_Version = input.readShort();
    m_BlockSize = input.readShort();
    m_UnitsPerCoord = input.readDouble();

    m_EntireBounds.read(input);
    m_DefaultViewBounds.read(input);

    m_FirstBlockOffset = input.readInt();
    m_FirstUnusedOffset = input.readInt();
    m_FirstStyleOffset = input.readInt();

    m_NumPointGeometries = input.readInt();
    m_NumLineGeometries = input.readInt();
    m_NumAreaGeometries = input.readInt();
    m_NumMiscGeometries = input.readInt();
    m_MaxVarLenData = input.readInt();

    input.skipBytes(14);

    // Each of these fields is one unsigned byte, so every count here is in the range 0 to 255.
    m_UPCUnits = (short) input.readUnsignedByte();
    m_NumLevels = (short) input.readUnsignedByte();
    m_NumShifts = (short) input.readUnsignedByte();
    m_SysQuadrant = (short) input.readUnsignedByte();
    m_bSpherical = input.readBoolean();
    m_NumGeometryTypes = (short) input.readUnsignedByte();
    m_NumPens = (short) input.readUnsignedByte();
    m_NumBrushes = (short) input.readUnsignedByte();
    m_NumSymbols = (short) input.readUnsignedByte();
    m_NumFonts = (short) input.readUnsignedByte();
    m_NumStyleBlocks = (short) input.readUnsignedByte();

    /*
    Files with an incomplete geometry size table fall back to the
    built-in geometry sizes.
    */
    if (m_NumGeometryTypes < 72) {
      // 72 is MapGeometry.NUM_TYPES. The built-in table has 73 entries (types 0 to 72), so only
      // those are overwritten and bytes 73 to 255 keep their file values.
      m_NumGeometryTypes = 72;
      System.arraycopy(MapGeometry.m_GeometrySizes, 0, m_GeometrySizes, 0,
          MapGeometry.m_GeometrySizes.length);
    }

    SpatialReferenceSystem CSys;

    // Version 200 and later store an explicit coordinate system. Older files derive one from the
    // unit code, shift count and quadrant.
    if (m_Version >= 200) {
      // Read the Coord systems parameters
      input.skipBytes(4); // Currently reserved.
      m_CSysType = (short) input.readUnsignedByte();
      m_Ellipsoid = (short) input.readUnsignedByte();
      m_CoordUnits = (short) input.readUnsignedByte();
      m_MultiplierX = input.readDouble();
      m_MultiplierY = input.readDouble();
      m_OffsetX = input.readDouble();
      m_OffsetY = input.readDouble();
      for (int i = 0; i < 6; i++) {
        m_CSysParms[i] = input.readDouble();
      }
      m_DatumShiftX = input.readDouble();
      m_DatumShiftY = input.readDouble();
      m_DatumShiftZ = input.readDouble();

      Ellipsoid ellipsoid;
      HorizontalDatum datum;
      PrimeMeridian meridian;
      LinearUnit unit;

      unit = UnitFactory.createLinearUnit(m_CoordUnits);
      ellipsoid = new Ellipsoid(m_Ellipsoid);

      // Version 400 and later add rotation, scale and prime meridian fields. Older files get a
      // shift-only datum on Greenwich.
      if (m_Version >= 400) {
        m_DatumRotateX = input.readDouble();
        m_DatumRotateY = input.readDouble();
        m_DatumRotateZ = input.readDouble();
        m_DatumScaleAdjust = input.readDouble();
        m_DatumPrimeMeridian = input.readDouble();

        datum = new HorizontalDatum(ellipsoid, m_DatumShiftX, m_DatumShiftY,
          m_DatumShiftZ, m_DatumRotateX, m_DatumRotateY, m_DatumRotateZ,
          m_DatumScaleAdjust);
        meridian = new PrimeMeridian(m_DatumPrimeMeridian);
      }
      else {
        datum = new HorizontalDatum(ellipsoid, m_DatumShiftX, m_DatumShiftY, m_DatumShiftZ);
        meridian = PrimeMeridian.greenwich;
      }

      // The reference system is built before the version 500 fields are read, so those fields
      // affect only the affine transform below.
      CSys = CoordSys.createReferenceSystem(m_CSysType, unit, datum, meridian, m_CSysParms);

      // Below version 500 these fields are not read, and m_bProjAffine keeps its previous value,
      // which is false on a new header.
      if (m_Version >= 500) {
        m_bProjAffine = input.readBoolean();
        m_UserCoordUnits = (short) input.readUnsignedByte();
        input.skipBytes(6);
        for (int i = 0; i < 6; i++) {
          m_ProjAffineInfoBeta[i] = input.readDouble();
        }
      }
    }
    else {
      // Old-style coordinate info
      m_OffsetX = m_OffsetY = 0.0;
      // For example, m_NumShifts 3 gives 1000. With m_UnitsPerCoord 100, a non-earth file then
      // gets a multiplier of 10.
      double dblScaleFactor = Math.pow(10.0, m_NumShifts);
      if (m_bSpherical) {
        // Its 2-D spherical <DatumLess>
        CSys = GeographicCoordinateSystem.datumless;
      }
      else {
        // Pick 2-D (NonEarth)
        CSys = new NonEarthCoordinateSystem(UnitFactory.createLinearUnit(m_UPCUnits));
        // A zero value leaves the factor unscaled instead of dividing by zero.
        if (m_UnitsPerCoord != 0.0) {
          dblScaleFactor = dblScaleFactor / m_UnitsPerCoord;
        }
      }
      m_MultiplierX = m_MultiplierY = dblScaleFactor;
    }

    // Establish quadrants

    int signXPrefix = (m_SysQuadrant == 1) || (m_SysQuadrant == 4) ? 1 : -1;
    int signYPrefix = (m_SysQuadrant == 1) || (m_SysQuadrant == 2) ? 1 : -1;

    // Offsets are negated together with their multipliers, so the sign flip applies to the whole
    // mapping.
    AffineTransform transform =
      new AffineTransform(m_MultiplierX * signXPrefix,
                          m_OffsetX * signXPrefix,
                          m_MultiplierY * signYPrefix,
                          m_OffsetY * signYPrefix);
    // Combine with the projection affine transform if present
    if (m_bProjAffine) {
      AffineTransform t1 = new AffineTransform(m_ProjAffineInfoBeta);
      transform = new AffineTransform(t1, transform);
    }
    m_CoordSys = new CoordSys(CSys, transform, m_SysQuadrant, 1.0);

    // Must run last, because it depends on m_FirstStyleOffset, m_NumStyleBlocks and the style
    // counts read above.
    readStyleTables(mapFile);
  }

  /**
   * <p>Read graphic styles (pens, brushes,...) in the MapFile header block.</p>
   */
  private void readStyleTables(MapFile mapFile) throws IOException {

    // The extra slot holds the default style at index 0, so styles from the file occupy positions
    // 1 and up.
    m_penTable = new ArrayList(m_NumPens + 1);
    m_brushTable = new ArrayList(m_NumBrushes + 1);
    m_symbolTable = new ArrayList(m_NumSymbols + 1);
    m_fontTable = new ArrayList(m_NumFonts + 1);
    // Add default styles so we know they exist.
    m_penTable.add(Pen.DEFAULT_PEN);
    m_brushTable.add(Brush.DEFAULT_BRUSH);
    m_symbolTable.add(Symbol.DEFAULT_SYMBOL);
    m_fontTable.add(Font.DEFAULT_FONT);


    MapFileBlock block = new MapFileBlock(mapFile);
    int nextStyleOffset = m_FirstStyleOffset;
    int blockCount = 0;

    // Stops at a zero next offset or after m_NumStyleBlocks blocks, whichever comes first. A block
    // count of 0 reads nothing, even when an offset is set.
    while ((nextStyleOffset != 0) && (blockCount < m_NumStyleBlocks)) {

      block.readBlock(nextStyleOffset);

      // 5 is the style block type
      if (block.getType() != 5) {
        throw new MapFileException("Invalid style block");
      }

      // While we are still reading style records (or possibly padding)
      int numBytes = block.getNumBytes();
      // Records are read back to back until the position reaches numBytes, so each reader must
      // consume exactly its record's bytes.
      while (block.getPos() < numBytes) {
        int type = block.readUnsignedByte();
        // Each record has a type byte and then a 4-byte value that is read and discarded.
        block.readInt();
        switch (type) {
          case 1: // pen
            m_penTable.add(readPen(block));
            break;
          case 2: // brush
            m_brushTable.add(readBrush(block));
            break;
          case 3: // font
            m_fontTable.add(readFont(block));
            break;
          case 4: // symbol
            m_symbolTable.add(readSymbol(block));
            break;
          default:
            // An unknown record type aborts the whole header read.
            throw new MapFileException("Invalid style type");
        }
      } // end while (block.getPos() < numBytes)
      nextStyleOffset = block.getNextStyleBlock();
      blockCount += 1;
    } // end while ((nextStyleOffset != 0) && (blockCount < m_NumStyleBlocks))
  }

  /**
   * <p>Read a Pen object from an input stream.</p>
   * @param input The source of the Pen's byte values.
   * @return The newly constructed Pen object.
   * @throws java.io.IOException
   */
  private static final Pen readPen(DataInput input) throws IOException {

    int lineType = input.readUnsignedByte();
    int pattern = input.readUnsignedByte();
    int width = input.readUnsignedByte();
    int red = input.readUnsignedByte();
    int green = input.readUnsignedByte();
    int blue = input.readUnsignedByte();

    Color color = new Color(red, green, blue);

    // A zero width with lineType 0 to 7 gives a pattern pen. lineType 0 with any pattern other
    // than 1 becomes lineType 1, pattern 2.
    if (width == 0 && lineType <= 7) {
      if (lineType == 0 && pattern != 1) {
        lineType = 1;
        pattern = 2;
      }
      return new Pen(lineType, pattern, color);
    }
    else {
      // Otherwise the width is in tenths. For example, lineType 2 with width 15 gives 1.5. A
      // lineType of 8 or more supplies the high byte: lineType 9 with width 44 gives 1*256 + 44 =
      // 300, which is 30.0.
      short realWidth = (short) (width & 0xff);
      if (lineType >= 8) {
        lineType -= 8;
        realWidth = (short) (((width & 0xff) << 0) + ((lineType & 0xff) << 8));
      }
      return new Pen(realWidth / 10.0f, pattern, color);
    }
  }

  /**
   * <p>Read a Brush object from an input stream.</p>
   * @param input The source of the Brush's byte values.
   * @return The newly constructed Brush object.
   * @throws java.io.IOException When an IO error prevents a successful
   * read of all required values.
   */
  private static final Brush readBrush(DataInput input) throws IOException {

    // A brush record is 8 bytes: pattern, transparency flag, then foreground and background RGB.
    short pattern = (short) input.readUnsignedByte();
    boolean isTransparentBackground = input.readBoolean();
    int redFore = input.readUnsignedByte();
    int greenFore = input.readUnsignedByte();
    int blueFore = input.readUnsignedByte();
    int redBack = input.readUnsignedByte();
    int greenBack = input.readUnsignedByte();
    int blueBack = input.readUnsignedByte();

    Color foregroundColor = new Color(redFore, greenFore, blueFore);
    Color backgroundColor = new Color(redBack, greenBack, blueBack);

    return new Brush(foregroundColor, backgroundColor, isTransparentBackground, pattern);
  }

  /**
   * <p>Read a Font object from an input stream.</p>
   * @param input The source of the Font's element values.
   * @return The new Font object from the input values.
   * @throws java.io.IOException When an IO error prevents a successful
   * read of all required values.
   */
  private static final Font readFont(DataInput input) throws IOException {

    // The name is a fixed 32-byte field. It ends at the first NUL, or runs all 32 bytes when there
    // is none, and a leading NUL gives an empty name.
    byte[] fontName = new byte[32];

    input.readFully(fontName);
    int i = 0;
    while ((i < 32) && (fontName[i] != 0)) {
      i += 1;
    }
    // Bytes are decoded with the platform default charset.
    return new Font(new String(fontName, 0, i));
  }

  /**
   * <p>Read a FontPen object from an input stream.</p>
   * @param input The source of the FontPen's element values.
   * @return The new FontPen object from the input values.
   * @throws java.io.IOException When an IO error prevents a successful
   * read of all required values.
   */
  public static final FontPen readFontPen(DataInput input) throws IOException {

    char charset = (char) input.readUnsignedByte();
    int style = input.readUnsignedByte();
    short shape = (short) input.readUnsignedByte();
    short ycbOffset = (short) input.readUnsignedByte();
    int redFore = input.readUnsignedByte();
    int greenFore = input.readUnsignedByte();
    int blueFore = input.readUnsignedByte();
    int redBack = input.readUnsignedByte();
    int greenBack = input.readUnsignedByte();
    int blueBack = input.readUnsignedByte();
    // The point size is a signed 16-bit value in tenths, so 120 gives 12.0.
    short Ptsize = input.readShort();

    Color foregroundColor = new Color(redFore, greenFore, blueFore);
    Color backgroundColor = new Color(redBack, greenBack, blueBack);
    float pointSize = (float) Ptsize / 10.0f;

    return new FontPen(charset, style, shape, ycbOffset, foregroundColor, backgroundColor, pointSize);
  }

  /**
   * <p>Read a Symbol object from an input stream.</p>
   * @param input The source of the Symbol's element values.
   * @return The newly constructed Symbol object from the input values.
   * @throws java.io.IOException When an IO error prevents a successful
   * read of all required values.
   */
  public static final Symbol readSymbol(DataInput input) throws IOException {

    // The 16-bit value is cast to char, so negative shorts become codes of 32768 and above.
    char shape = (char) input.readShort();
    short ptSize = input.readShort();
    input.skipBytes(1); // Reserved/Unknown byte
    int red = input.readUnsignedByte();
    int green = input.readUnsignedByte();
    int blue = input.readUnsignedByte();

    Color color = new Color(red, green, blue);

    return new Symbol(shape, ptSize, color);
  }
}

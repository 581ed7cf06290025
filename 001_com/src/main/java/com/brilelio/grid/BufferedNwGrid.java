/*
 * Reads and writes a raster grid stored as a binary file plus a companion .tab text file. The
 * binary file has a 1024-byte little-endian header followed by row-major cells; the .tab file
 * names the binary file and carries control points, the coordinate system and metadata. A grid is
 * either numeric or classified. Numeric grids hold floats, or floats packed into unsigned shorts
 * across a stored range, with optional colour inflection points and hill-shade bytes. Classified
 * grids hold byte or short class codes, with a dictionary written after the cells. open() parses
 * the header and sizes a row cache that the get* methods refill from disk as requested rows fall
 * outside it; cell writes go through a lazily opened random accessor and invalidate that cache,
 * and save() patches the header and trailer and rewrites the .tab file.
 */
package com.brilelio.grid;

import com.zalberio.rf.grid.Grid;
import com.zalberio.rf.grid.GridColorClassification;
import com.zalberio.rf.grid.GridColorPoint;
import com.zalberio.rf.grid.GridException;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

public class BufferedNwGrid implements Grid {
	
	// file path/names
	private String m_gridFile;
	/**
	 * Path of the .tab companion file; open() takes it from the caller, while create() and save()
	 * derive it from the grid path by replacing its last four characters with .tab.
	 */
	private String m_tableFile;

	/**
	 * Free-form metadata set through setMetaData; WriteGridTable splits it into quoted DBJParams
	 * entries of at most 200 characters, and it stays null until set.
	 */
	private String m_MetaString;

	// file flags
	private boolean m_newGrid = true;
	/**
	 * True once open() finishes or saveHeader() has written a header; while false, most getters
	 * return null or -1 and cell access throws.
	 */
	private boolean m_isOpened = false;
	/**
	 * Set by the setCellType* methods; create() refuses to run until one of them has been called.
	 */
	private boolean m_valueTypeSet = false;
	private boolean m_headerSaved = false;
	/**
	 * Cleared by every cell, hill-shade or dictionary write and set again when save() writes the
	 * trailing zero int, so save() only rewrites that int after changes.
	 */
	private boolean m_checksumSaved = false;

	/**
	 * Numeric grids carry file ID HGPC1 and classified grids HGPC8; the flag decides which header
	 * blocks open() reads or skips and which accessors and setters are allowed.
	 */
	private boolean m_isGridNumeric;

	// grid info
	private String m_descr;
	private DoubleRect m_extent = new DoubleRect();
	private String m_coordSys;
	private int m_cols = -1;
	private int m_rows = -1;
	/**
	 * Cell type code from header byte 1023. For numeric grids 0 is float packed as unsigned short
	 * and 2 is a 4-byte float. For classified grids 0 and 0x10 are short cells and 2 and 0x12 byte
	 * cells, with bit 0x10 selecting numeric rather than text dictionary values.
	 */
	private byte m_valueType;
	private int m_ZUnitCode;
	/**
	 * Bit flags kept at header byte 513: 0x20 means hill-shade bytes follow the cells, 0x40 is set
	 * by setHillShadeDisplayable (isHillShadeDisplayable needs both bits), and 0x80 is set when
	 * inflection points are written.
	 */
	private int m_displayStatus;
	private int m_contrast;
	private int m_brightness;
	private float m_angle;
	private float m_azimuth;
	private String m_ZUnitName = "";

	/**
	 * Start inverted (min above max), so the first valid value written through setFloats replaces
	 * both; open() treats min <= max as a range that was set.
	 */
	private float m_floatRangeMin = 2E37f;
	private float m_floatRangeMax = -2E37f;

	private float m_version;
	private boolean m_rangeWasSet = false;

	// inflection (lookup) table
	private InflectionPoint m_inflectionPoints[];

	/**
	 * Distance between neighbouring cell centres. m_extent holds centre coordinates, so cellSize =
	 * (xmax - xmin) / (cols - 1); for example, xmin 100, xmax 140 and 5 columns give 10.
	 * m_halfCell widens the bounds checks of the point lookups.
	 */
	private double m_cellSize;
	private double m_halfCell;

	private boolean m_dictWasWritten;
	private boolean m_inCreateMethod;

	/**
	 * Four flag bytes and a four-byte mask kept at header offset 136; open() overwrites both from
	 * a numeric grid file, and SetHSData sets Mask[0] to 1 before writing them back.
	 */
	private byte[] Flag = new byte[] { 'B', 'M', 'P', 'C' };
	private byte[] Mask = new byte[4];

	/**
	 * Cached dictionary of a classified grid, loaded from the file on first use or replaced by
	 * setGridColorClassifications.
	 */
	private DictionaryEntry m_dict[];

	/**
	 * Input stream shared by open(), GetDictionaries() and UpdateBuffer(); each of them opens a
	 * new one, and the ReadLittleEndian* helpers read from whichever is current.
	 */
	private BufferedInputStream bfin;

	/**
	 * Read/write accessor opened lazily in "rw" mode by any writing method and then reused;
	 * leraReady records whether it is open, and save() closes it and clears the flag.
	 */
	private LittleEndianRandomAccessor lera;
	private boolean leraReady = false;

	/**
	 * Version floats stored at bytes 5-8: create() writes 3.0 for float cells and 2.0 for every
	 * other type, and open() rejects any other value.
	 */
	private static final float GRID_VERSION = (float) 2.0;
	private static final float GRID32_VERSION = (float) 3.0;

	/**
	 * True unless open() was called with writable set or create() ran; write methods check it and
	 * either throw or print a message and return.
	 */
	private boolean readOnly = true;
	/**
	 * True when the opened file is at most 1028 bytes, the size saveHeader() leaves (a 1024-byte
	 * header plus one int). Reads then return fill values without touching disk, and the first
	 * cell write clears it.
	 */
	private boolean empty = false;

	/**
	 * Row cache holding the raw file bytes of rows begin_row_index..end_row_index inclusive, k
	 * bytes per cell (1 for byte, 2 for short, 4 for float); an end_row_index of -1 marks it as
	 * empty.
	 */
	private byte[] internal_buffer = null;

	private int begin_row_index;
	private int end_row_index;
	private int buffer_depth;
	/**
	 * Byte budget that is turned into a row count: buffer_depth = 262144 / m_cols. For example,
	 * 1000 float columns cache 262 rows, which takes 1,048,000 bytes.
	 */
	private int Max_BufferSize = 262144;

	private boolean debug = false;

	public void open(Connection conn, String name) throws GridException {
		open(conn, name, false);
	}

	/**
	 * The Connection argument is not used. A name that parses as a URL becomes the canonical path
	 * of its file part, any other name is passed on unchanged, and IO failures are rethrown as
	 * GridException.
	 */
	public void open(Connection conn, String name, boolean writable)
			throws GridException {
		try {
			try {
				URL url = new URL(name);
				File file = new File(url.getFile());
				name = file.getCanonicalPath();
			} catch (MalformedURLException e) {
			}
			open(name, writable);
		} catch (IOException e) {
			System.err.println("Grid open error: " + e.getMessage());
			throw new GridException(e.getMessage());
		}

	}

	public void open(String name) throws GridException, IOException {
		open(name, false); // default readOnly=true
	}

	public void open(String name, boolean writable) throws GridException,
			IOException {
		// Parses the header strictly in file order into fields, then sizes the row cache; a second
		// call on an open grid returns without rereading anything.
		try {
			// don't call open if it is already open
			if (m_isOpened == true) {
				return;
			}

			long startTime = System.currentTimeMillis();
			// Only a .tab path is accepted; the path of the binary grid is taken from the File
			// line inside it.
			if ((name.toLowerCase().endsWith(".tab")) == false) {
				throw new GridException(
						"open: Wrong Northwood Grid Extension!");
			}

			// The writable flag is kept for later: writes are refused while readOnly is true.
			readOnly = !writable;

			m_tableFile = name;

			File tempFile = new File(m_tableFile);
			if (tempFile.exists() == false) {
				System.out.println("Grid Tab File Doesn't Exist: "
						+ m_tableFile);
				throw new GridException(
						"open: Grid Tab File Does Not Exist. " + m_tableFile);
			}

			m_newGrid = false;

			m_gridFile = GetGridNameFromTab(name);

			bfin = new BufferedInputStream(new FileInputStream(m_gridFile));
			if ((bfin.available()) <= 1028)
				empty = true;

			// Header layout as read below: ID at bytes 0-4, version 5-8, 16-bit cols and rows
			// 9-12, extent doubles 13-44, 8 skipped bytes, then the min/max floats 53-60. After
			// them come description 61-92, unit name 93-124, 3 skipped bytes, 32-bit cols/rows
			// 128-135, and type-specific blocks up to the value-type byte at 1023; cells start at
			// 1024.
			byte tempArray[] = new byte[5];

			bfin.read(tempArray);
			String ID = new String(tempArray);

			// The five ID bytes fix the grid kind; any other ID is rejected before more of the
			// header is read.
			if (ID.compareTo("HGPC1") == 0) {
				m_isGridNumeric = true;
			} else if (ID.compareTo("HGPC8") == 0) {
				m_isGridNumeric = false;
			} else {
				throw new GridException(
						"open: Unable to recognize File Format! " + m_gridFile);
			}

			int tempInt = 0;
			tempInt = ReadLittleEndianInt();
			// The version field holds the raw bits of a float rather than an integer.
			m_version = Float.intBitsToFloat(tempInt);
			if (m_version != GRID_VERSION && m_version != GRID32_VERSION) {
				throw new GridException("open: Invalid Grid Version!");
			}

			// get framework information
			m_cols = ReadLittleEndianUShort(); // 2

			// The dimensions are read as unsigned 16-bit values, 0..65535; a column field of 0
			// sends open() to the 32-bit fields at 128 further down.
			m_rows = ReadLittleEndianUShort(); // 2

			long tempLong = 0;
			tempLong = ReadLittleEndianLong();
			// The extent is four little-endian doubles holding the centre coordinates of the edge
			// cells.
			m_extent.xmin = Double.longBitsToDouble(tempLong);
			tempLong = ReadLittleEndianLong();
			m_extent.xmax = Double.longBitsToDouble(tempLong);
			tempLong = ReadLittleEndianLong();
			m_extent.ymin = Double.longBitsToDouble(tempLong);
			tempLong = ReadLittleEndianLong();
			m_extent.ymax = Double.longBitsToDouble(tempLong);

			// Skip unused bytes
			bfin.skip(8);

			// get the min and max z values in the grid
			// skip if grid is classified
			if (m_isGridNumeric) {
				// Bytes 53-60 are the second of the two copies of the range that saveHeader writes
				// (at 45 and 53); classified grids skip them and keep the inverted defaults.
				tempInt = ReadLittleEndianInt();
				m_floatRangeMin = Float.intBitsToFloat(tempInt);
				tempInt = ReadLittleEndianInt();
				m_floatRangeMax = Float.intBitsToFloat(tempInt);
			}

			else
				bfin.skip(8);

			// get the grid name
			tempArray = new byte[32];
			// Description and unit name are 32-byte fields read up to the first zero byte; a field
			// with no zero byte yields all 32 characters.
			bfin.read(tempArray);
			m_descr = "";
			for (int k = 0; k < 32; k++)

				if (tempArray[k] != 0)
					m_descr += (char) tempArray[k];

				else
					break;

			// get the z unit's name
			bfin.read(tempArray);
			m_ZUnitName = "";
			for (int k = 0; k < 32; k++)

				if (tempArray[k] != 0)
					m_ZUnitName += (char) tempArray[k];

				else
					break;

			// skip the next 3 bytes
			bfin.skip(3);

			// get the x,y dimensions of grid if at least one dim> 65535

			// skip 8 bytes
			if (m_cols == 0) {
				// In this case both 32-bit values at 128 and 132 are used, and the 16-bit rows
				// value is ignored even if it is nonzero.
				m_cols = ReadLittleEndianInt();
				m_rows = ReadLittleEndianInt();
			} else
				bfin.skip(8);

			// Numeric block from 136: flags, mask, then brightness at 144 and contrast at 145,
			// each an unsigned byte; skipping 110 bytes lands on the coordinate system at 256.
			if (m_isGridNumeric) {
				// get the hill shading flag b ('B')
				// get the hill shading flag grid ('M')
				// get the hill shading flag p ('P')
				// get the hill shading flag c ('C')
				bfin.read(Flag);

				// get the byte mask
				bfin.read(Mask);

				// get the brightness
				m_brightness = bfin.read();

				// get the contrast
				m_contrast = bfin.read();

				// skip the 110 bytes
				bfin.skip(110);
			}

			else
				// skip the 120 bytes
				bfin.skip(120);

			// The coordinate system is a 256-byte field at 256-511, read up to its first zero
			// byte.
			tempArray = new byte[256];
			bfin.read(tempArray);
			m_coordSys = "";
			for (int k = 0; k < 256; k++)

				if (tempArray[k] != 0)
					m_coordSys += (char) tempArray[k];

				else
					break;

			// Bytes 512 and 513 hold unit code and display status, and 516-517 the point count.
			// Each inflection point is a float plus three colour bytes (7 bytes) in a 448-byte
			// area, so at most 64 fit. Classified grids instead skip straight from 512 to 1023.
			if (m_isGridNumeric) {
				m_ZUnitCode = bfin.read();
				m_displayStatus = bfin.read();
				bfin.skip(2);

				// get the number of inflection points
				int points = ReadLittleEndianUShort();

				// get the inflection points
				if (points > 0) {
					m_inflectionPoints = new InflectionPoint[points];

					for (int i = 0; i < points; i++) {
						float value;
						int red, green, blue;

						tempInt = ReadLittleEndianInt();
						value = Float.intBitsToFloat(tempInt);

						red = bfin.read();
						green = bfin.read();
						blue = bfin.read();

						m_inflectionPoints[i] = new InflectionPoint(value,
								red, green, blue);
					}
				}

				// skip the next 448-(points*7) bytes (points contains 7 bytes)
				bfin.skip(448 - points * 7);

				// read Azimuth and Angle
				m_azimuth = Float.intBitsToFloat(ReadLittleEndianInt());
				// After the 448-byte area the reader is at 966: azimuth and angle floats occupy
				// 966-973, and 49 skipped bytes then reach the value-type byte at 1023.
				m_angle = Float.intBitsToFloat(ReadLittleEndianInt());

				// skip the next 49 bytes
				bfin.skip(49);

			}

			else
				bfin.skip(511);

			// get the value type
			m_valueType = (byte) bfin.read();

			// Classified grids never overwrite the inverted defaults, so m_rangeWasSet stays false
			// for them.
			if (m_floatRangeMin <= m_floatRangeMax)
				m_rangeWasSet = true;

			// Recomputed from the extent because the header stores only centre extents; for
			// example, xmin 0, xmax 990 and 100 columns give 10.
			m_cellSize = (m_extent.xmax - m_extent.xmin) / (m_cols - 1);
			m_halfCell = m_cellSize / 2.0;

			// Sizes the row cache now that dimensions and cell type are known; the cache starts
			// empty, so the first read loads it from disk.
			InitiateBuffer();

			// Debug printing
			if (debug) {
				long endTime = System.currentTimeMillis();
				System.out.print("--Debug--\t Grid Opened successfully. "
						+ m_gridFile);
				Date date = new Date(endTime);
				System.out.println("\t" + date.toString());
				System.out.println("\t\tElapsed time of opening: "
						+ (endTime - startTime) + " milliseconds.");
			}

			m_isOpened = true;

			// The header stream is closed here; later reads open their own streams.
			bfin.close();
		} catch (FileNotFoundException e) {
			throw new GridException(e.getMessage());
		}

	}

	/**
	 * Deletes the binary grid file and the .tab file and marks the object as a new grid again; it
	 * requires an existing grid that is open or has been through create().
	 */
	public void drop() throws SQLException {

		if (m_newGrid)
			throw new SQLException("drop: grid doesn't exists.");

		if ((m_isOpened == false) && (m_inCreateMethod == false))
			throw new SQLException("drop: grid file is not open or in create.");

		try {

			File temp = new File(m_gridFile);
			if (temp.exists())
				temp.delete();

			temp = new File(m_tableFile);
			if (temp.exists())

				temp.delete();
			m_isOpened = false;
			m_newGrid = true;

			if (m_inCreateMethod == true)
				m_inCreateMethod = false;

		} catch (Exception e) {
			throw new SQLException("drop: " + e.getMessage());
		}

	}

	/**
	 * Only resets flags, so a later open() parses the header again; the lera accessor is left as
	 * it is, and save() is the method that closes it.
	 */
	public void close() {
		if (m_isOpened) {
			m_isOpened = false;
			m_newGrid = false;
		}

		System.gc();

	}

	/**
	 * Call order for a new grid: choose numeric or classified and a cell type, call setFramework
	 * and setCoordSys, then create(). create() validates those settings, derives the .grd/.grc and
	 * .tab names, and writes the ID, version and full header, leaving the grid open and writable.
	 */
	public void create(Connection conn, String name) throws GridException {

		if (m_isOpened) {
			throw new GridException("create: grid already opened.");
		}
		try {
			URL url = new URL(name);
			File file = new File(url.getFile());
			name = file.getCanonicalPath();
		} catch (MalformedURLException e) {
		}

		catch (IOException ioe) {
			throw new GridException("create: " + ioe.getMessage());
		}

		/***************************************************************
		 * Check if extension .grd or .grc is specified in file name. If not,
		 * add it accordingly.
		 ***************************************************************/

		if (m_isGridNumeric) {
			// Names are forced to match the kind: for a numeric grid "dem.tab" becomes "dem.grd"
			// and "dem" becomes "dem.grd", while a ".grc" name is rejected; classified grids
			// mirror this with .grc.
			if (name.toLowerCase().endsWith(".grc")) {
				throw new GridException(
						"create: mismatch between grid type and file extension.");
			}

			else {
				if (!name.toLowerCase().endsWith(".grd")) {
					if (name.toLowerCase().endsWith(".tab"))
						name = name.substring(0, name.length() - 4) + ".grd";

					else {
						name = name + ".grd";
					}
				}
			}
		} else {
			if (name.toLowerCase().endsWith(".grd")) {
				throw new GridException(
						"create: mismatch between grid type and file extension.");
			}

			else {
				if (!name.toLowerCase().endsWith(".grc")) {
					if (name.toLowerCase().endsWith(".tab"))
						name = name.substring(0, name.length() - 4) + ".grc";

					else {
						name = name + ".grc";
					}
				}
			}
		}

		// m_cols and m_rows start at -1, and before a grid is open only setFramework changes them.
		if (m_cols == -1 || m_rows == -1)
			throw new GridException("create: cols or rows attribute was not set.");

		if (m_isGridNumeric && this.isCellTypeByte()) {
			throw new GridException("create: byte grid cannot be numeric.");
		}

		if (!m_valueTypeSet)
			throw new GridException("create: cell type has not been set");

		if (m_coordSys == null)
			throw new GridException("create: coordinate system has not been set");
		else if (m_coordSys.length() == 0)
			throw new GridException("create: coordinate system has not been set");

		// The .tab path always sits beside the grid file with the same base name.
		m_tableFile = name.substring(0, name.length() - 4) + ".tab";

		m_gridFile = name;

		File temp;
		temp = new File(m_tableFile);

		m_inCreateMethod = true;
		// An existing .tab file stops creation with error code 1 and leaves m_newGrid false, so
		// the configuration setters refuse any further changes after that.
		if (temp.exists()) {
			m_newGrid = false;
			throw new GridException("create: grid file already exists", null, 1);
		}

		try {
			m_newGrid = true;

			if (!leraReady) {
				lera = new LittleEndianRandomAccessor(m_gridFile, "rw");
				leraReady = true;
			}
			// Write the Template ID HGPC1
			// Write the Grid file version
			m_inCreateMethod = true;
			lera.seek(0);

			if (m_isGridNumeric)
				lera.writeBytes("HGPC1");
			else
				lera.writeBytes("HGPC8");

			// The version tracks the cell type: 3.0 for float cells and 2.0 for all others.
			if (isCellTypeFloat())
				lera.writeLittleEndianFloat(GRID32_VERSION);
			else
				lera.writeLittleEndianFloat(GRID_VERSION);

			// readOnly is cleared so the cell writers accept data right after create().
			m_isOpened = true;
			m_newGrid = true;
			readOnly = false;

			// write the header
			saveHeader();
			InitiateBuffer();
		}

		catch (Exception e) {
			throw new GridException("create: " + e.getMessage());
		} finally {
			m_inCreateMethod = true;
		}

	}

	/**
	 * Needs an open, writable grid. Patches the range, the display status at 513 and, when cells
	 * changed since the last save, a zero int after the data; it then closes the accessor and
	 * rewrites the .tab file.
	 */
	public void save() throws SQLException {

		if (!m_isOpened)
			throw new SQLException("save(): grid not open or not been created.");

		if (readOnly)
			throw new SQLException("save(): grid is read only.");

		try {

			if (!leraReady) {
				lera = new LittleEndianRandomAccessor(m_gridFile, "rw");
				leraReady = true;
			}

			// Write min/max data
			if (isCellTypeFloat()) {
				// Both stored copies of the range, at 45 and 53, get the values built up by
				// setFloats, so a later open(), which reads the second copy, sees them;
				// float-as-short grids keep the range set at creation.
				lera.seek(45);
				lera.writeLittleEndianFloat(m_floatRangeMin);
				lera.writeLittleEndianFloat(m_floatRangeMax);

				lera.writeLittleEndianFloat(m_floatRangeMin);
				lera.writeLittleEndianFloat(m_floatRangeMax);
			}

			lera.seek(513);
			lera.writeByte(m_displayStatus & 0x00FF);

			// Checksum
			if (!m_checksumSaved && !empty) {
				if (isNumeric()) {

					int step;
					if (isCellTypeFloat())
						step = 4;
					else
						step = 2;
					if (isGridHillShaded())

						lera.seek(1024 + (step + 1) * m_cols * m_rows);

					else

						lera.seek(1024 + step * m_cols * m_rows);
					lera.writeLittleEndianInt(0);

				}

				else {
					// A classified dictionary has variable length, so the int is appended at the
					// current end of file: after seek(0) the subtraction gives the whole length.
					lera.seek(0);

					long fileLength;
					fileLength = (lera.length() - lera.getFilePointer());

					lera.seek(fileLength);
					lera.writeLittleEndianInt(0);
				}
				if (empty)
					empty = false;
				m_checksumSaved = true;
			}

			// Closing here means the next write reopens the accessor.
			if (leraReady) {
				lera.close();
				leraReady = false;
			}

			// write the tab
			if ((m_gridFile.toLowerCase().endsWith(".grd"))
					|| (m_gridFile.toLowerCase().endsWith(".grc")))

				m_tableFile = m_gridFile.substring(0, m_gridFile.length() - 4)
						+ ".tab";

			else
				throw new SQLException("save: Invalid Grid File Extension");

			// The .tab text is regenerated in full on every save, replacing whatever the file
			// held.
			WriteGridTable(m_tableFile);

		} catch (Exception e) {
			throw new SQLException("save: " + e.getMessage());
		}

		System.gc();

	}

	/**
	 * Writes every header field at the fixed offset open() reads it from. It ends with the value
	 * type at 1023 and a zero int at 1024-1027, which leaves a fresh file exactly 1028 bytes long.
	 */
	private void saveHeader() throws Exception {

		// Save grid dimensions
		if (!leraReady) {
			lera = new LittleEndianRandomAccessor(m_gridFile, "rw");
			leraReady = true;
		}

		lera.seek(9);
		// Dimensions of 65536 and above are written as 0 with the real value at 128/132, which
		// matches the 0 test in open(). They do not fit the 16-bit field.
		if (m_cols < 65536)
			lera.writeLittleEndianShort(m_cols);

		else {
			// Larger dimensions are stored as zero here and written as an
			// int in the extended header area
			lera.writeLittleEndianShort(0);
			lera.seek(128);
			lera.writeLittleEndianInt(m_cols);

		}

		lera.seek(11);
		if (m_rows < 65536)
			lera.writeLittleEndianShort(m_rows);

		else {
			lera.writeLittleEndianShort(0);
			lera.seek(132);
			lera.writeLittleEndianInt(m_rows);
		}

		// Save Grid Extent
		lera.seek(13);
		// Writing continues sequentially from 13, so the four doubles end at 45 and a numeric
		// range lands at 45 and again at 53 without further seeks.
		lera.writeLittleEndianDouble(m_extent.xmin);
		lera.writeLittleEndianDouble(m_extent.xmax);
		lera.writeLittleEndianDouble(m_extent.ymin);
		lera.writeLittleEndianDouble(m_extent.ymax);

		// Save min/max data
		if (m_isGridNumeric) {

			lera.writeLittleEndianFloat(m_floatRangeMin);
			lera.writeLittleEndianFloat(m_floatRangeMax);

			lera.writeLittleEndianFloat(m_floatRangeMin);
			lera.writeLittleEndianFloat(m_floatRangeMax);
		}

		lera.seek(61);
		// Text fields are cut to their field size before writing; open() reads each of them back
		// up to the first zero byte.
		if (m_descr != null) {
			if (m_descr.length() > 32)
				m_descr = m_descr.substring(0, 32);

			lera.writeBytes(m_descr);
		}

		lera.seek(93);
		if (m_ZUnitName != null) {
			if (m_ZUnitName.length() > 32)
				m_ZUnitName = m_ZUnitName.substring(0, 32);

			lera.writeBytes(m_ZUnitName);
		}

		// Save coord. sys. string
		lera.seek(256);
		if (m_coordSys.length() > 256)
			m_coordSys = m_coordSys.substring(0, 256);

		lera.writeBytes(m_coordSys);

		// Unit code and display status are stored only for numeric grids; classified grids leave
		// 512-1022 apart from the coordinate system.
		if (m_isGridNumeric) {

			lera.seek(512);
			lera.writeByte(m_ZUnitCode);

			lera.writeByte(m_displayStatus);
		}

		// Value type of Grid
		lera.seek(1023);
		lera.writeByte(m_valueType & 0x00FF);

		// This zero int is the same trailer save() would write for an empty grid, which is why
		// m_checksumSaved is set.
		lera.writeLittleEndianInt(0);

		m_checksumSaved = true;
		m_headerSaved = true;
		m_newGrid = false;
		m_isOpened = true;
	}

	/**
	 * Returns null until the grid is open or created, even if setDescription was called.
	 */
	public String getDescription() {

		if (!m_isOpened)
			return null;

		return m_descr == null ? null : new String(m_descr);
	}

	public void setDescription(String Description) {

		m_descr = Description;
	}

	/**
	 * Accepts "meta # angle azimuth contrast brightness", "# angle azimuth contrast brightness",
	 * the four hill-shade values alone, or plain metadata. This matches what getMetaData()
	 * produces, so its output can be passed back in. Plain text of exactly four words is taken as
	 * hill-shade values, and three or more #-separated parts are rejected with a message.
	 */
	public void setMetaData(String metaData) {

		if (metaData == null)
			return;

		if (metaData.indexOf("#") >= 0) {
			StringTokenizer st = new StringTokenizer(metaData, "#");
			int k = st.countTokens();
			if (k == 1) {
				this.SetHSData(st.nextToken().trim());
			}

			else if (k == 2) {
				m_MetaString = st.nextToken().trim();
				this.SetHSData(st.nextToken().trim());
			}

			else {
				System.out.println("setMetaData: wrong metadata format");
				return;
			}
		} else {
			StringTokenizer st = new StringTokenizer(metaData);
			if (st.countTokens() == 4)
				SetHSData(metaData);
			else
				m_MetaString = metaData;
		}
	}

	/**
	 * Parses angle, azimuth, contrast and brightness in that order and writes them to the file at
	 * once. Flags and mask go to 136, brightness to 144, contrast to 145, and azimuth then angle
	 * to 966.
	 */
	private void SetHSData(String hsdata) {

		if (!m_isGridNumeric) {
			System.out
					.println("SetHSData: can not set hill shade metadata for classified grid");
			return;
		}
		if (readOnly) {
			System.out.println("setHSData: grid is read only.");
			return;
		}

		StringTokenizer st = new StringTokenizer(hsdata);
		if (st.countTokens() != 4) {
			System.out.println("SetHSData: invalid hill shading data format");
			return;
		}

		// A non-numeric token throws NumberFormatException here, before anything is written; IO
		// errors in the try below are only printed.
		m_angle = (Float.valueOf(st.nextToken())).floatValue();
		m_azimuth = (Float.valueOf(st.nextToken())).floatValue();
		m_contrast = (Integer.valueOf(st.nextToken())).intValue();
		m_brightness = (Integer.valueOf(st.nextToken())).intValue();

		Mask[0] = 1;

		try {
			if (!leraReady) {
				lera = new LittleEndianRandomAccessor(m_gridFile, "rw");
				leraReady = true;
			}

			lera.seek(136);
			lera.write(Flag);

			lera.write(Mask);

			lera.write(m_brightness);
			lera.write(m_contrast);
			lera.seek(966);
			lera.writeLittleEndianFloat(m_azimuth);
			lera.writeLittleEndianFloat(m_angle);

		} catch (Exception e) {
			System.out.println("SetHSData: " + e.getMessage());
		}
	}

	/**
	 * Sets bit 0x40 and writes the status byte at 513 immediately; isHillShadeDisplayable also
	 * needs bit 0x20, which only setHillShadeBytes sets.
	 */
	public void setHillShadeDisplayable() {

		if (readOnly) {
			System.out.println("setHillShadeDisplayable: grid is read only.");
			return;
		}

		m_displayStatus = m_displayStatus | 0x0040;

		try {
			if (!leraReady) {
				lera = new LittleEndianRandomAccessor(m_gridFile, "rw");
				leraReady = true;
			}

			lera.seek(513);
			lera.writeByte(m_displayStatus);
		} catch (Exception e) {
			System.out.println("setHillShadeDisplayable: " + e.getMessage());
		}
	}

	/**
	 * Concatenates all DBJParams values from the .tab file and, for hill-shaded grids, appends " #
	 * angle azimuth contrast brightness". For example, meta "abc", angle 45, azimuth 315, contrast
	 * 50 and brightness 60 give "abc # 45.0 315.0 50 60".
	 */
	public String getMetaData() {

		String temp = ReadMetaDataFromTab();
		if (temp == null)
			temp = "";
		if (isGridHillShaded()) {
			temp = temp + " ";
			temp = temp + "# ";
			temp = temp + Float.toString(m_angle);
			temp = temp + " ";
			temp = temp + Float.toString(m_azimuth);
			temp = temp + " ";
			temp = temp + Integer.toString(m_contrast);
			temp = temp + " ";
			temp = temp + Integer.toString(m_brightness);
		}
		return temp;
		
	}

	/**
	 * Only for a new, unopened grid. upperLeft becomes xmin/ymax of the stored centre extent; for
	 * example, (100, 500), cellSize 10, 5 cols and 3 rows give x 100..140 and y 480..500.
	 */
	public void setFramework(DoublePoint upperLeft, double cellSize, int cols,
			int rows) throws GridException {
		if ((this.m_newGrid) && (!this.m_isOpened)) {
			if (cellSize <= 0)
				throw new GridException("setFramework: cellSize <= 0");
			else {
				m_cols = cols;
				m_rows = rows;
				m_cellSize = cellSize;
				m_halfCell = cellSize / 2.0;
				m_extent.xmin = upperLeft.x;
				m_extent.ymax = upperLeft.y;
				m_extent.xmax = m_extent.xmin + cellSize * (cols - 1);
				m_extent.ymin = m_extent.ymax - cellSize * (rows - 1);
			}
		} else
			throw new GridException(
					"setFramework: can not change size of existing grid");
	}

	/**
	 * Returns a new DoubleRect built from m_extent and passed through expand by the cell size;
	 * m_extent itself is not changed.
	 */
	public DoubleRect getExtent() {
		if (!m_isOpened)
			return null;

		DoubleRect r = new DoubleRect(m_extent);
		r.expand(m_cellSize, m_cellSize);
		return r;

	}

	public void setCoordSys(String coordSys) {

		m_coordSys = coordSys;
	}

	public String getCoordSys() {

		if (!m_isOpened)
			return null;

		return new String(m_coordSys);
	}

	public int getCols() {

		if (!m_isOpened)
			return -1;

		return m_cols;
	}

	public int getRows() {
		
		if (!m_isOpened)
			return -1;

		return m_rows;
	}

	/**
	 * Byte cells imply a classified grid: code 0x02 replaces any earlier value, including the 0x10
	 * dictionary bit, so setGridColorClassificationNum must be called after this.
	 */
	public void setCellTypeByte() throws GridException {

		if ((this.m_newGrid == false) || (this.m_isOpened)) {
			throw new GridException(
					"setCellTypeByte: can not change type of an existing grid");
		} else if ((m_isGridNumeric) & (m_valueTypeSet)) {
			throw new GridException(
					"setCellTypeShort: numeric grid cannot be of byte type");
		} else {
			m_valueType = 0x02;
			m_isGridNumeric = false;
			m_valueTypeSet = true;
		}
	}

	public boolean isCellTypeByte() {
		if ((!m_isGridNumeric) && (m_valueType == 2 || m_valueType == 0x12))
			return true;
		else
			return false;
	}

	/**
	 * Masking with 0x10 gives 0 or 0x10: it drops the byte bit and keeps a numeric-dictionary
	 * choice made earlier.
	 */
	public void setCellTypeShort() throws GridException {

		// set the short flag
		if ((!m_newGrid) || (m_isOpened == true)) {
			throw new GridException(
					"setCellTypeShort: can not change type of existing grid");
		} else if ((m_isGridNumeric) & (m_valueTypeSet))

		{
			throw new GridException(
					"setCellTypeShort: cannot set this type for numeric grid");
		} else {
			m_valueType = (byte) (m_valueType & 0x10);

			m_valueTypeSet = true;
			m_isGridNumeric = false;
		}

	}

	public boolean isCellTypeShort() {
		if ((!m_isGridNumeric) && (m_valueType == 0 || m_valueType == 0x10))
			return true;
		else
			return false;
	}

	/**
	 * Code 0 on a numeric grid; the range given here is what setFloats and getFloats use to scale
	 * values into 1..65535, and setFloatRange throws if min > max.
	 */
	public void setCellTypeFloatAsShort(float min, float max)
			throws GridException {

		if ((!m_newGrid) || (m_isOpened == true)) {
			throw new GridException(
					"setCellTypeFloatAsShort: can not change type of existing grid");
		} else if ((!m_isGridNumeric) & (m_valueTypeSet)) {

			throw new GridException(
					"setCellTypeFloatAsShort: cannot set this type for classified grid.");
		} else {
			// FLOATASSHORT
			m_valueType = 0;

			m_valueTypeSet = true;
			m_isGridNumeric = true;
			setFloatRange(min, max);

		}

	}

	public boolean isCellTypeFloatAsShort() {

		if (m_isGridNumeric && (m_valueType == 0))
			return true;
		else
			return false;

	}

	/**
	 * Code 0x02 on a numeric grid means 4-byte float cells; the same code on a classified grid
	 * means byte cells.
	 */
	public void setCellTypeFloat() throws GridException {

		if ((!m_newGrid) || (m_isOpened == true))
			throw new GridException(
					"can not change type of existing grid");
		else if ((!m_isGridNumeric) & (m_valueTypeSet)) {

			throw new GridException(
					"setCellTypeFloat: cannot set this type for classified grid.");
		} else {
			m_valueType = 0x02;

			m_isGridNumeric = true;
			m_valueTypeSet = true;
		}

	}

	public boolean isCellTypeFloat() {

		if (m_isGridNumeric && (m_valueType == 2))
			return true;
		else
			return false;
	}

	public void setUnitCode(int unitCode) {

		m_ZUnitCode = unitCode;
	}

	public int getUnitCode() {

		if (!m_isOpened)
			return -1;

		return m_ZUnitCode;
	}

	public void setUnitName(String unitName) {

		m_ZUnitName = unitName;
	}

	public String getUnitName() {
		if (!m_isOpened)
			return null;

		return new String(m_ZUnitName);
	}

	/**
	 * Get row index from DoublePoint points
	 * 
	 * @param point
	 *            DoublePoint
	 * @return int row number
	 */
	public int rowFromPoint(DoublePoint point) throws GridException {

		if (!m_isOpened || m_newGrid)
			throw new GridException("rowFromPoint: Grid not opened");

		if ((point.y < m_extent.ymin - m_halfCell)
				|| (point.y > m_extent.ymax + m_halfCell))
			throw new GridException("rowFromPoint: y coord is off the grid range");

		// Row 0 is the top (ymax) row. For example, with ymin 0, cellSize 10 and 5 rows, y = 12
		// gives (12 + 5) / 10 = 1.7, truncated to 1, so row 5 - 1 - 1 = 3.
		return m_rows - 1 - (int) (((point.y - m_extent.ymin + m_halfCell) / m_cellSize));
	}

	/**
	 * Get col index from DoublePoint p
	 * 
	 * @param point
	 *            DoublePoint
	 * @return int column number
	 */
	public int colFromPoint(DoublePoint point) throws GridException {

		if (!m_isOpened || m_newGrid)
			throw new GridException("colFromPoint: Grid not opened");

		if ((point.x < m_extent.xmin - m_halfCell)
				|| (point.x > m_extent.xmax + m_halfCell))
			throw new GridException("colFromPoint: x coord is off the grid range");

		// Adding half a cell before truncating picks the nearest centre: with xmin 0 and cellSize
		// 10, x = 14 gives (14 + 5) / 10 = 1.9, so column 1.
		return (int) (((point.x - m_extent.xmin + m_halfCell) / m_cellSize));
	}

	/**
	 * Get DoublePoint from row and column
	 * 
	 * @param row
	 *            int row number
	 * @param col
	 *            int column number
	 * @return DoublePoint Point Object from col, row
	 */
	public DoublePoint pointFromColRow(int col, int row) throws GridException {



		if (!m_isOpened || m_newGrid)
			throw new GridException("pointFromColRow: Grid not opened");

		// Allows one row/col more than the limit
		if (row < 0 || row > m_rows || col < 0 || col > m_cols)
			throw new GridException("pointFromRowCol: row or col out off range");

		DoublePoint p = new DoublePoint();

		// Returns the cell centre; for example, col 1 and row 3 in a 5-row grid with xmin 0, ymin
		// 0 and cellSize 10 give (10, 10).
		p.x = col * m_cellSize + m_extent.xmin;
		p.y = (m_rows - 1 - row) * m_cellSize + m_extent.ymin;

		return p;
	}

	/**
	 * Returns the stored range without checking the open state; a grid that never set one reports
	 * the inverted defaults.
	 */
	public float getFloatAsShortMax() {
		
		return m_floatRangeMax;
	}

	public float getFloatAsShortMin() {
		
		return m_floatRangeMin;
	}

	// tiling parameters
	public boolean isTilable() {
		
		// Tiling is not supported: the tile setters ignore their input and the getters report 0.
		return false;
	}

	// tiling parameters
	public void setColsPerTile(int colsPerTile) throws GridException {



	}

	// tiling parameters
	public int getColsPerTile() {
		
		return 0;

	}

	// tiling parameters
	public void setRowsPerTile(int rowsPerTile) throws GridException {



	}

	// tiling parameters
	public int getRowsPerTile() {
		
		return 0;

	}

	/**
	 * Copies a rows x cols window starting at (startCol, startRow) into cells, placing window row
	 * i at cells[i * arrayCols]. Rows come from the cache, which is refilled as the loop walks
	 * past its last row.
	 */
	public void getBytes(byte[] cells, int arrayCols, int startCol,
			int startRow, int cols, int rows) throws GridException {

		if (!m_isOpened || m_newGrid)
			throw new GridException("getBytes: Grid not opened");

		if (arrayCols < cols)
			throw new GridException("getBytes: arrayCols < cols");

		if (!isCellTypeByte()) {
			throw new GridException("getBytes: grid cell is not byte");
		}

		if ((startCol + cols > m_cols) || (startRow + rows > m_rows)) {

			throw new GridException("getBytes: Out of Range");

		}

		// An empty grid reads as zeros without opening the file.
		if (empty) {
			for (int i = 0; i < rows; i++)
				for (int j = 0; j < cols; j++)
					cells[i * arrayCols + j] = 0;
			return;
		}

		try {
			// r_index is the window row's position inside the cache. For example, with rows 0..261
			// cached, startRow 100 and 300 rows, indexes 100..261 are read first; row 262 reloads
			// rows 262..523 and resets r_index to 0.
			int r_index = startRow - begin_row_index;

			for (int i = 0; i < rows; i++) {
				if (NeedUpdateBuffer(startRow + i)) {
					UpdateBuffer(startRow + i);
					r_index = 0;
				}

				for (int j = 0; j < cols; j++) {
					cells[i * arrayCols + j] = internal_buffer[r_index * m_cols
							+ startCol + j];
				}
				r_index++;
			}
		} catch (Exception e) {
			throw new GridException("getBytes: " + e.getMessage());
		}

	}

	/**
	 * Reads directly from the file, bypassing the row cache; the hill-shade block holds one byte
	 * per cell and follows the cell data.
	 */
	public void getHillShadeBytes(byte[] cells, int arrayCols, int startCol,
			int startRow, int cols, int rows) throws GridException {

		if (!m_isOpened || m_newGrid)
			throw new GridException("getHillShadeBytes: Grid not opened");

		if (arrayCols < cols)
			throw new GridException("getHillShadeBytes: arrayCols < cols");

		if (!isGridHillShaded()) {
			throw new GridException(
					"getHillShadeBytes: Grid does not contain Hill Shade data.");
		}

		if ((startCol + cols > m_cols) || (startRow + rows > m_rows)) {

			throw new GridException("getHillShadeBytes: Out of Range");
		}

		int size;
		if (isCellTypeFloat())
			size = 4;
		else
			size = 2;

		try {
			BufferedInputStream buffin = new BufferedInputStream(
					new FileInputStream(m_gridFile));
			// Offset = header + cell block + window start; for example, 100 x 50 float cells,
			// startRow 2 and startCol 3 give 1024 + 20000 + 203 = 21227.
			buffin.skip(1024 + m_cols * m_rows * size + startRow * m_cols
					+ startCol);

			if ((cols / m_cols) >= 0.5) {
				// Reads rows * m_cols bytes from the window start and copies the first cols bytes
				// of each m_cols-byte stride into cells.
				byte[] temp = new byte[m_cols * rows];
				buffin.read(temp);
				buffin.close();
				for (int i = 0; i < rows; i++) {
					for (int j = 0; j < cols; j++) {
						cells[i * arrayCols + j] = temp[i * m_cols + j];
					}
				}
				temp = null;

			}

			else {
				// Reads each window row into place, then skips the rest of the file row to reach
				// the next window row.
				for (int i = 0; i < rows; i++) {
					buffin.read(cells, i * arrayCols, cols);
					buffin.skip(m_cols - cols);
				}
				buffin.close();
			}
		} catch (Exception e) {
			throw new GridException("getHillShadeBytes: " + e.getMessage());
		}

	}

	/**
	 * Bit 0x20 of the display status is set only by setHillShadeBytes or read from the file.
	 */
	public boolean isGridHillShaded() {
		if ((m_displayStatus & 0x0020) == 0x0020)
			return true;
		else
			return false;
	}

	public boolean isHillShadeDisplayable() {
		if ((m_displayStatus & 0x0060) == 0x0060)
			return true;
		else
			return false;
	}

	public void getShorts(short[] cells, int arrayCols, int startCol,
			int startRow, int cols, int rows) throws GridException {

		if (!m_isOpened || m_newGrid)
			throw new GridException("getShorts: grid not opened");

		if (arrayCols < cols)
			throw new GridException("getShorts: arrayCols < cols");

		if (!(isCellTypeShort() || isCellTypeByte())) {
			throw new GridException("getShorts: grid cell is not short or byte");

		}

		if ((startCol + cols > m_cols) || (startRow + rows > m_rows)) {

			throw new GridException("getShorts: Out of Range");

		}

		if (empty) {
			for (int i = 0; i < rows; i++)
				for (int j = 0; j < cols; j++)
					cells[i * arrayCols + j] = 0;
			return;
		}

		if (isCellTypeShort()) {
			try {
				int r_index = startRow - begin_row_index;
				for (int i = 0; i < rows; i++) {
					if (NeedUpdateBuffer(startRow + i)) {
						UpdateBuffer(startRow + i);
						r_index = 0;
					}
					for (int j = 0; j < cols; j++) {
						// Cells are little-endian: the low byte is at 2 * index and the high byte
						// follows, so bytes 0x34, 0x12 give 0x1234 = 4660; the cast to short makes
						// values above 32767 negative.
						cells[i * arrayCols + j] = (short) ((internal_buffer[2
								* (m_cols * r_index + startCol + j) + 1] & 0xFF) * 256 + ((internal_buffer[2
								* (r_index * m_cols + startCol + j)] & 0xFF)));
					}
					r_index++;
				}
			} catch (Exception e) {
				throw new GridException("getShorts: +" + e.toString());
			}
		} else {
			// Byte grids are read through getBytes and widened as unsigned, so a stored byte 0xC8
			// becomes 200 rather than -56.
			byte buf[] = new byte[cells.length];
			this.getBytes(buf, arrayCols, startCol, startRow, cols, rows);
			for (int i = 0; i < buf.length; i++)
				cells[i] = (short) (buf[i] & 0xFF);

			buf = null;

		}

	}

	public void getUShorts(int[] cells, int arrayCols, int startCol,
			int startRow, int cols, int rows) throws GridException {

		if (!m_isOpened || m_newGrid)
			throw new GridException("getUShorts: grid not opened");

		if (arrayCols < cols)
			throw new GridException("getUShorts: arrayCols < cols");

		if (!isCellTypeShort() && !isCellTypeFloatAsShort()) {
			throw new GridException("getUShorts: grid cell is not short");

		}

		if ((startCol + cols > m_cols) || (startRow + rows > m_rows)) {

			throw new GridException("getUShorts: Out of Range");

		}

		if (empty) {
			for (int i = 0; i < rows; i++)
				for (int j = 0; j < cols; j++)
					cells[i * arrayCols + j] = 0;
			return;
		}

		try {
			int r_index = startRow - begin_row_index;
			for (int i = 0; i < rows; i++) {
				if (NeedUpdateBuffer(startRow + i)) {
					UpdateBuffer(startRow + i);
					r_index = 0;
				}

				for (int j = 0; j < cols; j++) {
					// Same byte order as getShorts, but kept as an int in 0..65535, so 0xFF 0xFF
					// gives 65535 instead of -1.
					cells[i * arrayCols + j] = (internal_buffer[2
							* (m_cols * r_index + startCol + j) + 1] & 0xFF) * 256 + (internal_buffer[2
							* (r_index * m_cols + startCol + j)] & 0xFF);
				}
				r_index++;
			}

		} catch (Exception e) {
			throw new GridException("getUShorts: +" + e.toString());
		}

	}

	public void getFloats(float[] cells, int arrayCols, int startCol,
			int startRow, int cols, int rows) throws GridException {

		if (!m_isOpened || m_newGrid)
			throw new GridException("getFloats: grid not opened");

		if (arrayCols < cols)
			throw new GridException("getFloats: arrayCols < cols");

		if ((!isCellTypeFloat()) && (!isCellTypeFloatAsShort())) {
			throw new GridException("getFloats: grid cell is not float");

		}

		// an empty grid reads as the no-data value
		if (empty) {
			for (int i = 0; i < rows; i++)
				for (int j = 0; j < cols; j++)
					cells[i * arrayCols + j] = (float) -2E37;
			return;
		}

		if (isCellTypeFloat()) {
			try {

				int r_index = startRow - begin_row_index;
				for (int i = 0; i < rows; i++) {
					if (NeedUpdateBuffer(startRow + i)) {
						UpdateBuffer(startRow + i);
						r_index = 0;
					}
					for (int j = 0; j < cols; j++) {
						// Rebuilds the float from four little-endian bytes, the least significant
						// at 4 * index.
						cells[i * arrayCols + j] = Float
								.intBitsToFloat(((internal_buffer[4
										* (m_cols * r_index + startCol + j) + 3] & 0x000000FF) << 24)
										+ ((internal_buffer[4
												* (m_cols * r_index + startCol
														+ j) + 2] & 0x000000FF) << 16)
										+ ((internal_buffer[4
												* (m_cols * r_index + startCol
														+ j) + 1] & 0x000000FF) << 8)
										+ ((internal_buffer[4
												* (r_index * m_cols + startCol
														+ j)] & 0x000000FF)));

					}
					r_index++;
				}

			} catch (Exception e) {
				throw new GridException("getUShorts: +" + e.toString());
			}
		}

		else {
			int temp[] = new int[cells.length];
			getUShorts(temp, arrayCols, startCol, startRow, cols, rows);

			for (int i = 0; i < rows; i++) {
				for (int j = 0; j < cols; j++) {
					if (temp[i * arrayCols + j] != 0) {
						// Stored 0 means no data; any other value u maps to min + (u - 1) * (max -
						// min) / 65534. With range 0..100, 1 gives 0, 65535 gives 100 and 32768
						// gives about 49.9992.
						cells[i * arrayCols + j] = ((temp[i * arrayCols + j] - 1)
								* (this.m_floatRangeMax - this.m_floatRangeMin))
								/ (0xFFFE) + this.m_floatRangeMin;
					}

					else
						cells[i * arrayCols + j] = (float) -2E37;
				}
			}
		}
	}

	/**
	 * Numeric grids are interpolated from the four cell centres around the point. Classified grids
	 * with a numeric dictionary return the numeric value of the class under the point, and
	 * text-classified grids return NaN.
	 */
	public float getFloatAtPoint(DoublePoint point) throws GridException {

		float[] buf = new float[1];

		if (!m_isOpened || m_newGrid)
			throw new GridException("getFloatAtPoint: grid not opened");

		// Points up to half a cell beyond the centre extent are accepted.
		if ((point.x < m_extent.xmin - m_halfCell)
				|| (point.x > m_extent.xmax + m_halfCell)
				|| (point.y < m_extent.ymin - m_halfCell)
				|| (point.y > m_extent.ymax + m_halfCell))
			throw new GridException("getFloatAtPoint: point is off the grid");

		Pnt3D UL = new Pnt3D();
		Pnt3D BL = new Pnt3D();
		Pnt3D UR = new Pnt3D();
		Pnt3D BR = new Pnt3D();

		int col, row;
		Pnt3D pick;

		if (this.isNumeric()) {

			if (point.x < m_extent.xmin)
			// got to provide for out-of-grid reads: get left column value and
			// carry on...
			{
				col = 0;
				UL.x = m_extent.xmin - m_cellSize;
			} else {
				// col is the column whose centre lies at or left of the point; a point left of
				// xmin uses column 0 and places UL a whole cell to its left.
				col = (int) ((point.x - m_extent.xmin) / m_cellSize);
				UL.x = m_extent.xmin + col * m_cellSize;
			}
			if (point.y < m_extent.ymin) {
				// shift down buffer by 1
				row = m_rows - 1;
				UL.y = m_extent.ymin - m_cellSize;
			} else {
				// row is the upper row of the pair around the point. For example, 5 rows, ymin 0,
				// cellSize 10 and y = 12 give 5 - 2 - 1 = 2, so UL.y = 40 - 20 = 20 and the lower
				// row 3 lies at y = 10.
				row = m_rows - 2 - (int) ((point.y - m_extent.ymin) / m_cellSize); // actual
																								// row
																								// of
																								// upper
																								// left
																								// point
				UL.y = m_extent.ymax - row * m_cellSize;
			}

			// A point above the top centre yields row -1; the upper pair is then read from row 0,
			// and the increment below makes the lower pair row 0 too, so both rows hold the same
			// values.
			try {
				// read the grid values
				if (row < 0)
					this.getFloats(buf, 1, col, 0, 1, 1);
				else
					this.getFloats(buf, 1, col, row, 1, 1);
				UL.z = buf[0];
				// Outside the x extent, or on the last column, the right-hand values copy the
				// left-hand ones instead of reading column col + 1.
				if (point.x > m_extent.xmax || point.x < m_extent.xmin || col + 1 >= m_cols)
				// TEMP: get right column value and carry on...
				{
					UR.z = UL.z;
				} else {
					if (row < 0)
						this.getFloats(buf, 1, col + 1, 0, 1, 1);
					else
						this.getFloats(buf, 1, col + 1, row, 1, 1);
					UR.z = buf[0];
				}

				// Below ymin the upper row is already the last row, so the lower pair is read from
				// that same row.
				if (!(point.y < m_extent.ymin))
					row++;
				this.getFloats(buf, 1, col, row, 1, 1);
				BL.z = buf[0];
				if (point.x > m_extent.xmax || point.x < m_extent.xmin || col + 1 >= m_cols)
				// TEMP: get right column value and carry on...
				{
					BR.z = BL.z;
				} else {
					this.getFloats(buf, 1, col + 1, row, 1, 1);
					BR.z = buf[0];
				}
			} catch (Exception e) {
				throw new GridException("getFloatAtPoint: " + e.getMessage());
			}

			pick = new Pnt3D();
			pick.x = point.x;
			pick.y = point.y;

			BR.z = (BR.z <= -1E37f) ? -1.9999999867631625E37 : BR.z;

			// Corner coordinates are derived from UL and the cell size; values at or below -1E37
			// are set to one no-data constant so that the interpolators' > -1E37 tests treat them
			// alike.
			UR.x = (UL.x + m_cellSize);
			UR.y = (UL.y);
			UR.z = (UR.z <= -1E37f) ? -1.9999999867631625E37 : UR.z;

			BL.x = (UL.x);
			BL.y = (UL.y) - m_cellSize;
			BL.z = (BL.z <= -1E37f) ? -1.9999999867631625E37 : BL.z;

			BR.x = UL.x + m_cellSize;
			BR.y = UL.y - m_cellSize;
			BR.z = (BR.z <= -1E37f) ? -1.9999999867631625E37 : BR.z;

			// grids in angle units are interpolated as bearings
			if (this.getUnitCode() == 0x40) {

				this.getCirclePnt(pick, UL, UR, BL, BR);
			}

			else
				this.getPnt(pick, UL, UR, BL, BR);

			// getPnt's status is ignored; pick.z holds the result, which can itself be the no-data
			// value.
			return (float) pick.z;

		} else {
			// only numeric classifications can be returned as floats
			if (!this.isGridColorClassificationNum()) {
				// Text classes have no numeric value, so NaN is returned for them.
				return Float.NaN;
			} else {

				short[] shBuf = new short[1];
				col = this.colFromPoint(point);
				row = this.rowFromPoint(point);
				try {
					this.getShorts(shBuf, 1, col, row, 1, 1);
					short id = shBuf[0];
					if (id == 0) {
						// no data (or null)
						return -2E37f;
					}

					float fCode;
					if (m_dict == null) {
						this.getGridColorClassifications();
					}

					// Sorted dictionaries usually have the entry for code id at index id;
					// otherwise a linear search matches getOrder() against id, and an unmatched
					// code returns the no-data value.
					if ((m_dict.length > id) && (m_dict[id].getOrder() == id)) {
						fCode = (float) (m_dict[id].getNumericValue());
						return fCode;
					} else {
						int i;
						for (i = 0; (i < m_dict.length)
								&& (m_dict[i].getOrder() != id); i++)
							;
						if (i >= m_dict.length)
							return -2E37f;
						else {
							// found it at i
							fCode = (float) (m_dict[i].getNumericValue());
							return fCode;
						}
					}

				} catch (Exception e) {
					throw new GridException("BufferedNwGrid.getFloatAtPoint: "
							+ e.toString());
				}
			}
		}

	}

	public byte getByteAtPoint(DoublePoint p) throws GridException {
		if (!this.m_isOpened || this.m_newGrid)
			throw new GridException("getByteAtPoint: grid not opened");

		// Only byte-celled classified grids qualify; the raw signed byte is returned, so codes
		// above 127 come back negative.
		if (this.isCellTypeByte() && isClassified()) {
			byte[] buf = new byte[1];
			this.getBytes(buf, 1, colFromPoint(p), rowFromPoint(p), 1, 1);

			return buf[0];
		} else {
			throw new GridException(
					"BufferedNwGrid.getByteAtPoint: wrong grid type");
		}

	}

	public short getShortAtPoint(DoublePoint p) throws GridException {
		if (!this.m_isOpened || this.m_newGrid)
			throw new GridException("getShortAtPoint: grid not opened");
		if (this.isCellTypeShort() && isClassified()) {
			short[] buf = new short[1];
			this.getShorts(buf, 1, colFromPoint(p), rowFromPoint(p), 1, 1);
			return buf[0];
		}

		else
			throw new GridException(
					"BufferedNwGrid.getShortAtPoint: wrong grid type");

	}

	/**
	 * Writes go straight to the file at 1024 + row * m_cols + col. A full-width window is packed
	 * into one write, and a narrower one is written row by row with a seek to each row start.
	 */
	public void setBytes(byte[] cells, int arrayCols, int startCol,
			int startRow, int cols, int rows) throws GridException {

		
		
		if (!m_isOpened || m_newGrid)
			throw new GridException(
					"setBytes: grid not opened or not been created");

		if (readOnly)
			throw new GridException("setBytes: grid is read only.");

		if (arrayCols < cols)
			throw new GridException("setBytes: arrayCols < cols");

		if (!isCellTypeByte())
			throw new GridException("setBytes: grid cell is not byte");

		if ((startCol + cols > m_cols) || (startRow + rows > m_rows)) {

			throw new GridException("setBytes: Out of Range");

		}

		try {

			if (leraReady == false) {
				lera = new LittleEndianRandomAccessor(m_gridFile, "rw");
				leraReady = true;
			}

			// With 500 columns, startRow 2 and startCol 3, the write starts at 1024 + 1000 + 3 =
			// 2027.
			long startPoint = 1024 + startRow * m_cols + startCol;
			if (m_cols == cols) {
				lera.seek(startPoint);

				byte[] temp = new byte[cols * rows];
				for (int i = 0; i < rows; i++)
					for (int j = 0; j < cols; j++)

						temp[i * cols + j] = cells[i * arrayCols + j];
				lera.write(temp);
				temp = null;
			}

			else {
				for (int i = 0; i < rows; i++) {
					lera.seek(startPoint);

					lera.write(cells, i * arrayCols, cols);
					startPoint += m_cols;
				}
			}
		}

		catch (Exception e) {
			throw new GridException("setBytes: " + e.toString());

		}

		// Cell data changed, so the next save() must write the trailer again.
		if (m_checksumSaved)
			m_checksumSaved = false;

		if (empty)
			empty = false;

		// the cached rows may be stale now
		end_row_index = -1;

	}

	/**
	 * Only numeric grids accept hill-shade bytes; they go to the one-byte-per-cell block after the
	 * cells, which the row cache does not hold, so the cache stays valid.
	 */
	public void setHillShadeBytes(byte[] cells, int arrayCols, int startCol,
			int startRow, int cols, int rows) throws GridException {

		
		if (!m_isOpened || m_newGrid)
			throw new GridException(
					"setHillShadeBytes: grid not opened or not been created");

		if (readOnly) {
			throw new GridException("setHillShadeBytes: grid is read only.");
		}

		if (arrayCols < cols) {
			throw new GridException("setHillShadeBytes: arrayCols < cols");
		}

		if (!isCellTypeFloatAsShort() && !isCellTypeFloat()) {
			throw new GridException(
					"setHillShadeBytes: Can not set hill shade data for classified grid");
		}

		if ((startCol + cols > m_cols) || (startRow + rows > m_rows)) {

			throw new GridException("setHillShadeBytes: Out of Range");

		}

		int size;
		if (isCellTypeFloat())
			size = 4;
		else
			size = 2;

		try {

			if (leraReady == false) {
				lera = new LittleEndianRandomAccessor(m_gridFile, "rw");
				leraReady = true;
			}

			// The 0x20 status bit is written before the data so that isGridHillShaded and save()
			// account for the extra block.
			lera.seek(513);
			m_displayStatus = m_displayStatus | 0x0020;
			lera.writeByte(m_displayStatus);

			lera.seek(1024 + m_cols * m_rows * size + startRow * m_cols
					+ startCol);
			if (m_cols == cols) {
				byte[] temp = new byte[cols * rows];
				for (int i = 0; i < rows; i++)
					for (int j = 0; j < cols; j++)
						temp[i * cols + j] = cells[i * arrayCols + j];
				lera.write(temp);
				temp = null;
			}

			else {

				// lera is already positioned at the window start, so each row is written and then
				// the rest of the file row is skipped.
				for (int i = 0; i < rows; i++) {
					lera.write(cells, i * arrayCols, cols);
					lera.skipBytes(m_cols - cols);
				}
			}

		}

		catch (Exception e) {
			throw new GridException("setHillShadeBytes: " + e.getMessage());

		}

		if (m_checksumSaved)
			m_checksumSaved = false;

	}

	public void setShorts(short[] cells, int arrayCols, int startCol,
			int startRow, int cols, int rows) throws GridException {

		if (!m_isOpened || m_newGrid)
			throw new GridException(
					"setShorts: grid not opened or not been created");

		if (readOnly)
			throw new GridException("setShorts: grid is read only.");

		if (arrayCols < cols)
			throw new GridException("setShorts: arrayCols < cols");

		if (!(isCellTypeShort() || isCellTypeByte()))
			throw new GridException("setShorts: grid cell is not short or byte");

		if ((startCol + cols > m_cols) || (startRow + rows > m_rows)) {

			throw new GridException("setShorts: Out of Range");

		}

		try {

			if (leraReady == false) {
				lera = new LittleEndianRandomAccessor(m_gridFile, "rw");
				leraReady = true;
			}

			// Byte grids keep only the low byte of each short and are written through setBytes,
			// which also resets the flags and the cache before this method returns early.
			if (isCellTypeByte()) {
				byte[] buf = new byte[cells.length];

				for (int i = 0; i < buf.length; i++)
					buf[i] = (byte) (cells[i] & 0x00FF);
				this.setBytes(buf, arrayCols, startCol, startRow, cols, rows);
				return;
			}

			// Two bytes per cell: with 500 columns, startRow 2 and startCol 3, the write starts at
			// 1024 + 2000 + 6 = 3030.
			long startPoint = 1024 + startRow * m_cols * 2 + startCol * 2;
			// Filling the whole rows
			if (m_cols == cols) {
				lera.seek(startPoint);
				byte[] temp = new byte[2 * cols * rows];
				for (int i = 0; i < rows; i++)
					for (int j = 0; j < cols; j++) {
						// Low byte first, matching the byte order getShorts reads.
						temp[2 * (i * cols + j)] = (byte) (cells[i * arrayCols
								+ j] & 0x000000FF);

						temp[2 * (i * cols + j) + 1] = (byte) ((cells[i
								* arrayCols + j] >>> 8) & 0x000000FF);

					}

				lera.write(temp);
				temp = null;

			}

			else {
				byte[] temp = new byte[2 * cols];
				for (int i = 0; i < rows; i++) {
					lera.seek(startPoint);
					for (int j = 0; j < cols; j++) {
						temp[2 * j] = (byte) (cells[i * arrayCols + j] & 0x000000FF);
						temp[2 * j + 1] = (byte) ((cells[i * arrayCols + j] >>> 8) & 0x000000FF);
					}

					lera.write(temp);

					startPoint += 2 * m_cols;

				}

			}

		}

		catch (Exception e) {
			throw new GridException("setShorts: " + e.toString());

		}

		if (m_checksumSaved)
			m_checksumSaved = false;

		if (empty)
			empty = false;

		// the cached rows may be stale now
		end_row_index = -1;

	}

	/**
	 * Stores each int's low 16 bits little-endian, so 70000 is stored as 4464; float-as-short
	 * grids use this to write their packed values.
	 */
	public void setUShorts(int[] cells, int arrayCols, int startCol,
			int startRow, int cols, int rows) throws GridException {



		if (!m_isOpened || m_newGrid)
			throw new GridException(
					"setUShorts: grid not opened or not been created");

		if (readOnly)
			throw new GridException("setUShorts: grid is read only.");

		if (arrayCols < cols)
			throw new GridException("setUShorts: arrayCols < cols");

		if (!isCellTypeShort() && !isCellTypeFloatAsShort())
			throw new GridException("setUShorts: grid cell is not short");

		if ((startCol + cols > m_cols) || (startRow + rows > m_rows)) {

			throw new GridException("setUShorts: Out of Range");

		}

		try {

			if (leraReady == false) {
				lera = new LittleEndianRandomAccessor(m_gridFile, "rw");
				leraReady = true;
			}

			long startPoint = 1024 + startRow * m_cols * 2 + startCol * 2;
			// Filling the whole rows
			if (m_cols == cols) {
				lera.seek(startPoint);
				byte[] temp = new byte[2 * cols * rows];
				for (int i = 0; i < rows; i++)
					for (int j = 0; j < cols; j++) {
						temp[2 * (i * cols + j)] = (byte) ((cells[i * arrayCols
								+ j]) & 0x000000FF);
						temp[2 * (i * cols + j) + 1] = (byte) (((cells[i
								* arrayCols + j]) >>> 8) & 0x000000FF);
					}

				lera.write(temp);
				temp = null;

			}

			else {
				byte[] temp = new byte[2 * cols];
				for (int i = 0; i < rows; i++) {
					lera.seek(startPoint);
					for (int j = 0; j < cols; j++) {
						temp[2 * j] = (byte) (((cells[i * arrayCols + j]) & 0x000000FF));
						temp[2 * j + 1] = (byte) ((cells[i * arrayCols + j]) >>> 8 & 0x000000FF);
					}

					lera.write(temp);
					startPoint += 2 * m_cols;

				}

			}

		}

		catch (Exception e) {
			throw new GridException("setUShorts: " + e.toString());

		}

		if (m_checksumSaved)
			m_checksumSaved = false;

		if (empty)
			empty = false;

		// the cached rows may be stale now
		end_row_index = -1;

	}

	/**
	 * Float grids store raw IEEE bits and widen the running range with every valid value.
	 * Float-as-short grids scale each value into 1..65535 using the range fixed at creation and
	 * write them through setUShorts.
	 */
	public void setFloats(float[] cells, int arrayCols, int startCol,
			int startRow, int cols, int rows) throws GridException {

		if (!m_isOpened || m_newGrid)
			throw new GridException(
					"setFloats: grid not opened or not been created");

		if (readOnly)
			throw new GridException("setFloats: grid is read only.");

		if (arrayCols < cols)
			throw new GridException("setFloats: arrayCols < cols");

		if (!isCellTypeFloat() && !isCellTypeFloatAsShort())
			throw new GridException("setFloats: grid cell is not float");

		if (isCellTypeFloat()) {

			try {

				if (leraReady == false) {
					lera = new LittleEndianRandomAccessor(m_gridFile, "rw");
					leraReady = true;
				}

				// Four bytes per cell: with 500 columns, startRow 2 and startCol 3, the write
				// starts at 1024 + 4000 + 12 = 5036.
				long startPoint = 1024 + startRow * m_cols * 4 + startCol * 4;
				if (m_cols == cols) {
					lera.seek(startPoint);
					byte[] temp = new byte[4 * cols * rows];
					for (int i = 0; i < rows; i++)
						for (int j = 0; j < cols; j++) {

							// keep a track of the lowest and highest
							// limits the grid

							if (cells[i * arrayCols + j] > -1e+37f) {
								// Values at or below -1e37 are no data and leave the range alone;
								// writing 5 and then 9 into a fresh grid gives min 5 and max 9.
								if (cells[i * arrayCols + j] > this.m_floatRangeMax) {
									this.m_floatRangeMax = cells[i * arrayCols
											+ j];
								}

								if (cells[i * arrayCols + j] < this.m_floatRangeMin) {
									this.m_floatRangeMin = cells[i * arrayCols
											+ j];
								}
							}

							// floatToIntBits keeps the exact bits, and they are written least
							// significant byte first, matching getFloats.
							int tempInt = Float
									.floatToIntBits(cells[i * arrayCols + j]);
							temp[4 * (i * cols + j)] = (byte) ((tempInt) & 0x000000FF);
							temp[4 * (i * cols + j) + 1] = (byte) ((tempInt) >>> 8 & 0x000000FF);
							temp[4 * (i * cols + j) + 2] = (byte) ((tempInt) >>> 16 & 0x000000FF);
							temp[4 * (i * cols + j) + 3] = (byte) ((tempInt) >>> 24 & 0x000000FF);
						}

					lera.write(temp);
					temp = null;

				}

				else {
					byte[] temp = new byte[4 * cols];
					for (int i = 0; i < rows; i++) {
						lera.seek(startPoint);
						for (int j = 0; j < cols; j++) {
							int tempInt = Float
									.floatToIntBits(cells[i * arrayCols + j]);
							temp[4 * j] = (byte) ((tempInt) & 0x000000FF);
							temp[4 * j + 1] = (byte) ((tempInt) >>> 8 & 0x000000FF);
							temp[4 * j + 2] = (byte) ((tempInt) >>> 16 & 0x000000FF);
							temp[4 * j + 3] = (byte) ((tempInt) >>> 24 & 0x000000FF);

							if (cells[i * arrayCols + j] > -1e+37f) {
								if (cells[i * arrayCols + j] > this.m_floatRangeMax)
									this.m_floatRangeMax = cells[i * arrayCols + j];
								if (cells[i * arrayCols + j] < this.m_floatRangeMin)
									this.m_floatRangeMin = cells[i * arrayCols + j];
							}
						}

						lera.write(temp);
						startPoint += 4 * m_cols;

					}

				}

			}

			catch (Exception e) {
				throw new GridException("setFloats: " + e.toString());

			}
		} else {

			// the range is needed to scale the values
			if (!m_rangeWasSet) {
				throw new GridException("setFloats: float range not set");
			}
			// Encoding is the inverse of getFloats: with range 0..100, the value 50 gives (int)(50
			// * 65534 / 100) + 1 = 32768, min gives 1 and max gives 65535, while no data becomes
			// 0.
			int temp[] = new int[cols * rows];

			for (int i = 0; i < rows; i++) {
				for (int j = 0; j < cols; j++) {
					if (cells[i * arrayCols + j] <= -1e+37f)
						temp[i * cols + j] = 0;
					else
						temp[i * cols + j] = (int) (((cells[i * arrayCols + j] - this.m_floatRangeMin)
								* 65534.0f) / (this.m_floatRangeMax - this.m_floatRangeMin)) + 1;
				}
			}

			// temp is packed with a row width of cols, so cols is passed as its array width
			// instead of arrayCols.
			setUShorts(temp, cols, startCol, startRow, cols, rows);
		}

		if (m_checksumSaved)
			m_checksumSaved = false;

		if (empty)
			empty = false;

		// the cached rows may be stale now
		end_row_index = -1;
	}

	/**
	 * Replaces the colour ramp of a numeric grid: it sets status bit 0x80, writes the count at
	 * 516, and writes the points sorted by Z value, 7 bytes each. It also replaces the in-memory
	 * copy returned by getGridColorPoints.
	 */
	public void setGridColorPoints(Vector gridColorPoints) throws GridException {

		if (!m_isGridNumeric)
			throw new GridException(
					"setGridColorPoints: cannot be called for classified grid.");

		if (readOnly)
			throw new GridException("setGridColorPoints: grid is read only.");

		int len = gridColorPoints.size();
		if (len > 64)
			throw new GridException(
					"setGridColorPoints: number of points>64");

		Color c;
		try {
			if (leraReady == false) {
				lera = new LittleEndianRandomAccessor(m_gridFile, "rw");
				leraReady = true;
			}

			// The 64-point limit matches the 448-byte area in the header that holds 7 bytes per
			// point.
			lera.seek(513);
			m_displayStatus = m_displayStatus | 0x0080;
			lera.writeByte(m_displayStatus);
			lera.seek(516);

			lera.writeLittleEndianShort(len);
			InflectionPoint pts[] = new InflectionPoint[len];
			for (int i = 0; i < len; i++) {
				pts[i] = new InflectionPoint();
				pts[i].setZValue(((GridColorPoint) gridColorPoints.elementAt(i))
						.getValue());
				c = ((GridColorPoint) gridColorPoints.elementAt(i)).getColor();
				pts[i].setColor(c.getRed(), c.getGreen(), c.getBlue());
			}

			// Sort them according to their Z values
			for (int i = 0; i < len - 1; i++)
				for (int j = i + 1; j < len; j++) {
					// Exchange sort into ascending Z order; the list holds at most 64 points, so
					// the quadratic cost is bounded.
					if (pts[i].getZValue() > pts[j].getZValue()) {
						InflectionPoint temp = pts[j];
						pts[j] = pts[i];
						pts[i] = temp;
					}
				}

			InflectionPoint temp = null;
			for (int i = 0; i < len; i++) {
				// Each point is a little-endian float followed by red, green and blue bytes.
				lera.writeLittleEndianFloat(pts[i].getZValue());

				lera.writeByte(pts[i].getColor().getRed());
				lera.writeByte(pts[i].getColor().getGreen());
				lera.writeByte(pts[i].getColor().getBlue());
			}

			m_dictWasWritten = true;
			this.m_inflectionPoints = pts;

		}

		catch (Exception e) {

			throw new GridException("setGridColorPoints: " + e.toString());
		}

	}

	/**
	 * Builds dictionary entries, sorts them by class code and writes them after the cells, then
	 * caches them in m_dict. Whether text or numeric values are used comes from the 0x10 bit of
	 * the cell type, so it must be set before this call.
	 */
	public void setGridColorClassifications(Vector gridColorClasses) throws GridException {

		if (m_isGridNumeric) {
			throw new GridException(
					"setGridColorClassifications: cannot be called for numeric grid.");
		}

		if (readOnly)
			throw new GridException(
					"setGridColorClassifications: grid is read only.");

		int i, j, step, size;
		size = gridColorClasses.size();
		DictionaryEntry[] des = new DictionaryEntry[size];
		for (i = 0; i < size; i++) {
			GridColorClassification gcc;
			Color clr;
			gcc = (GridColorClassification) gridColorClasses.elementAt(i);
			clr = gcc.getColor();
			// Each entry keeps the class code, colour and either text or a number, following the
			// grid's dictionary kind.
			if (this.isGridColorClassificationText()) {
				des[i] = new DictionaryEntry(gcc.getValue(), clr, gcc.getText());
			} else {
				des[i] = new DictionaryEntry(gcc.getValue(), clr, gcc.getNum());
			}
		}

		// sort legend values
		for (i = 0; i < size - 1; i++) {
			for (j = i + 1; j < size; j++) {
				// Ascending class-code order lets getFloatAtPoint usually find code id at index
				// id.
				if (des[i].getOrder() > des[j].getOrder()) {
					DictionaryEntry temp = des[j];
					des[j] = des[i];
					des[i] = temp;
				}
			}
		}

		DictionaryEntry temp = null;

		// now write the gcc objects out.
		// step is the cell size in bytes: 2 for short cells, 1 for byte cells
		step = 1;
		if ((this.m_valueType == 0) || (this.m_valueType == 0x10))
			step = 2;

		try {

			if (leraReady == false) {
				lera = new LittleEndianRandomAccessor(m_gridFile, "rw");
				leraReady = true;
			}

			// The dictionary starts right after the cells: for example, 100 x 50 short cells put
			// it at 1024 + 10000 = 11024.
			lera.seek(1024 + m_cols * m_rows * step);
			lera.writeLittleEndianShort(des.length);
			for (i = 0; i < des.length; i++) {

				// Entry layout: 16-bit code, a zero byte, red, green, blue, a zero byte, then a
				// 16-bit length plus the text bytes, or an 8-byte double; GetDictionaries reads
				// the same layout.
				lera.writeLittleEndianShort(des[i].getOrder());

				lera.writeByte(0); // padding
				lera.writeByte(des[i].getColor().getRed());
				lera.writeByte(des[i].getColor().getGreen());
				lera.writeByte(des[i].getColor().getBlue());
				lera.writeByte(0);

				if (this.isGridColorClassificationText()) {
					lera.writeLittleEndianShort(des[i].getStringValue()
							.length());
					lera.writeBytes(des[i].getStringValue());
				} else
					lera.writeLittleEndianDouble(des[i].getNumericValue());

			}
			this.m_dictWasWritten = true;
			this.m_dict = des;

		} catch (Exception e) {
			throw new GridException("setGridColorClassifications: "
					+ e.toString());

		}

		if (m_checksumSaved)
			m_checksumSaved = false;

	}

	public boolean isNumeric() {
		if (!m_isOpened)
			return false;
		else
			return m_isGridNumeric;
	}

	/**
	 * Allowed only while the grid is new; the setCellType* methods also change this flag, so calls
	 * made later win.
	 */
	public void setNumeric() throws GridException {
		if (m_newGrid)
			m_isGridNumeric = true;
		else
			throw new GridException(
					"setNumeric: cannot change type of existing grid.");
	}

	public boolean isClassified() {
		if (!m_isOpened)
			return false;
		else
			return (!isNumeric());
	}

	public void setClassified() throws GridException {

		if (m_newGrid)

			m_isGridNumeric = false;
		else
			throw new GridException(
					"setClassified: cannot change type of existing grid.");
	}

	/**
	 * Text dictionaries are the classified codes without bit 0x10: 0 for short cells and 2 for
	 * byte cells.
	 */
	public boolean isGridColorClassificationText() {
		if (!m_isGridNumeric)
			if (m_valueType == 0 || m_valueType == 2)
				return true;
			else
				return false;
		else
			return false;
	}

	/**
	 * Clears bit 0x10 while keeping the low nibble, so a byte (2) or short (0) choice survives.
	 */
	public void setGridColorClassificationText() throws GridException {

		if (!m_newGrid) {
			throw new GridException(
					"setGridColorClassificationText: cannot change type of existing grid.");
		} else if (m_isGridNumeric)
			throw new GridException(
					"setGridColorClassificationText: cannot call this method for numeric grid.");

		else
			m_valueType = (byte) (m_valueType & 0x0F);

	}

	public boolean isGridColorClassificationNum() {
		if (!m_isGridNumeric)
			if (m_valueType == 0x10 || m_valueType == 0x12)
				return true;
			else
				return false;
		else
			return false;
	}

	public void setGridColorClassificationNum() throws GridException {

		if (!m_newGrid) {
			throw new GridException(
					"setGridColorClassificationNum: cannot change type of existing grid.");
		} else if (m_isGridNumeric)
			throw new GridException(
					"setGridColorClassificationNum: cannot call this method for numeric grid.");

		else
			m_valueType = (byte) (m_valueType | 0x10);

	}

	/**
	 * Returns the classes as GridColorClassification objects in stored order, loading the
	 * dictionary from the file on the first call; an empty grid returns null.
	 */
	public Vector getGridColorClassifications() throws GridException {

		if ((!this.m_isOpened) || (this.m_newGrid))
			throw new GridException("getGridColorClassifications: grid not open");
		if (m_isGridNumeric) {
			throw new GridException(
					"getGridColorClassifications: cannot be called for numeric grid.");
		}

		
		if (empty)
			return null;
		if (m_dict == null) {
			try {
				m_dict = this.GetDictionaries();
			} catch (Exception e) {
				throw new GridException("getGridColorClassifications: "
						+ e.toString());
			}
		}

		Vector vec = new Vector(m_dict.length);
		GridColorClassification gcc;
		for (int i = 0; i < m_dict.length; i++) {
			gcc = new GridColorClassification();
			try {
				if (this.isGridColorClassificationText()) {
					gcc.setText(m_dict[i].getStringValue());
				} else {
					gcc.setNum(m_dict[i].getNumericValue());
				}
			} catch (Exception e) {
				throw new GridException("getGridColorClassification: "
						+ e.toString());
			}
			gcc.setColor(m_dict[i].getColor());
			gcc.setValue(m_dict[i].getOrder());
			vec.addElement(gcc);
		}

		return vec;

	}

	/**
	 * A numeric grid with no inflection points returns an empty Vector rather than null.
	 */
	public Vector getGridColorPoints() throws GridException {

		
		if ((!this.m_isOpened) || (this.m_newGrid))
			throw new GridException("getGridColorPoints: grid not open");

		if (!m_isGridNumeric) {
			throw new GridException(
					"getGridColorPoints: cannot be called for classified grid.");
		}

		if (m_inflectionPoints == null)
			return new Vector();

		Vector vec = new Vector(m_inflectionPoints.length);
		GridColorPoint gcp;
		for (int i = 0; i < m_inflectionPoints.length; i++) {
			gcp = new GridColorPoint();
			gcp.setValue(m_inflectionPoints[i].getZValue());
			gcp.setColor(m_inflectionPoints[i].getColor());
			vec.addElement(gcp);
		}

		return vec;

	}

	public String getName() {

		if (!m_isOpened)
			return null;
		else
			return m_gridFile;
	}

	public Connection getConnection() {

		
		// No connection is kept, so this always returns null.
		return null;
	}

	/**
	 * Scans the tab file for the first line containing "file " in any case and takes the text
	 * between the next two double quotes; it returns null when no such line exists or the file is
	 * missing.
	 */
	private String GetGridNameFromTab(String name) throws IOException {
		File TabFile;
		try {
			TabFile = new File(name);
			BufferedReader tab = new BufferedReader(new FileReader(TabFile));
			boolean EOF = false;
			String GridName;
			// Loop to find the grid file line
			while (!EOF) {
				try {
					if ((GridName = tab.readLine()) != null) {
						int i;
						if ((i = GridName.toLowerCase().indexOf("file ")) != -1) {
							int indexStart = GridName.indexOf('\"', i);
							int indexEnd = GridName.indexOf('\"',
									indexStart + 1);
							GridName = GridName
									.substring(indexStart + 1, indexEnd);

							File file = new File(GridName);

							// A relative name is resolved against the tab file's directory; for
							// example, "dem.grd" listed in /data/dem.tab gives /data/dem.grd.
							if (file.isAbsolute()) {
								tab.close();
								return GridName;
							} else {
								tab.close();
								return TabFile.getParent() + File.separator
										+ GridName;
							}

						}
					}

					else {
						tab.close();
						return null;
					}
				}

				catch (EOFException e) {
					EOF = true;
				}
			}
			tab.close();
			return null;
		} catch (FileNotFoundException e) {
			System.err.println(e);
			return null;
		}
	}

	/**
	 * Concatenates, in file order, the quoted values of every line whose lower-cased text contains
	 * "dbjparams preceded by a quote. This rejoins the 200-character chunks WriteGridTable splits
	 * long metadata into; it returns null when none are found.
	 */
	private String ReadMetaDataFromTab() {
		File TabFile;
		try {
			TabFile = new File(m_tableFile);
			BufferedReader tab = new BufferedReader(new FileReader(TabFile));
			boolean EOF = false;
			String tmp;
			String metaString = "";
			// Loop to read metastring
			while (!EOF) {
				try {

					if ((tmp = tab.readLine()) != null) {
						int i;
						// The value is the second '='-separated token, taken between its first two
						// double quotes.
						if ((i = tmp.toLowerCase().indexOf("\"dbjparams")) != -1) {

							StringTokenizer st = new StringTokenizer(tmp, "=");
							st.nextToken();
							tmp = st.nextToken();

							int indexStart = tmp.indexOf('\"');
							int indexEnd = tmp.indexOf('\"', indexStart + 1);
							metaString += tmp.substring(indexStart + 1,
									indexEnd);

						}
					}

					else
						break;
				} catch (EOFException e) {
					EOF = true;

				}

				catch (IOException ioe) {
					System.out.println("ReadMetaDataFromTab: "
							+ ioe.getMessage());
				}

			}
			tab.close();
			if ((metaString == null) || (metaString.length() == 0))

				return null;
			else
				return metaString;
		} catch (FileNotFoundException e) {
			System.err.println(e);
			return null;
		}

		catch (IOException ioe) {
			System.out.println("ReadMetaDataFromTab: " + ioe.getMessage());
			return null;

		}
	}

	/**
	 * Assembles four bytes from bfin, least significant first; for example, 0x10, 0x27, 0x00, 0x00
	 * gives 0x2710 = 10000.
	 */
	private int ReadLittleEndianInt() throws IOException {
		int byte1 = bfin.read();
		int byte2 = bfin.read();
		int byte3 = bfin.read();
		int byte4 = bfin.read();

		return ((byte4 << 24) + (byte3 << 16) + (byte2 << 8) + byte1);
	}

	private int ReadLittleEndianUShort() throws IOException {
		int byte1 = bfin.read();
		int byte2 = bfin.read();

		return ((byte2 << 8) + byte1);
	}

	private long ReadLittleEndianLong() throws IOException {
		long byte1 = bfin.read();
		long byte2 = bfin.read();
		long byte3 = bfin.read();
		long byte4 = bfin.read();
		long byte5 = bfin.read();
		long byte6 = bfin.read();
		long byte7 = bfin.read();
		long byte8 = bfin.read();

		return ((byte8 << 56) + (byte7 << 48) + (byte6 << 40) + (byte5 << 32)
				+ (byte4 << 24) + (byte3 << 16) + (byte2 << 8) + byte1);
	}

	/**
	 * Accepts min == max as a valid range, and marks the range as set so that setFloats can scale
	 * float-as-short values.
	 */
	private void setFloatRange(float min, float max) throws GridException {
		if (min > max)
			throw new GridException("setFloatRange: min>max");
		else {
			m_floatRangeMin = min;
			m_floatRangeMax = max;
			m_rangeWasSet = true;
		}
	}

	// Interpolates an angle value (degrees) at pick from the four corner nodes
	double getCirclePnt(Pnt3D pick, Pnt3D TL, Pnt3D TR, Pnt3D BL, Pnt3D BR) {
		// Works like getPnt, but first unwraps the corner angles so no pair differs by more than
		// 180 degrees, and it returns no data where getPnt falls back to the nearest node.
		double dVL, dVR; // left, right value interpolated vertically
		double dYRatio; // proportion of distance
		double dXDiag; // X position of NIP diag
		double dVDiag; // Value at nearest node

		// unwrap the node values across the 0/360 boundary
		if (TL.z - BL.z > 180)
			BL.z += 360;
		else if (TL.z - BL.z < -180)
			BL.z -= 360;

		// The right edge is unwrapped the same way as the left; for example, TL 350 and BL 20
		// differ by 330, so BL becomes 380.
		if (TR.z - BR.z > 180)
			BR.z += 360;
		else if (TR.z - BR.z < -180)
			BR.z -= 360;

		// TR is aligned with TL only when both are valid, and BR moves with TR so that the right
		// edge stays continuous.
		if ((TL.z > -1E37f) && (TR.z > -1E37f)) {
			if (TL.z - TR.z > 180) {
				TR.z += 360;
				BR.z += 360;
			} else if (TL.z - TR.z < -180) {
				TR.z -= 360;
				BR.z -= 360;
			}
		}

		// just do the standard one if all nodes are valid
		if ((TL.z > -1E37f) && (BL.z > -1E37f) && (TR.z > -1E37f)
				&& (BR.z > -1E37f)) {
			// With TL 350, BL 380 (unwrapped from 20) and the point halfway up, the left edge
			// gives 365, which fixAngle turns into 5.
			dYRatio = (pick.y - BL.y) / (TL.y - BL.y);
			dVL = BL.z + dYRatio * (TL.z - BL.z);
			dVR = BR.z + dYRatio * (TR.z - BR.z);
			pick.z = dVL + ((pick.x - BL.x) / (BR.x - BL.x) * (dVR - dVL));

			// check for 0/360 crossing and adjust the range
			pick.z = fixAngle(pick.z);
			return pick.z;
		}

		// Something is no data here....

		// Take the point in top right or bottom left tri
		if (TL.z > -1E37f) // top left value valid
		{
			// With exactly three valid corners, the cell is split on the diagonal that runs away
			// from the missing corner, and only points on the valid triangle's side are
			// interpolated.
			if (BL.z > -1E37f) // bottom left valid
			{
				// left side will be linear here
				dYRatio = (pick.y - BL.y) / (TL.y - BL.y);
				dVL = BL.z + dYRatio * (TL.z - BL.z);
				if (TR.z > -1E37f) // top right point (NIP?)
				{
					// dXDiag is the x of the BL-TR diagonal at the point's height, running from
					// BL.x at the bottom to BR.x at the top.
					dXDiag = BL.x + dYRatio * (BR.x - BL.x);
					if (pick.x <= dXDiag) {
						dVDiag = BL.z + dYRatio * (TR.z - BL.z);
						// avoid division by zero
						if ((pick.x - dXDiag) != 0)
							pick.z = dVL + ((pick.x - BL.x) / (dXDiag - BL.x)
									* (dVDiag - dVL));
						else
							pick.z = dVDiag;

						// check for 0/360 crossing and adjust the range
						pick.z = fixAngle(pick.z);
						return pick.z;
					} else {
						// on the no-data side: return no data
						pick.z = -1.9999999867631625E37;
						return pick.z;
					}
				} else if (BR.z > -1E37f) // bottom right (NIP?)
				{
					dXDiag = BL.x + (1 - dYRatio) * (BR.x - BL.x);
					if (pick.x <= dXDiag) {
						dVDiag = BR.z + dYRatio * (TL.z - BR.z);
						if ((pick.x - dXDiag) != 0.0)
							pick.z = dVL + ((pick.x - BL.x) / (dXDiag - BL.x)
									* (dVDiag - dVL));
						else
							pick.z = dVDiag;

						// check for 0/360 crossing and adjust the range
						pick.z = fixAngle(pick.z);
						return pick.z;
					} else {
						pick.z = -1.9999999867631625E37;
						return pick.z;

					}
				}
			} else // BL points are no data
			{
				if (TR.z > -1E37f) // TR valid
				{
					if (BR.z > -1E37f) // BR valid
					{
						// bottom is linear
						dYRatio = (pick.y - BL.y) / (TL.y - BL.y);
						dVR = BR.z + dYRatio * (TR.z - BR.z);

						// the top right point is oposite to the null node
						// check to see that we are on the null side of it
						dXDiag = BL.x + (1 - dYRatio) * (BR.x - BL.x);
						if (pick.x >= dXDiag) {
							// interpolate to it
							dVDiag = BR.z + dYRatio * (TL.z - BR.z);
							if ((pick.x - dXDiag) != 0) {
								pick.z = dVDiag
										+ ((pick.x - dXDiag) / (BR.x - dXDiag) * (dVR - dVDiag));
							} else {
								pick.z = dVDiag;
							}

							// check for 0/360 crossing and adjust the range
							pick.z = fixAngle(pick.z);
							return pick.z;
						} else {
							pick.z = -1.9999999867631625E37;
							return pick.z;
						}
					}
				}
			}
		} else {
			// is BL valid?
			if (BL.z > -1E37f) {
				if (TR.z > -1E37f) // TR valid
				{
					if (BR.z > -1E37f) // BR valid
					{
						// bottom is linear
						dYRatio = (pick.y - BL.y) / (TL.y - BL.y);
						dVR = BR.z + dYRatio * (TR.z - BR.z);

						// the top right point is oposite to the null node
						// check to see that we are on the null side of it
						dXDiag = BL.x + dYRatio * (BR.x - BL.x);
						if (pick.x >= dXDiag) {
							// interpolate to it
							dVDiag = BL.z + dYRatio * (TR.z - BL.z);
							if ((pick.x - dXDiag) != 0) {
								pick.z = dVDiag
										+ ((pick.x - dXDiag) / (BR.x - dXDiag) * (dVR - dVDiag));
							} else {
								pick.z = dVDiag;
							}

							// check for 0/360 crossing and adjust the range
							pick.z = fixAngle(pick.z);
							return pick.z;
						} else {
							pick.z = -1.9999999867631625E37;
							return pick.z;
						}
					}
				}
			}
		}

		// not enough valid nodes to interpolate
		pick.z = -1.9999999867631625E37;
		return pick.z;
	}

	// keep the angle within a 360 degree range
	double fixAngle(double angle) {

		// A single wrap brings results of the interpolation back into range: 365 becomes 5 and -10
		// becomes 350, while exactly 360 is kept.
		if (angle > 360)
			angle -= 360;
		else if (angle < 0)
			angle += 360;

		return angle;
	}

	// Interpolates a value at pick; supports grids that contain no-data holes
	short getPnt(Pnt3D pick, Pnt3D TL, Pnt3D TR, Pnt3D BL, Pnt3D BR) {
		// Bilinear interpolation when all four corners are valid. With exactly three valid, the
		// cell splits into triangles along the diagonal away from the missing corner: the point is
		// interpolated inside the valid triangle, or takes the nearest node otherwise. With two or
		// fewer valid, the nearest node is used; the result goes into pick.z and 0 is returned.
		double dVL, dVR; // left, right value interpolated vertically
		double dYRatio; // proportion of distance
		double dXDiag; // X position of NIP diag
		double dVDiag; // Value at nearest node

		// see if we need to do the whole...
		if ((TL.z > -1E37f) && (BL.z > -1E37f) && (TR.z > -1E37f)
				&& (BR.z > -1E37f)) {
			// For example, BL (0, 0) = 10, BR (10, 0) = 20, TL (0, 10) = 30, TR (10, 10) = 40 and
			// pick (5, 5): yRatio 0.5, left 20, right 30, result 25.
			dYRatio = (pick.y - BL.y) / (TL.y - BL.y);
			dVL = BL.z + dYRatio * (TL.z - BL.z);
			dVR = BR.z + dYRatio * (TR.z - BR.z);
			pick.z = dVL + ((pick.x - BL.x) / (BR.x - BL.x) * (dVR - dVL));
			return (short) 0;
		}

		// see how many values are not no-data...
		int numofNonNull = 0;
		// Each corner holding a value above -1E37 counts as valid.
		if (TL.z > -1E37f)
			++numofNonNull;
		if (TR.z > -1E37f)
			++numofNonNull;
		if (BR.z > -1E37f)
			++numofNonNull;
		if (BL.z > -1E37f)
			++numofNonNull;
		// All four corners are counted.
		if (numofNonNull > 2) { // only do if we have at least 3 non-null
			// Take the point in top right or bottom left tri
			if (TL.z > -1E37f) // top left value valid
			{
				if (BL.z > -1E37f) // bottom left valid
				{
					// left side will be linear here
					dYRatio = (pick.y - BL.y) / (TL.y - BL.y);
					dVL = BL.z + dYRatio * (TL.z - BL.z);
					if (TR.z > -1E37f) // top right point (NIP?)
					{
						// dXDiag is the x of the BL-TR diagonal at the point's height; points at
						// or left of it interpolate between the left edge value dVL and the
						// diagonal value dVDiag.
						dXDiag = BL.x + dYRatio * (BR.x - BL.x);
						if (pick.x <= dXDiag) {
							dVDiag = BL.z + dYRatio * (TR.z - BL.z);
							if ((pick.x - dXDiag) != 0)
								pick.z = dVL + ((pick.x - BL.x)
										/ (dXDiag - BL.x) * (dVDiag - dVL));
							else
								pick.z = dVDiag;
						} else {
							// all bets off; find nearest node
							findNearestNode(pick, TL, TR, BL, BR);
						}
						return (short) 0;
					} else if (BR.z > -1E37f) // bottom right (NIP?)
					{
						dXDiag = BL.x + (1 - dYRatio) * (BR.x - BL.x);
						if (pick.x <= dXDiag) {
							dVDiag = BR.z + dYRatio * (TL.z - BR.z);
							if ((pick.x - dXDiag) != 0)
								pick.z = dVL + ((pick.x - BL.x)
										/ (dXDiag - BL.x) * (dVDiag - dVL));
							else
								pick.z = dVDiag;
						} else
							findNearestNode(pick, TL, TR, BL, BR);
						return (short) 0;
					}
				} else // BL points are no data
				{
					if (TR.z > -1E37f) // TR valid
					{
						if (BR.z > -1E37f) // BR valid
						{
							// bottom is linear
							dYRatio = (pick.y - BL.y) / (TL.y - BL.y);
							dVR = BR.z + dYRatio * (TR.z - BR.z);

							// the top right point is oposite to the null node -
							// check to see that we are on the
							// non-null side of it
							dXDiag = BL.x + (1 - dYRatio) * (BR.x - BL.x);
							if (pick.x >= dXDiag) {
								// interpolate to it
								dVDiag = BR.z + dYRatio * (TL.z - BR.z);
								if ((pick.x - dXDiag) != 0) {
									pick.z = dVDiag
											+ ((pick.x - dXDiag) / (BR.x - dXDiag) * (dVR - dVDiag));
								} else {
									pick.z = dVDiag;
								}
								return (short) 0;
							} else {
								findNearestNode(pick, TL, TR, BL, BR);
								return (short) 0;
							}
						}
					}
				}
			} else {
				if (BL.z > -1E37f) // BL valid
				{
					if (TR.z > -1E37f) // TR valid
					{
						if (BR.z > -1E37f) // BR valid
						{
							// bottom is linear
							dYRatio = (pick.y - BL.y) / (TL.y - BL.y);
							dVR = BR.z + dYRatio * (TR.z - BR.z);

							// the top right point is oposite to the null node
							// check to see that we are on the null side of it
							dXDiag = BL.x + dYRatio * (BR.x - BL.x);
							if (pick.x >= dXDiag) {
								// interpolate to it
								dVDiag = BL.z + dYRatio * (TR.z - BL.z);
								if ((pick.x - dXDiag) != 0) {
									pick.z = dVDiag
											+ ((pick.x - dXDiag) / (BR.x - dXDiag) * (dVR - dVDiag));
								} else {
									pick.z = dVDiag;
								}
								return (short) 0;
							} else { // z runs right to left on this one ...
								findNearestNode(pick, TL, TR, BL, BR);
								return (short) 0;
							}
						}
					}
				}
			}
			// no interpolation possible
			pick.z = 0.0;
			return 1;
		} else { // if number of non-null is 2 or 1 or 0 then
			// The nearest node can itself be no data, in which case pick.z is the no-data value.
			findNearestNode(pick, TL, TR, BL, BR);
			return (short) 0;
		}
	}

	// Sets pick.z to the value of the corner node nearest to pick
	void findNearestNode(Pnt3D pick, Pnt3D TL, Pnt3D TR, Pnt3D BL, Pnt3D BR) {
		// Picks the corner with the smallest squared distance. An exact tie between TL and TR
		// picks TR, while BL and BR replace the current choice only when strictly closer.
		double dDelX, dDelY; // Delta pos of point and node
		double dDistTLsq, dDistTRsq, dDistBLsq, dDistBRsq;
		double dDistMinsq;

		// Using squared distances avoids the sqrt calls
		dDelX = pick.x - TL.x;
		dDelY = pick.y - TL.y;
		dDistTLsq = dDelX * dDelX + dDelY * dDelY;

		dDelX = pick.x - TR.x;
		dDelY = pick.y - TR.y;
		dDistTRsq = dDelX * dDelX + dDelY * dDelY;

		if (dDistTLsq < dDistTRsq) {
			dDistMinsq = dDistTLsq;
			pick.z = TL.z;
		} else {
			dDistMinsq = dDistTRsq;
			pick.z = TR.z;
		}

		dDelX = pick.x - BL.x;
		dDelY = pick.y - BL.y;
		dDistBLsq = dDelX * dDelX + dDelY * dDelY;
		if (dDistBLsq < dDistMinsq) {
			dDistMinsq = dDistBLsq;
			pick.z = BL.z;
		}

		dDelX = pick.x - BR.x;
		dDelY = pick.y - BR.y;
		dDistBRsq = dDelX * dDelX + dDelY * dDelY;
		if (dDistBRsq < dDistMinsq) {
			pick.z = BR.z;
		}
	}

	// Reads the dictionary entries stored after the grid cells
	DictionaryEntry[] GetDictionaries() throws GridException, IOException

	{
		// Reads the dictionary of a classified grid from just after the cells, using the entry
		// layout setGridColorClassifications writes; the cell size in bytes follows from the type
		// code.
		if (!m_isOpened)
			throw new GridException("getDictionaries: grid not opened");

		int step = 1;
		if (this.isNumeric())
			throw new GridException("getDictionaries: Invalid Grid Format");

		if (this.m_valueType == 0 || this.m_valueType == 0x10)
			step = 2;

		else if (m_valueType == 0x02 || m_valueType == 0x12)
			step = 1;

		else
			throw new GridException("getDictionaries: Wrong Data Type");

		bfin = new BufferedInputStream(new FileInputStream(m_gridFile));
		// For example, 100 x 50 byte cells put the dictionary at 1024 + 5000 = 6024, starting with
		// its 16-bit entry count.
		bfin.skip(1024 + m_cols * m_rows * step);

		// Get the dictionary entry number
		DictionaryEntry[] dict = new DictionaryEntry[ReadLittleEndianUShort()];

		int order;
		Color rgb;
		String value;
		for (int i = 0; i < dict.length; i++) {

			// Per entry: 16-bit code, one skipped byte, red, green and blue, one more skipped
			// byte, then the value.
			order = ReadLittleEndianUShort();
			bfin.skip(1);
			rgb = new Color(bfin.read(), bfin.read(), bfin.read());
			bfin.skip(1);
			// Without bit 0x10 the value is text, a 16-bit length followed by one byte per
			// character; with it, an 8-byte little-endian double.
			if (((int) m_valueType & 0x10) == 0) {
				value = "";
				int length = ReadLittleEndianUShort();
				for (int j = 0; j < length; j++) {
					value += (char) bfin.read();
				}
				dict[i] = new DictionaryEntry(order, rgb, value);
			} else

			{
				dict[i] = new DictionaryEntry(order, rgb, Double
						.longBitsToDouble(ReadLittleEndianLong()));
			}
		}

		bfin.close();
		return dict;
	}

	/**
	 * Writes the .tab text: header lines, the grid file name, three control points tying pixel
	 * corners to map coordinates, the coordinate system and its units, and a metadata block with
	 * the grid kind and any DBJParams chunks.
	 */
	private void WriteGridTable(String tableName) throws IOException {
		if (readOnly) {
			throw new IOException("WriteGridTable: grid is read only.");
		}
		PrintWriter pw = new PrintWriter(new FileWriter(tableName));
		double Xmin = m_extent.xmin;
		double Xmax = m_extent.xmax;
		double Ymin = m_extent.ymin;
		double Ymax = m_extent.ymax;
		int gridWidth = m_cols;
		int gridLength = m_rows;

		// first write the header
		pw.print("!table\n");
		pw.print("!Version 300\n");
		pw.print("!charset WindowsLatin1\n");
		pw.print("\n");
		pw.print("Definition Table\n");

		File file = new File(m_gridFile);
		// Only the file name is written, so the grid file must stay beside the .tab file, which is
		// where GetGridNameFromTab looks for a relative name.
		pw.print("  File \"" + file.getName() + "\"\n");
		pw.print("  Type \"RASTER\"\n");

		// The control points are offset by half a cell from the cell
		// centers stored in the extent
		double halfCell = (Xmax - Xmin) / (2.0 * (gridWidth - 1));

		// halfCell is half the cell spacing, so the control points lie on the outer cell edges;
		// for example, xmin 100, ymax 500 and cellSize 10 put pixel (0,0) at (95, 505).
		pw.print("  (" + (Xmin - halfCell) + "," + (Ymax + halfCell)
				+ ") (0,0) " + "Label \"Pt 1\",\n");
		pw.print("  (" + (Xmax - halfCell) + "," + (Ymin + halfCell) + ") ("
				+ (gridWidth - 1) + "," + (gridLength - 1) + ") "
				+ "Label \"Pt 2\",\n");
		pw.print("  (" + (Xmin - halfCell) + "," + (Ymin + halfCell)
				+ ") (0," + (gridLength - 1) + ") " + "Label \"Pt 3\"\n");

		// write the coordinate system
		pw.print(m_coordSys + "\n");

		// UNITS takes the second double-quote-delimited token of the coordinate system; a string
		// with no quote gives "NONE".
		StringTokenizer st = new StringTokenizer(m_coordSys, "\"");
		String s;

		if (st.hasMoreTokens())
			s = st.nextToken();

		if (st.hasMoreTokens())
			s = st.nextToken();

		else
			s = "NONE";

		pw.print("UNITS \"" + s + "\"\n");

		pw.print("\n");

		String type;
		// The kind follows the file extension: .grd is written as Numeric and anything else as
		// Character.
		if (m_gridFile.toLowerCase().endsWith(".grd"))

			type = "Numeric";

		else

			type = "Character";
		pw.print("ReadOnly\n");
		pw.print("begin_metadata\n");
		pw.print("\"\\Vm\\Grid\" = \"" + type + "\"\n");
		pw.print("\" IsReadOnly\" = \"FALSE\"\n");
		if (m_MetaString != null) // May be null after create
		{
			int len = m_MetaString.length();
			int index = 0;
			int k = 0;

			// Metadata longer than 200 characters is split: 450 characters give DBJParams0 and
			// DBJParams1 with 200 each and DBJParams2 with the last 50. Text of 200 or fewer
			// characters is written as one DBJParams entry.
			for (; len > 200; index += 200, len -= 200, k++) {
				pw.print("\"DBJParams" + k + "\" = \""
						+ m_MetaString.substring(index, index + 200) + "\"\n");
			}

			if (k > 0)
				pw.print("\"DBJParams" + k + "\" = \""
						+ m_MetaString.substring(index, index + len) + "\"\n");

			else
				pw.print("\"DBJParams\" = \"" + m_MetaString + "\"\n");

		}

		pw.print("end_metadata\n");

		pw.flush();

		pw.close();

	}

	/**
	 * Reads the existing window, keeps the old value wherever the new one is no data (at or below
	 * -1e37), and writes the combined window back through setFloats.
	 */
	public void merge(float[] newCells, int arrayCols, int startCol,
			int startRow, int cols, int rows) throws GridException {
		if (!m_isOpened || m_newGrid)

			throw new GridException(
					"merge (Float): grid not opened or not been created");

		if (readOnly) {
			throw new GridException("merge (Float): grid is read only.");
		}

		if (arrayCols < cols) {
			throw new GridException("merge (Float): arrayCols < cols");
		}
		if (!isCellTypeFloat() && !isCellTypeFloatAsShort()) {
			throw new GridException("merge (Float): grid cell is not float");
		}

		// orgCells has the same length and layout as newCells, so Adjust can pair the two element
		// by element.
		float[] orgCells = new float[newCells.length];
		getFloats(orgCells, arrayCols, startCol, startRow, cols, rows);

		// Adjust covers the whole array, including any padding between arrayCols and cols.
		Adjust(newCells, orgCells);

		orgCells = null;

		setFloats(newCells, arrayCols, startCol, startRow, cols, rows);
	}

	/**
	 * Zero counts as no data here, matching the 0 code of float-as-short cells.
	 */
	public void merge(int[] newCells, int arrayCols, int startCol,
			int startRow, int cols, int rows) throws GridException {
		if (!m_isOpened || (m_newGrid))
			throw new GridException(
					"merge (UShort): grid not opened or not been created");
		if (readOnly) {
			throw new GridException("merge (UShort): grid is read only.");
		}

		if (arrayCols < cols) {
			throw new GridException("merge (UShort): arrayCols < cols");
		}
		if (!isCellTypeShort() && !isCellTypeFloatAsShort()) {
			throw new GridException(
					"merge (UShort): grid cell is not Short or FloatAsShort");
		}

		int[] orgCells = new int[newCells.length];
		getUShorts(orgCells, arrayCols, startCol, startRow, cols, rows);
		Adjust(newCells, orgCells);
		orgCells = null;

		setUShorts(newCells, arrayCols, startCol, startRow, cols, rows);
	}

	public void merge(short[] newCells, int arrayCols, int startCol,
			int startRow, int cols, int rows) throws GridException {
		if (!m_isOpened || (m_newGrid))

			throw new GridException(
					"merge (Short): grid not opened or not been created");
		if (readOnly) {
			throw new GridException("merge (Short): grid is read only.");
		}

		if (arrayCols < cols) {
			throw new GridException("merge (Short): arrayCols < cols");
		}
		if (!isCellTypeShort()) {
			throw new GridException("merge (Short): grid cell is not short");
		}

		short[] orgCells = new short[newCells.length];
		getShorts(orgCells, arrayCols, startCol, startRow, cols, rows);

		Adjust(newCells, orgCells);
		orgCells = null;

		setShorts(newCells, arrayCols, startCol, startRow, cols, rows);
	}

	public void merge(byte[] newCells, int arrayCols, int startCol,
			int startRow, int cols, int rows) throws GridException {
		if (!m_isOpened || m_newGrid)

			throw new GridException(
					"merge (byte): grid not opened or not been created");

		if (readOnly) {
			throw new GridException("merge (byte): grid is read only.");
		}

		if (arrayCols < cols) {
			throw new GridException("merge (byte): arrayCols < cols");
		}
		if (!isCellTypeByte()) {
			throw new GridException("merge (byte): grid cell is not byte");
		}

		byte[] orgCells = new byte[newCells.length];
		getBytes(orgCells, arrayCols, startCol, startRow, cols, rows);
		Adjust(newCells, orgCells);
		orgCells = null;
		setBytes(newCells, arrayCols, startCol, startRow, cols, rows);

	}

	/**
	 * Fills gaps in newData in place: any element at or below -1e37 takes the element at the same
	 * index in orgData.
	 */
	private void Adjust(float newData[], float orgData[]) {
		for (int i = 0; i < newData.length; i++) {
			if (newData[i] <= -1e+37f)
				newData[i] = orgData[i];

		}

	}

	/**
	 * Zero marks a gap in the integer overloads; orgData must be at least as long as newData.
	 */
	private void Adjust(int newData[], int orgData[]) {
		for (int i = 0; i < newData.length; i++) {
			if (newData[i] == 0)
				newData[i] = orgData[i];

		}

	}

	private void Adjust(short newData[], short orgData[]) {
		for (int i = 0; i < newData.length; i++) {
			if (newData[i] == 0)
				newData[i] = orgData[i];

		}

	}

	private void Adjust(byte newData[], byte orgData[]) {
		for (int i = 0; i < newData.length; i++) {
			if (newData[i] == 0)
				newData[i] = orgData[i];

		}

	}

	private void InitiateBuffer() {
		// Turns the byte budget into a row count clamped to 1..m_rows; for example, 1000 columns
		// give 262 rows, and a 100-row grid with 1000 columns caches only 100.
		buffer_depth = (int) (((double) Max_BufferSize) / m_cols);
		buffer_depth = (buffer_depth < 1) ? 1 : buffer_depth;
		if (m_rows < buffer_depth)
			buffer_depth = m_rows;

		int k = 2;
		if (isCellTypeByte())
			k = 1;
		else if (isCellTypeFloat())
			k = 4;

		// Sized for a full cache load, so UpdateBuffer never reads past the array.
		internal_buffer = new byte[m_cols * buffer_depth * k];

		begin_row_index = 0;
		end_row_index = -1;
	}

	private void UpdateBuffer(int startRow) throws IOException {

		// Loads buffer_depth rows starting at startRow, clamped to the last row; for example, 300
		// rows with a depth of 262 and startRow 262 load rows 262..299.
		begin_row_index = startRow;
		end_row_index = startRow + buffer_depth - 1;
		end_row_index = (end_row_index < m_rows) ? end_row_index : m_rows - 1;

		int k = 2;
		if (isCellTypeByte())
			k = 1;
		else if (isCellTypeFloat())
			k = 4;

		bfin = new BufferedInputStream(new FileInputStream(m_gridFile));
		// Each refill opens a new stream and skips to 1024 + startRow * m_cols * k.
		bfin.skip(1024 + begin_row_index * m_cols * k);
		bfin.read(internal_buffer, 0, (end_row_index - begin_row_index + 1)
				* m_cols * k);
		bfin.close();

	}

	private boolean NeedUpdateBuffer(int startRow) {
		// Any row outside the cached range triggers a reload; the -1 end index set by the writers
		// makes every row miss.
		if (startRow <= end_row_index && startRow >= begin_row_index)
			return false;
		else
			return true;

	}

}

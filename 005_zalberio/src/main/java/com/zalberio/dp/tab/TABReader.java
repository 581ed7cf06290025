package com.zalberio.dp.tab;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.dat.ColumnInfo;
import com.zalberio.graphics.RasterRendition;
import com.zalberio.mapj.MetadataParser;
import com.zalberio.tab.TABException;
import com.zalberio.util.TokenReader;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/** class TABReader
 *  Reads a .tab map definition file contents
 */
public class TABReader
{

	public static final int DB_TYPE_UNKNOWN = 0;
	public static final int DB_TYPE_NATIVE = 1;
	public static final int DB_TYPE_DBF = 2;

	/** values of tab type */
	public static final int TAB_TYPE_SIMPLE = 1;
	public static final int TAB_TYPE_VIEW = 2;
	public static final int TAB_TYPE_SEAMED = 3;
	public static final int TAB_TYPE_RASTER = 4;
	public static final int TAB_TYPE_GRID = 5;

	/** Known raster style keys */
	public static final int RASTER_STYLE_BRIGHTNESS = 1;
	public static final int RASTER_STYLE_CONTRAST = 2;
	public static final int RASTER_STYLE_GRAYSCALE = 3;
	public static final int RASTER_STYLE_TRANSPARENCY_TOGGLE = 4;
	public static final int RASTER_STYLE_TRANSPARENCY_INDEX = 5;
	public static final int RASTER_STYLE_GRID = 6;
	public static final int RASTER_STYLE_TRANSPARENCY_BGR = 7;
	public static final int RASTER_STYLE_TRANSLUCENCY = 8;

	protected String		m_nameFile;				// Name of TAB file (including path)
	protected String		m_name;					// Internal name (if SIMPLE)
	protected String		m_name1;				// Name of subordinate 1 (if VIEW)
	protected String		m_name2;				// Name of subordinate 2 (if VIEW)
	protected String		m_File;					// Subordinate file name
	protected String		m_Description;			// User description
	protected int			m_version;				// Version number
	protected CharSet 		m_charSet;
	protected boolean		m_bIsValid;				// flag indicating the following values are valid
	protected ColumnInfo[]	m_columnInfos;
	protected int			m_dbType;				// type of database
	protected int			m_tabType;				// type of tab
	protected CoordSys		m_csys;					// coordinate system for raster imagery;
	protected RasterRendition m_rasterRendition;	// information on raster rendition

	private static final String BEGIN_METADATA_TAG = "begin_metadata";
	private static final int BEGIN_METADATA_TAG_LENGTH = BEGIN_METADATA_TAG.length();

	private double[] m_mapRegistrationPoints;
	private double[] m_rasterRegistrationPoints;
	private int m_numberOfRegistrationPoints = 0;

// Implementation
/**
 * constructor
 * @param strFilename is the full or relative name of the file
 * @throws IOException
 * @throws TABException
 */
	public TABReader(String strFilename) throws IOException, TABException
	{
		m_charSet = CharSet.windowsLatin1;
		m_nameFile = strFilename;
		m_bIsValid = false;
		m_dbType = DB_TYPE_NATIVE;
		m_tabType = TAB_TYPE_SIMPLE;
		m_rasterRendition = RasterRendition.getDefaultRendition();

		File file = new File(m_nameFile);
		m_name = file.getName();
		// Drops the last four characters, assumed to be a ".tab" extension; a name shorter than
		// four characters throws here, before parsing starts.
		m_name = m_name.substring(0, m_name.length() - 4);

		try {
			// TABExceptions pass through unchanged; any other failure, including runtime errors
			// from number parsing, is wrapped so callers only see TABException or IOException.
			parse();
		}
		catch(TABException e) {
			throw e;
		}
		catch (Throwable e) {
			throw new TABException("Error reading " + m_nameFile, e);
		}


		// Set only after parse() returns, so a reader that threw during construction is never seen
		// as valid.
		m_bIsValid = true;
	}

	public String getFile()
	{
		return m_File;
	}

	public String getName()
	{
		return m_name;
	}

	public String getName1()
	{
		return m_name1;
	}

	public String getName2()
	{
		return m_name2;
	}

	public String getTabFilename()
	{
		return m_nameFile;
	}
	public String getJoinColumnName()
	{
		return "MI_RefNum";
	}

	public int getVersion()
	{
		return m_version;
	}

	public CharSet getCharSet()
	{
		return m_charSet;
	}

	public boolean IsValid()
	{
		return m_bIsValid;
	}
	public ColumnInfo[] getColumnInfos()
	{
		return m_columnInfos;
	}

	public int getDBType()
	{
		return m_dbType;
	}

	public int getType()
	{
		return m_tabType;
	}
	public CoordSys getRasterCsys()
	{
		return m_csys;
	}
	public RasterRendition getRasterRendition()
	{
		return m_rasterRendition;
	}

// Internal methods

	protected void parse() throws IOException, TABException, Exception
	{
		TokenReader st;
		String strLine, strSeamedFlag;

		// Always use windowsLatin1 to do the initial reading to discover the charset of the .tab file.
		CharSet charSet = CharSet.windowsLatin1;
		FileInputStream fis = new FileInputStream(m_nameFile);
		BufferedReader reader = new BufferedReader(new InputStreamReader(fis, charSet.getEncoding()));
		try
		{
			// line 1 should be "!table"
			strLine = reader.readLine();
			if (strLine == null || !strLine.toLowerCase().startsWith("!table"))
				throw new TABException("Error reading " + m_nameFile + ": missing !table line");

			// line 2 should be "!version xxx"
			strLine = reader.readLine();
			if (strLine == null || !strLine.toLowerCase().startsWith("!version"))
				throw new TABException("Error reading " + m_nameFile + ": missing !version line");
			// Everything after the 8 characters of "!version" is the number; a non-numeric value
			// throws NumberFormatException, which the constructor wraps.
			m_version = Integer.parseInt(strLine.substring(8).trim());

			// line there after may be "!charset XXXX"
			reader.mark(256);
			strLine = reader.readLine();
			if (strLine != null && strLine.toLowerCase().startsWith("!charset")) {
				// Charset line found
				CharSet fileCharSet = new CharSet(strLine.substring(8).trim());
				if (!fileCharSet.equals(CharSet.windowsLatin1)) {
					// file  charset is not windowsLatin1, so re-open the reader using the charset
					reader.close();
					// Reopening starts again at line 1, so the Tokenizer below sees the !table,
					// !version and !charset lines again rather than the clauses after them.
					fis = new FileInputStream(m_nameFile);
					reader = new BufferedReader(new InputStreamReader(fis, fileCharSet.getEncoding()));
				}
			} else {
				// Charset line not found. Revert back to old position and continue.
				reader.reset();
			}

			st = new TokenReader(reader);

			// A file starting with "Open" is a view over two other tables; no Description, File or
			// Type clause is read for it.
			if (st.looktok("Open")) {
				m_tabType = TAB_TYPE_VIEW;
				parseView(st);
			}
			else {
				if (st.looktok("Definition")) {
					st.gettok();
					st.matchtok("Table");
				}
				else if (m_version >= 300) {
					// a missing Definition clause is accepted
				}

				if (st.looktok("description")) {
					st.gettok();
					// Token kind 15 is the one the clause comments call TK_WORD; the rest of the
					// physical line is then taken as the description text.
					if (st.looktok(15)) {
						m_Description = st.readLine();
						if (m_Description == null)
							throw new TABException("Error reading DESCRIPTION clause: Unexpected end of file.");
						m_Description = m_Description.trim();
						st.gettok();
					}
					else
						m_Description = st.matchstring();
				}

				if (st.looktok("file")) {
					st.gettok();
					// could be a TK_WORD or TK_QSTRING
					if( st.looktok(15))
						st.gettok();
					m_File = st.matchstring();
				}

				// With version 300 or later and no type or format clause, no columns are parsed
				// and m_columnInfos stays null.
				if (st.looktok("type") || st.looktok("format")) {
					st.gettok();
					// could be a TK_WORD or TK_QSTRING
					if (st.looktok(15))
						st.gettok();
					String strTypeOfFile = st.matchstring();
					if (strTypeOfFile.equalsIgnoreCase("native") || strTypeOfFile.equalsIgnoreCase("dbf")) {
						if (strTypeOfFile.equalsIgnoreCase("dbf"))
							m_dbType = DB_TYPE_DBF;
						else
							m_dbType = DB_TYPE_NATIVE;
						if (st.looktok("charset")) {
							st.gettok();
							// This charset only replaces the reported charset; the reader keeps
							// the encoding chosen from the !charset line.
							m_charSet = new CharSet(st.matchstring());

						}
						parseColumns(st);
					}
					else if (strTypeOfFile.equalsIgnoreCase("raster")) {
						m_tabType = TAB_TYPE_RASTER;
						parseRaster(st);
					}
					else
						throw new TABException("Error reading " + m_nameFile + ": unsupported format: " + strTypeOfFile);
				}
				else if (m_version < 300) {
					parseColumns(st);
				}
			}

			// Parsing for METADATA which is at the end of the file, after the column definitions.
			try {
				// Read Metadata and check for seameds. The token reader reads one token ahead, so
				// the begin_metadata line may already be its current token.
				while (!st.looktok(BEGIN_METADATA_TAG) && reader.ready()) {
					strLine = reader.readLine();
					if ((strLine != null) &&
						strLine.regionMatches(true, 0, BEGIN_METADATA_TAG, 0, BEGIN_METADATA_TAG_LENGTH)) {
						break;
					}
				}

				String[] keyValuePair = new String[2];
				// Only an ISSEAMLESS key whose value is TRUE in any case changes the type; the
				// search stops at the first match.
				while (reader.ready()) {
					strLine = reader.readLine();
					if (strLine != null) {
						if (MetadataParser.parseKeyValuePair("\"", strLine, keyValuePair) == 0) {
							if (keyValuePair[0].equals("ISSEAMLESS")) {
								strSeamedFlag = keyValuePair[1];
								if(strSeamedFlag.equalsIgnoreCase("TRUE")) {
									m_tabType = TAB_TYPE_SEAMED;
									break;
								}
							}
						}
					}
				}
			}
			finally {
				// Closing here and again in the outer finally is relied on to be harmless for a
				// BufferedReader.
				reader.close();
			}
		}
		finally {
			// It is safe to call close more than once.
			reader.close();
		}
	}

	protected void parseView(TokenReader st) throws TABException, IOException, Exception
	{
		// Warning:  this routine is fairly forgiving.  It is possible to get
		// it to do undesired things by putting objects out of order in the file.

		st.matchtok("open");
		st.matchtok("table");
		// The first opened table is stored as name 2 and the second as name 1.
		m_name2 = st.matchstring();
		st.matchtok("hide");

		st.matchtok("open");
		st.matchtok("table");
		m_name1 = st.matchstring();
		st.matchtok("hide");

		st.matchtok("create");
		st.matchtok("view");
		m_name = st.matchstring();
	}

	protected void parseColumns(TokenReader st) throws TABException, IOException, Exception
	{
		// Warning: this routine is fairly forgiving.  It is possible to get
		// it to do undesired things by putting objects out of order in the file.

		st.matchtok("fields");

		// could be a TK_WORD or TK_QSTRING
		if (st.looktok(15))
		{
			st.gettok();
		}
		// The field count sizes the array; each field must follow in order, and running out of
		// tokens early throws from the Tokenizer.
		int n = (int)st.matchnum();
		m_columnInfos = new ColumnInfo[n];
		for (int i = 0; i < n; ++i)
		{
			String strColumnName = st.matchstring();
			String strType = st.matchstring();
			int iType = 0;
			int iWidth = 0;
			int iDecimals = 0;
			int iIndex = 0;
			if (strType.equalsIgnoreCase("char") || strType.equalsIgnoreCase("decimal"))
			{
				// 'C' is replaced by 'N' for decimal columns, which also read a decimal count
				// after the comma; both read a width inside the parentheses.
				iType = 'C';
				st.matchtok(TokenReader.TOK_LEFTPAREN);
				iWidth = (int)st.matchnum();
				if (strType.equalsIgnoreCase("decimal"))
				{
					iType = 'N';
					st.matchtok(TokenReader.TOK_COMMA);
					iDecimals = (int)st.matchnum();
				}
				st.matchtok(TokenReader.TOK_RIGHTPAREN);
			}
			else if(strType.equalsIgnoreCase("integer"))
			{
				iType = 'I';
				iWidth = 4;
			}
			else if(strType.equalsIgnoreCase("smallint"))
			{
				iType = 'S';
				iWidth = 2;
			}
			else if(strType.equalsIgnoreCase("float"))
			{
				iType = 'F';
				iWidth = 8;
			}
			else if(strType.equalsIgnoreCase("time"))
			{
				iType = 'G';
				iWidth = 4;
			}
			else if(strType.equalsIgnoreCase("datetime"))
			{
				iType = 'E';
				iWidth = 8;
			}
			else if(strType.equalsIgnoreCase("date"))
			{
				// a .dat file holds a date in 4 bytes, a .dbf file as 8 characters (YYYYMMDD)
				iType = 'D';
				iWidth = m_dbType == DB_TYPE_DBF ? 8 : 4;
			}
			else if(strType.equalsIgnoreCase("logical"))
			{
				iType = 'L';
				// An unrecognised type name leaves type 0 and width 0 rather than failing.
				iWidth = 1;
			}
			if(st.looktok("index"))
			{
				st.gettok();
				iIndex = (int)st.matchnum();
			}
			if(st.looktok("autokey") || st.looktok("readonly"))
			{
				st.gettok();
			}
			// A semicolon is skipped if present after each field.
			if(st.looktok(TokenReader.TOK_SEMICOLON))
			{
				st.gettok();
			}
			m_columnInfos[i] = new ColumnInfo(strColumnName, iType, iWidth, iDecimals, iIndex);
		}
	}

	protected void parseRaster(TokenReader st) throws TABException, IOException, Exception
	{
		double	coord;

		// parse coordinate systems, reference points, and label points
		m_mapRegistrationPoints = new double[2*100];
		m_rasterRegistrationPoints = new double[2*100];
		String[] label = new String[100];

		do{
			st.matchtok(TokenReader.TOK_LEFTPAREN);
			coord = st.matchnum();
			m_mapRegistrationPoints[2 * m_numberOfRegistrationPoints] = coord;
			st.matchtok(TokenReader.TOK_COMMA);
			coord = st.matchnum();
			m_mapRegistrationPoints[2 * m_numberOfRegistrationPoints + 1] = coord;
			st.matchtok(TokenReader.TOK_RIGHTPAREN);

			st.matchtok(TokenReader.TOK_LEFTPAREN);
			coord = st.matchnum();
			m_rasterRegistrationPoints[2*m_numberOfRegistrationPoints] = coord;
			st.matchtok(TokenReader.TOK_COMMA);
			coord = st.matchnum();
			m_rasterRegistrationPoints[2*m_numberOfRegistrationPoints + 1] = coord;
			st.matchtok(TokenReader.TOK_RIGHTPAREN);
			if(st.looktok("label")) {
				st.gettok();
				label[m_numberOfRegistrationPoints] = st.matchstring();
			}
			else {
				// Unlabelled points get one-based names, so the third point becomes "Pt 3".
				label[m_numberOfRegistrationPoints] = new String("Pt "+(m_numberOfRegistrationPoints+1));
			}
			m_numberOfRegistrationPoints ++;
			// points are separated by a comma
			if (!st.looktok(TokenReader.TOK_COMMA))
				break;
			st.gettok();
		} while (true);

		// The coordinate system clause must come directly after the last registration point.
		// The CoordSys keyword is the token already read; the clause is the rest of its line.
		m_csys = CoordSys.createFromMapBasic(st.readLine());
		st.gettok();
		if(st.looktok("units")) {
			st.gettok();
			String units = st.matchstring();
			// Map points given in degrees are converted in place into the projected system, so the
			// returned array always holds values in m_csys units.
			if(units.equalsIgnoreCase("degree") && m_csys.isProjected())   {
				CoordSys dcs = new CoordSys(m_csys.getGeographicCoordinateSystem());
				// convert from lat lon to projected
				CoordTransform crds = new CoordTransform(dcs, m_csys);
				crds.forward(m_mapRegistrationPoints, m_numberOfRegistrationPoints);
			}
		}
		// Throws if the table had no File clause before the raster type.
		String file = m_File.toLowerCase();
		if (file.endsWith("grc") || file.endsWith("grd"))
			m_tabType = TAB_TYPE_GRID;

		// look for rasterStyle clause
		while(st.looktok("rasterstyle")) {
			st.gettok();
			// Every rasterstyle clause is a key and a value; unknown keys and key 5 are read and
			// ignored.
			int rasterTypeKey = (int) st.matchnum();
			int rasterTypeValue = (int)st.matchnum();
			if(rasterTypeKey == RASTER_STYLE_BRIGHTNESS)
				// set brightness
				m_rasterRendition.setValue(RasterRendition.BRIGHTNESS, rasterTypeValue);
			else if(rasterTypeKey == RASTER_STYLE_CONTRAST)
				// set contrast
				m_rasterRendition.setValue(RasterRendition.CONTRAST, rasterTypeValue);
			else if(rasterTypeKey == RASTER_STYLE_GRAYSCALE)
			{
				// set grayscale
				m_rasterRendition.setValue(RasterRendition.GRAYSCALE, rasterTypeValue == 1);
			}
			else if(rasterTypeKey == RASTER_STYLE_TRANSPARENCY_TOGGLE) {
				// toggle transparency
				m_rasterRendition.setValue(RasterRendition.TRANSPARENCY_TOGGLE, rasterTypeValue == 1);
			}
			else if(rasterTypeKey == RASTER_STYLE_TRANSPARENCY_INDEX)
			{
			}
			else if(rasterTypeKey == RASTER_STYLE_GRID)	{
				if(rasterTypeValue == 1)
					m_tabType = TAB_TYPE_GRID;
			}
			else if(rasterTypeKey == RASTER_STYLE_TRANSPARENCY_BGR)
			{
				// The stored value has red and blue swapped; for example 0x0000FF in the file
				// becomes a pure red transparency colour.
				Color colorFromTab = new Color(rasterTypeValue);
				Color transColor = new Color(colorFromTab.getBlue(), colorFromTab.getGreen(), colorFromTab.getRed());
				m_rasterRendition.setValue(RasterRendition.TRANSPARENCY, transColor.getRGB());
			}
			else if(rasterTypeKey == RASTER_STYLE_TRANSLUCENCY) {
				m_rasterRendition.setValue(RasterRendition.TRANSLUCENCY, rasterTypeValue);
			}
		}
	}
	/**
	 * Returns the mapRegistrationPoints.
	 * @return double[]
	 */
	public double[] getMapRegistrationPoints()
	{
		// The arrays are always 200 long once a raster is parsed; only the first 2 times
		// getNumberOfRegistrationPoints() entries are meaningful, and they are null for non-raster
		// tables.
		return m_mapRegistrationPoints;
	}

	/**
	 * Returns the numberOfRegistrationPoints.
	 * @return int
	 */
	public int getNumberOfRegistrationPoints()
	{
		return m_numberOfRegistrationPoints;
	}

	/**
	 * Returns the rasterRegistrationPoints.
	 * @return double[]
	 */
	public double[] getRasterRegistrationPoints()
	{
		return m_rasterRegistrationPoints;
	}

} // end class TABReader

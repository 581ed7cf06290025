package com.zalberio.tab;

import com.zalberio.coordsys.AffineTransform;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.tab.io.tab.TABFile;
import com.zalberio.util.DoubleRect;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class TABMetaDataImpl
  implements TABMetaData, Cloneable {

    /**
     * Header version used when none is parsed or set.
     */
    private static final int DEFAULT_VERSION = 300;

    private ArrayList m_columns = new ArrayList();
    private TABFile m_tabFile = null;
    private int     m_version = DEFAULT_VERSION;

    /* Type of table. One of the TAB_TYPE_* constants/ */
    private int        m_tabType = TAB_TYPE_SIMPLE;

    /** File type of underlying database. One of the DB_TYPE_* constants. */
    private int        m_dbType  = DB_TYPE_UNKNOWN;

    private boolean    m_readOnly =  false;
    private String     m_description = null;

    private CoordSys   m_coordSys = null;

    private SortedMap  m_metadata = new TreeMap();

    private boolean m_updatable = true;

    /**
     * Windows Latin-1 is the default unless the parse or a setter changes it.
     */
    private CharSet m_charSet = CharSet.windowsLatin1;

    /**************** Raster attributes ************************/
    private String   m_rasterFile = null; 
    private String   m_units = null;
    private double[] m_mapPoints = null;
    private double[] m_scrPoints = null;

    public TABMetaDataImpl(CoordSys coordSys) {
        m_coordSys = coordSys;
    }


    /**
     * For cloning TABMetaDataImpl
     * @param src
     */
    public TABMetaDataImpl(TABMetaDataImpl src) {
        m_version   = src.m_version;
        m_tabType   = src.m_tabType;
        m_dbType    = src.m_dbType;
        m_readOnly  = src.m_readOnly;
        m_description = src.m_description;
        m_charSet = src.m_charSet;
        m_rasterFile = src.m_rasterFile;
        m_units = src.m_units;

        if (src.m_mapPoints != null) {
            m_mapPoints = new double[src.m_mapPoints.length];
            System.arraycopy(src.m_mapPoints, 0, m_mapPoints, 0, src.m_mapPoints.length);
        }

        if (src.m_scrPoints != null) {
            m_scrPoints = new double[src.m_scrPoints.length];
            System.arraycopy(src.m_scrPoints, 0, m_scrPoints, 0, src.m_scrPoints.length);
        }

        // The copy constructor needs a coordinate system and fails fast without one.
        if (src.m_coordSys == null ) {
            throw new NullPointerException("The CoordSys is not defined in the .tab file.");
        }

        try {
            m_coordSys = new CoordSys(
              src.m_coordSys,
              new AffineTransform());
        } catch (Exception e) {
            // Checked failures are wrapped so clone() can stay free of checked exceptions.
            throw new RuntimeException(e);
        }

        m_updatable = src.m_updatable;

        // Columns are copied one by one, so edits to the clone do not affect the source.
        for (int i = 0; i < src.m_columns.size(); i++) {
            ColumnMetaDataImpl cmeta = (ColumnMetaDataImpl)src.m_columns.get(i);
            m_columns.add(new ColumnMetaDataImpl(cmeta));
        }

        Set smetas = src.m_metadata.entrySet();
        Iterator iter = smetas.iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry)iter.next();
            String key = (String)entry.getKey();
            String val = (String)entry.getValue();
            // The clone gets its own String instances for every key and value.
            m_metadata.put(new String(key), new String(val));
        }
    }

    //reads the meta data from the given TAB file
    TABMetaDataImpl(TABFile tab, CoordSys csys) throws IOException, TABException {

        m_tabFile = tab;
        // Header writes are off while parsing, so the setters called during parse do not rewrite
        // the file being read.
        m_updatable = false;
        m_tabFile.parse(this);
        m_updatable = true;
        // The coordinate system is set after parsing, so the csys argument replaces any set during
        // parse.
        m_coordSys = csys;
    }


    /**
     * This copy shares the column objects with ti and does not copy metadata entries, character
     * set or raster settings.
     */
    TABMetaDataImpl(TABMetaData ti, TABFile tab) {

        m_tabFile = tab;
        m_version   = ti.getVersion();
        m_tabType   = ti.getTABType();
        // m_tabFile is set first, but these fields are written directly, so no header write
        // happens while copying.
        m_dbType    = ti.getDBType();
        m_readOnly  = ti.isReadOnly();
        m_coordSys  = ti.getCoordSys();

        for (Iterator iter = ti.getColumnMetaDatas(); iter.hasNext();) {
            ColumnMetaData cmeta = (ColumnMetaData) iter.next();
            m_columns.add(cmeta);
        }
    }

    public Object  clone() {
        return new TABMetaDataImpl(this);
    }

    public String getName() throws Exception {
        return m_tabFile.getFileName();
    }

    public DoubleRect getBounds() throws Exception {
        // not implemented
        return null;
    }

    public boolean hasRaster() throws Exception {
        return (m_tabType == TABMetaData.TAB_TYPE_RASTER);
    }

    public int[] getPrimaryKeyInfo() throws Exception {
        // no primary key implemented
        return null;
    }

    public int getColumnType(int col) throws Exception {
        return ((ColumnMetaData)m_columns.get(col)).getType();
    }

    public String getColumnName(int col) throws Exception {
        return ((ColumnMetaData)m_columns.get(col)).getName();
    }

    /**
     * Get the character set
     * @return CharSet
     */
    public CharSet getCharSet() {
        return m_charSet;
    }

    /**
     * Sets the character set
     * @param charSet CharSet
     */
    public void setCharSet(CharSet charSet) {
        m_charSet = charSet;
    }

    /**
     * Sets the table the meta data was read from
     * @param tab TABFile
     */
    void setTABFile(TABFile tab) {
        m_tabFile = tab;
    }

    /**
     * Write the TAB header
     */
    private void updateTABFile() {

        // Writes happen only when updates are enabled and a file is attached; metadata built in
        // memory is never written.
        if (m_updatable && m_tabFile != null) {
            try {
                m_tabFile.writeHeader(this);
            } catch (Exception e) {
                // Any write error is rethrown unchecked, so setters fail after the field has
                // already changed.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Are updates permitted to the meta data?
     * @param updatable boolean
     */
    void setUpdateable(boolean updatable) {
        m_updatable = updatable;
    }

    /**
     * Get the number of columns in this table.
     * @return int
     */
    public int getColumnCount() {
        return m_columns.size();
    }

    /**
     * Gets the table type
     * @return int
     */
    public int getTABType() {
        return m_tabType;
    }

    /**
     * Sets the table type. Table header is updated.
     * @param tabType int
     */
    public void   setTABType(int tabType) {
        m_tabType = tabType;
        updateTABFile();
    }

    /**
     * Get the type of underlying database for table.
     * @return int
     */
    public int getDBType() {
        return m_dbType;
    }

    /**
     * Sets the type of underlying database for table.
     * @param dbType int
     */
    public void setDBType(int dbType) {
        m_dbType = dbType;
        updateTABFile();
    }

    /**
     * Get the coordinate system of this table.
     * @return CoordSys
     */
    public CoordSys getCoordSys() {
        return m_coordSys;
    }

    /**
     * Sets the coordinate system of this table.
     * @param coordSys CoordSys
     */
    public void setCoordSys(CoordSys coordSys) {
        // Unlike the other setters, this does not write the header.
        m_coordSys = coordSys;
    }

    /**
     * Get the column meta data for the specified column.
     * @param colName String name of column
     * @return ColumnMetaData
     */
    public ColumnMetaData getColumnMetaData(String colName) {
        for (int i = 0; i < m_columns.size(); i++) {
            ColumnMetaData meta = (ColumnMetaData)m_columns.get(i);
            String name = meta.getName();
            // Names match ignoring case; the first match wins.
            if (colName.equalsIgnoreCase(name)) {
                return meta;
            }
        }
        return null;
    }

    /**
     * Get the index of the column with the given name.
     * @param colName
     * @return int
     */
    public int getColumnIndex(String colName) {
        for (int i = 0; i < m_columns.size(); i++) {
            ColumnMetaData meta = (ColumnMetaData)m_columns.get(i);
            String name = meta.getName();
            if (colName.equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;

    }

    /**
     * Gets column meta data for the specified column index.
     * @param colIndex int (0 based)
     * @return ColumnMetaData
     */
    public ColumnMetaData getColumnMetaData(int colIndex) {
        return (ColumnMetaData) m_columns.get(colIndex);
    }

    /**
     * Adds a column. This will only work with native format tables.
     * Table header is updated.
     * @param ci ColumnMetaData
     */
    public void addColumn(ColumnMetaData ci) {
        m_columns.add(ci);
        updateTABFile();
    }

    /**
     * Removes a column. This will only work with native format tables.
     * Table header is updated
     * @param colName String
     */
    public void removeColumn(String colName) {
        int index = getColumnIndex(colName);
        // Removing an unknown name is a no-op, but the header is still written.
        if (index >= 0) {
            m_columns.remove(index);
        }
        updateTABFile();
    }

    /**
     * Updates a column. This will only work with native format tables.
     * Table header is updated
     * @param colName String
     * @param ci ColumnMetaData
     */
    public void updateColumn(String colName, ColumnMetaData ci) {
        int index = getColumnIndex(colName);
        // Assumes the column exists; with -1 from getColumnIndex, remove throws
        // IndexOutOfBoundsException.
        m_columns.remove(index);
        // Inserting at the same index keeps the column order.
        m_columns.add(index, ci);
        updateTABFile();
    }

    /**
     * Checks for a columns existence.
     * @param  colName String name of column
     */
    public boolean containsColumn(String colName) {
        return getColumnMetaData(colName) != null;
    }

    /**
     * Get all ColumnMetaData objects
     */
    public Iterator getColumnMetaDatas() {
        return m_columns.iterator();
    }

    /**
     * Gets the table header version.
     * @return int
     */
    public int getVersion() {
        return m_version;
    }

    /**
     * Sets the table header version. Table header is updated.
     * @param version int
     */
    public void setVersion(int version) {
        m_version = version;
        updateTABFile();
    }

    /**
     * Is the table read only (locked) or writeable (unlocked).
     * @return boolean
     */
    public boolean isReadOnly() {
        return m_readOnly;
    }

    /**
     * Sets the table's lock state. Table header is updated. 
     * @param readOnly boolean
     */
    public void setReadOnly(boolean readOnly) {
        m_readOnly = readOnly;
        updateTABFile();
    }

    /**
     * Add a metadata entry.
     * Table header is updated.
     * @param key  String
     * @param value String
     */
    public void addMetaData(String key, String value) {
        m_metadata.put(key, value);
        updateTABFile();
    }

    /**
     * Add metadata entries
     * Table header is updated.
     * @param meta Map
     */
    public void addMetaDatas(Map meta) {
        // putAll replaces the values of existing keys, and the header is written once for the
        // whole batch.
        m_metadata.putAll(meta);
        updateTABFile();
    }

    /**
     * Gets a metadata value
     * @param key String
     * @return String
     */
    public String getMetaData(String key) {
        return (String) m_metadata.get(key);
    }

    /**
     * Returns an iterator over the metadata keys
     * @return Iterator
     */
    public Iterator getMetaDataKeys() {
        return m_metadata.keySet().iterator();
    }

    /**
     * Set raster file name 
     * @param file String
     */
    public void setRasterFile(String file) {
        // The raster setters store arrays and strings without copying them and do not write the
        // header.
        m_rasterFile = file;
    }

    /**
     * Get raster file name
     * @return String
     */
    public String getRasterFile() {
        return m_rasterFile;
    }

    /**
     * Sets the raster map points for geo-referencing 
     * @param pts
     */
    public void setRasterMapPoints(double[] pts) {
        m_mapPoints = pts;
    }

    /**
     * Get the raster map points
     * @return double[]
     */
    public double[] getRasterMapPoints() {
        return m_mapPoints;
    }

    /**
     * Sets the raster screen points
     * @param pts double[]
     */
    public void setRasterScreenPoints(double[] pts) {
        m_scrPoints = pts;
    }

    /**
     * Get the raster screen points
     * @return double[]
     */
    public double[] getRasterScreenPoints() {
        return m_scrPoints;
    }

    /**
     * Set the units for the raster map points
     * @param units String
     */
    public void setRasterUnits(String units) {
        m_units = units;
    }

    /**
     * Get the units for the raster map points
     * @return String
     */
    public String getRasterUnits() {
        return m_units;
    }    
}

package com.zalberio.tab;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Attribute;
import com.zalberio.tab.io.AttributeDataAccess;
import com.zalberio.tab.io.ObjectDataAccess;
import com.zalberio.tab.io.tab.TABFile;
import com.zalberio.tab.styles.StyleTable;
import com.zalberio.util.DoubleRect;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
The MITable class provides a means of representing all .tab files. It is necessary
to open a table for read only access before querying the table and to open the table
for exclusive read and write access before editting the table. Those opening the table for 
exclusive read and write are assumed to be the only accessor to the table.
**/
public class MITable
{
   /**
      Ensures only one MITable can have a file open for exclusive read and write
   **/
   private static ArrayList m_lockedFiles = new ArrayList();

   /**
    * Adds the file to the static lock list, refusing a second EXCLUSIVE_READ_WRITE opener of the
    * same directory and name. The list holds File objects, so two paths for the same file that are
    * not equal File objects are not seen as the same.
    */
   private final static synchronized void lockFile(File file)
                               throws IllegalAccessException
   {
      if (m_lockedFiles.contains(file))
      {
         throw new IllegalAccessException(file + " has already been opened EXCLUSIVE_READ_WRITE");
      }
      m_lockedFiles.add(file);
   }

   /**
    * Unlike lockFile this is not synchronized, so a removal can run while another thread is inside
    * lockFile. Removing a file that was never locked changes nothing.
    */
   private final static void unlockFile(File file)
   {
      m_lockedFiles.remove(file);
   }

   /**
      The read only flag.
   **/
   public final static int READ_ONLY = 1;
   /**
      Used internally to denote the owner is opened read write.
   **/
   private final static int READ_WRITE = 2;
   /**
      Allow exclusive read and write access.
   **/
   public final static int EXCLUSIVE_READ_WRITE = 3;

   /**
    * Thrown as the IllegalAccessException message by every write path once canWrite() returns
    * false.
    */
   private final static String CANNOT_WRITE_MSG = "Cannot write to file. Either the file has been opened read only or another " +
                                                  "MITable has exclusive read & write privileges.";
   private TABMetaDataImpl m_metadata = null;
   private int m_mode = READ_ONLY;
   private String m_directory = null;
   private String m_name = null;
   /**
    * Name of the column in a seamless table that holds each child table's path. getMetaData
    * replaces it with the first column's name.
    */
   private String m_seamlessColumn = "table";

   private TABFile m_tabAccess = null;
   private AttributeDataAccess m_attrAccess = null;
   private ObjectDataAccess m_objAccess = null;

    /**
      Open an existing MapInfo Table in the given mode.
      <p>
      @param directory The directory that the MapInfo Table exists in.
      @param name The name of the MapInfo Table. You can omit the .tab extension.
      @param mode The mode to open the table in.
      @return The MITable object that represents the MapInfo Table's contents
      @exception FileNotFoundException Thrown if the table cannot be opened from the given directory
      @exception IOException Thrown if there are any problems reading the file
      @exception TABException Thrown if the table cannot be read because no supported by this package
      **/
   public static MITable open(String directory, String name, int mode)
                      throws IOException, FileNotFoundException, IllegalAccessException, TABException
   {
      // The check ignores case, so "Roads.TAB" is kept as it is while "roads" becomes "roads.tab".
      // init strips the extension again before any file is opened.
      if (!name.toLowerCase().endsWith(".tab"))
      {
         name = name + ".tab";
      }

      MITable table = null;
      table = new MITable(directory, name, mode);

      return table;
   }

    /**
      Create a new MapInfo Table in the given mode.
      <p>
      @param directory The directory to create the MapInfo Table in.
      @param name The name of the MapInfo Table. You can omit the .tab extension.
      @param mode The mode to open the table in.
      @param metaData The columns and coordinate system information for the MapInfo Table
      @exception TABException Thrown if the meta data contains no columns
      **/
   public static MITable open(String directory, String name, int mode, TABMetaData metaData)
                      throws IOException, TABException, IllegalAccessException
   {
      if (!name.toLowerCase().endsWith(".tab"))
      {
         name = name + ".tab";
      }
      // The create constructor expects a bare name, so "roads" and "roads.tab" both reach it as
      // "roads".
      name = name.substring(0, name.length() - 4);
      return new MITable(directory, name, mode, metaData);
   }

    /**
      This constructor opens an existing MapInfo Table in the given mode.
      @param directory The directory that the MapInfo Table exists in.
      @param name The name of the MapInfo Table. Note you can omit the .tab extension.
      **/
   private MITable(String directory, String name, int mode)
             throws IOException, FileNotFoundException, TABException, IllegalAccessException
   {
      init(directory, name, mode);
   }

    /**
      This constructor creates a new MapInfo Table and opens it in the given mode.
      @param directory The directory to create the MapInfo Table.
      @param name The name of the MapInfo Table without the .tab extension.
      @param metaData The columns and coordinate system information for the MapInfo Table
      **/
   private MITable(String directory, String name, int mode, TABMetaData metaData)
             throws IOException, TABException, IllegalAccessException
   {
      // A table with no columns is refused before any file is created, so nothing is left on disk.
      if (metaData.getColumnCount() < 1)
      {
         throw new TABException("New tab files must contain at least one column.");
      }

      m_name = name;
      m_directory = directory;
      m_mode = mode;

      // The lock is taken before any file is written, so a lock conflict leaves the files as they
      // are. If the constructor throws after this, the lock is released again below.
      if (mode == MITable.EXCLUSIVE_READ_WRITE)
      {
         lockFile(new File(getDirectory(), getName()));
      }
      boolean created = false;
      try
      {
      // All three access objects are created first, because the index step and the header writes
      // below use them.
      m_tabAccess = new TABFile(directory, name, mode, this, metaData);
      m_attrAccess = new AttributeDataAccess(directory, name, mode, this, metaData);
      m_objAccess = new ObjectDataAccess(directory, name, mode, this, metaData);

      // The metadata is copied, so later changes to the caller's object do not reach this table.
      // The copy is tied to this table's TABFile.
      if (metaData instanceof TABMetaDataImpl)
      {
         m_metadata = new TABMetaDataImpl((TABMetaDataImpl)metaData);
         m_metadata.setTABFile(m_tabAccess);
      }
      else
      {
         m_metadata = new TABMetaDataImpl(metaData, m_tabAccess);
      }
      Iterator iter = metaData.getColumnMetaDatas();
      while (iter.hasNext())
      {
         ColumnMetaData cmeta = (ColumnMetaData)iter.next();
         // Columns are looked up again by name in the copy, so the index is built from this
         // table's own column objects. createIndex throws IllegalAccessException when the mode is
         // READ_ONLY, so a READ_ONLY create fails here whenever a column is indexed.
         if (cmeta.isIndexed())
         {
            ColumnMetaData newcmeta = m_metadata.getColumnMetaData(cmeta.getName());
            createIndex(newcmeta);
         }
      }
      // Headers are written only after the indexes are created, so the written metadata includes
      // them.
      m_tabAccess.writeHeader(m_metadata);
      m_attrAccess.writeHeader(m_metadata);
      m_objAccess.writeHeader(m_metadata);

      created = true;
      }
      finally
      {
         // A constructor that throws never leaves a lock behind.
         if (!created && mode == MITable.EXCLUSIVE_READ_WRITE)
         {
            unlockFile(new File(getDirectory(), getName()));
         }
      }
   }

   /**
    * Fields stay null until init() runs. Only copyTo uses this constructor.
    */
   private MITable ()
   {
      //Blank constructor used in copyTo()
   }

   /**
    * Determine if the table can be written to.
    * @return true if the MITable has EXCLUSIVE_READ_WRITE or READ_WRITE access and is not a raster table, false otherwise
    */
   public boolean canWrite()
   {
      boolean isRaster = false;
      try
      {
         // Type 4 is the raster table type, which is never writable whatever the mode. A failure
         // reading metadata is rethrown unchecked, so callers of canWrite get no checked
         // exception.
         isRaster = this.getMetaData().getTABType() == 4;
      }
      catch (Exception ioe)
      {
         throw new RuntimeException(ioe);
      }
      if (m_mode == READ_ONLY || isRaster) {
         return false;
      } else {
         return true;
      }
   }

      /**
      Determine if the MapInfo Table is mappable.
      **/
   public boolean isMappable()
   {
      return m_objAccess.isMappable();
   }

   public int getMode()
   {
      return m_mode;
   }

   private void init(String directory, String name, int mode)
            throws IOException, TABException, TABException, IllegalAccessException
   {
      m_directory = directory;
      m_name = name;
      m_mode = mode;

      // A name with any case of ".tab" loses its last four characters, so "a.TAB" becomes "a".
      if (m_name.toLowerCase().endsWith(".tab"))
      {
         m_name = name.substring(0, m_name.length() - 4);
      }

      m_tabAccess = new TABFile(m_directory, m_name, m_mode, this);
      m_attrAccess = new AttributeDataAccess(m_directory, m_name, m_mode, this);
      m_objAccess = new ObjectDataAccess(m_directory, m_name, m_mode, this);

      // The lock is taken after the access objects are opened. If the lock fails, those objects
      // stay open and no MITable is returned to dispose them.
      if (mode == MITable.EXCLUSIVE_READ_WRITE)
      {
         lockFile(new File(getDirectory(), getName()));
      }
   }

    /**
      Frees system resources associated with this MITable.
      After calling this function, objects obtained from this MITable
      may no longer be used.
      */
   public void dispose() throws IOException
   {
      TABLog.getLog().debug("Disposing MITable " + getName());
      // Only an EXCLUSIVE_READ_WRITE table holds a lock, so only such a table removes it.
      if (m_mode == EXCLUSIVE_READ_WRITE)
      {
         unlockFile(new File(getDirectory(), getName()));
      }
      // Each part is disposed even if an earlier one fails. Only the last IOException is rethrown,
      // and only after all fields are cleared, so isOpen() is false afterwards either way.
      IOException ioe = null;
      try {
         if (m_tabAccess != null) {
            m_tabAccess.dispose();
         }
      } catch (IOException e) {
         ioe = e;
      }
      try {
         if (m_attrAccess != null) {
            m_attrAccess.dispose();
         }
      } catch (IOException e) {
         ioe = e;
      }
      try {
         if (m_objAccess != null) {
            m_objAccess.dispose();
         }
      } catch (IOException e) {
         ioe = e;
      }
      m_tabAccess = null;
      m_attrAccess = null;
      m_objAccess = null;
      m_metadata = null;
      if (ioe != null) {
         throw ioe;
      }
   }

   public boolean isOpen()
   {
      return (m_tabAccess != null);
   }

   /**
      Delete the MapInfo Table.
      <p>
      @exception IOException if the table cannot be deleted for some reason
      @return true if the table was deleted
      @exception IllegalAccessException if the file cannot be deleted either due to this MITable having been opened READ_ONLY or
                                        there being another MITable in a EXCLUSIVE_READ_WRITE state
      **/
   public boolean delete()
               throws IOException, IllegalAccessException
   {
      if (!canWrite())
      {
         throw new IllegalAccessException(CANNOT_WRITE_MSG);
      }
      // Metadata is dropped first, so any later getMetaData call reads again from what is left on
      // disk.
      m_metadata = null;
      IOException ioe = null;
      // All three deletes are always tried. The result is true only if all succeed, and the last
      // IOException wins over the boolean.
      boolean result = true;
      try {
        result &= m_tabAccess.delete();
      } catch (IOException e) {
        ioe = e;
      }
      try {
        result &= m_attrAccess.delete();
      } catch (IOException e) {
        ioe = e;
      }
      try {
        result &= m_objAccess.delete();
      } catch (IOException e) {
        ioe = e;
      }
      if (ioe != null) {
        throw ioe;
      }
      return result;
   }

   public MITable copyTo(String directory, String name)
                  throws IOException, TABException, IllegalAccessException
   {
      if (name.toLowerCase().endsWith(".tab"))
      {
         name = name.substring(0, name.length() - 4);
      }
      // All three files are copied before a new table is opened on the copy. The copy is opened
      // READ_WRITE without a lock.
      m_tabAccess.copyTo(directory, name);
      m_attrAccess.copyTo(directory, name);
      m_objAccess.copyTo(directory, name);

      MITable newFile = new MITable();
      newFile.init(directory, name, MITable.READ_WRITE);

      return newFile;
   }

   public TABMetaData getMetaData()
                throws IOException, TABException
   {
      if (m_metadata == null)
      {
         // Metadata is loaded lazily and cached. When there is no attribute access it is built but
         // not cached, so every call rebuilds it.
         m_metadata = new TABMetaDataImpl(m_tabAccess,
                                          (m_objAccess == null ? null : m_objAccess.getCoordSys()));
         if (m_attrAccess == null)
         {
            TABMetaData meta = m_metadata;
            m_metadata = null;
            return meta;
         }
         // seamless table: take the meta data from the first existing child table
         if (m_metadata.getTABType() == 3)
         {
            // The loop starts at row 1 and runs through getRecordCount(), so with N records it
            // reads rows 1 to N. If no child is found, the TABException below is thrown.
            int i = 1;
           for (; i <= getRecordCount(); ++i)
            {
               Record rec = new Record(i);
               m_attrAccess.getRecord(i, rec);
               // The first column is taken as the seamless path column, and later searches use
               // that name.
               m_seamlessColumn = m_metadata.getColumnMetaData(0).getName();
               Attribute attr = rec.getColumnValue(m_seamlessColumn);
               if (attr != null)
               {
                  File file = getFileFromAttribute(attr);
                  //Ensure the seamless file exists
                  if (file.exists())
                  {
                     try
                     {
                        String sfile = file.getName();
                        String spath = file.getParentFile().getPath();
                        MITable childGroup = MITable.open(spath, sfile, MITable.READ_ONLY);
                        m_metadata = (TABMetaDataImpl)childGroup.getMetaData();
                        m_metadata.setUpdateable(false);
                        m_metadata.setTABType(3);
                     }
                     catch (IllegalAccessException iae)
                     {
                        throw new RuntimeException(iae);
                     }
                     break;
                  }
               }
            }
            // i passes getRecordCount() only when no existing child was found, because break
            // leaves i no larger than the count.
            if (i > getRecordCount())
            {
               throw new TABException("Could not retrieve file path from the table column in the " + getName() + " seamless tab file.");
            }
         }
      }
      else if (m_metadata.getCoordSys() == null && m_objAccess != null && m_metadata.getTABType() != 4)
      {
         CoordSys csys = m_objAccess.getCoordSys();
         if (csys != null)
         {
            m_metadata.setCoordSys(csys);
         }
      }
      return m_metadata;
   }

   /**
    * The attribute's text is a path. A relative path is resolved against this table's directory,
    * so "sub/a.tab" becomes the directory, a separator, then "sub/a.tab".
    */
   private File getFileFromAttribute(Attribute attr)
   {
      File file = null;
      String sfile = attr.toString();
      file = new File(sfile);
      if (!file.isAbsolute())
      {
         file = new File(m_directory + File.separatorChar + sfile);
      }
      return file;
   }

   /**
    * Returns 0 when there is no attribute file, so loops over records do not run at all.
    */
   int getRecordCount()
   {
      if (m_attrAccess != null)
      {
         return m_attrAccess.getRecordCount();
      }
      return 0;
   }

   /**
    * Throws IllegalAccessException, not a silent no-op, when the table cannot be written.
    */
   public synchronized void createIndex(ColumnMetaData col)
                      throws IOException, TABException, IllegalAccessException
   {
      if (canWrite())
      {
         m_attrAccess.createIndex(col);
      } else {
         throw new IllegalAccessException(CANNOT_WRITE_MSG);
      }
   }

   public synchronized void dropIndex(ColumnMetaData col)
                      throws IOException, TABException, IllegalAccessException
   {
      if (canWrite())
      {
         m_attrAccess.dropIndex(col);
      } else {
         throw new IllegalAccessException(CANNOT_WRITE_MSG);
      }
   }

   public synchronized boolean indexExists(ColumnMetaData col)
                        throws IOException, TABException
   {
      boolean rvalue = false;
      ColumnMetaData ci = getMetaData().getColumnMetaData(col.getName());
      // An index number above 0 means an index exists. A column name not found in the metadata
      // gives false.
      if (ci != null && ci.getIndex() > 0)
      {
         rvalue = true;
      }
      return rvalue;
   }

   /**
      Get a record set that can be used to edit, delete, and insert data records.
      <p>
      @exception IOException Thrown if there is a problem reading the table contents off disk
      @exception TABException Thrown if the update process fails because the table is not supported
      **/
   public UpdateableRecordSet getUpdateableRecordSet()
                              throws IOException, TABException, IllegalAccessException
   {
      if (!canWrite())
      {
         throw new IllegalAccessException(CANNOT_WRITE_MSG);
      }

      int type = getMetaData().getTABType();
      // Only type 1, a native table, can be edited. Other types throw even when the mode allows
      // writes.
      switch (type)
      {
         case 1:
            return new InsertRecordSet(this);
         default:
            throw new UnsupportedTableException(type);
      }
   }

   public boolean isUpdateable()
                          throws IOException, TABException
   {
      TABMetaData meta = this.getMetaData();
      return meta.getTABType() == 1 && canWrite();
   }

   void addRecord(Record rec)
          throws IllegalAccessException, IOException, TABException
   {
      if (!canWrite())
      {
          throw new IllegalAccessException(CANNOT_WRITE_MSG);
      }
      // The attribute file is written before the TAB and object files. Delete and update start
      // with the TAB file instead.
      if (m_attrAccess != null)
      {
         m_attrAccess.addRecord(rec);
      }
      if (m_tabAccess != null)
      {
         m_tabAccess.addRecord(rec);
      }
      if (m_objAccess != null)
      {
         m_objAccess.addRecord(rec);
      }
   }

   void addRecords(List records)
          throws IllegalAccessException, IOException, TABException
   {
      if (!canWrite())
      {
          throw new IllegalAccessException(CANNOT_WRITE_MSG);
      }
      // An empty list returns quietly after the write-permission check, without touching any file.
      if (records.size() > 0)
      {
         if (m_attrAccess != null)
         {
            m_attrAccess.addRecords(records);
         }
         if (m_tabAccess != null)
         {
            m_tabAccess.addRecords(records);
         }
         if (m_objAccess != null)
         {
            m_objAccess.addRecords(records);
         }
      }
   }

   void flush()
          throws IOException
   {
      if (m_tabAccess != null)
      {
         m_tabAccess.flush();
      }
      if (m_attrAccess != null)
      {
         m_attrAccess.flush();
      }
      if (m_objAccess != null)
      {
         m_objAccess.flush();
      }
   }

   void deleteRecord(int rowId, Record rec)
             throws IllegalAccessException, IOException, TABException
   {
      if (!canWrite())
      {
          throw new IllegalAccessException(CANNOT_WRITE_MSG);
      }
      if (m_tabAccess != null)
      {
         m_tabAccess.deleteRecord(rowId, rec);
      }
      if (m_attrAccess != null)
      {
         m_attrAccess.deleteRecord(rowId, rec);
      }
      if (m_objAccess != null)
      {
         m_objAccess.deleteRecord(rowId, rec);
      }
   }

   void deleteRecords(List records)
             throws IllegalAccessException, IOException, TABException
   {
      if (!canWrite())
      {
          throw new IllegalAccessException(CANNOT_WRITE_MSG);
      }
      if (records.size() > 0)
      {
         if (m_tabAccess != null)
         {
            m_tabAccess.deleteRecords(records);
         }
         if (m_attrAccess != null)
         {
            m_attrAccess.deleteRecords(records);
         }
         if (m_objAccess != null)
         {
            m_objAccess.deleteRecords(records);
         }
      }
   }

   void updateRecord(int rowId, Record rec)
             throws IllegalAccessException, IOException, TABException
   {
      if (!canWrite())
      {
          throw new IllegalAccessException(CANNOT_WRITE_MSG);
      }
      if (m_tabAccess != null)
      {
         m_tabAccess.updateRecord(rowId, rec);
      }
      if (m_attrAccess != null)
      {
         m_attrAccess.updateRecord(rowId, rec);
      }
      if (m_objAccess != null)
      {
         m_objAccess.updateRecord(rowId, rec);
      }
   }

   void updateRecords(List records)
             throws IllegalAccessException, IOException, TABException
   {
      if (!canWrite())
      {
          throw new IllegalAccessException(CANNOT_WRITE_MSG);
      }
      if (records.size() > 0)
      {
         if (m_tabAccess != null)
         {
            m_tabAccess.updateRecords(records);
         }
         if (m_attrAccess != null)
         {
            m_attrAccess.updateRecords(records);
         }
         if (m_objAccess != null)
         {
            m_objAccess.updateRecords(records);
         }
      }
   }

   void getRecord(int rowId, Record rec)
        throws IOException
   {
      if (m_tabAccess != null)
      {
         m_tabAccess.getRecord(rowId, rec);
      }
      if (m_attrAccess != null)
      {
         m_attrAccess.getRecord(rowId, rec);
      }
      if (m_objAccess != null)
      {
         m_objAccess.getRecord(rowId, rec);
      }
   }

   void getAttributeData(int rowId, Record rec)
        throws IOException
   {
      if (m_attrAccess != null)
      {
         m_attrAccess.getRecord(rowId, rec);
      }
   }

   /**
      Get a record set representing some or all of the data records in this
      MapInfo Table that have the specified column and attribute values.
      <p>
      The record set will contain all those records that have an attribute for a column that intersects with one of the value lists.
      This means a record set is only returned if for a column value, in one of the lists, matches the column values of the iterating record.
      <p>
      @param colValues A list of lists. Each sub list contains possible column values used to search the table. The record
                         set returned contains those record satisfying the aforementioned critera.
      @exception IOException Thrown if there is a problem accessing the table on disk
      @exception TABException Thrown if the table type is not supported
      **/
   public RecordSet searchByAttributes(String[] colNames, Attribute[][] colValues)
                    throws TABException, IOException, IllegalAccessException
   {
      return searchByAttributes(colNames, colValues, true);
   }

   /**
      Get a record set representing some or all of the data records in this
      MapInfo Table that have the specified column and attribute values.
      <p>
      The record set will contain all those records that have an attribute for a column that intersects with one of the value lists.
      This means a record set is only returned if for a column value, in one of the lists, matches the column values of the iterating record.
      <p>
      @param colValues A list of lists. Each sub list contains possible column values used to search the table. The record
                         set returned contains those record satisfying the aforementioned critera.
      @param returnGeom Set to true if you need to get a geometry from the record set.
      @exception IOException Thrown if there is a problem accessing the table on disk
      @exception TABException Thrown if the table type is not supported
      **/
   public RecordSet searchByAttributes(String[] colNames, Attribute[][] colValues, boolean returnGeom)
                    throws TABException, IOException, IllegalAccessException
   {
      // Types 2, 4 and 5 cannot be searched by attribute. Type 3 runs the search on each child
      // table that exists and merges the results.
      int type = getMetaData().getTABType();
      switch (type)
      {
         case 1:
            {
               AttributeRecordSet arset = m_attrAccess.queryByAttribute(colNames, colValues);
               arset.setReturnGeometry(returnGeom);
               return arset;
            }
         case 2:
         case 4:
         case 5:
            throw new UnsupportedTableException(type);
         case 3:
            {
               RecordSet rset = new SearchAllRecordSet(this, returnGeom);
               SeamlessRecordSet srset = new SeamlessRecordSet();
               while (rset.hasNext())
               {
                  rset.nextRecord();
                  Attribute attr = rset.getColumnValue(m_seamlessColumn);
                  if (attr != null)
                  {
                     File file = getFileFromAttribute(attr);
                     if (file.exists())
                     {
                        String sfile = file.getName();
                        String spath = file.getParentFile().getPath();
                        // Each child is opened READ_ONLY and never disposed here. Its results go
                        // into the merged set.
                        MITable childGroup = MITable.open(spath, sfile, MITable.READ_ONLY);
                        srset.addRecordSet(childGroup.searchByAttributes(colNames, colValues, returnGeom));
                     }
                     else
                     {
                        TABLog.getLog().error("Seamless file " + file + " doesn't exist.");
                     }
                  }
                  else
                  {
                     // A row with no path value is only logged here. The single-column search
                     // throws a TABException in the same case.
                     TABLog.getLog().error("Could not retrieve file path from the table column in the " + getName() + " seamless tab file.");
                  }
               }
               return srset;
            }
         default:
            throw new UnsupportedTableException(type);
      }
   }

   /**
      Get a record set representing some or all of the data records in this
      MapInfo Table that have the specified column and attribute value. This a
      convenience method for searchByAttributes.
      <p>
      @param colValues A list of possible column values used to search the table. The record
                         set returned contains those record satisfying the aforementioned critera.
      @exception IOException Thrown if there is a problem accessing the table on disk
      @exception TABException Thrown if the table type is not supported
      **/
   public RecordSet searchByAttribute(String colName, Attribute[] colValues)
                    throws TABException, IOException, IllegalAccessException
   {
      return searchByAttribute(colName, colValues, true);
   }

   /**
      Get a record set representing some or all of the data records in this
      MapInfo Table that have the specified column and attribute value. This a
      convenience method for searchByAttributes.
      <p>
      @param colValues A list of possible column values used to search the table. The record
                         set returned contains those record satisfying the aforementioned critera.
      @param returnGeom Set to true if you need to get a geometry from the record set.
      @exception IOException Thrown if there is a problem accessing the table on disk
      @exception TABException Thrown if the table type is not supported
      **/
   public RecordSet searchByAttribute(String colName, Attribute[] colValues, boolean returnGeom)
                    throws TABException, IOException, IllegalAccessException
   {
      int type = getMetaData().getTABType();
      switch (type)
      {
         case 1:
            {
               // Each value becomes its own one-element list, so a record matches if its column
               // equals any one of the given values.
               Attribute[][] values = new Attribute[colValues.length][1];
               for (int i = 0; i < colValues.length; ++i)
               {
                  values[i][0] = colValues[i];
               }
               AttributeRecordSet arset = m_attrAccess.queryByAttribute(new String[]{colName}, values);
               arset.setReturnGeometry(returnGeom);
               return arset;
            }
         case 2:
         case 4:
         case 5:
            throw new UnsupportedTableException(type);
         case 3:
            {
               RecordSet rset = new SearchAllRecordSet(this, returnGeom);
               SeamlessRecordSet srset = new SeamlessRecordSet();
               while (rset.hasNext())
               {
                  rset.nextRecord();
                  Attribute attr = rset.getColumnValue(m_seamlessColumn);
                  if (attr != null)
                  {
                     File file = getFileFromAttribute(attr);
                     if (file.exists())
                     {
                        String sfile = file.getName();
                        String spath = file.getParentFile().getPath();
                        MITable childGroup = MITable.open(spath, sfile, MITable.READ_ONLY);
                        srset.addRecordSet(childGroup.searchByAttribute(colName, colValues, returnGeom));
                     }
                     else
                     {
                        TABLog.getLog().error("Seamless file " + file + " doesn't exist.");
                     }
                  }
                  else
                  {
                     throw new TABException("Could not retrieve file path from the table column in the " + getName() + " seamless tab file.");
                  }
               }
               return srset;
            }
         default:
            throw new UnsupportedTableException(type);
      }
   }

   /**
      Get the records from this table that intersect the specified rectangle under certain map construction criteria.
      <p>
      @param rect The rectangle to use to intersect with the records geometry bounding boxes.
      @param constraint The geometry intersection criteria
      @exception NonMappableTableException Thrown if the table is not mappable.
      @exception IOException Thrown if there is a problem reading the data records from disk
      @exception TABException Thrown if this file is not a known TAB file type
      **/
   public RecordSet searchWithinRectangle(DoubleRect rect, SearchConstraint constraint)
                    throws TABException, IOException, IllegalAccessException
   {
      // Checked before the type, so a non-mappable table always throws NonMappableTableException,
      // even a raster one.
      if (!isMappable())
      {
         throw new NonMappableTableException(new File(m_directory, m_name));
      }

      int type = getMetaData().getTABType();
      switch (type)
      {
         case 1:
            return m_objAccess.queryWithinRect(rect, constraint);
         case 3:
            {
               // Child bounds in the seamless table are always intersected. The caller's
               // constraint is applied only inside each child.
               RecordSet rset = m_objAccess.queryWithinRect(rect, SearchConstraint.INTERSECT);
               SeamlessRecordSet srset = new SeamlessRecordSet();
               while (rset.hasNext())
               {
                  rset.nextRecord();
                  Attribute attr = rset.getColumnValue(m_seamlessColumn);
                  if (attr != null)
                  {
                     File file = getFileFromAttribute(attr);
                     if (file.exists())
                     {
                        String sfile = file.getName();
                        String spath = file.getParentFile().getPath();
                        MITable childGroup = MITable.open(spath, sfile, MITable.READ_ONLY);
                        srset.addRecordSet(childGroup.searchWithinRectangle(rect, constraint));
                     }
                     else
                     {
                        TABLog.getLog().error("Seamless file " + file + " doesn't exist.");
                     }
                  }
                  else
                  {
                     throw new TABException("Could not retrieve file path from the table column in the " + getName() + " seamless tab file.");
                  }
               }
               return srset;
            }
         case 4:
           // A raster table returns a set with a single geometry and ignores the rectangle.
           return new RasterRecordSet(this);
         default:
            throw new UnsupportedTableException(type);
      }
   }

    /**
      Get all the records from this table. This method is equivalent to calling searchAll(true).
      <p>
      @exception IOException Thrown if there is a problem reading the data records from disk
      @exception TABException Thrown if this file is not a known TAB file type
      **/

   public RecordSet searchAll()
                    throws TABException, IOException, IllegalAccessException
   {
      return searchAll(true);
   }

    /**
      Get all the records from this table.
      <p>
      @param returnGeom Set to true if you need to get a geometry from the record set.
      @exception IOException Thrown if there is a problem reading the data records from disk
      @exception TABException Thrown if this file is not a known TAB file type
      **/

   public RecordSet searchAll(boolean returnGeom)
                    throws TABException, IOException, IllegalAccessException
   {
      int type = getMetaData().getTABType();
      switch (type)
      {
         case 1:
            return new SearchAllRecordSet(this, returnGeom);
         case 3:
            {
               RecordSet rset = new SearchAllRecordSet(this, returnGeom);
               SeamlessRecordSet srset = new SeamlessRecordSet();
               while (rset.hasNext())
               {
                  rset.nextRecord();
                  Attribute attr = rset.getColumnValue(m_seamlessColumn);
                  if (attr != null)
                  {
                     File file = getFileFromAttribute(attr);
                     if (file.exists())
                     {
                        String sfile = file.getName();
                        String spath = file.getParentFile().getPath();
                        MITable childGroup = MITable.open(spath, sfile, MITable.READ_ONLY);
                        srset.addRecordSet(childGroup.searchAll(returnGeom));
                     }
                     else
                     {
                        TABLog.getLog().error("Seamless file " + file + " doesn't exist.");
                     }
                  }
                  else
                  {
                     throw new TABException("Could not retrieve file path from the table column in the " + getName() + " seamless tab file.");
                  }
               }
               return srset;
            }
         case 4:
           return new RasterRecordSet(this);
         default:
            throw new UnsupportedTableException(type);
      }
   }

   public RecordSet searchByRowIds(List ids)
               throws TABException, IOException, IllegalAccessException
   {
      // No type or permission check is made here. The ids are passed to the record set unchanged.
      return new AttributeRecordSet(this, ids);
   }

   /**
      Gets the style table of this MapInfotable.
      <p>
     @return  the style table of this MapInfo Table.
     */
   public StyleTable getStyleTable()
   {
      return m_objAccess.getStyleTable();
   }

   /**
     Gets the coordinate system of this MapInfo Table. Note it can   return null.
     <p>
     @return  the coordinate system of this MapInfo Table. Note it can   return null.
     */
   public CoordSys getCoordSys()
   {
      return m_objAccess.getCoordSys();
   }

   /**
      Return the directory this file was read from.
      <p>
      @return the directory.
   */
   public String getDirectory()
   {
      return m_directory;
   }

   /**
      Return the filename of this file.
      <p>
      @return the filename.
   */
   public String getName()
   {
      return m_name;
   }

   /**
      Get the map geometry bounding rectangle of this file.
      <p>
      @return the bounding rectangle in map coordinate space or null if this information is unavailable.
   */
   public DoubleRect getBounds()
   {
     return m_objAccess.getBounds();
   }

   /**
      Get the suggested table viewing rectangle (typically used in a map).
      <p>
      @return the bounding rectangle in map coordinate space or null if this information is unavailable.
   */
   public DoubleRect getViewBounds()
   {
     return m_objAccess.getViewBounds();
   }

   public void setViewBounds(DoubleRect bounds)
            throws IllegalAccessException
   {
      if (canWrite())
      {
         m_objAccess.setViewBounds(bounds);
      } else {
         throw new IllegalAccessException(CANNOT_WRITE_MSG);
      }
   }
}

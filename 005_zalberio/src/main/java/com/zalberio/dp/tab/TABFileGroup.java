package com.zalberio.dp.tab;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.dat.ColumnInfo;
import com.zalberio.dp.dat.DATRecordSource;
import com.zalberio.dp.dat.RasterTableInfo;
import com.zalberio.dp.dat.JoinedDATReader;
import com.zalberio.dp.dat.DATReader;
import com.zalberio.dp.tab.map.MapFile;
import com.zalberio.dp.tab.map.MapFileHeader;
import com.zalberio.dp.tab.map.MapFileHeaderCache;
import com.zalberio.graphics.RasterRendition;
import com.zalberio.util.FileUtilities;
import com.zalberio.util.Logger;
import com.zalberio.tab.TABException;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.SystemUtil;
import com.zalberio.util.cache.Cache;
import com.zalberio.util.cache.CacheImpl;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;

/**
 * Represents a group of TAB files. The purpose of this class is to encapsulate the
 * TAB file group functionality.
 *
 */
public class TABFileGroup
{

   private static final Log LOG = Logger.getLog("com.zalberio.dp.tab.TABFileGroup");

  // member variables
  protected TABReader                    m_fileTAB;
  protected MapFile                  m_fileMAP;
  protected DATRecordSource                  m_fileDAT;
  protected IDReader                  m_fileID;
  protected INDReader                  m_fileIND;
  protected RasterTableInfo                  m_tableInfo;
  protected String                    m_strRasterURL;
  private String                      m_tabFilename;
  private CoordSys                    m_coordSys;
  private RasterRendition             m_rasterRendition;

  private static final boolean CACHING_ENABLED;
  static {
     // This is read once at class load and defaults to true, so changing the property later has no
     // effect.
     CACHING_ENABLED = SystemUtil.getSystemProperty("com.zalberio.mxj.tab.caching", true);
     LOG.debug("TAB caching " + (CACHING_ENABLED ? "enabled." : "disabled."));
  }


  /**
   * This is shared by every TABFileGroup and keyed by the TAB file name.
   */
  private static final Cache TABREADER_CACHE;
  static{
      TABREADER_CACHE = new CacheImpl();
  }

   /**
    * Constructs a new TABFileGroup using the supplied TAB reference.
    *
    * @param sDatasource the input datasource
    * @param cTableDesc the table descriptor for an individual table
    */
   TABFileGroup(String sDatasource, TableDescHelper cTableDesc)
      throws Exception
   {
      // This stays false until the table info is built. On any exception, the finally block
      // disposes whatever readers were already opened.
      boolean bSuccess = false;

      String tablePath = cTableDesc.getTableName();

      String[] fieldNames = null;
      int[] fieldTypes = null;
      int[] indexColumns = null;
      DoubleRect bounds = null;


   try
   {

        final File tabFile = new File(tablePath);
        final File tableFile;

        if (tabFile.isAbsolute())
        {
           tableFile = tabFile;
        }
        else
        {
           // relative table names are resolved against the datasource
           tableFile = new File(sDatasource, tablePath);
        }

        // getParent returns null for a name with no directory part. Null is replaced with an empty
        // string so the concatenations below still work.
        String sPath = tableFile.getParent();
        if(sPath == null)
        {
                sPath = "";
        }

      String sTable = tableFile.getName();


        if (!sPath.endsWith(File.separator))
           sPath += File.separator;

        // The extension is stripped case-insensitively so strPath is a base name the other
        // extensions can be added to. For example, "roads.TAB" becomes "roads".
        if (sTable.toLowerCase().endsWith(".tab"))
            sTable = sTable.substring(0, sTable.length()-4);

        String strPath = sPath + sTable;

        // get the TAB file reference
        m_tabFilename = FileUtilities.addExtension(strPath, ".tab");
      // This may return a reader shared through the static cache, so the same instance can serve
      // several groups.
      m_fileTAB = getTabReader(m_tabFilename);
      String charSet = m_fileTAB.getCharSet().getEncoding();
        switch(m_fileTAB.getType())
        {
            case 1:
            case 3:

               ColumnInfo[] ciNormalColumns = m_fileTAB.getColumnInfos();
               // get the DAT file reference
               m_fileDAT = createDATReader(m_fileTAB, strPath, ciNormalColumns);
               List<ColumnInfo> ciList = Arrays.asList(ciNormalColumns);
               List<ColumnInfo> subColumns = new ArrayList<>();

               //strip out the OLE object/graphic columns
               for(int indx = 0; indx < ciList.size(); indx++ ) {
               	ColumnInfo ci = ciList.get(indx);
               	if (ci.getType() != 71 && ci.getType() != 69 )
               		subColumns.add(ci);
               }

               //initialise the new string and int arrays of field names and types
               fieldNames  = new String[subColumns.size()+1];
               fieldTypes  = new int[fieldNames.length];
               Iterator<?> colInfoItr = null;
               colInfoItr = subColumns.iterator();
               int indx = 0;
               int innerCntr = 0;
               
               while (colInfoItr.hasNext()){
               	ColumnInfo colObject = (ColumnInfo)colInfoItr.next();
               	fieldNames[innerCntr] = colObject.getName();
               	fieldTypes[innerCntr] = ColumnInfo.convertToTableInfoType(colObject.getType());
               	innerCntr++;
               	}


               fieldNames[innerCntr] = new String("MapInfo_ID");
               fieldTypes[innerCntr] = 4;

               indexColumns = new int[1];
               // The only index column is the synthetic MapInfo_ID. innerCntr equals the number of
               // kept columns, so it is MapInfo_ID's position.
               indexColumns[0] = innerCntr;

               // get the MAP file reference
               m_fileMAP = getMapFile(FileUtilities.addExtension(strPath, ".map", false), charSet);

               // get the ID file reference
               m_fileID = new IDReader(FileUtilities.addExtension(strPath, ".id", false));

               // The IND reader gets the bare table name, without directory or extension.
               m_fileIND = new INDReader(FileUtilities.addExtension(strPath, ".ind", false), sTable);
               m_coordSys = m_fileMAP.getCoordSys();
               bounds = m_fileMAP.getBounds();
               break;

            case 2:
               String sTableName1 = sPath + m_fileTAB.getName1();
               String sTableName2 = sPath + m_fileTAB.getName2();

               // open the main table tab file
               TABReader fileTAB1 = new TABReader(FileUtilities.addExtension(sTableName1, ".tab"));
               // open the linked table tab file
               TABReader fileTAB2 = new TABReader(FileUtilities.addExtension(sTableName2, ".tab"));
               // get the IND file reference
               INDReader fileIND = new INDReader(FileUtilities.addExtension(sTableName1, ".ind"), sTable);

               // get the main table attribute information
               ColumnInfo[] ciColumns1 = fileTAB1.getColumnInfos();
               // get the linked table attribute information
               ColumnInfo[] ciColumns2 = fileTAB2.getColumnInfos();

               // combine the attribute info for both tables
               ColumnInfo[] ciAllColumns = new ColumnInfo[ciColumns1.length + ciColumns2.length];
               System.arraycopy(ciColumns1, 0, ciAllColumns, 0, ciColumns1.length);
               System.arraycopy(ciColumns2, 0, ciAllColumns, ciColumns1.length, ciColumns2.length);

               // get the main table DAT file reference
               DATRecordSource fileDAT1 = createDATReader(fileTAB1, sTableName1, ciColumns1);
               // get the linked table DAT file reference
               DATRecordSource fileDAT2 = createDATReader(fileTAB2, sTableName2, ciColumns2);
               String joinCol = m_fileTAB.getJoinColumnName();
               m_fileDAT = new JoinedDATReader(fileDAT1, fileIND, fileDAT2, joinCol, ciAllColumns);

               // The arrays are sized to drop every column whose name matches the join
               // column, plus a slot for MapInfo_ID. For example, 3 + 4
               // columns give 5 kept plus MapInfo_ID, for 6 slots. The loop below writes one entry
               // for every non-matching column, so cnt must stay within numCols.
               int numCols = 0;
               for(int i=0; i<ciAllColumns.length; i++ )
               {
                  if( !ciAllColumns[i].getName().equalsIgnoreCase( joinCol ))
                  {
                     numCols++;
                  }
               }
               fieldNames = new String[numCols+1];
               fieldTypes  = new int[numCols+1];
               int cnt = 0;

               for(int i=0; i<ciAllColumns.length; i++ )
               {
                  String s = ciAllColumns[i].getName();
                  // The match is case-insensitive, so every column whose name equals joinCol in
                  // any case is skipped.
                  if( s.equalsIgnoreCase( joinCol ))
                  {
                     continue;
                  }
                  fieldNames[cnt] = s;
                  fieldTypes[cnt] = ColumnInfo.convertToTableInfoType(ciAllColumns[i].getType());
                  cnt++;
               }
               fieldNames[cnt] = new String("MapInfo_ID");
               fieldTypes[cnt] = 4;

               indexColumns = new int[1];
               // cnt is the count of non-join columns, which is the index of MapInfo_ID.
               indexColumns[0] = cnt;

               // For this table type the MAP, ID and IND files come from the second, linked table
               // rather than the first.
               String sName = sTableName2;

               // get the linked table MAP file reference
               m_fileMAP = new MapFile(FileUtilities.addExtension(sName, ".map", false),charSet);

               // get the linked table ID file reference
               m_fileID = new IDReader(FileUtilities.addExtension(sName, ".id", false));

               // get the IND file reference
               m_fileIND = new INDReader(FileUtilities.addExtension(sName, ".ind", false), sTable);
               m_coordSys = m_fileMAP.getCoordSys();
               bounds = m_fileMAP.getBounds();
               break;

            case 4:
            case 5:

               // The raster file is resolved in the same directory as the TAB file and turned into
               // a file URL.
               m_strRasterURL = "file" + ":///" + sPath + m_fileTAB.getFile();
               m_coordSys = m_fileTAB.getRasterCsys();
               m_rasterRendition = m_fileTAB.getRasterRendition();

                break;

            default:
                throw new TABException("Unknown table type");

        }

            String sLabelRenditionColumn = cTableDesc.getLabelRenditionColumn();
            int nLabelRenditionColumnType = 0;
            // The rendition column type is read only when a column name is given; otherwise it
            // stays 0.
            if (sLabelRenditionColumn != null)
            {
               nLabelRenditionColumnType = cTableDesc.getLabelRenditionColumnType().intValue();
            }
            // Raster tables leave fieldNames null and use the raster constructor.
            if (m_strRasterURL != null)
            {
               m_tableInfo = new RasterTableInfo(sTable, m_strRasterURL, m_coordSys, m_rasterRendition);
        }
            else
            {
               // Here m_strRasterURL is always null, so the raster flag passed is false.
               m_tableInfo = new RasterTableInfo(sTable, m_coordSys, fieldNames, fieldTypes,
                  fieldNames == null ? 0 : fieldNames.length, indexColumns,
                  m_strRasterURL != null, sLabelRenditionColumn, nLabelRenditionColumnType, bounds);
            }

            bSuccess = true;

      }
    finally
    {
      // This releases partially opened readers; the original exception still propagates.
      if (!bSuccess)
      {
         dispose();
      }
    }
   }

    /**
     * Creates the reader for the table's attribute data file.
     *
     * @param fileTAB a TABReader
     * @param sPath a String
     * @param ciColumns an array of ColumnInfo
     * @return a DATReader
     */
    protected static DATRecordSource createDATReader(TABReader fileTAB, String sPath, ColumnInfo[] ciColumns)
            throws Exception {
        DATRecordSource fileDAT = null;
        String datExt = null;

        // The database type chooses the attribute file extension; any other value aborts table
        // opening.
        switch(fileTAB.getDBType())
        {
            case 1:
               datExt = ".dat";
                break;

            case 2:
               datExt = ".dbf";
                break;

            default:
               throw new TABException("Unknown datafile type");
        }

       fileDAT = new DATReader(FileUtilities.addExtension(sPath, datExt), ciColumns, fileTAB.getCharSet().getEncoding());

	    return fileDAT;
	}

   /**
    * Disposes the resources associated with this reference.
    */
   public void dispose()
      throws Exception
   {



      // The TAB reader is only dereferenced, not disposed, because with caching on it may be
      // shared with other groups.
      m_fileTAB = null;

      // Each reader is disposed and then nulled, so calling dispose twice does nothing the second
      // time.
      if (m_fileMAP != null)
      {
         m_fileMAP.dispose();
         m_fileMAP = null;
      }

      if (m_fileDAT != null)
      {
         m_fileDAT.dispose();
         m_fileDAT = null;
      }

      if (m_fileID != null)
      {
         m_fileID.dispose();
         m_fileID = null;
      }

      if (m_fileIND != null)
      {
         m_fileIND.dispose();
         m_fileIND = null;
      }

      m_tableInfo = null;
   }

   /**
    * Returns the TAB file reference.
    */
   public TABReader getTABReader()
   {
      return (m_fileTAB);
   }

   /**
    * Returns the MAP file reference.
    */
   public MapFile getMapFile()
   {
      return (m_fileMAP);
   }

   /**
    * Returns the DAT file reference.
    */
   public DATRecordSource getDATReader()
   {
      return (m_fileDAT);
   }

   /**
    * Returns the ID file reference.
    */
   public IDReader getIDReader()
   {
      return (m_fileID);
   }

   /**
    * Returns the IND file reference.
    */
   public INDReader getINDReader()
   {
      return (m_fileIND);
   }


   /**
    * Returns the table reference for querying.
    */
   public RasterTableInfo getTableInfo()
   {
      return (m_tableInfo);
   }

   public String getRasterURL()
   {
      return m_strRasterURL;
   }

   public String getTabFilename()
   {
      return m_tabFilename;
   }

   public CoordSys getCoordSys()
   {
      return m_coordSys;
   }

   public RasterRendition getRasterRendition()
   {
      return m_rasterRendition;
   }

   private static final TABReader getTabReader(final String tabFileName) throws IOException, TABException
   {
      if (!CACHING_ENABLED)
      {
         return new TABReader(tabFileName);
      }
      // A stale entry is dropped and replaced by a freshly opened reader under the same name.
      TABReaderCachedObject cachedObject = (TABReaderCachedObject)TABREADER_CACHE.getObject(tabFileName);
      if (cachedObject != null)
      {
         if (cachedObject.isStale())
         {
            TABREADER_CACHE.removeObject(tabFileName);
            cachedObject = null;
         }
      }
      if (cachedObject == null)
      {
         cachedObject = new TABReaderCachedObject(new TABReader(tabFileName));
         TABREADER_CACHE.addObject(tabFileName, cachedObject);
      }
      return cachedObject.getTabReader();
   }

   private static final MapFile getMapFile(final String mapFileName, final String charset) throws Exception
   {
      if (!CACHING_ENABLED)
      {
         return new MapFile(mapFileName, charset);
      }

      // The header cache is keyed by File. The first open parses the header and closes that
      // MapFile; later opens reuse the cached header.
      MapFileHeader header = MapFileHeaderCache.get(new File(mapFileName));
      if (header == null)
      {
         // First open reads header.
         MapFile mapFile = new MapFile(mapFileName, charset);

         // Extract the map header and cache the header using the file as a key.
         header = mapFile.getMapHeader();
         mapFile.dispose();
         MapFileHeaderCache.add(new File(mapFileName), header);
      }
      // re-open
      return new MapFile(mapFileName, header, charset);
   }

   /**
    * This affects every group in the process. Later opens read TAB files and MAP headers from disk
    * again.
    */
   public static final void clearCaches()
   {
      TABREADER_CACHE.clearCache();
      MapFileHeaderCache.clear();
   }
   /**
     * <P>Get the map coordinates of the registration points.
     * @return the map coordinates of the map registration points
     */
   public double[] getMapRegistrationPoints() {
      // This delegates to the TAB reader, which is null after dispose.
      return m_fileTAB.getMapRegistrationPoints();
   }
    /**
     * <P>Get the raster coordinates of the registration points.
     * @return the raster coordinates of the raster registration points
     */
   public double[] getRasterRegistrationPoints() {
      return m_fileTAB.getRasterRegistrationPoints();
   }
    /**
     *  <P>Returns the number of registration points present in the file.
     *  @return int the number of registration points.
     */
    public int getNumberOfRegistrationPoints() {
    	return m_fileTAB.getNumberOfRegistrationPoints();
    }

}

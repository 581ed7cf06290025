/*
 * Opens a .tab table and the files it refers to, choosing by the table type read from the .tab
 * file, and builds a TableDesc of columns, primary key, coordinate system and data parameters.
 * Types 1 and 3 open a data file together with map, id and ind files from the same base name. Type
 * 2 joins two source tables through an index and a join column. Types 4 and 5 keep only a raster
 * URL and raster parameters. A failure during construction disposes whatever was already opened,
 * and dispose releases each reader and clears its field.
 */
package com.zalberio.dp.tab;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.dat.ColumnInfo;
import com.zalberio.dp.dat.DatFile;
import com.zalberio.dp.dat.DatReader;
import com.zalberio.dp.dat.JoinedDataFile;
import com.zalberio.dp.dat.TableDesc;
import com.zalberio.dp.tab.map.MapFile;
import com.zalberio.util.FileUtilities;
import com.zalberio.util.ParamList;

import java.io.File;
import java.io.FileNotFoundException;

public class TABTable
{
  protected TabFile tabReader;
  protected MapFile mapFile;
  protected DatReader datReader;
  protected OffsetFile idReader;
  protected IndexFile indReader;
  protected TableDesc tableInfo;
  protected String rasterURL;

  TABTable(String dir, TableDescHelper tdh) throws Exception
  {
    // Set only after every step succeeds, so the finally block disposes partly opened readers
    // whenever something throws.
    boolean complete=false;
    String tableName = tdh.getTableName();
    try
    {
      File p = new File(tableName);
      // Relative table names are resolved against dir; absolute names are used as given.
      if (!p.isAbsolute())
      {
        p = new File(dir,tableName);
      }
      String dirPath = p.getParent();
      if (dirPath==null)
        dirPath = "";  // if tablename only, then no parent.
      String tbase = p.getName();
      // dirPath must end with a separator because file names are appended to it directly.
      if (!dirPath.endsWith(File.separator))
        dirPath += File.separator;

      // Strips a .tab suffix in any case, so "Roads.TAB" becomes "Roads" and other extensions can
      // be added to base.
      if (tbase.toLowerCase().endsWith(".tab"))
        tbase = tbase.substring(0, tbase.length()-4);

      String base = dirPath+tbase;
      String[] columnList=null;
      int[] columnTypeList=null;
      int[] primaryKeyList=null;
      CoordSys dataCsys=null;
      ParamList dataParams=new ParamList();

      try {
        tabReader=new TabFile(FileUtilities.addExtension(base,".tab"));
      } catch (FileNotFoundException fnf) {
        throw new Exception("File not found:  "+fnf.getMessage());
      }

      switch (tabReader.getType()) {
      case 1:
      case 3:
        {
          ColumnInfo[] info=tabReader.getColumnInfos();
          datReader=openDataFile(tabReader,base,info);

          // One slot more than the data columns, for the synthetic KEY_COLNAME column that becomes
          // the only primary key; with 3 data columns the key sits at index 3.
          columnList=new String[info.length+1];
          columnTypeList=new int[info.length+1];
          int i=0;
          for (i=0;i<info.length;i++) {
            columnList[i]=info[i].getName();
            columnTypeList[i]=ColumnInfo.convertToTableInfoType(info[i].getType());
          }
          columnList[i]=new String(TABDataProvider.KEY_COLNAME);
          columnTypeList[i]=4;
          primaryKeyList=new int[]{i};

          mapFile=new MapFile(FileUtilities.addExtension(base,".map",false));
          idReader=new OffsetFile(FileUtilities.addExtension(base,".id",false));
          indReader=new IndexFile(FileUtilities.addExtension(base,".ind",false),tbase);

          dataParams.put("tablename", tbase);
          dataCsys=mapFile.getCoordSys();
          break;
        }
      case 2:
        {
          // The two source table names come from the .tab file and are resolved against this
          // table's directory.
          String name1=dirPath+tabReader.getName1();
          String name2=dirPath+tabReader.getName2();
          TabFile dataFile1=new TabFile(FileUtilities.addExtension(name1,".tab"));
          TabFile dataFile2=new TabFile(FileUtilities.addExtension(name2,".tab"));

          IndexFile indFile1=new IndexFile(FileUtilities.addExtension(name1,".ind"),tbase);
          ColumnInfo[] info1=dataFile1.getColumnInfos();
          ColumnInfo[] info2=dataFile2.getColumnInfos();
          ColumnInfo[] infoAll=new ColumnInfo[info1.length+info2.length];

          System.arraycopy(info1,0,infoAll,0,info1.length);
          System.arraycopy(info2,0,infoAll,info1.length,info2.length);

          DatReader df1=openDataFile(dataFile1,name1,info1);
          DatReader df2=openDataFile(dataFile2,name2,info2);
          String joinCol=tabReader.getJoinColumnName();

          // The joined reader matches rows of the first source to the second through the first
          // source's index on the join column.
          datReader=new JoinedDataFile(df1,indFile1,df2,joinCol,infoAll);
          // The sizing expects the join column in both sources, so two entries drop and the key
          // column is added; 3 + 2 columns give 3 kept columns plus the key at index 3.
          columnList=new String[infoAll.length-1];
          columnTypeList=new int[infoAll.length-1];
          int i=0;

          // skip the join column
          for (int j=0;j<infoAll.length;j++) {
            String s = infoAll[j].getName();
            if (!s.equalsIgnoreCase(joinCol)) {
              columnList[i]=s;
              columnTypeList[i]=ColumnInfo.convertToTableInfoType(infoAll[j].getType());
              i++;
            }
          }
          columnList[i]=new String(TABDataProvider.KEY_COLNAME);
          columnTypeList[i]=4;
          primaryKeyList=new int[]{i};

          // The map, id and ind files of the joined table come from the second source table.
          name1=name2;
          mapFile=new MapFile(FileUtilities.addExtension(name1,".map",false));
          idReader=new OffsetFile(FileUtilities.addExtension(name1,".id",false));
          indReader=new IndexFile(FileUtilities.addExtension(name1,".ind",false),tbase);

          dataParams.put("tablename", tbase);
          dataCsys=mapFile.getCoordSys();
          break;
        }
      case 4:
      case 5:
        // Must pass on out-of-base tabfilename if such is provided
        if (tabReader.getType()==5) {
          dataParams.put("tabfilename", tabReader.getTabFilename());
        }
        // Builds a file URL from this table's directory and the raster file named in the .tab
        // file.
        rasterURL = "file:///"+dirPath+tabReader.getFile();
        dataParams.put("tablename",rasterURL);
        dataCsys = tabReader.getRasterCsys();
        dataParams.put("coordsys", dataCsys.getParamList());
        dataParams.put("rasterstyle", tabReader.getRasterRendition().getParamList());
        break;
      default:
        throw new TABException("Unknown table type");
      }

      // Set the Label Rendition params...
      String rColName = tdh.getLabelRenditionColumn();
      // The label rendition column type is read only when a column name is given; otherwise it
      // stays 0.
      int rColType=0;
      if (rColName!=null) {
        rColType = tdh.getLabelRenditionColumnType().intValue();
      }

      // Raster types leave columnList null, so the column count is 0 and the raster flag is true.
      tableInfo = new TableDesc(dataParams,dataCsys,columnList,columnTypeList,
                       (columnList==null?0:columnList.length),
                       primaryKeyList,(rasterURL!=null),rColName,rColType);
      complete=true;
    } finally {
      if (!complete) {
        dispose();
      }
    }
  }

  /**
   * The DB type picks the extension, 1 for .dat and 2 for .dbf, and any other type throws
   * TABException; the encoding comes from the .tab file's character set.
   */
  protected static DatReader openDataFile(TabFile tabFile, String name, ColumnInfo[] info) throws Exception
  {
    DatReader df=null;
    String ext="";
    switch (tabFile.getDBType()) {
      case 1:
        ext=".dat"; break;
      case 2:
        ext=".dbf"; break;
      default:
        throw new TABException("Unknown datafile type");
    }
    df=new DatFile(FileUtilities.addExtension(name,ext),info,tabFile.getCharSet().getEncoding());
    return df;
  }

  /**
   * Each field is null-checked, so this works on a partly built table and can run more than once,
   * from the constructor's finally block and again from finalize.
   */
  public void dispose() throws Exception
  {
    tabReader = null;
    if (mapFile != null) {
      mapFile.dispose();
      mapFile = null;
    }
    if (datReader != null) {
      datReader.dispose();
      datReader = null;
    }

    if (idReader != null) {
      idReader.dispose();
      idReader = null;
    }
    if (indReader != null) {
      indReader.dispose();
      indReader = null;
    }
    tableInfo = null;

  }

  protected void finalize() throws Throwable
  {
    dispose();
    super.finalize();
  }

  public TabFile getTABReader()
  {
    return tabReader;
  }

  public MapFile getMapFile()
  {
    return mapFile;
  }

  public DatReader getDATReader()
  {
    return datReader;
  }

  public OffsetFile getIDReader()
  {
    return idReader;
  }

  public IndexFile getINDReader()
  {
    return indReader;
  }

  public TableDesc getTableInfo()
  {
    return tableInfo;
  }

  public String getRasterURL()
  {
    return rasterURL;
  }
}

package com.zalberio.dp.shape;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.dat.DatFile;
import com.zalberio.dp.dat.DatReader;
import com.zalberio.dp.dat.ColumnInfo;
import com.zalberio.dp.dat.TableDesc;
import com.zalberio.util.FileUtilities;
import com.zalberio.util.ParamList;

import java.io.File;

/**
 * A utility class used by ShapeDataProvider.
 * Provides encapsulation of the shape file, the DBF file, the shape index file
 * and the table name/description in a single class.
 */
public class ShapeTable
{
    protected ShapeFile shapeFile;
    protected DatReader dbfReader;
    protected ShapeIndexFile indexFile;
    protected TableDesc tableInfo;
    protected CoordSys coordSys;
    protected String tableName;
    protected String labelRenditionColumn;
    protected int labelRenditionColumnType;

    /**
     * Construct a shape table object.
     * @param masterDir Directory containing tables.
     * @param tableName Shape table name.
     * @param coordSys CoordSys of shape table.
     * @param dbfCharsetName Character set of the DBF file.
     * @param labelRenditionColumn Name of column to be checked for label rendition.
     * @param labelRenditionColumnType Type of label rendition column
     * @throws Exception
     */
    ShapeTable(String masterDir,
               String tableName,
               CoordSys coordSys,
               String dbfCharsetName,
               String labelRenditionColumn,
               int labelRenditionColumnType) throws Exception
    {
      // Set only after all three files have opened; otherwise the finally block closes the ones
      // that did open.
      boolean successfullInitialized = false;

      this.coordSys = coordSys;
      this.tableName = tableName;
      this.labelRenditionColumn = labelRenditionColumn;
      this.labelRenditionColumnType = labelRenditionColumnType;

      try
      {
        File tableFile = new File(tableName);
        // Relative names are resolved against masterDir; absolute names are used as they are.
        if (!tableFile.isAbsolute())
          tableFile = new File(masterDir, tableName);

        String tableParent = tableFile.getParent();
        if (tableParent == null) tableParent = "";
        String tableTitle = tableFile.getName();

        if (!tableParent.endsWith(File.separator))
          tableParent += File.separator;

        // A ".shp" suffix, in any case, is removed; e.g. "roads.SHP" gives the base name "roads".
        if (tableTitle.toLowerCase().endsWith(".shp"))
          tableTitle = tableTitle.substring(0, tableTitle.length() - 4);

        String fqTableTitle = tableParent + tableTitle;

        // The .dbf, .shp and .shx files share one base name; if any of them is missing,
        // construction fails.
        dbfReader   = new DatFile(FileUtilities.addExtension(fqTableTitle, ".dbf"), null, dbfCharsetName);
        shapeFile   = new ShapeFile(FileUtilities.addExtension(fqTableTitle, ".shp"), coordSys);
        indexFile   = new ShapeIndexFile(FileUtilities.addExtension(fqTableTitle, ".shx"));

        successfullInitialized = true;
      } finally
      {
        if (!successfullInitialized)
        {
          dispose();
        }
      }
    }

    /**
     * Close the shape file, DBF file and shx file.
     * @throws Exception
     */
    public void dispose() throws Exception
    {
        // Each field is cleared after it is closed, so a second call, or the call from finalize,
        // does nothing.
        if(shapeFile != null)
        {
            shapeFile.dispose();
            shapeFile = null;
        }
        if(dbfReader != null)
        {
            dbfReader.dispose();
            dbfReader = null;
        }
        if(indexFile != null)
        {
            indexFile.dispose();
            indexFile = null;
        }
    }

    /**
     * finalize() method for ShapeTable
     * If we run out of resources without calling dispose() then the shapeFile,
     * dbfReader and indexFile objects will leak. Don't let this happen!
     * @throws Throwable
     */
    protected void finalize() throws Throwable
    {
        dispose();
        super.finalize();
    }

    /**
     * Get the shapeFile instance associated with the table.
     * @return the shape file.
     */
    public ShapeFile getShapeFile()
    {
        return shapeFile;
    }

    /**
     * Get the DBF reader associated with the table.
     * @return the DBF file.
     */
    public DatReader getDATReader()
    {
        return dbfReader;
    }

    /**
     * Get the shx reader associated with the table.
     * @return the shx file.
     */
    public ShapeIndexFile getSHXReader()
    {
        return indexFile;
    }

    /**
     * Get a TableDesc object for the table
     * @return a TableDesc object for the table.
     */
    public TableDesc getTableInfo()
    {
        // A DBF with no columns gives a description with null names and types and a count of 0.
        int n_cols = 0;
        n_cols = dbfReader.getColumnInfoCount();
        int[] col_offsets = null;
        int[] col_types = null;
        String[] col_names = null;
        if(n_cols != 0)
        {
          // One extra slot for the key column; e.g. 5 DBF columns give 6 names, with the key at
          // index 5.
          col_names = new String[n_cols + 1];
          col_types = new int[n_cols + 1];
          ColumnInfo column_info;
          int i = 0;
          for(i = 0; i < n_cols; i++)
          {
            column_info = dbfReader.getColumnInfo(i);
            col_names[i] = column_info.getName();
            col_types[i] = ColumnInfo.convertToTableInfoType(column_info.getType());
          }
          // the last column is the key column
          col_names[i] = ShapeDataProvider.KEY_COLNAME;

          // Type code 4 is used for the key column, whose value is the record number.
          col_types[i] = 4;
          col_offsets = new int[1];
          // The key column is the only entry in the key column offsets.
          col_offsets[0] = i;
        }

        ParamList plRequest = new ParamList();
        plRequest.put("tablename", tableName);
        // A new TableDesc is built and stored on every call.
        tableInfo = new TableDesc(plRequest,
                                      coordSys,
                                      col_names,
                                      col_types, (col_names == null ? 0 : col_names.length), col_offsets, false,
                                      labelRenditionColumn, labelRenditionColumnType);
        return tableInfo;
    }
}

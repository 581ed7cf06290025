package com.zalberio.tab.dp;

import com.zalberio.dp.TableInfo;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.tab.ColumnMetaData;
import com.zalberio.tab.ColumnMetaDataImpl;
import com.zalberio.tab.MITable;
import com.zalberio.tab.TABException;
import com.zalberio.tab.TABMetaData;
import com.zalberio.tab.TABMetaDataImpl;
import com.zalberio.util.SystemUtil;

import java.io.IOException;

/**
 * MetaDataFactory creates a MapInfo Java tableInfo from attributes in a MITable,
 * or it creates an MITable TABMetaData from a MapInfo Java tableInfo.
 */
class MetaDataFactory {

    /**
     * These widths are read from system properties once, when the class loads. Char columns
     * default to 64; decimal columns default to 16 total and 4 minor. The same array is passed for
     * every column of that type.
     */
    private static final int[] CHAR_PRECISION = {
        SystemUtil.getSystemProperty("com.zalberio.tab.precision.char", 64)
    };
    private static final int[] DECIMAL_PRECISION = {
        SystemUtil.getSystemProperty("com.zalberio.tab.precision.decimal", 16),
        SystemUtil.getSystemProperty("com.zalberio.tab.precision.decimal.minor", 4)
    };

    /**
     * Create TableInfo from a TABMetaData.
     *
     * <p>A MapInfo TableInfo object describes the schema of a Table.
     *
     * @param   tab MITable to read the MetaData, CoordSys and bounds from.
     * @return  a TableInfo object with table schema
     * @exception   IOException reading MetaData.
     * @exception   TABException getting MetaData from table.
     */
    static final TableInfo createTableInfo(MITable tab) throws IOException,
            TABException {
        TABMetaData tmd = tab.getMetaData();
        // One extra slot holds the MapInfo_ID column, appended after the table's own columns.
        String[] colNames = new String[tmd.getColumnCount() + 1];
        int[] colTypes = new int[tmd.getColumnCount() + 1];
        ColumnMetaData cmd = null;
        for (int i = 0; i < colNames.length - 1; i++) {
            cmd = tmd.getColumnMetaData(i);
            colNames[i] = cmd.getName();
            // Map the TAB column type to the TableInfo column type.
            switch (cmd.getType()) {
                // TAB column types map to TableInfo types. An unknown TAB type becomes 0, which
                // createTABMetaData cannot convert back.
                case 0:
                    colTypes[i] = 7;
                    break;
                case 1:
                    colTypes[i] = 9;
                    break;
                case 2:
                case 3:
                    colTypes[i] = 4;
                    break;
                case 4:
                    colTypes[i] = 5;
                    break;
                case 5:
                    colTypes[i] = 8;
                    break;
                case 6:
                    colTypes[i] = 1;
                    break;
                default:
                    colTypes[i] = 0;
                    break;
            }
        }
        // MapInfo_ID is typed 4 and is the only primary-key column. FeatureRecord fills it from
        // the row id.
        colNames[colNames.length - 1] = "MapInfo_ID";
        colTypes[colNames.length - 1] = 4;
        int[] primaryKeyColumnMap = new int[] { colNames.length-1 };
        return new TableInfoImpl(tab.getName(), tab.getCoordSys(),
            colNames, colTypes, colNames.length, primaryKeyColumnMap,
            false, tab.getBounds());
    }

    /**
     * Create TABMetaData from a TableInfo for the TABTable.
     *
     * @param   ti      TableInfo to convert to TABMetaData.
     * @return  TABMetaData of a table,  containing CoordSys, columns, etc.
     * @exception   Exception   - from values in the TableInfo.
     */
    static final TABMetaData createTABMetaData(TableInfo ti) throws Exception {
        // This mapping is not the exact inverse of createTableInfo. For example, TAB type 3
        // becomes 4 and then TAB 2. A TableInfo made by createTableInfo also turns MapInfo_ID into
        // an ordinary type-2 column here.
        TABMetaData tmd = new TABMetaDataImpl(ti.getCoordSys());
        for (int i = 0; i < ti.getColumnCount(); i++) {
            String name = ti.getColumnName(i);
            int type = ti.getColumnType(i);
            int tabType = 0;
            // A null size leaves the column width to ColumnMetaDataImpl.
            int[] size = null;
            // Map the TableInfo column type to the TAB column type.
            switch (type) {
                case 1:
                    tabType = 6;
                    break;
                case 2:
                case 3:
                    tabType = 0;
                    size = new int[] { 2 };
                    break;
                case 4:
                    tabType = 2;
                    break;
                case 5:
                case 6:
                    tabType = 4;
                    break;
                case 7:
                    tabType = 0;
                    size = CHAR_PRECISION;
                    break;
                case 8:
                    tabType = 5;
                    break;
                case 9:
                    tabType = 1;
                    size = DECIMAL_PRECISION;
                    break;
                default:
                    // TableInfo type 0, and any type other than 1 to 9, stops the whole
                    // conversion.
                    throw new Exception("Column type " + type + " not supported.");
            }
            ColumnMetaData cmd = new ColumnMetaDataImpl(name, tabType, size);
            tmd.addColumn(cmd);
        }
        return tmd;
    }

}

/*
 * Translates a JDBC type constant, plus the driver's type name in one case, into an integer column
 * type code, returning -1 for any type it does not list.
 */
package com.zalberio.dp.jdbc;

import com.zalberio.dp.TableInfo;

import java.io.Serializable;
import java.sql.Types;

/**
* Extracts generic information about JDBC tables
*/


public abstract class JdbcTableInfoBase implements TableInfo, Serializable {

  /**
  *     map a JDBC type to a column type, -1 if the type is not supported
  */
  protected int mapJdbcType(int jdbcType, String typeName) {
    // Stays -1 for unlisted types such as BLOB or BIGINT; the column loaders skip or reject such
    // columns.
    int mjType = -1;

    switch (jdbcType) {
      case Types.BIT:
        mjType = 1;
        break;
      case Types.CHAR:
      case Types.VARCHAR:
        mjType = 7;
        break;
      case Types.NUMERIC:
        mjType = 9;
        break;
      case Types.DECIMAL:
        mjType = 9;
        break;
      case Types.INTEGER:
        mjType = 4;
        break;
      case Types.SMALLINT:
        // The type name must be non-null here. A SMALLINT named exactly "boolean" (case-sensitive)
        // gets BIT's code 1, and any other SMALLINT gets 3.
        if (typeName.equals("boolean")) {
          mjType = 1;
        }

        else {
          mjType = 3;
        }
        break;
      case Types.FLOAT:
        mjType = 5;
        break;
      case Types.DOUBLE:
        mjType = 6;
        break;
      case Types.DATE:
      case Types.TIME:
      case Types.TIMESTAMP:
        mjType = 8;
        break;
    }

    return mjType;

  }
}

package com.zalberio.dp.jdbc;

import com.zalberio.dp.AttOperator;
import com.zalberio.dp.AttTuple;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.TableInfo;

import java.util.List;

/**
 * Builds SQL WHERE clauses.
 */
public final
class WhereClauseBuilder {

	private WhereClauseBuilder() { /* no instances allowed */
		}

	/**
	 * Creates a WHERE clause for a FeatureSet key query.
	 */
	public static String keyWhere(DBLayerTableInfo tableInfo, PrimaryKey primaryKey) throws Exception {
		return keyWhere(tableInfo, new PrimaryKey[] { primaryKey });
	}

	/**
	 * Creates a WHERE clause matching any of the given primary keys.
	 * <p/>
	 * The key values are AND'd and the key sets OR'd.
	 */
	public static String keyWhere(DBLayerTableInfo tableInfo, PrimaryKey[] primaryKeys) throws Exception {
		// Returns null, not an empty clause, when there are no keys.
		if (primaryKeys == null || primaryKeys.length == 0) {
			return null;
		}

		StringBuffer where;
		int i, j;

		where = new StringBuffer(" WHERE ");
		String quoteChar = tableInfo.getQuoteChar();
		int[] keyCol = tableInfo.getPrimaryKeyInfo();
		String[] operator = new String[keyCol.length];
		String[] valueQuote = new String[keyCol.length];
		int columnType;

		// The switch is on the table info's column type codes
		for (i = 0; i < keyCol.length; ++i) {
			// Every key column type is resolved before any SQL is built, so an unsupported type
			// throws early. Strings and dates get single quotes; numbers and booleans are written
			// bare.
			columnType = tableInfo.getColumnType(keyCol[i]);
			switch (columnType) {
				case 1:
					operator[i] = " = ";
					valueQuote[i] = "";
				break;

				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 9:
					operator[i] = " = ";
					valueQuote[i] = "";
				break;

				case 7:
					operator[i] = " = ";
					valueQuote[i] = "'";
				break;

				case 8:
					operator[i] = " = ";
					valueQuote[i] = "'";
				break;

				default:
					throw new Exception("Unknown data type: " + String.valueOf(columnType) + ", in primary key definition column: " + String.valueOf(i));
			}
		}

		// One part of primary key
		if (keyCol.length == 1) {
			String keyColName = tableInfo.getColumnName(keyCol[0]);

			// Pattern for the where clause : 	WHERE key IN (..)
			//									WHERE key IN(..) OR key IS NULL
			//									WHERE key IS NULL

			boolean thereIsAtLeastOneNull = false;
			int acceptNum = 0;
			StringBuffer values = new StringBuffer();
			// SQL NULL never matches IN or =, so null keys are collected separately and added as
			// IS NULL. Example with quote " and keys 1, null, 2 on column id: WHERE "id" IN (1, 2)
			// OR "id" IS NULL.
			values.append(quoteIdentifier(keyColName, quoteChar) + " IN (");

			for (j = 0; j < primaryKeys.length; ++j) {
				Attribute attr = primaryKeys[j].getAttribute(0);
				// key value is null
				if (attr.isNull()) {
					thereIsAtLeastOneNull = true;
				}
				else {
					if (acceptNum > 0) {
						values.append(", ");
					}

					values.append(keyValue(attr, valueQuote[0]));
					++acceptNum;
				}
			}

			if (acceptNum > 0 && !thereIsAtLeastOneNull) {
				values.append(")");
				where.append(values);
			}

			else if (acceptNum > 0 && thereIsAtLeastOneNull) {
				values.append(")");
				where.append(values);
				where.append(" OR ").append(quoteIdentifier(keyColName, quoteChar)).append(" IS NULL");
			}

			else if (acceptNum == 0 && !thereIsAtLeastOneNull)
			// nothing where clause should be empty
				;
			else if (acceptNum == 0 && thereIsAtLeastOneNull)
			// all values are null so just simply query where is null
			{
				where.append(quoteIdentifier(keyColName, quoteChar));
				where.append(" IS NULL");
			}

		}

		// Multiple parts of primary key
		else {
			// Each key becomes a parenthesised AND group, and groups are joined by OR with no
			// outer parentheses, e.g. ("a" = 1 AND "b" IS NULL) OR ("a" = 2 AND "b" = 'x'). A
			// caller adding further AND conditions must wrap the result. Attribute j of each key
			// must correspond to key column j.
			for (i = 0; i < primaryKeys.length; ++i) {
				PrimaryKey aKey = primaryKeys[i];
				if (i != 0) {
					where.append(" OR ");
				}

				where.append("(");
				for (j = 0; j < keyCol.length; ++j) {
					if (j != 0) {
						where.append(" AND ");
					}

					where.append(quoteIdentifier(tableInfo.getColumnName(keyCol[j]), quoteChar));
					// compare values
					if (aKey.getAttribute(j).isNull()) {
						where.append(" IS NULL");
					}

					else {
						where.append(operator[j]);
						where.append(keyValue(aKey.getAttribute(j), valueQuote[j]));
					}

				}

				where.append(")");
			}
		}

		return where.toString();
	}

	/**
	 * Creates a SQL clause that will find all the rows where <code>columnName</code> has the value <code>att</code>,
	 * but without the "WHERE" keyword.
	 */
	public static String attributeWhere(String columnName, Attribute att, DBLayerTableInfo tableInfo) throws Exception {
		StringBuffer whereClause = new StringBuffer();
		whereClause.append(quoteIdentifier(columnName, tableInfo.getQuoteChar()));
		// = NULL is never true in SQL, so a null value uses IS NULL.
		if (att.isNull()) {
			whereClause.append(" IS NULL");
		}
		else {
			whereClause.append(" = ");
			whereClause.append(formatValue(att, tableInfo, columnName, false));
		}

		return whereClause.toString();
	}

	/**
	 * Creates a SQL clause, without the "WHERE" keyword, matching any of the given attribute tuples.
	 */
	public static String attributesWhere(List colNames, List operators, List attributes, DBLayerTableInfo tableInfo, boolean isXML)
			throws Exception {
		StringBuffer where = new StringBuffer();

		String quoteChar = tableInfo.getQuoteChar();

		// single value, where clause will be : WHERE col IN (value1, value2, value3)
		if (colNames.size() == 1) {
			AttOperator selectOpr = (AttOperator) operators.get(0);
			// A single column supports only equality, and only the first operator is checked.
			if (selectOpr != AttOperator.eq) {
				throw new UnsupportedOperationException("Operator: " + selectOpr.getOperator() + " not supported for Attribute searches");
			}

			boolean thereIsAtLeastOneNull = false;
			int acceptNum = 0;
			StringBuffer values = new StringBuffer();
			// Null values follow the same IN / IS NULL split as keyWhere. With no tuples the
			// result is the empty string.
			values.append(quoteIdentifier((String) colNames.get(0), quoteChar) + " IN (");

			for (AttTuple singleAttMult : (List<AttTuple>) attributes) {
				Attribute attribute = singleAttMult.get(0);
				// value is null
				if (attribute.isNull()) {
					thereIsAtLeastOneNull = true;
				}
				else {
					if (acceptNum > 0) {
						values.append(", ");
					}

					values.append(formatValue(attribute, tableInfo, (String) colNames.get(0), isXML));
					++acceptNum;
				}

			}

			if (acceptNum > 0 && !thereIsAtLeastOneNull) {
				values.append(")");
				where.append(values);
			}

			else if (acceptNum > 0 && thereIsAtLeastOneNull) // add IS NULL condition
			{
				values.append(")");
				where.append(values);
				where.append(" OR ").append(quoteIdentifier((String) colNames.get(0), quoteChar)).append(" IS NULL");
			}

			else if (acceptNum == 0 && !thereIsAtLeastOneNull)
			// nothing where clause should be empty
				;
			else if (acceptNum == 0 && thereIsAtLeastOneNull)
			// all values are null so just simply query where is null
			{
				where.append(quoteIdentifier((String) colNames.get(0), quoteChar));
				where.append(" IS NULL");
			}

		}
		// multiple values, where clause will be
		// WHERE (oid = '1' AND symbol='kjhk') OR (oid='2' AND symbol='ddd')
		else {
			// Operators are not consulted here: every column compares with = or IS NULL. Each
			// tuple must hold at least as many values as there are column names.
			for (int tuple = 0; tuple < attributes.size(); tuple++) {
				AttTuple att = (AttTuple) attributes.get(tuple);

				if (tuple != 0) {
					where.append(" OR ");
				}

				where.append("(");
				for (int i = 0; i < colNames.size(); i++) {
					String col = (String) colNames.get(i);

					if (i != 0) {
						where.append(" AND ");
					}

					where.append(quoteIdentifier(col, quoteChar));
					if (att.get(i).isNull()) {
						where.append(" IS NULL");
					}
					else {
						where.append(" = ");
						where.append(formatValue(att.get(i), tableInfo, (String) colNames.get(i), isXML));
					}

				}

				where.append(")");
			}
		}

		return where.toString();
	}

	/**
	 * Formats an Attribute value to a string for inclusion in a SQL value clause.
	 *
	 * @param attribute the value to be converted to a string
	 * @param tableInfo information about the table containing the column
	 * @param columnName column in which to to search
	 * @param quoteStrings if true the value is enclosed in doubled single quotes
	 * @return String version of the attribute
	 * @throws Exception if the column type cannot be read
	 */
	private static String quoteIdentifier(String name, String quoteChar) {
		// Doubles any embedded quote char inside the identifier. An empty quote char leaves the
		// name bare.
		String body = (quoteChar == null || quoteChar.length() == 0) ? name : name.replace(quoteChar, quoteChar + quoteChar);
		return quoteChar == null ? body : quoteChar + body + quoteChar;
	}

	private static String keyValue(Attribute attr, String valueQuote) {
		// String and date attributes are quoted whatever the column type. Embedded single quotes
		// are doubled, e.g. O'Brien becomes 'O''Brien'.
		String quote = (attr.getType() == 7 || attr.getType() == 8) ? "'" : valueQuote;
		return quote + attr.getString().replaceAll("'", "''") + quote;
	}

	private static String formatValue(Attribute attribute, TableInfo tableInfo, String columnName, boolean quoteStrings) throws Exception {
		StringBuffer value = new StringBuffer();
		// With quoteStrings the delimiter itself is two single quotes, e.g. abc becomes ''abc''.
		// Embedded quotes are still doubled only once.
		String quotes = quoteStrings ? "''" : "'";

		// String, Date attType, must be quoted
		if (attribute.getType() == 7 || attribute.getType() == 8) {
			String str = attribute.getString().replaceAll("'", "''");
			value.append(quotes).append(str).append(quotes);
		}

		// Boolean attType, need to see what column attType is our column
		else if (attribute.getType() == 1) {
			// A boolean is written to match the column's storage: 1 or 0 for codes 3 and 4, 'T' or
			// 'F' for 7, and getString output otherwise. The column name must resolve in
			// tableInfo.
			switch (tableInfo.getColumnType(tableInfo.getColumnIndex(columnName))) {
				case 3:
				case 4:
					// Integer column - use 1 or 0
					value.append(attribute.getBoolean() ? 1 : 0);
				break;

				case 7:
					// String column - use a one character string
					String boolStr = attribute.getBoolean() ? "T" : "F";
					value.append(quotes).append(boolStr).append(quotes);
				break;

				default:
					// Other columns - no quotes needed
					value.append(attribute.getString());
			}
		}

		else {
			// All others can be written directly
			value.append(attribute.getString());
		}

		return value.toString();
	}

}

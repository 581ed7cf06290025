package com.zalberio.dp.annotation;

import com.zalberio.dp.util.TableDescHelperImpl;

import java.io.Serializable;

/**
 * Names an annotation table; AnnotationDataProvider finds the table whose description has the
 * same "tablename", ignoring case.
 */
public class AnnotationTableDescHelper extends TableDescHelperImpl implements Serializable
{
	public AnnotationTableDescHelper(String tableName)
	{
		super();
		// Only the table name is set; the other columns keep what TableDescHelperImpl starts with.
		setTableName(tableName);
	}
}

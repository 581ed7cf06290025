/*
 * Declares the common operations for a table's storage files, so that attribute data and geometry
 * data can be added, updated, deleted, flushed, copied, renamed and disposed in the same way by
 * row id.
 */
package com.zalberio.tab.io;

import com.zalberio.tab.Record;
import com.zalberio.tab.TABMetaData;

import java.io.IOException;
import java.util.List;

public interface DataAccess
{

    void addRecord(Record rec) throws IOException;

    void addRecords(List records) throws IOException;

    /**
     * Both the row id and the record are passed, because implementations use the record's values
     * to remove related entries.
     */
    void deleteRecord(int rowId, Record rec) throws IOException;

    void deleteRecords(List records) throws IOException;

    void getRecord(int rowId, Record rec) throws IOException;

    void updateRecord(int rowId, Record rec) throws IOException;

    void updateRecords(List records) throws IOException;

    void writeHeader(TABMetaData ti) throws IOException;

    void dispose() throws IOException;

    void copyTo(String dir, String layer) throws IOException;

    boolean delete() throws IOException;

    boolean renameTo(String dir, String desiredName) throws IOException;

    void flush() throws IOException;
}

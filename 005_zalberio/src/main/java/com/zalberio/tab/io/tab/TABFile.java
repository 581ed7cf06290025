/*
 * Reads and writes the text header of a table file kept at a ".tab" path. writeHeader writes the
 * !table, !version and !charset lines, then a Definition Table block with one line per column, an
 * optional ReadOnly line and an optional quoted key/value metadata block. parse reads the same
 * layout back into a TABMetaDataImpl: it checks the three opening lines, reopens the reader in the
 * declared charset, and then sorts each line by its lowercase prefix. For raster tables it hands
 * the control point lines to parseRaster. The file operations and writeHeader lock on the object
 * returned by getFile.
 */
package com.zalberio.tab.io.tab;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.util.FileUtilities;
import com.zalberio.tab.CharSet;
import com.zalberio.tab.ColumnMetaData;
import com.zalberio.tab.ColumnMetaDataImpl;
import com.zalberio.tab.MITable;
import com.zalberio.tab.Record;
import com.zalberio.tab.TABException;
import com.zalberio.tab.TABMetaData;
import com.zalberio.tab.TABMetaDataImpl;
import com.zalberio.tab.io.DataAccess;
import com.zalberio.tab.io.MIFile;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * TAB File
 */
public final class TABFile extends MIFile implements DataAccess {
    /**
     * Metadata key checked at the end of parse; when its value reads as true under
     * Boolean.valueOf, which ignores case, the table type becomes 3.
     */
    private static final String SEAMLESS_KEY_TAG = "\\IsSeamless";

    /**
     * Every written line ends in CR LF whatever the platform; on reading, readLine accepts either
     * ending.
     */
    private static final String LINE_RETURN = "\r\n";

    /**
     * Column type names: writeHeader maps the numeric types 0 to 6 onto these, and parse maps them
     * back.
     */
    private static final String COL_TYPE_CHAR     = "Char";
    private static final String COL_TYPE_INT      = "Integer";
    private static final String COL_TYPE_SMALLINT = "Smallint";
    private static final String COL_TYPE_FLOAT    = "Float";
    private static final String COL_TYPE_DECIMAL  = "Decimal";
    private static final String COL_TYPE_DATE     = "Date";
    private static final String COL_TYPE_LOGICAL  = "Logical";

    public TABFile(String fileDir, String fileFullName, int accessMode, MITable tfg) throws FileNotFoundException, IOException {
        // If addExtension returns null, ".tab" is appended to the joined path instead.
        String tmp = FileUtilities.addExtension(fileDir + File.separatorChar + fileFullName, ".tab", false);
        if (tmp == null){
            tmp = fileDir + File.separatorChar + fileFullName + ".tab";
        }
        File file = new File(tmp);
        // This constructor opens only an existing header; a missing file throws
        // FileNotFoundException with the path.
        if (!file.exists()) {
            throw new FileNotFoundException(file.toString());
        }
        setFile(file);
    }
    
    public TABFile(String fileDir, String fileFullName, int accessMode, MITable tfg, TABMetaData metaData)
            throws FileNotFoundException, IOException {
        // The path is built as dir/name.tab with no existence check, so it can name a file that
        // createNewFile or writeHeader will create later.
        setFile(new File(fileDir, fileFullName + ".tab"));
    }

    public void flush() throws IOException {

    }

    public boolean delete() throws IOException {
        synchronized(getFile()) {
            return getFile().delete();
        }
    }

    public boolean createNewFile() throws IOException {
        synchronized(getFile()) {
            return getFile().createNewFile();
        }
    }

    public void copyTo(String fileDir, String fileFullName) throws IOException {
        // Only the destination name gets ".tab" appended here; super.copyTo does the copy itself.
        super.copyTo(new File(fileDir, fileFullName + ".tab"));
    }

    public boolean renameTo(String fileDir, String fileFullName) throws IOException {
        synchronized(getFile()) {
            // Returns File.renameTo's result, so a failed rename shows up as false rather than as
            // an exception.
            return getFile().renameTo(new File(fileDir, fileFullName + ".tab"));
        }
    }

    public void addRecord(Record rec) throws IOException {
    }

    public void addRecords(List records) throws IOException {
    }

    public void deleteRecord(int recordNo, Record pkRecord) throws IOException {
    }

    public void deleteRecords(List recordNos) throws IOException {
    }

    public void getRecord(int recordNo, Record dataRecord) throws IOException {
    }

    public void updateRecord(int recordNo, Record dataRecord) throws IOException {
    }

    public void updateRecords(List recordNos) throws IOException {

    }

    /**
     * Tags around the metadata block; parse ends its definition loop when it reaches the begin
     * tag.
     */
    private static final String BEGIN_METADATA_TAG = "begin_metadata";
    private static final String END_METADATA_TAG = "end_metadata";

    /**
     * @see com.zalberio.tab.io.DataAccess#writeHeader(TABMetaData)
     */
    public void writeHeader(TABMetaData ti) throws IOException {
        synchronized(getFile())
        {
            // FileOutputStream replaces any existing content, and the writer uses the table
            // charset's Java encoding, so column names and metadata are encoded in that charset.
            BufferedWriter out =new BufferedWriter(
                    new OutputStreamWriter(
                            new FileOutputStream(getFile()), 
                            ti.getCharSet().getJavaIOEncoding()));
            try
            {
                out.write("!table" + LINE_RETURN);
                // Versions below 300 are written as 300, so 100 becomes "!version 300"; this
                // matches the !charset line that always follows, which parse reads only for
                // version 300 and up.
                out.write("!version " + (ti.getVersion() < 300 ? 300 : ti.getVersion()) + LINE_RETURN);
                out.write("!charset " + ti.getCharSet().getName() + LINE_RETURN);
                out.write(LINE_RETURN);
                out.write("Definition Table" + LINE_RETURN);
                out.write("  Type NATIVE Charset \"" + ti.getCharSet().getName()+ "\"" + LINE_RETURN);
                // parse reads exactly this many lines after the Fields line as columns, so the
                // count must equal the number of columns the iterator yields.
                out.write("  Fields " + ti.getColumnCount() + LINE_RETURN);
                ColumnMetaData ci ;
                Iterator iter = ti.getColumnMetaDatas();
                while (iter.hasNext()) {
                    ci = (ColumnMetaData)iter.next();
                    out.write("    " + ci.getName() + " ");
                    // For example, Char with precision {20} gives "    Name Char (20) ;" and
                    // Decimal with {12, 3} gives "    Name Decimal (12, 3) ;"; any type outside 0
                    // to 6 writes nothing after the name.
                    switch (ci.getType()) {
                        case 0:
                            out.write(COL_TYPE_CHAR);
                            out.write(" ("+ci.getPrecision()[0]+")");
                            break;
                        case 1:
                            out.write(COL_TYPE_DECIMAL);
                            out.write(" ("+ci.getPrecision()[0]+", "+ci.getPrecision()[1]+")");
                            break;
                        case 2:
                            out.write(COL_TYPE_INT);
                            break;
                        case 3:
                            out.write(COL_TYPE_SMALLINT);
                            break;
                        case 4:
                            out.write(COL_TYPE_FLOAT);
                            break;
                        case 5:
                            out.write(COL_TYPE_DATE);
                            break;
                        case 6:
                            out.write(COL_TYPE_LOGICAL);
                            break;
                    }
                    // A negative index means the column has no index; parse uses -1 as its default
                    // when no Index token is present.
                    if (ci.getIndex() >= 0) {
                        out.write(" Index " + ci.getIndex());
                    }
                    out.write(" ;" + LINE_RETURN);
                }
                if (ti.isReadOnly()) {
                    out.write("ReadOnly" + LINE_RETURN);
                }
                iter = ti.getMetaDataKeys();
                if (iter.hasNext()) {
                    out.write(BEGIN_METADATA_TAG + LINE_RETURN);
                    while (iter.hasNext()) {
                        String key=  (String)iter.next();
                        String val= ti.getMetaData(key);
                        // Keys and values are wrapped in double quotes because parse removes the
                        // first and last character of each.
                        out.write("\"" + key + "\" = \"" + val + "\"" + LINE_RETURN);
                    }
                    out.write(END_METADATA_TAG + LINE_RETURN);
                }
            } finally
            {
                out.close();
            }
        }
    }

    public void parse(TABMetaDataImpl ti) throws IOException, TABException {
        // This first reader uses the platform default encoding, which is enough for the ASCII
        // opening lines.
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(getFile())));
        try {
            String line;
            line = in.readLine();
            // All three opening lines are matched case-insensitively by prefix, and each must
            // appear in order.
            if (line == null || !line.toLowerCase().startsWith("!table")) {
                throw new TABException(getFile() + ": missing !table line");
            }
            line = in.readLine();
            if (line == null || !line.toLowerCase().startsWith("!version")) {
                throw new TABException(getFile() + ": missing !version line");
            }
            // substring(8) drops the eight characters of "!version", so "!version 450" gives 450;
            // text that is not a number throws NumberFormatException.
            ti.setVersion(Integer.parseInt(line.substring(8).trim()));
        
        
            if (ti.getVersion()>=300){
                line = in.readLine();
                if (line == null || !line.toLowerCase().startsWith("!charset")) {
                    throw new TABException(getFile() + ": missing !charset line");
                }
                
                // Drops "!charset" the same way; a name CharSet does not recognise falls back to
                // windowsLatin1.
                String charset = line.substring(8).trim();
                CharSet charSet = CharSet.getCharSet(charset);
                if (charSet ==null){
                    charSet= CharSet.windowsLatin1;
                }
                ti.setCharSet(charSet);
                // When the reader is reopened it starts again at the top of the file, so the loop
                // below reads the !table, !version and !charset lines again; none of them matches
                // a branch, so they are skipped.
                if (!charset.equals(CharSet.windowsLatin1)){
                    in.close();
                    //re-create the file reader so the proper charset is used
                    in =new BufferedReader(new InputStreamReader(new FileInputStream(getFile()),ti.getCharSet().getJavaIOEncoding()));
                }
            }
            int pos;
            // Headers of version 300 and up use "Fields n"; older ones use "Fields: n".
            String fields = ti.getVersion() >=300 ? "fields" : "fields:";
            // The loop ends at end of file or at the begin_metadata line, and line keeps that
            // value for the metadata check after the loop.
            while ((line = in.readLine()) != null && !line.toLowerCase().startsWith(BEGIN_METADATA_TAG)) {
                String lowercase = line.toLowerCase();
                if (lowercase.startsWith("definition")) {
                    // just skip this line
                }
                else if (lowercase.startsWith("open")) {
                    // open layer
                    ti.setTABType(2);
                }
                else if (lowercase.trim().startsWith("type")) {
                    pos = lowercase.indexOf("type");
                    int charsetpos = lowercase.indexOf("charset");
                    // The type is the text between "type" and "charset", or up to the end of the
                    // line; for example, '  Type NATIVE Charset "WindowsLatin1"' gives NATIVE, and
                    // DB type 1.
                    String type = line.substring(pos+4, charsetpos > 0 ? charsetpos : line.length()).trim();
                    if (type.startsWith("\"")) {
                        type = type.substring(1,type.length()-1);
                    }
                    if (type.equalsIgnoreCase("dbf")) {
                        ti.setDBType(2);
                    }
                    else if (type.equalsIgnoreCase("native")) {
                        ti.setDBType(1);
                    }
                    else if (type.equalsIgnoreCase("raster")) {
                        // raster layer
                        ti.setTABType(4);
                        ti.setReadOnly(true);
                        // parseRaster reads the control point lines from the same reader, so this
                        // loop carries on after the last of them.
                        parseRaster(in, ti);
                    }
                }
                else if (lowercase.trim().startsWith("file")) {
                    pos = lowercase.indexOf("file");
                    // A quoted file name loses its first and last character.
                    String file = line.substring(pos+4).trim();
                    if (file.startsWith("\"")) {
                        file= file.substring(1,file.length()-1);
                    }
                    ti.setRasterFile(file);
                }
                else if (lowercase.trim().startsWith("units")) {
                    line = line.substring(lowercase.indexOf("units")+5,line.length()).trim();
                    if (line.startsWith("\"")) {
                        line = line.substring(1,line.length()-1);
                    }
                    ti.setRasterUnits(line);
                }
                else if (lowercase.trim().startsWith("coordsys")) {
                    CoordSys coordsys= null;
                    try {
                        // The whole trimmed line goes to the parser, and any exception it throws
                        // is wrapped in a TABException.
                        coordsys = CoordSys.createFromMapBasic(line.trim());
                    }
                    catch (Exception e) {
                        throw new TABException(e);
                    }
                    ti.setCoordSys(coordsys);
                }
                else if (lowercase.trim().startsWith("readonly")) {
                    ti.setReadOnly(true);
                }
                else if (lowercase.trim().startsWith(fields)) {
                    pos = lowercase.indexOf(fields);
                    // For example, "  Fields 3" gives 3, and the next three lines are then read as
                    // column definitions whatever they contain.
                    int numOfFields = Integer.parseInt(line.substring(pos+fields.length()).trim());
                    for (int i = 0; i < numOfFields; i++) {
                        // columname, type, precision[], index
                        int[] precision = null;
                        int type = 0;
                        int index = -1;
                        line = in.readLine();
                        // Splitting on spaces and ';' turns "Name Decimal (12, 3) Index 1 ;" (or
                        // "(12,3)") into Name, Decimal, "(12,", "3)", Index, 1.
                        StringTokenizer st = new StringTokenizer(line.trim().replace(",", ", ")," ;");
                        // Each column line needs at least a name and a type token; with fewer,
                        // StringTokenizer throws NoSuchElementException.
                        String columnName = st.nextToken();
                        String colType = st.nextToken();
                        // Type names other than SmallInt must match exactly in case; an unknown
                        // name keeps type 0 (Char).
                        if (COL_TYPE_CHAR.equals(colType)){
                            type = 0;
                        }
                        else if (COL_TYPE_INT.equals(colType)) {
                            type = 2;
                        }
                        else if (COL_TYPE_SMALLINT.equalsIgnoreCase(colType)) {
                            type = 3;
                        }
                        else if (COL_TYPE_FLOAT.equals(colType)) {
                            type = 4;
                        }
                        else if (COL_TYPE_DECIMAL.equals(colType)) {
                            type = 1;
                        }
                        else if (COL_TYPE_DATE.equals(colType)) {
                            type = 5;
                        }
                        else if (COL_TYPE_LOGICAL.equals(colType)) {
                            type = 6;
                        }
                        while (st.hasMoreTokens()) {
                            String tok = st.nextToken();
                            // "(20)" gives a one-value precision of 20; "(12," marks two values,
                            // and the next token "3)" supplies the 3.
                            if (tok.startsWith("(")) {
                                if (tok.endsWith(",")) {
                                    precision = new int[2];
                                    tok = tok.substring(1,tok.length()-1);
                                    precision[0] = Integer.parseInt(tok);
                                    tok = st.nextToken();
                                    precision[1] = Integer.parseInt(tok.substring(0,tok.length()-1));
                                }
                                else {
                                    precision = new int[1];
                                    tok = tok.substring(1,tok.length()-1);
                                    precision[0] = Integer.parseInt(tok);
                                }
                            }
                            else if (tok.equalsIgnoreCase("Index")) {
                                // "Index 1" sets the index to 1; without an Index token the index
                                // stays -1, the value writeHeader takes to mean no index.
                                tok = st.nextToken();
                                index = Integer.parseInt(tok);
                            }
                        }
                        ColumnMetaData ci = new ColumnMetaDataImpl(columnName,type,precision,index);
                        ti.addColumn(ci);
                    }
                }
            }
        
        
            if (line != null && line.toLowerCase().startsWith(BEGIN_METADATA_TAG)) {
                // Reads key/value lines until end_metadata or the end of the file.
                while ((line = in.readLine()) != null && !line.toLowerCase().startsWith(END_METADATA_TAG)) {
                    line = line.trim();
                    pos = line.indexOf("=");
                    String key = line.substring(0,pos).trim();
                    String value = "";
                    // If a quote appears after '=', the value is the rest of that line; otherwise
                    // the whole next line is the value. The quotes are then removed, so
                    // '"\IsSeamless" = "TRUE"' gives key \IsSeamless and value TRUE.
                    if (line.indexOf("\"", pos) != -1) {
                        value = line.substring(pos+1).trim();
                    }
                    else {
                        line = in.readLine();
                        value = line;
                    }
                    key = key.substring(1,key.length()-1);
                    value = value.substring(1,value.length()-1);
                    ti.addMetaData(key,value);
                }
            }
            // Checked after all other lines, so a true seamless key overrides the type set by an
            // Open or raster line.
            if (ti.getMetaData(SEAMLESS_KEY_TAG) != null) {
                if ((Boolean.valueOf(ti.getMetaData(SEAMLESS_KEY_TAG))).booleanValue()) {
                    // seamless layer
                    ti.setTABType(3);
                }
            }
        } finally
        {
            in.close();
        }
    }
    private void parseRaster(BufferedReader in, TABMetaDataImpl ti) throws IOException {
        // Control point lines: (mapX,mapY) (screenX,screenY) Label ... ,
        // a trailing comma means another control point follows
        String line = null;
        // Map and screen coordinates are stored as interleaved x,y pairs: i grows by 2 for each
        // control point, and its label goes in slot i/2.
        double[] mapPts = new double[100];
        double[] scrPts = new double[100];
        String[] labels = new String[50];
        int i=0;
        do {
            // For the line '(100.5,200.25) (0,0) Label "Pt 1"', the delimiter changes give map
            // 100.5, 200.25, screen 0, 0, and the label Pt 1; the second nextToken(" ") removes
            // the word Label.
            line = in.readLine().trim();
            StringTokenizer st = new StringTokenizer(line);
            String temp = st.nextToken(",");
            mapPts[i] = Double.parseDouble(temp.substring(1));
            temp = st.nextToken(")");
            mapPts[i+1] = Double.parseDouble(temp.substring(1));
            st.nextToken("(");
            temp = st.nextToken(",");
            scrPts[i] = Double.parseDouble(temp.substring(1));
            temp = st.nextToken(")");
            scrPts[i+1] = Double.parseDouble(temp.substring(1));
            st.nextToken(" ");
            st.nextToken(" ");
            temp= st.nextToken("").trim();
            // remove quotes from pixel labels
            if (temp.startsWith("\"")) {
                labels[i/2] = temp.substring(1,temp.length()-1);
            }
            else {
                labels[i/2] = temp;
            }
            i += 2;
        } while (line.endsWith(","));
        ti.setRasterMapPoints(mapPts);
        ti.setRasterScreenPoints(scrPts);
    }
}

/*
 * Holds one NADCON grid: its two shift files opened read-only, little-endian readers over them,
 * and the extent parsed from their shared header. Nadcon builds one grid per name in init, reads
 * cell values through inputs while holding the matching file's lock, and closes the files in
 * terminate.
 */
package com.zalberio.coordsys;

import com.zalberio.io.LittleEndianDataInput;
import com.zalberio.io.LittleEndianDataInputStream;
import com.zalberio.util.DoubleRect;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.File;
import java.io.RandomAccessFile;

class NadconGrid {

    RandomAccessFile files[] = new RandomAccessFile[2];

    // little-endian readers over the grid files
    DataInput[] inputs = new DataInput[2];

    int columns, rows;
    DoubleRect bounds = new DoubleRect();
    double xSpacing, ySpacing;

    NadconGrid(File dir, String name) throws Exception {
        byte[][] headers = new byte[2][32];

        // If either file cannot be opened, the constructor throws.
        for (int i = 0; i < 2; ++i) {
            File file = new File(dir, name + Nadcon.getFileExtensions()[i]);
            files[i] = new RandomAccessFile(file, "r");
            inputs[i] = new LittleEndianDataInput(files[i]);

            // read header: skip to offset 64, read eight 4-byte values
            files[i].seek(64);
            files[i].readFully(headers[i]);
        }

        // check for consistency
        for (int i = 0; i < 32; ++i)
            if (headers[0][i] != headers[1][i])
                throw new Exception("Inconsistent NADCON headers for " + name);

        // Both headers are identical at this point, so only the first one is parsed.
        ByteArrayInputStream bytes = new ByteArrayInputStream(headers[0]);
        DataInput header2 = new LittleEndianDataInputStream(bytes);

        // interpret header
        columns = header2.readInt();
        rows = header2.readInt();
        header2.skipBytes(4);
        bounds.xmin = header2.readFloat();
        xSpacing = header2.readFloat();
        bounds.ymin = header2.readFloat();
        ySpacing = header2.readFloat();

        // Example: 273 columns, xmin -131 and xSpacing 0.25 give xmax = -131 + 272 * 0.25 = -63.
        bounds.xmax = bounds.xmin + (columns - 1) * xSpacing;
        bounds.ymax = bounds.ymin + (rows - 1) * ySpacing;

        // the bounds use the signed spacing; afterwards only its magnitude is kept
        xSpacing = Math.abs(xSpacing);
        ySpacing = Math.abs(ySpacing);
    }
}

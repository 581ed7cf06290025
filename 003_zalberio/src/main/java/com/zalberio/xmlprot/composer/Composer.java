/*
 * Contract for writing composed output to a file, a file path, a byte stream or a character
 * Writer.
 */
package com.zalberio.xmlprot.composer;

import java.io.File;
import java.io.OutputStream;
import java.io.Writer;

public interface Composer {
    public void toFile(final File outputFile) throws Exception;

    public void toFile(final String outputFilename) throws Exception;

    public void toStream(final OutputStream outputStream) throws Exception;

    public void toWriter(final Writer writer) throws Exception;
}

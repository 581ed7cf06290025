/*
 * Routes every file and stream output form through the single abstract toWriter, so a subclass
 * only has to write to a Writer.
 */
package com.zalberio.xmlprot.composer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

public abstract class AbstractComposer implements Composer {
    public void toFile(final String outputFilename) throws Exception {
        toFile(new File(outputFilename));
    }

    public void toFile(final File outputFile) throws Exception {
        final BufferedWriter out = new BufferedWriter(new FileWriter(outputFile));
        toWriter(out);
        out.flush();
        out.close();
    }

    public void toStream(final OutputStream outputStream) throws Exception {
        // Nothing here flushes or closes the wrapping writer, leaving the stream to the caller.
        toWriter(new OutputStreamWriter(outputStream));
    }

    public abstract void toWriter(final Writer writer) throws Exception;
}

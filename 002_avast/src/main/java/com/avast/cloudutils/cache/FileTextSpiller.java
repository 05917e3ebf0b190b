/*
 * Spills entries as text: each entry's entryToString result is written to the dump file through a
 * writer in the configured charset, and the file is truncated if it already exists.
 */
package com.avast.cloudutils.cache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

public abstract class FileTextSpiller<ENTRY> extends FileSpiller<ENTRY>
{
    private final Charset encoding;

    /**
     * Construct
     * @param filePath path filePath prefix with the absolute directory path and the file name prefix
     */
    protected FileTextSpiller(String filePath, String encoding) {
        super(filePath);
        // Charset.forName throws on an unknown or malformed name, so a bad encoding fails at
        // construction rather than at spill time.
        this.encoding = Charset.forName(encoding);
    }

    protected abstract String entryToString(ENTRY entry) throws IOException;

    @Override
    protected Appender<ENTRY> createAppender(String filePath) throws IOException
    {
        final File dumpFile = new File(filePath);
        return new Appender<ENTRY>() {
            // The file is opened while the appender is built, so an open failure is thrown from
            // createAppender.
            final Writer writer = new OutputStreamWriter(new FileOutputStream(dumpFile), encoding);
            
            @Override
            public void append(ENTRY entry) throws IOException
            {
                // Strings are written back to back; any line breaks have to come from
                // entryToString.
                writer.write(entryToString(entry));
            }

            @Override
            public void close() throws IOException
            {
                writer.close();
            }
        };
    }
}

/*
 * Spills entries by writing, for each one, the bytes returned by the subclass's entryToBytes to
 * the dump file, which is opened in append mode so content already there is kept.
 */
package com.avast.cloudutils.cache;

import java.io.FileOutputStream;
import java.io.IOException;

public abstract class FileBytesSpiller<ENTRY> extends FileSpiller<ENTRY>
{
    protected FileBytesSpiller(String filePath)
    {
        super(filePath);
    }

    protected abstract byte[] entryToBytes(ENTRY entry) throws IOException;

    @Override
    protected Appender<ENTRY> createAppender(String fileName) throws IOException
    {
        final FileOutputStream os = new FileOutputStream(fileName,true);
        return new Appender<ENTRY>() {

            @Override
            public void append(ENTRY entry) throws IOException
            {
                // No separator is written between entries, so any framing must be in the returned
                // bytes.
                os.write(entryToBytes(entry));
            }

            @Override
            public void close() throws IOException
            {
                os.close();
            }
            
        };
    }
}

/*
 * Spools a zip stream into a file, opens that file as a ZipFile and keeps it open until close;
 * getEntries builds a new list on each call.
 */
package archive;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Lists the entries of a zip archive given as a stream. The stream is copied into the scratch
 * file so that the archive's central directory can be read.
 */
public class ZipEntryReader {
    private final ZipFile zip;

    public ZipEntryReader(InputStream in, File scratch) throws IOException {
        try (OutputStream out = new FileOutputStream(scratch)) {
            byte[] buf = new byte[65536];
            int n;
            // Copies until read reports end of stream; the caller's stream is not closed here, and
            // the scratch file is overwritten and left in place.
            while ((n = in.read(buf)) > 0)
                out.write(buf, 0, n);
        }
        zip = new ZipFile(scratch);
    }

    public List<ZipEntry> getEntries() {
        return new ArrayList<ZipEntry>(Collections.list(zip.entries()));
    }

    public void close() throws IOException {
        zip.close();
    }
}

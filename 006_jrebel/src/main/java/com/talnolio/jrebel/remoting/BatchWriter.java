/*
 * Packs RebelActions into an in-memory zip, one entry per action holding its metadata and optional
 * data. Callers check hasCapacityFor before each add to keep batches under 4 MiB. complete closes
 * the zip and returns its bytes, so nothing can be added afterwards.
 */
package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.remoting.net.RebelAction;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BatchWriter {

    /** Space reserved for entry metadata and zip overhead */
    private static final int roomForEverythingElse = 256;

    final List<RebelAction> items = new ArrayList<RebelAction>();
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    final ZipOutputStream zip = new ZipOutputStream(out);

    BatchWriter() {
        // ZipEntry.STORED is 0, used here as the deflate level, so entries are written
        // uncompressed.
        zip.setLevel(ZipEntry.STORED);
    }

    /**
     * An empty batch always accepts the item, even an oversized one. For example, with 4,000,000
     * bytes written, a 200,000-byte file plus 256 exceeds 4,194,304 and is refused.
     */
    boolean hasCapacityFor(byte[] fileData) {
        int entrySize = (fileData != null ? fileData.length : 0);
        // batches are limited to 4 MiB
        return items.isEmpty() || out.size() + entrySize + roomForEverythingElse < 4194304;
    }

    void add(RebelAction action, byte[] data) throws IOException {
        ZipEntry entry = action.writeMetadataAsEntry();
        zip.putNextEntry(entry);
        if (data != null) {
            zip.write(data);
        }
        zip.closeEntry();
        items.add(action);
    }

    byte[] complete() throws IOException {
        zip.close();
        return out.toByteArray();
    }
}

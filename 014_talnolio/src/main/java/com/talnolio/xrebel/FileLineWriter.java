/*
 * Appends tab-separated records of timestamp, level and message to a file in UTF-8, opening and
 * closing the file on each call so nothing stays open between appends.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileLineWriter {

    private final File file;
    private final SimpleDateFormat dateFormat;

    public FileLineWriter(File file) {
        this.file = file;

        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    public void append(String level, String message) throws IOException {
        PrintWriter out = null;
        try {
            out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8"));
            // Each field, the last included, ends with a tab before the platform line separator;
            // PrintWriter hides write errors, so only opening the file can throw.
            out.printf("%s\t%s\t%s\t%n", dateFormat.format(new Date()), level, message);
        }
        finally {
            IOUtils.closeQuietly(out);
        }
    }
}

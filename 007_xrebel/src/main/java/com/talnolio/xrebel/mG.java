/*
 * Zips the contents of a directory into a single file, recursing through subdirectories and
 * letting a name filter rename or drop entries. Both shorter entry points delegate to
 * compressDirectoryFiltered. That method validates the source, opens the zip stream and hands the
 * recursive walk to addDirectoryEntries. Entry names are relative to the source directory, so the
 * source's own name never appears in the archive. IOExceptions are rethrown as
 * CompressionException, and closing the output is attempted in the finally block on every path.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class mG
{
    /**
     * Assigned in the static initializer below rather than at the declaration.
     */
    private static final Logger logger;
    
    private mG() {
        super();
    }
    
    public static void compressDirectory(final File source, final File destination) {
        // -1 is Deflater.DEFAULT_COMPRESSION, the level ZipOutputStream uses when none is set.
        compressDirectoryWithLevel(source, destination, -1);
    }
    
    public static void compressDirectoryWithLevel(final File source, final File destination, final int compressionLevel) {
        compressDirectoryFiltered(source, destination, EntryFilters.DEFAULT_FILTER, compressionLevel);
    }
    
    public static void compressDirectoryFiltered(final File source, final File destination, final EntryNameFilter filter, final int compressionLevel) {
        mG.logger.debug("Compressing '{}' into '{}'.", source, destination);
        // listFiles() returns null both for a missing path and for a plain file, so exists() is
        // checked afterwards only to choose the error message.
        final File[] files = source.listFiles();
        if (files == null) {
            if (!source.exists()) {
                throw new CompressionException(new StringBuffer().append("Given file '").append(source).append("' doesn't exist!").toString());
            }
            throw new CompressionException(new StringBuffer().append("Given file '").append(source).append("' is not a directory!").toString());
        }
        else {
            // An empty directory is rejected instead of producing an archive with no entries.
            if (files.length == 0) {
                throw new CompressionException(new StringBuffer().append("Given directory '").append(source).append("' doesn't contain any files!").toString());
            }
            ZipOutputStream out = null;
            try {
                // Opening the FileOutputStream creates or truncates destination before any entry
                // is written; a failure here is converted like any other IOException.
                out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(destination)));
                // Valid levels are 0 to 9 or -1. Other values make ZipOutputStream throw
                // IllegalArgumentException, which the catch below does not handle, although the
                // finally block still runs.
                out.setLevel(compressionLevel);
                // Starts with an empty prefix, so top-level entries are named exactly after their
                // files.
                addDirectoryEntries(source, out, filter, "");
            }
            catch (IOException e) {
                // toCompressionException always throws, so control never returns from this call.
                toCompressionException(e);
            }
            finally {
                // out is still null here if the FileOutputStream or ZipOutputStream could not be
                // created.
                StreamUtils.closeQuietly(out);
            }
            return;
        }
    }
    
    /**
     * Recursive walk that visits children in listFiles() order, which is unspecified. Each entry
     * name is path plus the file name, with a trailing slash added for directories. For a source
     * containing a/b.txt the walk emits a/ and then a/b.txt. The filter receives the unfiltered
     * name and may return another name, or null to skip the entry. A skipped directory is still
     * descended into using its unfiltered name as the prefix.
     */
    private static void addDirectoryEntries(final File directory, final ZipOutputStream out, final EntryNameFilter filter, final String path) throws IOException {
        final File[] files = directory.listFiles();
        if (files == null) {
            throw new IOException(new StringBuffer().append("Given file is not a directory '").append(directory).append("'").toString());
        }
        for (int i = 0; i < files.length; ++i) {
            final File entryFile = files[i];
            final boolean isDirectory = entryFile.isDirectory();
            String name = new StringBuffer().append(path).append(entryFile.getName()).toString();
            if (isDirectory) {
                // Yields path + name + "/"; the reassignments of name only serve to append the
                // slash.
                final StringBuffer append = new StringBuffer().append(name);
                name = "/";
                name = append.append(name).toString();
            }
            final String entryName = filter.filter(name);
            if (entryName != null) {
                final ZipEntry entry = new ZipEntry(entryName);
                // Size and modification time are set only for files; directory entries carry
                // neither.
                if (!isDirectory) {
                    entry.setSize(entryFile.length());
                    entry.setTime(entryFile.lastModified());
                }
                out.putNextEntry(entry);
                if (!isDirectory) {
                    // Copies the file's bytes into the open entry; directory entries get no data
                    // before being closed.
                    FileUtils.copy(entryFile, out);
                }
                out.closeEntry();
            }
            if (isDirectory) {
                addDirectoryEntries(entryFile, out, filter, name);
            }
        }
    }
    
    /**
     * Declared to return a CompressionException but always throws one, built from the IOException.
     */
    private static CompressionException toCompressionException(final IOException e) {
        throw new CompressionException(e);
    }
    
    /**
     * Converts the checked ClassNotFoundException into a NoClassDefFoundError with the original
     * exception as its cause.
     */
    static Class classForName(final String name) {
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
    
    static {
        // The logger is named after this class, resolved by name.
        logger = LoggerFactory.getLogger((mG.loggerClass == null) ? (mG.loggerClass = classForName("com.talnolio.xrebel.mG")) : mG.loggerClass);
    }
    
    /**
     * Declared after the static block but given no initializer, so the Class stored there by the
     * static initializer is not overwritten.
     */
    static Class loggerClass;
}

/*
 * Parses a request body into stored parts once, at construction, and looks them up by key
 * afterwards. The constructor wraps the servlet request in a ServletRequestBody and hands it to
 * ResourceFactoryProvider, which returns a list of StoredResource parts. indexByName then keys
 * those parts by getLocation. getParameter and getFile read only from that map, and a parse
 * failure surfaces as UploadException from the constructor.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.servlet.XrHttpServletRequest;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormParameters {

  /**
   * Parts keyed by getLocation, filled once in the constructor and never replaced.
   */
  private final Map<String, StoredResource> parts;

  public FormParameters(XrHttpServletRequest request) throws UploadException {
    List<StoredResource> files = new ResourceFactoryProvider(new StoredResourceFactory())
        .parseRequest(new ServletRequestBody(request));
    this.parts = indexByName(files);
  }

  /**
   * Returns the getContentType value of the part stored under name, not its bytes, or null when no
   * part has that key.
   */
  public String getParameter(String name) {
    if (parts.containsKey(name)) {
      return parts.get(name).getContentType();
    }
    return null;
  }

  /**
   * The limit is inclusive. With maxSize 10000, a 10000-byte part is returned, while a 10001-byte
   * part throws FileSizeExceededException carrying both sizes. A missing part yields null rather
   * than an exception.
   */
  public byte[] getFile(String name, long maxSize) throws UploadSupport.SizeLimitException {
    StoredResource file = parts.get(name);

    if (file != null) {
      if (file.getLength() > maxSize) {
        throw new FileSizeExceededException(file.getFileName(), file.getLocation(), file.getLength(),
            maxSize);
      }
      return file.getBytes();
    }

    return null;
  }

  /**
   * Presizes the map to the part count. When two parts share a location, put keeps the later one,
   * so only the last duplicate can be looked up.
   */
  private static Map<String, StoredResource> indexByName(List<StoredResource> files) {
    Map<String, StoredResource> fileMap = new HashMap<String, StoredResource>(files.size());
    for (StoredResource file : files) {
      fileMap.put(file.getLocation(), file);
    }
    return fileMap;
  }

  /**
   * Adapts the servlet request to SizedStreamSource, mapping each accessor onto a request property
   * as written: getName gives the character encoding, getPath the content type and getLegacyId the
   * int content length.
   */
  private static final class ServletRequestBody implements SizedStreamSource {
    final XrHttpServletRequest request;

    private ServletRequestBody(XrHttpServletRequest request) {
      this.request = request;
    }

    @Override
    public long getSize() {
      // Prefers the raw Content-length header, parsed as a long, over the int from
      // getContentLength. A missing header passes null to parseLong, which throws
      // NumberFormatException and so also takes the fallback.
      long size;
      try {
        size = Long.parseLong(request.getHeader("Content-length"));
      }
      catch (NumberFormatException e) {
        size = request.getContentLength();
      }
      return size;
    }

    @Override
    public String getName() {
      return request.getCharacterEncoding();
    }

    @Override
    public String getPath() {
      return request.getContentType();
    }

    @Override
    public int getLegacyId() {
      return request.getContentLength();
    }

    @Override
    public InputStream openStream() throws IOException {
      // ISO-8859-1 maps each byte to one char and back, so re-encoding the reader's chars restores
      // the body bytes, binary file content included; it is set before getReader, which fixes the
      // reader's charset.
      String encoding = "ISO-8859-1";
      request.setCharacterEncoding(encoding);
      return new ReaderInputStream(request.getReader(), encoding);
    }
  }

  /**
   * An inner, non-static class, so it can only be created with an enclosing FormParameters
   * instance, as getFile does. The message puts the field name before the file name, then the
   * permitted size before the actual one.
   */
  public class FileSizeExceededException extends UploadSupport.SizeLimitException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param actualSize
     *          the actual size of the requested upload
     * @param permittedSize
     *          the maximum size that was permitted
     */

    public FileSizeExceededException(String fileName, String fieldName, long actualSize,
        long permittedSize) {
      super(String.format(
          "The file upload field '%s' (%s) exceeds its maximum permitted size of %s bytes (actual: %s bytes).",
          fieldName, fileName, permittedSize, actualSize), actualSize, permittedSize);
      setFieldName(fieldName);
      setFileName(fileName);
    }
  }

}

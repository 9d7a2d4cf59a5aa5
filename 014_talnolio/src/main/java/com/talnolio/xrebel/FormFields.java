/*
 * Parses a multipart form body once, in the constructor, and keeps the parts in a map keyed by
 * field name so that later lookups never reparse. The nested body adapter gives the parser the
 * request's length, encoding, content type and a byte stream built from its reader. The size
 * exception reports a part that is larger than the caller's limit.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.apache.commons.io.input.ReaderInputStream;
import com.talnolio.xrebel.sdk.servlet.XrHttpIntegrationRequest;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletRequest;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormFields {

  private final Map<String, FormPart> entries;

  public FormFields(XrHttpIntegrationRequest request) throws ParseException {
    // Parsing is eager, so any ParseException from the parser is thrown here at construction
    // rather than by a later lookup.
    this.entries = indexByName(new MultipartParser(new ParserLimits()).parse(new ServletRequestBody(request)));
  }

  public String getValue(String name) {
    return entries.containsKey(name) ? entries.get(name).getValue() : null;
  }

  public byte[] readBytes(String fieldName, long maxFileSize) throws UploadException.SizeException {
    final FormPart item = entries.get(fieldName);
    if (item != null) {
      // The limit is inclusive: with maxFileSize 1024, a 1024-byte part is returned and a
      // 1025-byte part throws.
      if (item.getSize() > maxFileSize) {
        throw new FileSizeLimitException(item.getFileName(), item.getName(), item.getSize(), maxFileSize);
      }
      return item.getBytes();
    } else {
      return null;
    }
  }

  private static Map<String, FormPart> indexByName(List<FormPart> items) {
    final Map<String, FormPart> result = new HashMap<String, FormPart>(items.size());
    for (FormPart item : items) {
      // When parts share a name, only the last one in list order is kept, because put replaces the
      // earlier entry.
      result.put(item.getName(), item);
    }
    return result;
  }

  private static final class ServletRequestBody implements RequestBody {
    final XrHttpIntegrationRequest request;

    private ServletRequestBody(XrHttpIntegrationRequest request) {
      this.request = request;
    }

    @Override
    public long getContentLength() {
      try {
        // Long.parseLong throws NumberFormatException for a missing (null) or non-numeric header,
        // and that falls back to the int length the request reports.
        return Long.parseLong(request.getHeader("Content-length"));
      } catch (NumberFormatException ex) {
        return request.getContentLength();
      }
    }

    @Override
    public String getCharacterEncoding() {
      return request.getCharacterEncoding();
    }

    @Override
    public String getContentType() {
      return request.getContentType();
    }

    @Override
    public int getSize() {
      return request.getContentLength();
    }

    @Override
    public InputStream openStream() throws IOException {
      String characterEncoding;
      // ISO-8859-1 is set before getReader so that each byte becomes one char, and the stream
      // re-encodes with the same charset, so the parser receives the original bytes.
      if (request instanceof XrHttpServletRequest) {
        characterEncoding = "ISO-8859-1";
        ((XrHttpServletRequest)request).setCharacterEncoding(characterEncoding);
      } else {
        characterEncoding = request.getCharacterEncoding();
      }
      return ReaderInputStream.builder().setReader(request.getReader()).setCharset(characterEncoding).get();
    }
  }
  
  public class FileSizeLimitException extends UploadException.SizeException {
    private static final long serialVersionUID = 1L;

    public FileSizeLimitException(String fileName, String fieldName, long actual, long maxSize) {
      super(String.format("The file upload field '%s' (%s) exceeds its maximum permitted size of %s bytes (actual: %s bytes).", fieldName, fileName, maxSize, actual), actual, maxSize);
      setFieldName(fieldName);
      setFileName(fileName);
    }
  }

}

package com.talnolio.xrebel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a multipart/form-data request body (RFC 7578) into its parts.
 */
public class MultipartParser {

  /**
   * Matches "; name=value" or "; name="value"". Group 3 holds a quoted value without its quotes,
   * group 2 the bare value. Quoted values cannot contain a quote.
   */
  private static final Pattern PARAM = Pattern.compile(";\\s*([^=;\\s]+)\\s*=\\s*(\"([^\"]*)\"|[^;\\s]*)");

  private final ParserLimits limits;

  public MultipartParser(ParserLimits limits) {
    this.limits = limits;
  }

  public List<FormPart> parse(RequestBody body) throws ParseException {
    String contentType = body.getContentType();
    // The prefix check ignores case, so "Multipart/Form-Data; boundary=x" is accepted.
    if (contentType == null || !contentType.toLowerCase(Locale.ENGLISH).startsWith("multipart/form-data")) {
      throw new ParseException("Not a multipart/form-data request: " + contentType);
    }
    String boundary = param(contentType, "boundary");
    if (boundary == null || boundary.isEmpty()) {
      throw new ParseException("No multipart boundary in " + contentType);
    }
    // This early check on the declared length is repeated while reading, since the declared length
    // may not match the stream.
    if (body.getContentLength() > limits.maxBodySize) {
      throw new ParseException("Request body exceeds " + limits.maxBodySize + " bytes");
    }
    byte[] data = read(body);
    Charset charset = charset(body.getCharacterEncoding());

    // ISO-8859-1 maps each boundary character to exactly one byte.
    byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
    List<FormPart> parts = new ArrayList<FormPart>();
    int pos = indexOf(data, delimiter, 0);
    if (pos < 0) {
      throw new ParseException("Multipart boundary not found");
    }
    while (true) {
      int after = pos + delimiter.length;
      // "--" right after a delimiter marks the closing delimiter; anything after it is ignored.
      if (after + 1 < data.length && data[after] == '-' && data[after + 1] == '-') {
        return parts; // closing delimiter
      }
      // Only a CRLF is skipped here; a bare LF stays at the start of the headers.
      int headerStart = skipLineEnd(data, after);
      int headerEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
      // The size limit is applied after the blank line is found, so the search itself may scan the
      // rest of the body.
      if (headerEnd < 0 || headerEnd - headerStart > limits.maxPartHeaderSize) {
        throw new ParseException("Malformed part headers");
      }
      String headers = new String(data, headerStart, headerEnd - headerStart, StandardCharsets.ISO_8859_1);
      int contentStart = headerEnd + 4;
      int next = indexOf(data, delimiter, contentStart);
      if (next < 0) {
        throw new ParseException("Unterminated multipart body");
      }
      int contentEnd = next;
      // The CRLF before a delimiter belongs to the delimiter: "abc\r\n--b" yields content "abc".
      if (contentEnd - 2 >= contentStart && data[contentEnd - 2] == '\r' && data[contentEnd - 1] == '\n') {
        contentEnd -= 2;
      }
      byte[] content = new byte[contentEnd - contentStart];
      System.arraycopy(data, contentStart, content, 0, content.length);
      parts.add(toPart(headers, content, charset));
      pos = next;
    }
  }

  /**
   * A part's charset starts as the request's charset and is replaced by a charset parameter in its
   * Content-Type. Header lines without a colon are skipped, and a later Content-Disposition
   * overrides an earlier one.
   */
  private static FormPart toPart(String headers, byte[] content, Charset charset) throws ParseException {
    String disposition = null;
    for (String line : headers.split("\r\n")) {
      int colon = line.indexOf(':');
      if (colon > 0) {
        String name = line.substring(0, colon).trim().toLowerCase(Locale.ENGLISH);
        String value = line.substring(colon + 1).trim();
        if (name.equals("content-disposition")) {
          disposition = value;
        } else if (name.equals("content-type") && param(value, "charset") != null) {
          charset = charset(param(value, "charset"));
        }
      }
    }
    String fieldName = disposition == null ? null : param(disposition, "name");
    if (fieldName == null) {
      throw new ParseException("Part without a form field name");
    }
    return new FormPart(fieldName, param(disposition, "filename"), content, charset);
  }

  private static String param(String header, String name) {
    Matcher m = PARAM.matcher(header);
    while (m.find()) {
      if (m.group(1).equalsIgnoreCase(name)) {
        return m.group(3) != null ? m.group(3) : m.group(2);
      }
    }
    return null;
  }

  /**
   * A null name, or one Charset rejects as illegal or unsupported, falls back to ISO-8859-1.
   */
  private static Charset charset(String name) {
    try {
      return name == null ? StandardCharsets.ISO_8859_1 : Charset.forName(name);
    } catch (IllegalArgumentException e) {
      return StandardCharsets.ISO_8859_1;
    }
  }

  private byte[] read(RequestBody body) throws ParseException {
    try (InputStream in = body.openStream()) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      int n;
      while ((n = in.read(buffer)) != -1) {
        out.write(buffer, 0, n);
        // The check runs after each chunk, so at most one 8192-byte buffer beyond the limit is
        // held before failing.
        if (out.size() > limits.maxBodySize) {
          throw new ParseException("Request body exceeds " + limits.maxBodySize + " bytes");
        }
      }
      return out.toByteArray();
    } catch (IOException e) {
      throw new ParseException("Failed to read the request body", e);
    }
  }

  private static int skipLineEnd(byte[] data, int pos) {
    if (pos + 1 < data.length && data[pos] == '\r' && data[pos + 1] == '\n') {
      return pos + 2;
    }
    return pos;
  }

  /**
   * A plain byte-by-byte search; it returns -1 when fewer than pattern.length bytes remain after
   * from.
   */
  private static int indexOf(byte[] data, byte[] pattern, int from) {
    outer:
    for (int i = from; i <= data.length - pattern.length; i++) {
      for (int j = 0; j < pattern.length; j++) {
        if (data[i + j] != pattern[j]) {
          continue outer;
        }
      }
      return i;
    }
    return -1;
  }
}

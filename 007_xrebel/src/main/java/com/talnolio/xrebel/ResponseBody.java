/*
 * Models what an endpoint sends back: a content type, a status code and a write method that puts
 * the payload on a servlet response. Static factories choose a private subclass for a stream,
 * text, JSON, a file download or a bare status, and CallbackBody lets callers write the payload
 * themselves with a completion hook. Each payload writer gets the output stream through
 * ServletResponseReflector, then sets the status only when it is not 200, then sets the content
 * type and writes. statusCode is public and mutable, so callers may change it any time before
 * write.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.fasterxml.jackson.annotation.JsonInclude;
import com.talnolio.xrebel.bundled.com.fasterxml.jackson.core.JsonGenerator;
import com.talnolio.xrebel.bundled.com.fasterxml.jackson.databind.ObjectMapper;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public abstract class ResponseBody {

  private static final Logger LOG = LoggerFactory.getLogger("Web");

  public final String contentType;
  /**
   * The payload writers skip setStatus at 200, leaving whatever status the response already has.
   */
  public int statusCode = 200;
  /**
   * Among the bodies defined here, only StreamBody sets this to true.
   */
  public boolean streaming = false;

  public ResponseBody(String contentType) {
    this(contentType, false);
  }

  public ResponseBody(String contentType, boolean streaming) {
    this.contentType = contentType;
    this.streaming = streaming;
  }

  public static ResponseBody ofStream(String contentType, InputStream stream) {
    return new StreamBody(contentType, stream);
  }

  public static ResponseBody ofText(String contentType, String text) {
    return new TextBody(contentType, text);
  }

  public static ResponseBody ofJson(Object value) {
    return new JsonBody(value);
  }

  public static ResponseBody ofJson(Object value, ObjectMapper mapper) {
    return new JsonBody(value, mapper);
  }

  public static ResponseBody ofFile(String contentType, String fileName, File file) {
    return new FileBody(contentType, fileName, file);
  }

  /**
   * Creates a response body that only sets a status code.
   * It does not set the content type, headers or any body.
   */
  public static ResponseBody ofStatus(final int status) {
    // The anonymous body passes a null content type, which its write never uses. It reads
    // statusCode at write time, so a later change to the field still counts.
    ResponseBody body = new ResponseBody(null) {
      @Override
      public void write(XrHttpServletResponse response) {
        response.setStatus(this.statusCode);
      }
    };
    body.statusCode = status;
    return body;
  }

  /**
   * May throw IOException from the underlying streams; the stream and file bodies still close
   * their input when that happens.
   */
  public abstract void write(XrHttpServletResponse response) throws IOException;

  private static final class StreamBody extends ResponseBody
  {
    private final InputStream stream;

    StreamBody(String contentType, InputStream stream) {
      super(contentType, true);
      this.stream = stream;
    }

    @Override
    public void write(XrHttpServletResponse response) throws IOException {
      OutputStream out = ServletResponseReflector.getOutputStream(response);
      if (this.statusCode != 200) {
        response.setStatus(this.statusCode);
      }
      response.setContentType(contentType);
      try {
        // The body owns the stream and closes it in finally even when copying fails, so a
        // StreamBody can be written only once.
        StreamUtils.copy(stream, out);
        out.flush();
      } finally {
        StreamUtils.closeQuietly(stream);
      }
    }
  }

  private static final class JsonBody extends ResponseBody {
    /**
     * Shared default mapper: null properties are left out of the JSON, and AUTO_CLOSE_TARGET makes
     * writeValue close the output stream it writes to.
     */
    private static final ObjectMapper DEFAULT_MAPPER = new ObjectMapper()
        .setSerializationInclusion(JsonInclude.Include.NON_NULL)
        .enable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);

    private final Object value;
    private final ObjectMapper mapper;

    JsonBody(Object value) {
      this(value, DEFAULT_MAPPER);
    }

    JsonBody(Object value, ObjectMapper mapper) {
      super("application/json;charset=UTF-8");
      this.value = value;
      this.mapper = mapper;
    }

    @Override
    public void write(XrHttpServletResponse response) throws IOException {
      LOG.trace("Writing JSON to response");
      OutputStream out = ServletResponseReflector.getOutputStream(response);
      if (this.statusCode != 200) {
        response.setStatus(this.statusCode);
      }
      response.setContentType(contentType);
      // With the default mapper this closes out, so nothing more can be written to the response
      // body afterwards.
      mapper.writeValue(out, value);
      // At trace level the value is serialized a second time, only for the log.
      if (LOG.isTraceEnabled()) {
        LOG.trace(mapper.writeValueAsString(value));
      }
    }
  }

  private static final class TextBody extends ResponseBody {
    private final String text;

    TextBody(String contentType, String text) {
      super(contentType);
      this.text = text;
    }

    @Override
    public void write(XrHttpServletResponse response) throws IOException {
      OutputStream out = ServletResponseReflector.getOutputStream(response);
      // Text is always encoded as UTF-8, whatever charset contentType names.
      OutputStreamWriter w = new OutputStreamWriter(out,
          com.talnolio.xrebel.bundled.com.google.common.base.Charsets.UTF_8);
      if (this.statusCode != 200) {
        response.setStatus(this.statusCode);
      }
      response.setContentType(contentType);
      StreamUtils.write(text, w);
      // The writer buffers its encoded characters; flushing pushes them to out, and the writer is
      // not closed.
      w.flush();
    }
  }

  private static final class FileBody extends ResponseBody
  {
    private final String fileName;
    private final File file;

    FileBody(String contentType, String fileName, File file) {
      super(contentType);
      this.fileName = fileName;
      this.file = file;
    }

    @Override
    public void write(XrHttpServletResponse response) throws IOException {
      OutputStream out = ServletResponseReflector.getOutputStream(response);
      if (this.statusCode != 200) {
        response.setStatus(this.statusCode);
      }
      response.setContentType(contentType);
      // The name is inserted as given between double quotes; for example report.csv yields
      // attachment; filename="report.csv".
      response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
      // Opened after status and headers are set, so a missing file throws FileNotFoundException
      // out of write once those have been applied.
      FileInputStream in = new FileInputStream(file);
      try {
        StreamUtils.copy(in, out);
        out.flush();
      } finally {
        StreamUtils.closeQuietly(in);
      }
    }
  }

  /**
   * Response body whose content is written by subclasses through {@link #writeBody}.
   *
   * <br><br>
   * {@link #onComplete()} is called after writing, even if the data could not be
   * written due to an error.
   */
  abstract public static class CallbackBody extends ResponseBody {
    public CallbackBody(String contentType) {
      super(contentType);
    }

    @Override
    public void write(XrHttpServletResponse response) throws IOException {
      // The try also covers getting the stream and setting headers, so onComplete runs even if any
      // of those steps or writeBody throws.
      try {
        OutputStream out = ServletResponseReflector.getOutputStream(response);
        if (this.statusCode != 200) {
          response.setStatus(this.statusCode);
        }
        response.setContentType(contentType);
        writeBody(response, out);
        out.flush();
      } finally {
        onComplete();
      }
    }

    /**
     * Writes the payload to out; write flushes afterwards. The response is passed as well, and any
     * header set here must come before the response is committed.
     */
    protected abstract void writeBody(XrHttpServletResponse response, OutputStream out) throws IOException;

    /**
     * Does nothing by default; override it to release what the write used.
     */
    protected void onComplete() {
    }
  }
}

/*
 * Models a response body plus its status and content type, which can be written either to a
 * servlet response or to a server response. Static factories pick one of the private subclasses
 * (stream, text, JSON, file or status-only), and StreamWriterResponse lets callers write the body
 * themselves. Status defaults to 200 and is set on the response only when it differs; where a
 * writer sets them, status and content type go out before the body.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.fasterxml.jackson.annotation.JsonInclude;
import com.talnolio.xrebel.bundled.com.fasterxml.jackson.core.JsonGenerator;
import com.talnolio.xrebel.bundled.com.fasterxml.jackson.databind.ObjectMapper;
import com.talnolio.xrebel.bundled.com.fasterxml.jackson.databind.module.SimpleModule;
import com.talnolio.xrebel.bundled.org.apache.commons.io.FileUtils;
import com.talnolio.xrebel.bundled.org.apache.commons.io.IOUtils;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.protocol.StackNodeData;
import com.talnolio.xrebel.sdk.servlet.XrHttpServerResponse;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

public abstract class WebResponse {

  private static final Logger logger = LoggerFactory.getLogger("Web");

  /**
   * Status is sent only when it differs from this, so a 200 response relies on the container's
   * default status.
   */
  private static final int SC_OK = 200;

  public final String contentType;

  /**
   * Public and mutable; ofError and ofStatus set it after construction, and it must be set before
   * a write method runs.
   */
  public int status = SC_OK;
  /**
   * Among the subclasses here, only StreamResponse passes true.
   */
  public boolean streamed;

  public WebResponse(String contentType) {
    this(contentType, false);
  }

  public WebResponse(String contentType, boolean stream) {
    this.contentType = contentType;
    streamed = stream;
  }

  public abstract void writeToServlet(XrHttpServletResponse response) throws IOException;

  public abstract void writeToServer(XrHttpServerResponse response, PathInfo pathInfo) throws IOException;

  public static WebResponse ofStream(String contentType, InputStream stream) {
    return new StreamResponse(contentType, stream);
  }

  public static WebResponse ofText(String contentType, String text) {
    return new TextResponse(contentType, text);
  }

  public static WebResponse ofJson(Object m) {
    return new JsonResponse(m);
  }

  public static WebResponse ofJsonWithMapper(Object m, ObjectMapper mapper) {
    return new JsonResponse(m, mapper);
  }

  /**
   * Serializes the exception object itself through the default JSON mapper and pairs it with the
   * given status code.
   */
  public static WebResponse ofError(int statusCode, Exception e) {
    JsonResponse response = new JsonResponse(e);
    response.status = statusCode;
    return response;
  }

  public static WebResponse ofFile(String mediaType, String fileName, File file) {
    return new FileResponse(mediaType, fileName, file);
  }

  public static WebResponse ofStatus(int statusCode) {
    // Content type is null and both writers only set the status, so no body or content type is
    // written.
    WebResponse r = new WebResponse(null) {

      @Override
      public void writeToServer(XrHttpServerResponse response, PathInfo pathInfo) {
        response.setStatus(status);
      }

      @Override
      public void writeToServlet(XrHttpServletResponse response) {
        response.setStatus(status);
      }
    };
    r.status = statusCode;
    return r;
  }

  private static final class StreamResponse extends WebResponse {
    private final InputStream stream;

    StreamResponse(String contentType, InputStream stream) {
      super(contentType, true);
      this.stream = stream;
    }

    @Override
    public void writeToServlet(XrHttpServletResponse response) throws IOException {
      OutputStream os = ServletResponseReflector.getOutputStream(response);

      if (status != SC_OK) {
        response.setStatus(status);
      }

      response.setContentType(contentType);

      try {
        // The source stream is always closed, even when copying fails; the servlet output stream
        // is flushed but left open.
        IOUtils.copy(stream, os);
        os.flush();
      } finally {
        IOUtils.closeQuietly(stream);
      }
    }

    @Override
    public void writeToServer(XrHttpServerResponse response, PathInfo pathInfo) throws IOException {
      if (status != SC_OK) {
        response.setStatus(status);
      }

      response.setContentType(contentType);

      // Fills a new temporary file from the stream and sends it.
      File file = File.createTempFile("xrebel-stream", null);
      file.deleteOnExit();

      FileUtils.copyInputStreamToFile(stream, file);

      response.__xr__sendFile(file);
    }
  }

  private static final class JsonResponse extends WebResponse {

    /**
     * Built once when the class loads and shared by every JSON response that has no mapper of its
     * own.
     */
    private static final ObjectMapper DEFAULT_MAPPER = createMapper();

    private static ObjectMapper createMapper() {
      ObjectMapper mapper = new ObjectMapper();
      // Null properties are left out of the output, and with AUTO_CLOSE_TARGET off, writeValue
      // leaves the servlet output stream open after writing.
      mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
      mapper.disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);

      // add custom serializers
      SimpleModule module = new SimpleModule();
      // StackNodeData values go through StackNodeSerializer instead of default bean serialization.
      module.addSerializer(StackNodeData.class, new StackNodeSerializer());
      mapper.registerModule(module);

      return mapper;
    }

    private final Object value;
    private final ObjectMapper mapper;

    JsonResponse(Object value) {
      this(value, DEFAULT_MAPPER);
    }

    JsonResponse(Object value, ObjectMapper mapper) {
      super("application/json;charset=UTF-8");
      this.value = value;
      this.mapper = mapper;
    }

    @Override
    public void writeToServlet(XrHttpServletResponse response) throws IOException {
      logger.trace("Writing JSON to response");
      final OutputStream os = ServletResponseReflector.getOutputStream(response);

      if (status != SC_OK) {
        response.setStatus(status);
      }
      response.setContentType(contentType);

      try {
        // A NullPointerException during serialization is logged as a warning and not rethrown, so
        // the client may get partial JSON.
        mapper.writeValue(os, value);
      } catch (NullPointerException e) {
        logger.warn(e.getMessage(), e);
      }

      // With trace logging on, the value is serialized a second time just for the log line.
      if (logger.isTraceEnabled()) {
        logger.trace(mapper.writeValueAsString(value));
      }
    }

    @Override
    public void writeToServer(XrHttpServerResponse response, PathInfo pathInfo) throws IOException {
      // Serializing to a string first gives the full body before anything is sent, so its byte
      // length can go into Content-Length; for example, "é" is one char but two UTF-8 bytes, so
      // the header reads 2.
      String s = mapper.writeValueAsString(value);
      // Content-Length uses the UTF-8 byte count.
      response.setHeader("Content-Length", s.getBytes(StandardCharsets.UTF_8).length + "");
      response.setContentType(contentType);
      response.__xr__write(s);
    }
  }

  private static final class TextResponse extends WebResponse {
    private final String text;

    TextResponse(String contentType, String text) {
      super(contentType);
      this.text = text;
    }

    @Override
    public void writeToServlet(XrHttpServletResponse response) throws IOException {
      final OutputStream os = ServletResponseReflector.getOutputStream(response);
      // The text is always encoded as UTF-8, whatever charset contentType names; the writer is
      // flushed, not closed, so the servlet stream stays open.
      final OutputStreamWriter writer = new OutputStreamWriter(os, StandardCharsets.UTF_8);

      if (status != SC_OK) {
        response.setStatus(status);
      }
      response.setContentType(contentType);

      IOUtils.write(text, writer);
      writer.flush();
    }

    @Override
    public void writeToServer(XrHttpServerResponse response, PathInfo pathInfo) {
      if (status != SC_OK) {
        response.setStatus(status);
      }

      // Counts UTF-8 bytes, the same as the JSON variant.
      response.setHeader("Content-Length", text.getBytes(StandardCharsets.UTF_8).length + "");

      response.setContentType(contentType);
      response.__xr__write(text);
    }
  }

  private static final class FileResponse extends WebResponse {
    private final String filename;
    private final File file;

    FileResponse(String contentType, String filename, File file) {
      super(contentType);
      this.filename = filename;
      this.file = file;
    }

    @Override
    public void writeToServlet(XrHttpServletResponse response) throws IOException {
      OutputStream os = ServletResponseReflector.getOutputStream(response);

      if (status != SC_OK) {
        response.setStatus(status);
      }
      response.setContentType(contentType);
      // The filename is placed between quotes as given, with no escaping.
      response.setHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");

      // Opened after the status and headers are set, so a missing file throws
      // FileNotFoundException with those already applied; the stream is closed in the finally
      // block.
      FileInputStream stream = new FileInputStream(file);

      try {
        IOUtils.copy(stream, os);
        os.flush();
      } finally {
        IOUtils.closeQuietly(stream);
      }
    }

    @Override
    public void writeToServer(XrHttpServerResponse response, PathInfo pathInfo) {
      if (status != SC_OK) {
        response.setStatus(status);
      }
    }
  }

  /**
   * Base for callers that write the body themselves: writeToServlet sets status and content type,
   * calls writeBody with the servlet output stream, then flushes it. afterWrite runs in a finally
   * block, so it runs even when getting the stream or writing fails. writeToServer is left
   * abstract for subclasses.
   */
  public static abstract class StreamWriterResponse extends WebResponse {

    public StreamWriterResponse(String contentType) {
      super(contentType);
    }

    protected abstract void writeBody(XrHttpServletResponse response, OutputStream os) throws IOException;

    /**
     * Cleanup hook, called exactly once per writeToServlet call whether or not the write
     * succeeded.
     */
    protected void afterWrite() {
      // nothing by default
    }

    @Override
    public void writeToServlet(XrHttpServletResponse response) throws IOException {
      try {
        OutputStream os = ServletResponseReflector.getOutputStream(response);

        if (status != SC_OK) {
          response.setStatus(status);
        }
        response.setContentType(contentType);

        writeBody(response, os);

        os.flush();
      } finally {
        afterWrite();
      }
    }
  }
}

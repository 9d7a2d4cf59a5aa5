/*
 * Connects async HTTP client hooks to the HttpCore4 plugin. Requests are tracked by the delegate
 * and looked up by the client's request object. Wrapped encoders and decoders keep the first bytes
 * of each body, and those bytes are handed to the tracked request. initialize must run first,
 * since every other method uses the delegate it sets.
 */
package com.talnolio.xrebel.io.httpasyncclient;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.io.httpcore4.HttpCore4Plugin;
import com.talnolio.xrebel.io.httpcore4.HttpCore4Request;
import com.talnolio.xrebel.modules.sdk.DependentModule;
import com.talnolio.xrebel.sdk.io.HttpIOQuery;
import com.talnolio.xrebel.sdk.io.http.HttpCollector;
import com.talnolio.xrebel.sdk.io.httpasyncclient.HttpAsyncClientCoreModule;
import com.talnolio.xrebel.sdk.io.httpasyncclient.HttpAsyncClientPluginApi;
import com.talnolio.xrebel.sdk.io.httpcore4.HttpCore4CoreModule;

import java.io.IOException;

import org.apache.http.nio.ContentDecoder;
import org.apache.http.nio.ContentEncoder;

public class HttpAsyncClientPluginImpl implements DependentModule<HttpAsyncClientCoreModule>, HttpAsyncClientPluginApi {
  @SuppressWarnings("UnusedDeclaration")
  private static final Logger log = LoggerFactory.getLogger("Apache Async-Http");

  private HttpCore4Plugin delegate;

  public void initialize(HttpAsyncClientCoreModule coreModule) {
    ClassLoader cl = this.getClass().getClassLoader();
    // Gets the HttpCore4 module through this class's own class loader, so it matches the loader
    // that loaded this plugin.
    this.delegate = (HttpCore4Plugin) HttpCore4CoreModule.getHttpCore4Module(cl);
  }

  public void startAsyncRequest(Object req, Object host) {
    // Only start tracking the request if it is not already known
    if (this.delegate.findRequest(req) == null) {
      this.delegate.beforeSendRequest(req, host);
    }
  }

  public Object wrapContentEncoder(Object enc) {
    return new ContentEncoderWrapper((ContentEncoder) enc);
  }

  public void writeRequestContent(Object req, Object contentEncoderWrapper) {
    ContentEncoderWrapper encoder = (ContentEncoderWrapper) contentEncoderWrapper;

    // The encoder wrapper leaves content already flipped and ready for reading, so it is passed on
    // as is. bytesWritten is the full body size, which can exceed the captured bytes.
    if (encoder.content != null) {
      HttpCore4Request httpRequest = this.delegate.findRequest(req);
      if (httpRequest != null) {
        // Does nothing when no byte was written, since content then stays null.
        httpRequest.appendRequestBuffer(encoder.content, encoder.bytesWritten);
      } else {
        this.delegate.logRequest("writeRequestContent: could not find pending request for {}", req);
      }
    }
  }

  public Object wrapContentDecoder(Object decoder) {
    return new ContentDecoderWrapper((ContentDecoder) decoder);
  }

  public void writeResponseContent(Object req, Object contentDecoderWrapper) {
    ContentDecoderWrapper decoder = (ContentDecoderWrapper) contentDecoderWrapper;

    if (decoder.content != null) {
      // The decoder wrapper leaves content in write mode after its puts, and flipping limits
      // reading to the captured bytes. For example, 10 bytes put into a 64-byte buffer become
      // position 0, limit 10.
      decoder.content.flip();
      HttpCore4Request httpRequest = this.delegate.findRequest(req);
      if (httpRequest != null) {
        httpRequest.appendResponseBuffer(decoder.content, decoder.bytesRead);
      } else {
        this.delegate.logRequest("writeResponseContent: could not find pending request for {}", req);
      }
    }
  }

  public void afterReceiveResponse(Object request, Object response) {
    // Registers the tracked request with the delegate before the response is passed on.
    this.delegate.registerRequest(this.delegate.findRequest(request));
    this.delegate.afterReceiveResponse(request, response);
  }

  public void requestDone(Object httpRequest) {
    this.delegate.requestDone(this.delegate.findRequest(httpRequest));
  }

  public void registerException(Object httpRequest, Exception exception) {
    // Only IOExceptions are recorded as error responses; other exceptions, and requests not being
    // tracked, are ignored.
    if (!(exception instanceof IOException)) {
      return;
    }

    HttpCore4Request req = this.delegate.findRequest(httpRequest);
    if (req == null) {
      return;
    }
    HttpIOQuery ioQuery = req.__xr__getIoQuery();
    // Records the error against the request's query and start time, then copies the query's
    // response message onto the request when a query exists.
    HttpCollector.getInstance().setErrorResponse(ioQuery, (IOException) exception, req.__xr__getTime());

    if (ioQuery != null) {
      req.__xr__setResponseMessage(ioQuery.httpQueryInfo.responseMessage);
    }
  }
}

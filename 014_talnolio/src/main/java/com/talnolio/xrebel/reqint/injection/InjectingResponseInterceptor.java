/*
 * Attaches a lazily created InjectionManager to the response's output stream, HTTP output or
 * writer, and reconciles the Content-Length header with the content that manager injects.
 * Content-Type headers enable the manager for HTML-like or null types and disable it otherwise. A
 * Content-Length set before injection is passed through, adjusted by computeContentLength, or
 * deferred. onChange later writes the deferred value, grown by the injected length when injection
 * happened, or restores it when not. toolbarInjected, set in onChange, decides which of these
 * paths later length calls take.
 */
package com.talnolio.xrebel.reqint.injection;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.collectors.ContextType;
import com.talnolio.xrebel.http.InjectionListener;
import com.talnolio.xrebel.ByteConverter;
import com.talnolio.xrebel.sdk.http.RebelOutputStream;
import com.talnolio.xrebel.sdk.http.RebelWriter;
import com.talnolio.xrebel.sdk.HttpRequestData;
import com.talnolio.xrebel.sdk.RequestInfoManager;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.http.HttpServletResponseInterceptor;
import com.talnolio.xrebel.sdk.http.InjectionManager;
import com.talnolio.xrebel.sdk.servlet.XrHttpIntegrationResponse;

public class InjectingResponseInterceptor implements InjectionListener, HttpServletResponseInterceptor {

  private static final Logger logger = LoggerFactory.getLogger("Injection");

  // injection listener
  private final InjectionListener listener;
  // injection manager
  private InjectionManager injectionManager = null;
  // content
  private volatile boolean toolbarInjected = false;
  private volatile String injectedContent;
  private volatile int injectedLength;
  // original response
  private final XrHttpIntegrationResponse response;
  // content-length helpers
  private boolean contentLengthPending = false;
  private int pendingContentLength;
  private int appliedContentLength;
  private final RequestInfoManager requestInfoManager;
  private final boolean enableInjection;

  public InjectingResponseInterceptor(RequestInfoManager requestInfoManager, XrHttpIntegrationResponse response, InjectionListener listener, String injectedContent, boolean enableInjection) {
    logger.trace("Creating ToolbarServletResponseWrapper");
    this.requestInfoManager = requestInfoManager;
    this.enableInjection = enableInjection;
    this.response = response;
    this.injectedContent = injectedContent;
    this.injectedLength = ByteConverter.encode(injectedContent).length;
    this.listener = listener;
  }

  @Override
  public Object getOutputStream(Object object) {
    // The isTraceEnabled guard avoids building the message string when tracing is off.
    if (logger.isTraceEnabled()) {
      logger.trace("getOutputStream() - " + (object != null ? object.getClass() : "null"));
    }

    // Only a RebelOutputStream gets the manager; other objects pass through, and every call hands
    // out the same manager.
    if (object instanceof RebelOutputStream) {
      RebelOutputStream rebelOS = (RebelOutputStream) object;
      rebelOS.__xr__setInjectionManager(getInjectionManager());
    }

    return object;
  }

  @Override
  public Object getHttpOutput(Object object) {
    if (logger.isTraceEnabled()) {
      logger.trace("getHttpOutput() - " + (object != null ? object.getClass() : "null"));
    }

    if (object instanceof RebelOutputStream) {
      RebelOutputStream rebelOS = (RebelOutputStream) object;
      rebelOS.__xr__setInjectionManager(getInjectionManager());
    }

    return object;
  }

  @Override
  public Object getWriter(Object object) {
    if (logger.isTraceEnabled()) {
      logger.trace("getWriter() - " + (object != null ? object.getClass() : "null"));
    }

    if (object instanceof RebelWriter) {
      RebelWriter rebelWriter = (RebelWriter) object;
      // set injection manager to the writer
      rebelWriter.__xr__setInjectionManager(getInjectionManager());
    }
    return object;
  }

  @Override
  public String interceptHeader(String name, String value) {
    logger.debug("SetHeader: {} = {}", name, value);
    // Header names are compared case-sensitively, so only exactly Content-Length and Content-Type
    // are intercepted; when the length is deferred, the null from fixContentLength is returned to
    // the caller.
    if ("Content-Length".equals(name)) {
      return fixContentLength(value);
    } else if ("Content-Type".equals(name)) {
      onSetContentType(value);
    }
    return value;
  }

  @Override
  public void onSetContentType(String value) {
    HttpRequestData request = requestInfoManager.getCurrentRequest(HttpRequestData.class);
    logger.debug("Content-Type for: #{}: {}", request != null ? request.requestId : -1, value);
    // The check is a substring match: text/html; charset=UTF-8 and application/xhtml+xml enable
    // injection, application/json disables it, and a null type enables it.
    if (value == null || value.contains("htm")) {
      getInjectionManager().enable();
    } else {
      getInjectionManager().disable();
    }
    if (request != null) request.contentType = value;
  }

  /**
   * Parses the header as a decimal number; text that fails to parse is logged and returned
   * unchanged, and a deferred length turns into a null header value.
   */
  private String fixContentLength(String header) {
    if (header == null) {
      return null;
    }

    try {
      Long value = Long.valueOf(header);
      if (value == null) {
        return header;
      } else {
        Long newValue = setContentLength(value);
        if (newValue != null) {
          return newValue.toString();
        } else {
          return null;
        }
      }
    } catch (NumberFormatException e) {
      logger.error("Failed to set Content-Length", e);
      return header;
    }
  }

  @Override
  public Long setContentLength(long contentLength) {
    logger.debug("Set content length: " + contentLength + "; is toolbar injected? " + toolbarInjected);
    logger.debug("IM reports content length: " + ((injectionManager != null) ? injectionManager.getContentLength() : null));
    // Once injection has happened, the length is adjusted right away against what the manager has
    // counted.
    if (toolbarInjected) {
      long computedLength = computeContentLength(contentLength);
      this.appliedContentLength = (int) computedLength;
      return computedLength;
    }
    // A disabled manager after output has started means nothing will be injected, so the caller's
    // value stands.
    if (injectionManager != null && injectionManager.isDisabled() && injectionManager.writeWasCalled()) {
      logger.debug("Setting original content length " + contentLength + " because toolbar was not injected");
      this.appliedContentLength = (int) contentLength;
      return contentLength;
    }
    // No bound HTTP context means the request is over and injection can no longer happen.
    if (CurrentSinks.get(ContextType.HTTP) == null) {
      logger.debug("Setting original content length " + contentLength + " because toolbar was not injected after request finished");
      this.appliedContentLength = (int) contentLength;
      return contentLength;
    }

    // Delay setting content length after toolbar is injected
    this.contentLengthPending = true;
    this.pendingContentLength = (int) contentLength;
    logger.debug("Toolbar not yet injected, will set content length upon injecting");
    // no length for now, it is set after injection
    return null;
  }

  /**
   * Chooses a header value from the caller's length, the bytes the manager has counted and the
   * injected length. With injected length 100, counted length 500 and UTF-8 length 520: a header
   * of 400 or 500 is below the counted total of 600 and gets 100 added, giving 500 or 600; 600
   * fails every later test and becomes 620; 650 is at least 620 and is kept.
   */
  private long computeContentLength(long contentLength) {
    logger.debug("Write mode: " + (injectionManager.isCharMode() ? "char" : "bytes"));
    logger.debug("UTF8 length: " + injectionManager.getContentLengthUtf8());
    int toolbarLength = this.injectedLength;
    int totalContentWithToolbar = injectionManager.getContentLength() + toolbarLength;
    // Negative lengths are passed back as they are, without adjustment.
    if (contentLength < 0) {
      logger.debug("Something wrong with content-length, is {}", contentLength);
      return contentLength;
    }
    if (totalContentWithToolbar > contentLength) {
      //the set length is smaller than the actual length written
      logger.debug("Length is small. Toolbar is not included, returning " + (contentLength + toolbarLength));
      return contentLength + toolbarLength;
    }
    if (contentLength == injectionManager.getContentLength()) {
      long totalLen = contentLength + toolbarLength;
      logger.debug("Length and measured match. Toolbar is not included, returning " + totalLen);
      return totalLen;
    }

    if (contentLength == injectionManager.getContentLengthUtf8()) {
      long totalLen = contentLength + toolbarLength;
      logger.debug("Length and measured UTF8 length match. Toolbar is not included, returning " + totalLen);
      return totalLen;
    }

    // Large enough to hold the counted UTF-8 body plus the injected content, so it is taken to
    // include it already.
    if (contentLength >= toolbarLength + injectionManager.getContentLengthUtf8()) {
      logger.debug("Toolbar size is included, returning " + contentLength);
      return contentLength;
    }

    // Between the bounds the larger estimate wins, so the result is counted UTF-8 length plus
    // injected length.
    Long computed = (long) (toolbarLength + injectionManager.getContentLengthUtf8());
    logger.debug("Length is between the minimum and maximum possible size measured. Using larger value, returning " + computed);
    return computed;
  }

  @Override
  public void setStatus(int statusCode, String statusMessage) {
  }

  /**
   * @return Injection manager.
   */
  @Override
  public synchronized InjectionManager getInjectionManager() {
    if (injectionManager == null) {
      logger.trace("Creating InjectionManager");
      injectionManager = new InjectionManager(injectedContent, this, enableInjection);
    }
    return injectionManager;
  }

  /**
   * Sets the CSP nonce and updates toolbar content.
   */
  public synchronized void updateInjectedContent() {
    logger.trace("Setting security Policy");

    // The nonce is applied and the byte length recomputed before the manager sees the content, so
    // later length sums use the rewritten content.
    injectedContent = new XrCSPNonce(response).replace(injectedContent);
    injectedLength = ByteConverter.encode(injectedContent).length;
    injectionManager.updateInjection(injectedContent);
  }

  @Override
  public void onChange(boolean injectedFlag) {
    if (injectedFlag) {
      updateInjectedContent();
      logger.info("Toolbar injected");
      int contentLengthFromCall = injectionManager.getContentLength();
      logger.debug("Total content length should be " + (contentLengthFromCall + injectedLength));
      toolbarInjected = true;
      // A deferred length becomes pending plus injected, for example 500 + 100 = 600; negative
      // deferred values are skipped.
      if (contentLengthPending) {
        if (pendingContentLength >= 0) {
          logger.debug("Overwriting content length " + pendingContentLength + " += " + injectedLength);
          response.setContentLength(pendingContentLength + injectedLength);
        }
      }
    } else {
      // Without injection the deferred length is written back unchanged, unless setContentLength
      // already applied that same value.
      if (contentLengthPending) {
        if (pendingContentLength >= 0) {
          if (appliedContentLength != pendingContentLength) {
            logger.debug("Restoring original content length: " + pendingContentLength + " because toolbar was not injected");
            response.setContentLength(pendingContentLength);
          }
        }
      }
    }

    // The outside listener hears of the change only after the length handling above.
    if (listener != null) listener.onChange(injectedFlag);
  }
}

/*
 * Sits between a servlet response and its output, handing one lazily built InjectionManager to the
 * response's stream or writer and keeping Content-Length consistent with any toolbar bytes that
 * manager inserts. Content-Type values turn injection on or off and are copied onto the current
 * HttpRequestData. A Content-Length set before injection is decided is held back and returned as
 * null. When the manager reports through onChange, the held length is written back either plus the
 * toolbar's byte length or unchanged, and the callback is forwarded to the outer listener.
 */
package com.talnolio.xrebel.reqint.injection;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.http.InjectionListener;
import com.talnolio.xrebel.sdk.HttpRequestData;
import com.talnolio.xrebel.sdk.RequestInfoManager;
import com.talnolio.xrebel.sdk.collectors.ContextType;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.http.HttpServletResponseInterceptor;
import com.talnolio.xrebel.sdk.http.InjectionManager;
import com.talnolio.xrebel.sdk.http.RebelOutputStream;
import com.talnolio.xrebel.sdk.http.RebelWriter;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletResponse;
import com.talnolio.xrebel.sdk.util.Strings;

public class InjectingResponseInterceptor implements InjectionListener, HttpServletResponseInterceptor {
  private static final Logger logger = LoggerFactory.getLogger("Injection");

  private final InjectionListener listener;
  /**
   * Written by onChange and read by setContentLength without a shared lock.
   */
  private volatile boolean toolbarInjected = false;
  private final String toolbarContent;
  private final int toolbarLength;

  /**
   * Built only inside the synchronized getInjectionManager; the other methods read the field
   * directly and must handle null.
   */
  private InjectionManager injectionManager = null;
  private final XrHttpServletResponse response;
  /**
   * Set once when a length is held back and never reset.
   */
  private boolean lengthDeferred = false;

  /* The Content-Length held back until the toolbar is injected,
   * and the last content length handed back to the response.
   */
  private int deferredLength, reportedContentLength;
  /**
   * Supplies the current HttpRequestData whose contentType is updated.
   */
  private final RequestInfoManager requestInfoManager;

  private final boolean strictMode;

  public InjectingResponseInterceptor(RequestInfoManager requestInfoManager, XrHttpServletResponse response, InjectionListener listener, String toolbarContent, boolean strictMode) {
    logger.trace("Creating ToolbarServletResponseWrapper");
    this.requestInfoManager = requestInfoManager;
    this.strictMode = strictMode;
    this.response = response;
    this.toolbarContent = toolbarContent;
    this.toolbarLength = Strings.toBytes(this.toolbarContent).length; // How many bytes the toolbarContent will have when encoded
    this.listener = listener;
  }

  @Override
  public Object getOutputStream(Object os) {
    logger.trace("getOutputStream() - " + (os != null ? os.getClass() : "null"));
    // Only Rebel streams and writers receive the manager; any other object passes through
    // untouched and gets no injection.
    if (os instanceof RebelOutputStream) {
      RebelOutputStream ros = (RebelOutputStream) os;
      ros.__xr__setInjectionManager(getInjectionManager());
    }
    return os;
  }

  @Override
  public Object getWriter(Object os) {
    logger.trace("getWriter() - " + (os != null ? os.getClass() : "null"));
    if (os instanceof RebelWriter) {
      RebelWriter rw = (RebelWriter) os;
      rw.__xr__setInjectionManager(getInjectionManager());
    }
    return os;
  }

  // Response intercept

  @Override
  public String interceptHeader(String name, String value) {
    logger.debug("SetHeader: {} = {}", name, value);
    // Header names are matched exactly and case-sensitively, so "content-length" is passed through
    // as given.
    if ("Content-Length".equals(name)) {
      return fixContentLengthHeader(value);
    }
    if ("Content-Type".equals(name)) {
      onSetContentType(value);
    }
    return value;
  }

  @Override
  public void onSetContentType(String ct) {
    HttpRequestData current = requestInfoManager.getCurrentRequest(HttpRequestData.class);
    logger.debug("Content-Type for: #{}: {}", current != null ? current.requestId : -1, ct);
    // "text/html;charset=UTF-8" and a null type enable injection, as does "application/xhtml+xml"
    // since it contains "htm"; "application/json" disables it.
    if (ct == null || ct.contains("htm")) {
      getInjectionManager().enable();
    } else {
      getInjectionManager().disable();
    }
    if (current != null) {
      current.contentType = ct;
    }
  }

  private String fixContentLengthHeader(String value) {
    if (value == null) {
      return null;
    }
    try {
      // A null from setContentLength means the length was deferred, so the header value becomes
      // null; a value like "abc" is logged and returned unchanged.
      Long result = Long.valueOf(value);
      if (result != null) {
        result = setContentLength(result);
        if (result == null) { return null; }
        value = result.toString();
      }
    } catch (NumberFormatException e) {
      logger.error("Failed to set Content-Length", e);
    }
    return value;
  }

  @Override
  public Long setContentLength(long originalContentLength) {
    logger.debug("Set content length: " + originalContentLength + "; is toolbar injected? " + toolbarInjected);
    logger.debug("IM reports content length: " + (injectionManager != null ? injectionManager.getContentLength() : null));
    if (toolbarInjected) {
      final long theLength = computeContentLength(originalContentLength);
      // Remembered so onChange can skip restoring a length the response already has.
      reportedContentLength = (int) theLength;
      return theLength;
    } else if (injectionManager != null && injectionManager.isDisabled() && injectionManager.writeWasCalled()){
      logger.debug("Setting original content length " + originalContentLength + " because toolbar was not injected");
      reportedContentLength = (int) originalContentLength;
      return originalContentLength;
    } else if (CurrentSinks.get(ContextType.HTTP) == null) {
      logger.debug("Setting original content length " + originalContentLength + " because toolbar was not injected after request finished");
      reportedContentLength = (int) originalContentLength;
      return originalContentLength;
    }
    // We're injecting into the stream, but the injection hasn't yet happened at this point,
    // so we cannot know whether the original content length should be changed.
    // After the injection, we will add the correct offset to originalContentLength and set it.
    lengthDeferred = true;
    // Negative inputs are kept here too, but onChange ignores them.
    deferredLength = (int) originalContentLength;
    logger.debug("Toolbar not yet injected, will set content length upon injecting");
    return null;
  }

  /**
   * Example with 500 measured bytes, 550 measured UTF-8 bytes and a 100-byte toolbar: 560 gives
   * 660 (first branch), 620 gives 650 (last branch), and 700 is returned as is because it is large
   * enough to already contain the toolbar.
   */
  private long computeContentLength(long originalContentLength) {
    logger.debug("Write mode: " + (injectionManager.isCharMode() ? "char" : "bytes"));
    logger.debug("UTF8 length: " + injectionManager.getContentLengthUtf8());
    long theLength;
    final int toolbarLengthRef = toolbarLength;

    if (injectionManager.getContentLength() + toolbarLengthRef > originalContentLength) {
      theLength = originalContentLength + toolbarLengthRef;
      logger.debug("Length is small. Toolbar is not included, returning " + theLength);
      return theLength;
    }

    if (originalContentLength == injectionManager.getContentLength()) {
      theLength = originalContentLength + toolbarLengthRef;
      logger.debug("Length and measured match. Toolbar is not included, returning " + theLength);
      return theLength;
    }

    if (originalContentLength == injectionManager.getContentLengthUtf8()) {
      theLength = originalContentLength + toolbarLengthRef;
      logger.debug("Length and measured UTF8 length match. Toolbar is not included, returning " + theLength);
      return theLength;
    }

    if (originalContentLength >= (toolbarLengthRef + injectionManager.getContentLengthUtf8())) {
      theLength = originalContentLength;
      logger.debug("Toolbar size is included, returning " + theLength);
      return theLength;
    }

    theLength = toolbarLengthRef + injectionManager.getContentLengthUtf8();
    logger.debug("Length is between the minimum and maximum possible size measured. Using larger value, returning " + theLength);
    return theLength;
  }

  /**
   * Status codes have no effect on injection or length handling.
   */
  @Override
  public void setStatus(int sc, String reason) {
  }

  @Override
  public synchronized InjectionManager getInjectionManager() {
    if (injectionManager == null) {
      logger.trace("Creating InjectionManager");
      injectionManager = new InjectionManager(toolbarContent, this, strictMode);
    }
    return injectionManager;
  }

  @Override
  public void onChange(boolean injected) {
    if (injected) {
      logger.info("Toolbar injected");
      int len = injectionManager.getContentLength();
      logger.debug("Total content length should be " + (len + toolbarLength));

      toolbarInjected = true;
      // With 500 deferred and a 100-byte toolbar, the response gets 600; a deferred -1 is left
      // alone.
      if (lengthDeferred && deferredLength >= 0) {
        logger.debug("Overwriting content length " + deferredLength + " += " + toolbarLength);
        response.setContentLength(deferredLength + toolbarLength);
      }
    } else {
      // Only rewrites when the last reported length differs from the held value;
      // reportedContentLength starts at 0.
      if (lengthDeferred && deferredLength >= 0 && reportedContentLength != deferredLength) {
        logger.debug("Restoring original content length: " + deferredLength + " because toolbar was not injected");
        response.setContentLength(deferredLength);
      }
    }
    if (listener != null) {
      listener.onChange(injected);
    }
  }

}

package org.zeroturnaround.javarebel.reporting.interceptors;

import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

/**
 * An interceptor with a hook before the message is sent and one after it was delivered; a failed
 * send skips {@link #afterSending}.
 */
public abstract class AroundInterceptor implements MessageInterceptor {

  /**
   * Final so that no subclass can skip calling next or change the result.
   */
  @Override
  public final boolean around(ReportMessage message, Sender next) {
    // An exception here or from next propagates and skips afterSending. Metrics turns a runtime
    // exception into false.
    beforeSending(message);
    boolean sent = next.send(message);
    if (sent) {
      afterSending(message);
    }
    return sent;
  }

  protected void beforeSending(ReportMessage message) {
  }

  protected void afterSending(ReportMessage message) {
  }
}

package org.zeroturnaround.jrebel.ide.common.notifications.producers;

import org.zeroturnaround.jrebel.ide.common.notifications.MessageProducer;

/** A notification with a title and an HTML body. */
public class HtmlMessageProducer implements MessageProducer {

  private final String title;
  private final String body;

  public HtmlMessageProducer(String title, String body) {
    this.title = title;
    this.body = body;
  }

  public String getTitle() {
    return title;
  }

  public String getBody() {
    return body;
  }

  @Override
  public String toString() {
    // Only the title, so logged notifications omit the HTML body.
    return "HtmlMessageProducer[" + title + "]";
  }
}

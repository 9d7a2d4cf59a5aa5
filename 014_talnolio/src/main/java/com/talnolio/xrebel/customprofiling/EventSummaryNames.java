/*
 * Turns an event summary into one descriptive string by checking its concrete type in order,
 * giving the pattern resolver text to match against.
 */
package com.talnolio.xrebel.customprofiling;

import com.talnolio.xhub.protocol.summaries.CustomEndpointSummary;
import com.talnolio.xhub.protocol.summaries.EventSummary;
import com.talnolio.xhub.protocol.summaries.HttpSummary;
import com.talnolio.xhub.protocol.summaries.JmsSummary;
import com.talnolio.xhub.protocol.summaries.QuartzSummary;
import com.talnolio.xhub.protocol.summaries.RabbitMqSummary;
import com.talnolio.xhub.protocol.summaries.ScheduledTaskSummary;

import java.util.Locale;

public class EventSummaryNames {

  public static String describe(EventSummary evt) {

    if (evt instanceof HttpSummary) {
      HttpSummary http = (HttpSummary) evt;
      // HTTP events read as upper-cased method then URL, e.g. get and /a give GET /a; the English
      // locale keeps upper-casing independent of the default locale.
      return http.method.toUpperCase(Locale.ENGLISH) + " " + http.url;

    } else if (evt instanceof JmsSummary) {
      JmsSummary jms = (JmsSummary) evt;
      // Message events join the handling class and the source with an arrow, e.g. Listener ←
      // orders.
      return jms.listenerClass + " ← " + jms.destination;

    } else if (evt instanceof RabbitMqSummary) {
      RabbitMqSummary rabbit = (RabbitMqSummary) evt;
      return rabbit.consumerClass + " ← " + rabbit.exchange;

    } else if (evt instanceof QuartzSummary) {
      return ((QuartzSummary) evt).jobClass;

    } else if (evt instanceof ScheduledTaskSummary) {
      return ((ScheduledTaskSummary) evt).taskClass;

    } else if (evt instanceof CustomEndpointSummary) {
      CustomEndpointSummary custom = (CustomEndpointSummary) evt;
      return custom.endpointClass + "." + custom.endpointMethod + "()";

    } else {
      // Any other type, including a null event, throws instead of returning a name.
      throw new IllegalArgumentException("Unsupported event summary type: " + evt);
    }
  }

}

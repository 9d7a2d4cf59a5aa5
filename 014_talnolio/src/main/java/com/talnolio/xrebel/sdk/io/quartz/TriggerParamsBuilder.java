/*
 * Builds the ordered key-value parameter list for a Quartz trigger model object. The constructor
 * makes two passes over the trigger's runtime type: first at most one version block adds name,
 * group, description, times and priority, then each schedule block the object matches (cron,
 * simple, interval, nth-included-day) adds its own fields. Parameters are appended in call order,
 * and the base class drops null or empty values. The repeat and cutoff values are turned into text
 * by QuartzParamFormatter or String.valueOf.
 */
package com.talnolio.xrebel.sdk.io.quartz;

import com.talnolio.xrebel.sdk.io.quartz.common.model.XrCronTrigger;
import com.talnolio.xrebel.sdk.io.quartz.common.model.XrIntervalTrigger;
import com.talnolio.xrebel.sdk.io.quartz.common.model.XrSimpleTrigger;
import com.talnolio.xrebel.sdk.io.quartz.common.model.XrTriggerCommon;
import com.talnolio.xrebel.sdk.io.quartz.q1.model.XrNthIncludedDayTriggerQ1;
import com.talnolio.xrebel.sdk.io.quartz.q1.model.XrNthIncludedDayTriggerQ16;
import com.talnolio.xrebel.sdk.io.quartz.q1.model.XrTriggerQ1;
import com.talnolio.xrebel.sdk.io.quartz.q1.model.XrTriggerQ16;
import com.talnolio.xrebel.sdk.io.quartz.q2.model.XrTriggerQ2;

/**
 * This class helps to build a list of trigger parameters (key-value pairs) from a <code>Trigger</code> object.
 */
public class TriggerParamsBuilder extends ParamsBuilder {

  /**
   * Constructs a params builder from a Quartz trigger.
   *
   * @param trigger trigger object to build params from
   */
  public TriggerParamsBuilder(Object trigger) {
    // At most one version block runs. XrTriggerQ16 is tested before XrTriggerQ1 because its
    // handler casts to XrTriggerQ1 and reuses that handler, so testing Q1 first would leave out
    // priority.
    if (trigger instanceof XrTriggerQ2) {
      addSpecificTriggerParameters((XrTriggerQ2) trigger);
    }
    else if (trigger instanceof XrTriggerQ16) {
      addSpecificTriggerParameters((XrTriggerQ16) trigger);
    }
    else if (trigger instanceof XrTriggerQ1) {
      addSpecificTriggerParameters((XrTriggerQ1) trigger);
    }

    // These are separate ifs, not an else chain, so a trigger matching several schedule types gets
    // the parameters of each, always after the version block.
    if (trigger instanceof XrCronTrigger) {
      addSpecificTriggerParameters((XrCronTrigger) trigger);
    }
    if (trigger instanceof XrSimpleTrigger) {
      addSpecificTriggerParameters((XrSimpleTrigger) trigger);
    }
    if (trigger instanceof XrIntervalTrigger) {
      addSpecificTriggerParameters((XrIntervalTrigger) trigger);
    }
    // Same rule as above: the Q16 handler calls the Q1 handler and then adds the time zone, so Q16
    // must be tested first.
    if (trigger instanceof XrNthIncludedDayTriggerQ16) {
      addSpecificTriggerParameters((XrNthIncludedDayTriggerQ16) trigger);
    }
    else if (trigger instanceof XrNthIncludedDayTriggerQ1) {
      addSpecificTriggerParameters((XrNthIncludedDayTriggerQ1) trigger);
    }
  }

  /**
   * Name and group go before the shared fields and volatility goes after them, which fixes their
   * place in the list.
   */
  private void addSpecificTriggerParameters(XrTriggerQ1 trigger) {
    addParameter("Trigger name", trigger.getName());
    addParameter("Trigger group", trigger.getGroup());

    addCommonTriggerParameters(trigger);

    addParameter("Trigger is volatile", trigger.isVolatile());
  }

  private void addSpecificTriggerParameters(XrTriggerQ16 trigger) {
    addSpecificTriggerParameters((XrTriggerQ1) trigger);
    addParameter("Trigger priority", trigger.getPriority());
  }

  /**
   * Unlike the Q1 path, this adds no name or group parameters.
   */
  private void addSpecificTriggerParameters(XrTriggerQ2 trigger) {
    addCommonTriggerParameters(trigger);

    addParameter("Trigger priority", trigger.getPriority());
    addParameter("Trigger calendar name", trigger.getCalendarName());
  }

  /**
   * Each value goes to the addParameter overload that matches its static type, so Date values are
   * formatted by DateUtils and other objects by String.valueOf. Null values are skipped.
   */
  private void addCommonTriggerParameters(XrTriggerCommon trigger) {
    addParameter("Trigger description", trigger.getDescription());
    addParameter("Trigger start time", trigger.getStartTime());
    addParameter("Trigger end time", trigger.getEndTime());
    addParameter("Trigger previous fire time", trigger.getPreviousFireTime());
    addParameter("Trigger next fire time", trigger.getNextFireTime());
    addParameter("Trigger final fire time", trigger.getFinalFireTime());
    addParameter("Trigger may fire again", trigger.mayFireAgain());
  }

  private void addSpecificTriggerParameters(XrCronTrigger trigger) {
    addParameter("Trigger cron expression", trigger.getCronExpression());
    addParameter("Trigger time zone", trigger.getTimeZone());
    addParameter("Trigger expression summary", trigger.getExpressionSummary());
  }

  /**
   * The unit is lower-cased and made plural unless the interval is 1. For example, 5 with "MINUTE"
   * gives "5 minutes", 1 gives "1 minute", and a null unit leaves only "5".
   */
  private void addSpecificTriggerParameters(XrIntervalTrigger trigger) {
    addParameter("Trigger repeat interval", QuartzParamFormatter.formatTimeInterval(
        trigger.getRepeatInterval(), trigger.__getXrRepeatIntervalUnit()));
    // String.valueOf turns even a zero count into a non-empty string, so this parameter is always
    // added.
    addParameter("Trigger times triggered", String.valueOf(trigger.getTimesTriggered()));
  }

  private void addSpecificTriggerParameters(XrNthIncludedDayTriggerQ1 trigger) {
    // For example, n 2 with type 1 gives "every 2 months", n 1 or -1 gives "every month", and an
    // unknown type 7 gives "2, interval type 7".
    addParameter("Trigger repeat interval", QuartzParamFormatter.formatInterval(trigger.getN(), trigger.getIntervalType()));
    addParameter("Trigger fire time", trigger.getFireAtTime());
    addParameter("Trigger next fire cutoff interval", String.valueOf(trigger.getNextFireCutoffInterval()));

  }

  private void addSpecificTriggerParameters(XrNthIncludedDayTriggerQ16 trigger) {
    addSpecificTriggerParameters((XrNthIncludedDayTriggerQ1) trigger);
    addParameter("Trigger time zone", trigger.getTimeZone());
  }

  private void addSpecificTriggerParameters(XrSimpleTrigger trigger) {
    // A repeat count of -1 is shown as "indefinitely"; any other count is shown as its number.
    addParameter("Trigger repeat count", QuartzParamFormatter.formatRepeatCount(trigger.getRepeatCount()));
    // The interval is reported as raw milliseconds with an " ms" suffix, so the value is never
    // empty.
    addParameter("Trigger repeat interval", trigger.getRepeatInterval() + " ms");
    addParameter("Trigger tiggered", String.valueOf(trigger.getTimesTriggered()));
  }

}

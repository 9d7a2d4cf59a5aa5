/*
 * Hands the switching base processor two interface-adding processors, for the Q1 and Q16
 * included-day trigger models, together with the method name getTimeZone.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;
import com.talnolio.xrebel.util.cbp.SwitchingBasedOnMethodNameCBP;

import com.talnolio.xrebel.sdk.io.quartz.q1.model.XrNthIncludedDayTriggerQ1;
import com.talnolio.xrebel.sdk.io.quartz.q1.model.XrNthIncludedDayTriggerQ16;

public class NthIncludedDayTriggerTimeZoneAccessor extends SwitchingBasedOnMethodNameCBP {

  public NthIncludedDayTriggerTimeZoneAccessor() {
    super(new InterfaceAddingCBP(XrNthIncludedDayTriggerQ1.class.getName(), true),
          new InterfaceAddingCBP(XrNthIncludedDayTriggerQ16.class.getName(), true),
          "getTimeZone");
  }
}

/*
 * Builds a processor that picks between two interface-adding processors, for
 * XrNthIncludedDayTriggerQ1 and XrNthIncludedDayTriggerQ16. The choice depends on the method name
 * getTimeZone.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.io.quartz.q1.model.XrNthIncludedDayTriggerQ1;
import com.talnolio.xrebel.sdk.io.quartz.q1.model.XrNthIncludedDayTriggerQ16;
import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;
import com.talnolio.xrebel.util.cbp.SwitchingBasedOnMethodNameCBP;

public class NthIncludedDayTriggerInterfaceCBP extends SwitchingBasedOnMethodNameCBP {
  public NthIncludedDayTriggerInterfaceCBP() {
    super(new InterfaceAddingCBP(XrNthIncludedDayTriggerQ1.class.getName(), true),
      new InterfaceAddingCBP(XrNthIncludedDayTriggerQ16.class.getName(), true),
      "getTimeZone");
  }
}

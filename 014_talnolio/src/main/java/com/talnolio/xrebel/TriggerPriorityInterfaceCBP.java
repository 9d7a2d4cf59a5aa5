/*
 * Builds a processor that picks between two interface-adding processors, for XrTriggerQ1 and
 * XrTriggerQ16. The choice depends on the method name getPriority.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.io.quartz.q1.model.XrTriggerQ1;
import com.talnolio.xrebel.sdk.io.quartz.q1.model.XrTriggerQ16;
import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;
import com.talnolio.xrebel.util.cbp.SwitchingBasedOnMethodNameCBP;

public class TriggerPriorityInterfaceCBP extends SwitchingBasedOnMethodNameCBP {
  public TriggerPriorityInterfaceCBP() {
    super(new InterfaceAddingCBP(XrTriggerQ1.class.getName(), true),
      new InterfaceAddingCBP(XrTriggerQ16.class.getName(), true),
      "getPriority");
  }
}

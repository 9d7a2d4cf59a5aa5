/*
 * Hands the switching base processor two interface-adding processors, for the Q1 and Q16 trigger
 * models, together with the method name getPriority.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;
import com.talnolio.xrebel.util.cbp.SwitchingBasedOnMethodNameCBP;

import com.talnolio.xrebel.sdk.io.quartz.q1.model.XrTriggerQ1;
import com.talnolio.xrebel.sdk.io.quartz.q1.model.XrTriggerQ16;

public class TriggerPriorityAccessor extends SwitchingBasedOnMethodNameCBP {

  public TriggerPriorityAccessor() {
    super(new InterfaceAddingCBP(XrTriggerQ1.class.getName(), true),
          new InterfaceAddingCBP(XrTriggerQ16.class.getName(), true),
          "getPriority");
  }
}

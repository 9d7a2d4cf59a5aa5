/*
 * Prepares a class with jobDetail and trigger fields for the given interface. It adds accessors
 * for the scheduler, job detail, trigger and merged job data map, then lets the parent attach the
 * interface. If either field is missing, it logs a warning and adds neither methods nor interface.
 * The merged-map accessor first tries to delegate to getMergedJobDataMap. If that does not
 * compile, it builds the map from both fields instead.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.io.quartz.common.model.XrScheduler;
import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

import java.util.Map;

public class JobDetailTriggerInterfaceCBP extends InterfaceAddingCBP {

  private static final Logger log = LoggerFactory.getLogger("Quartz");

  /**
   * These type names are spliced into the generated source as return types, so they must be names
   * the class pool can resolve.
   */
  private final String jobDetailType;
  private final String triggerType;

  public JobDetailTriggerInterfaceCBP(String intf, String jobDetailType, String triggerType) {
    super(intf, true);
    this.jobDetailType = jobDetailType;
    this.triggerType = triggerType;
  }

  @Override
  protected void addInterface(ClassPool pool, CtClass target) throws NotFoundException, CannotCompileException {

    try {
      // Both lookups must succeed. Missing either field throws NotFoundException and ends
      // processing early.
      target.getDeclaredField("jobDetail");
      target.getDeclaredField("trigger");
    }
    catch (NotFoundException e) {
      // Without the expected fields the class is left untouched.
      log.warn("Instrumentation skipped because required JobExecutionContext fields are missing: " + e.toString());
      return;
    }

    target.addMethod(CtMethod.make("public "+XrScheduler.class.getName()+" __getXrScheduler() { " +
      " return this.getScheduler();" +
      "}", target));

    // Returns the field directly, with no copying or null check.
    target.addMethod(CtMethod.make("public " + jobDetailType + " __getXrJobDetail() { " +
      " return this.jobDetail;" +
      "}", target));

    target.addMethod(CtMethod.make("public " + triggerType + " __getXrTrigger() { " +
      " return this.trigger;" +
      "}", target));

    // CannotCompileException here is taken to mean the target has no usable getMergedJobDataMap.
    try {
      target.addMethod(CtMethod.make("public "+ Map.class.getName() +" __getXrMergedJobDataMap() { " +
        " return this.getMergedJobDataMap();" +
        "}", target));
    }
    catch (CannotCompileException e) {
      // No getMergedJobDataMap(): merge the job detail and trigger data maps instead.
      target.addMethod(CtMethod.make("public "+ Map.class.getName() +" __getXrMergedJobDataMap() {" +
        "" + Map.class.getName() + " tmpMap = new org.quartz.JobDataMap();" +
        "  tmpMap.putAll(this.jobDetail.getJobDataMap());" +
        "  tmpMap.putAll(this.trigger.getJobDataMap());" +
        "  return tmpMap;" +
        "}", target));
    }

    // Reached only when both fields exist, so classes that were skipped never gain the interface.
    super.addInterface(pool, target);
  }

}

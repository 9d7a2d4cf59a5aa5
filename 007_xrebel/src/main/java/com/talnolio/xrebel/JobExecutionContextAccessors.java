/*
 * Gives a job execution context class generated accessors for its scheduler, job detail, trigger
 * and merged job data, then attaches the configured interface. The job-detail and trigger types
 * arrive as class names, so one processor can serve contexts whose fields have different types. A
 * class lacking either expected field is logged and left unchanged.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.io.quartz.common.model.XrScheduler;

import java.util.Map;

public class JobExecutionContextAccessors extends InterfaceAddingCBP {

  private static final Logger LOG = LoggerFactory.getLogger("Quartz");

  /**
   * Fully qualified type names spliced into the generated source as the return types of
   * __getXrJobDetail and __getXrTrigger; they must resolve in the class pool.
   */
  private final String jobDetailType;
  private final String triggerType;

  public JobExecutionContextAccessors(String name, String jobDetailType, String triggerType) {
    super(name, true);
    this.jobDetailType = jobDetailType;
    this.triggerType = triggerType;
  }

  @Override
  protected void addInterface(ClassPool classPool, CtClass implementingClass) throws NotFoundException, CannotCompileException {
    // The generated getters read both fields directly, so their presence is checked first.
    // Returning here also skips super.addInterface, so the class never gains the interface without
    // its accessors.
    try {
      implementingClass.getDeclaredField("jobDetail");
      implementingClass.getDeclaredField("trigger");
    } catch (NotFoundException e) {
      LOG.warn("Instrumentation skipped because required JobExecutionContext fields are missing: " + e.toString());
      return;
    }

    implementingClass.addMethod(CtMethod.make("" +
      "public " + XrScheduler.class.getName() + " __getXrScheduler() {" +
        "return this.getScheduler();" +
      "}", implementingClass)
    );

    implementingClass.addMethod(CtMethod.make("" +
      "public " + jobDetailType + " __getXrJobDetail() {" +
        "return this.jobDetail;" +
      "}", implementingClass)
    );

    implementingClass.addMethod(CtMethod.make("" +
      "public " + triggerType + " __getXrTrigger() {" +
        "return this.trigger;" +
      "}", implementingClass)
    );

    implementingClass.addMethod(CtMethod.make("" +
      "public " + Map.class.getName() + " __getXrMergedJobDataMap() {" +
        "return this.getMergedJobDataMap();" +
      "}", implementingClass)
    );

    super.addInterface(classPool, implementingClass);
  }
}

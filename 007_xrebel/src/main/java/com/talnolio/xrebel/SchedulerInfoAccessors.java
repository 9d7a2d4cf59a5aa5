/*
 * Adds two string accessors to a scheduler class, for its name and instance id, and then attaches
 * the XrScheduler interface. Each accessor turns a SchedulerException into the text "N/A" after
 * logging it at debug level, so callers never see that checked exception.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.io.quartz.common.model.XrScheduler;

public class SchedulerInfoAccessors extends InterfaceAddingCBP {

  /**
   * A source fragment, not code run here; it refers to the variable error, so it may only be
   * spliced into a catch block that binds error.
   */
  private static final String DEBUG_LOG_CODE =
    LoggerFactory.class.getName() + ".getLogger(\"Quartz\").debug(\"Error while getting scheduler info\", error);";

  public SchedulerInfoAccessors() {
    super(XrScheduler.class.getName(), true);
  }

  @Override
  protected void addInterface(ClassPool classPool, CtClass implementingClass) throws NotFoundException, CannotCompileException {
    implementingClass.addMethod(CtMethod.make("" +
      "public String __getXrSchedulerName() {" +
        "  try {" +
          "    return this.getSchedulerName();" +
        "  } catch (org.quartz.SchedulerException error) {" +
          "    " + DEBUG_LOG_CODE +
          "    return \"N/A\";" +
        "  }" +
      "}", implementingClass)
    );

    implementingClass.addMethod(CtMethod.make("" +
      "public String __getXrSchedulerInstanceId() {" +
        "  try {" +
          "    return this.getSchedulerInstanceId();" +
        "  } catch (org.quartz.SchedulerException error) {" +
          "    " + DEBUG_LOG_CODE +
          "    return \"N/A\";" +
        "  }" +
      "}", implementingClass));

    // The interface is attached only after both methods exist.
    super.addInterface(classPool, implementingClass);
  }
}

package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.io.quartz.common.model.XrScheduler;
import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

/**
 * Attaches XrScheduler to a scheduler class after adding two String accessors, for name and
 * instance id. Each accessor catches SchedulerException, logs it at debug level to the "Quartz"
 * logger, and returns "N/A" instead of throwing.
 */
public class SchedulerInfoInterfaceCBP extends InterfaceAddingCBP {

  /**
   * This snippet is pasted into each catch block, so it depends on the caught variable being named
   * error. The logger is looked up each time a failure happens.
   */
  private static final String errorLogStatement = LoggerFactory.class.getName() + ".getLogger(\"Quartz\").debug(\"Error while getting scheduler info\", error);";

  public SchedulerInfoInterfaceCBP() {
    super(XrScheduler.class.getName(), true);
  }

  @Override
  protected void addInterface(ClassPool pool, CtClass target) throws NotFoundException, CannotCompileException {
    // The target must declare getSchedulerName and getSchedulerInstanceId, or CtMethod.make fails.
    target.addMethod(CtMethod.make("public String __getXrSchedulerName() { " +
      " try {" +
      "    return this.getSchedulerName();" +
      "  } catch (org.quartz.SchedulerException error) {" +
      "    " + errorLogStatement +
      "    return \"N/A\";" +
      "  }" +
      "}", target));
    target.addMethod(CtMethod.make("public String __getXrSchedulerInstanceId() { " +
      " try {" +
      "    return this.getSchedulerInstanceId();" +
      "  } catch (org.quartz.SchedulerException error) {" +
      "    " + errorLogStatement +
      "    return \"N/A\";" +
      "  }" +
      "}", target));

    super.addInterface(pool, target);
  }
}

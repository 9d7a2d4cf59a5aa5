package org.zeroturnaround.jrebel.client.feature.external;

import com.talnolio.jrebel.ide.common.IdeModule;

import java.util.List;

import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.ide.common.notifications.Area;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.notifications.Repeat;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

/**
 * What the user is told when modules switch between IDE and build tool (external) rebel.xml
 * generation: a console line per module, a summary line, and a notification after a bulk switch.
 */
public class SharedRebelXmlGeneration {

  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(SharedRebelXmlGeneration.class);

  public static void logConvertedModule(IdeModule module, boolean toIde) {
    consoleLog.info("Module {} now generates rebel.xml {}", module.getName(), where(toIde));
  }

  public static void logFailedToConvertModule(IdeModule module, boolean toIde) {
    consoleLog.warn("Module {} could not be switched to generate rebel.xml {}", module.getName(), where(toIde));
  }

  public static void logConvertedSummary(int converted, boolean toIde) {
    consoleLog.info("{} module(s) now generate rebel.xml {}", converted, where(toIde));
  }

  public static void notifyExternalConvertSummary(List<IdeModule> modules, int converted) {
    notifySummary(modules, converted, false);
  }

  public static void notifyIdeConvertSummary(List<IdeModule> modules, int converted) {
    notifySummary(modules, converted, true);
  }

  private static void notifySummary(List<IdeModule> modules, int converted, boolean toIde) {
    logConvertedSummary(converted, toIde);
    // Modules not counted as converted count as failed. Example: 5 modules with 3 converted give a
    // WARNING reading "3 of 5 module(s) now generate rebel.xml in the IDE." plus the console hint.
    int failed = modules.size() - converted;
    Level level = failed > 0 ? Level.WARNING : Level.INFO;
    String body = converted + " of " + modules.size() + " module(s) now generate rebel.xml " + where(toIde) + "."
        + (failed > 0 ? " See the JRebel console for the modules that could not be switched." : "");
    UserNotifications.getInstance()
        .startNotification(Repeat.ONCE, Area.JREBEL, level)
        .setMessage(new HtmlMessageProducer("rebel.xml generation", body))
        .send();
  }

  private static String where(boolean toIde) {
    return toIde ? "in the IDE" : "with the build tool";
  }
}

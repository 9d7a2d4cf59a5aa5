package example.customprofiling;

import com.talnolio.xrebel.profilingconf.EntryPointName;
import com.talnolio.xrebel.sdk.CustomEndpointData;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.collectors.RequestContext;

/**
 * Application code of CustomProfilingAgentTest, outside the agent's packages: the profiling configuration names
 * handle(), Task.run() and Job.work(); each method prints the request it runs in.
 */
public class ProfiledApp {

  /**
   * main is none of the configured methods, so its report shows what runs outside them.
   */
  public static void main(String[] args) throws Exception {
    new ProfiledApp().handle();
    // ReportTask overrides the abstract Task.run().
    new ReportTask().run();
    // NightlyJob does not override work(); it runs Job's inherited method.
    new NightlyJob().work();
    report("main");
    Thread.sleep(1500);
  }

  public void handle() {
    report("handle");
  }

  public abstract static class Task {
    public abstract void run();
  }

  public static class ReportTask extends Task {
    public void run() {
      report("run");
    }
  }

  public static class Job {
    public void work() {
      report("work");
    }
  }

  public static class NightlyJob extends Job {
  }

  static void report(String where) {
    RequestContext ctx = CurrentSinks.getPrimaryContext();
    if (ctx == null) {
      System.out.println(where + ": no request");
    } else {
      EntryPointName name = ctx.getMetadata(EntryPointName.class);
      // Assumes every request seen here carries CustomEndpointData.
      CustomEndpointData data = (CustomEndpointData) ctx.requestData;
      System.out.println(where + ": request " + data.endpointClass + "." + data.endpointMethod + (name != null ? " named " + name.name : ""));
    }
  }
}

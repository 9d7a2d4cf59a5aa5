package example.scheduled;

import com.talnolio.xrebel.bootstrap.ModuleInitializer;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.collectors.RequestContext;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Application code of ScheduledTaskAgentTest: a task on a scheduled executor prints the request it runs in. Scheduled
 * tasks are profiled once the UI has been opened, so it first runs what the UI's first request runs.
 */
public class ScheduledApp {
  public static void main(String[] args) throws Exception {
    // Runs what the UI's first request runs, since scheduled tasks are profiled only after that.
    ModuleInitializer.lazyInitializeModules();
    ScheduledExecutorService pool = Executors.newScheduledThreadPool(1);
    pool.schedule(new Runnable() {
      public void run() {
        RequestContext ctx = CurrentSinks.getPrimaryContext();
        // Prints only the simple class name of the request data.
        System.out.println("task: " + (ctx == null ? "no request" : ctx.requestData.getClass().getSimpleName()));
      }
    }, 10, TimeUnit.MILLISECONDS).get();
    pool.shutdown();
    Thread.sleep(1000);
  }
}

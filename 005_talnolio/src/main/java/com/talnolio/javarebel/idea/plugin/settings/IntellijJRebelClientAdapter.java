/*
 * Plugs the IDE into the JRebel client through a singleton adapter that init creates once. Saves
 * are requested through asyncSaveConfiguration, which keeps one TriggerBuffer per configuration in
 * a static map and schedules it; the buffer's action calls config.save and ignores the collected
 * values.
 */
package com.talnolio.javarebel.idea.plugin.settings;

import com.talnolio.javarebel.idea.plugin.settings.misc.TriggerAction;
import com.talnolio.javarebel.idea.plugin.settings.misc.TriggerBuffer;
import com.talnolio.jrebel.ide.common.guide.model.GuideModel;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;

public class IntellijJRebelClientAdapter extends JRebelClientAdapter {

  private static final Log log = Log.getInstance(IntellijJRebelClientAdapter.class);
  /**
   * Shared across instances and guarded by synchronizing on the map itself; entries are never
   * removed, so the buffer for a configuration object is kept for the life of the process.
   */
  private static final Map<JRebelConfiguration, TriggerBuffer<?>> triggers = new HashMap<JRebelConfiguration, TriggerBuffer<?>>();

  @SuppressWarnings("unchecked")
  private TriggerAction<Object> createTriggerAction(final JRebelConfiguration config) {
    return new TriggerAction<Object>() {
      @Override
      public void onTrigger(Collection<Object> triggeredValues) {
        config.save();
      }
    };
  }

  public void asyncSaveConfiguration(JRebelConfiguration config) {
    synchronized (triggers) {
      TriggerBuffer<?> triggerBuffer = triggers.get(config);

      if (triggerBuffer == null) {
        // Created with a 500 millisecond setting and reused by later calls for the same
        // configuration.
        triggerBuffer = new TriggerBuffer<Object>(createTriggerAction(config), TimeUnit.MILLISECONDS, 500);
        triggers.put(config, triggerBuffer);
      }

      triggerBuffer.scheduleTrigger();
    }
  }

  @Override
  public JRebelClientSettings getClientSettings() {
    return new IntellijJRebelClientSettings();
  }

  /**
   * Synchronized on the class so concurrent callers create at most one adapter; later calls return
   * without logging.
   */
  public static synchronized void init() {
    if (instance != null) {
      return;
    }
    instance = new IntellijJRebelClientAdapter();
    log.info(instance.getClientSettings().getConfigClientString());
  }

  public boolean isSetupGuideOpened() {
      return GuideModel.getInstance().getMessenger().isGuideOpenedOrScheduled();
  }
}

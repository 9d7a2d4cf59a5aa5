/*
 * Defines the single hook through which each container patcher registers its boot-time patches
 * from the configuration.
 */
package com.talnolio.xrebel.reqint;

import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.sdk.BoottimeServices;

public interface ServletContainerPatcher {
  void patch(RebelConfiguration configuration, BoottimeServices boottimeServices);
}

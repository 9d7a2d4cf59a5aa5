/*
 * Declares one patch step that receives the configuration and boot-time services.
 */
package com.talnolio.xrebel.reqint;

import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.conf.RebelConfiguration;

public interface ServletContainerPatcher {
    void patch(RebelConfiguration configuration, BoottimeServices bootServices);
}

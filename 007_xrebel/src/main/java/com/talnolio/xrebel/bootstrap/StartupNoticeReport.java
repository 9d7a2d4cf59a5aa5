/*
 * A ReportBase subclass whose buildReport adds one line; the runtime is passed to ReportBase
 * unchanged.
 */
package com.talnolio.xrebel.bootstrap;

import com.talnolio.xrebel.ReportBase;
import com.talnolio.xrebel.sdk.XRebelRuntime;

public class StartupNoticeReport extends ReportBase {

    public StartupNoticeReport(XRebelRuntime runtime) {
        super(runtime);
    }

    @Override
    protected void buildReport() {
        addLine("");
    }

}

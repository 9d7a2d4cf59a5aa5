package com.talnolio.xrebel.bootstrap;

import com.talnolio.xrebel.XRebelRuntime;
import com.talnolio.xrebel.util.BannerBuilderWithVersion;

public class StartupNoticeReport extends BannerBuilderWithVersion {

    public StartupNoticeReport(XRebelRuntime runtime) {
        super(runtime);
    }

    @Override
    protected void addRestOfBody() {
        addLine("");
    }

}

// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.application;

import com.intellij.openapi.application.impl.ApplicationImpl;

public class ApplicationManager {
    protected static Application ourApplication;

    public static synchronized Application getApplication() {
        // Creates an application on first call; the platform returns whatever was installed.
        if (ourApplication == null) ourApplication = new ApplicationImpl();
        return ourApplication;
    }

    /** Host side: installs the application instance. */
    public static synchronized void setApplication(Application application) {
        ourApplication = application;
    }
}

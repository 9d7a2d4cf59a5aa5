/*
 * Supplies the current and latest Version values and a download URL; each lookup may throw
 * IOException.
 */
package com.talnolio.xrebel;

import java.io.IOException;
import java.net.URL;

public interface CollectorService {

  Version currentVersion() throws IOException;

  Version latestVersion() throws IOException;

  URL downloadUrl() throws IOException;
}

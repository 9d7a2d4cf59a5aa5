/*
 * Builds the text of a license error banner, choosing the explanation and remedy from the license
 * status given at construction.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.licensing.License;
import com.talnolio.xrebel.util.BannerBuilder;

public class LicenseErrorBanner extends BannerBuilder {
  private final License.Status status;

  protected LicenseErrorBanner(License.Status status) {
    this.status = status;
  }

  @Override
  protected void addBody() {
    // Four statuses get specific text. Every other status falls to the default, which points to
    // the in-app activation wizard. A null status makes this switch throw NullPointerException.
    switch (status) {
    case MISSING_URL:
      addLine(" License server url not set for command line licensing");
      addLine();
      addLine(" Please specify the license server url with the following jvm argument:");
      addLine(" -Dxrebel.license.url=<license_server_url>");
      break;
    case MISSING_EMAIL:
      addLine(" User email not set for command line licensing");
      addLine();
      addLine(" Please specify the user email with the following jvm argument:");
      addLine(" -Dxrebel.license.email=<user_email>");
      break;
    case WRONG_CREDENTIALS:
      addLine(" User with the specified license server url and email not found");
      addLine();
      addLine(" Please check that the provided XRebel licensing jvm arguments are correct.");
      break;
    case WRONG_LICENSE_PATH:
      addLine(" No valid license found");
      addLine();
      addLine(" Please verify that the provided jvm argument points to a valid XRebel license.");
      break;
    default:
      addLine(" No valid license found");
      addLine();
      addLine(" Please use the in-app license activation wizard to set up your license.");
      break;
    }
  }
}

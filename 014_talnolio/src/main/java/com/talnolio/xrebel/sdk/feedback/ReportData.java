/*
 * Holds one feedback report. The constructor seeds contact details from a License and an optional
 * log file, read overwrites the editable fields from a submitted request, and validate checks
 * them. Call read before validate, since validate sees only what the fields hold at that moment.
 */
package com.talnolio.xrebel.sdk.feedback;

import com.talnolio.xrebel.bundled.org.apache.commons.lang3.StringUtils;
import com.talnolio.xrebel.licensing.License;
import com.talnolio.xrebel.sdk.servlet.XrHttpIntegrationRequest;
import com.talnolio.xrebel.sdk.wire.ValidationError;
import com.talnolio.xrebel.util.EmailValidator;

import java.io.File;

public final class ReportData {

  public final String name;
  public final String organization;
  public String email;
  public String summary;
  public boolean includeLogFile;
  public final java.io.File logFile;
  public final boolean canIncludeSessionSnapshot;
  public boolean includeSessionSnapshot = false;
  public String browserLog = null;

  public ReportData(License license, File log, boolean canIncludeSessionSnapshot) {
    this.summary = "";
    this.name = license.getName();
    this.organization = license.getOrganization();
    this.email = license.getEmail();
    this.logFile = log;
    // The log is offered by default only when one exists.
    this.includeLogFile = log != null;
    this.canIncludeSessionSnapshot = canIncludeSessionSnapshot;
  }

  /**
   * Fill in the submitted feedback data.
   */
  public void read(XrHttpIntegrationRequest request) {
    summary = request.getParameter("summary");
    email = request.getParameter("email");
    // Only the exact string "true" turns the flag on. Any other value, or a missing one, clears
    // it, overriding the constructor's default.
    includeLogFile = "true".equals(request.getParameter("includeLogFile"));
    includeSessionSnapshot = "true".equals(request.getParameter("includeSessionSnapshot"));
    browserLog = request.getParameter("browserLog");
  }

  /**
   * Validate submitted feedback data.
   * @throws ValidationError if data is invalid
   */
  public void validate() throws ValidationError {
    // Email is checked first, so when both fields are bad only the email error is raised.
    if (!EmailValidator.isValid(email)) {
      throw new ValidationError("email", "Please enter a valid email!");
    } else if (StringUtils.isEmpty(summary)) {
      throw new ValidationError("summary", "Feedback summary cannot be empty!");
    }
  }

}

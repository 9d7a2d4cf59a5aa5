/*
 * Holds a feedback report. Identity fields come from the license, the user's choices are then read
 * from request parameters, and validate checks them. includeLogs starts out true only when a log
 * file exists.
 */
package com.talnolio.xrebel.sdk.feedback;

import com.talnolio.xrebel.EmailValidator;
import com.talnolio.xrebel.StringUtils;
import com.talnolio.xrebel.licensing.License;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletRequest;
import com.talnolio.xrebel.sdk.wire.ValidationError;

import java.io.File;

public final class ReportData
{
  public final String name;
  public final String organization;
  public String email;
  public final File logFile;
  public final boolean canIncludeSessionSnapshot;

  public String summary = "";
  public boolean includeLogs;
  public boolean includeSessionSnapshot = false;
  public boolean includeBrowserLog = true;
  public String browserLog = null;

  public ReportData(License license, File logFile, boolean canIncludeSessionSnapshot)
  {
    this.name = license.getName();
    this.organization = license.getOrganization();
    this.email = license.getEmail();
    this.logFile = logFile;
    this.includeLogs = logFile != null;
    this.canIncludeSessionSnapshot = canIncludeSessionSnapshot;
  }

  /**
   * Overwrites every editable field, email included, and a missing parameter yields null. Each
   * flag is true only for the exact value "true", so an absent checkbox turns includeBrowserLog
   * off despite its true default.
   */
  public void read(XrHttpServletRequest request)
  {
    this.summary = request.getParameter("summary");
    this.email = request.getParameter("email");
    this.includeLogs = "true".equals(request.getParameter("includeLogs"));
    this.includeSessionSnapshot = "true".equals(request.getParameter("includeSessionSnapshot"));
    this.includeBrowserLog = "true".equals(request.getParameter("includeBrowserLog"));
    this.browserLog = request.getParameter("browserLog");
  }

  /**
   * Checks email before summary and throws on the first failure, naming the field at fault.
   */
  public void validate() throws ValidationError
  {
    if (!EmailValidator.isValid(email)) {
      throw new ValidationError("email", "Please enter a valid email!");
    }
    if (StringUtils.isEmpty(summary)) {
      throw new ValidationError("summary", "Feedback summary cannot be empty!");
    }
  }
}

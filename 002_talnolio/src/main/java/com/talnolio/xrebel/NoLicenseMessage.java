/*
 * Fixed report for the unlicensed case, pointing the user to the activation wizard.
 */
package com.talnolio.xrebel;

public class NoLicenseMessage extends TextReport {

  protected NoLicenseMessage() {
  }

  protected void buildReport() {
    addLine(" No valid license found");
    addBlankLine();
    addLine(" Please use the in-app license activation wizard to set up your license.");
  }
}

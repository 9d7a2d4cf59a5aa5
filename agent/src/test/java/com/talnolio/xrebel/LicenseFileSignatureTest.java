package com.talnolio.xrebel;

import com.talnolio.xrebel.licensing.EvaluationPeriod;
import com.talnolio.xrebel.licensing.License;
import com.talnolio.xrebel.sdk.UserLicense;
import com.talnolio.xrebel.sdk.util.Maybe;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The dedicated license source reads xrebel.lic files and accepts a license only if its
 * signature checks out.
 */
public class LicenseFileSignatureTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void tamperedLicenseFileIsRejectedBySignatureCheck() throws Exception {
    File licenseFile = tmp.newFile("xrebel.lic");
    writeLicense(licenseFile, "Test User");

    // the file itself is a readable license ...
    assertEquals("Test User", UserLicense.loadInstance(licenseFile).getData().get("Name"));

    // ... but its signature does not match its data, so the agent stays unlicensed
    License license = new LicenseManager(Maybe.<EvaluationPeriod>none(), licenseFile).getLicense();
    // A readable file whose signature does not match its data ends up UNLICENSED, the same as no
    // file at all.
    assertEquals(License.LicenseStatus.UNLICENSED, license.getStatus());
    assertFalse(license.isActive());
  }

  @Test
  public void missingLicenseFileLeavesAgentUnlicensed() {
    // The file is never created, so the path names nothing on disk.
    License license = new LicenseManager(Maybe.<EvaluationPeriod>none(), new File(tmp.getRoot(), "xrebel.lic")).getLicense();
    assertEquals(License.LicenseStatus.UNLICENSED, license.getStatus());
  }

  /** A license valid for a year whose signature belongs to other data. */
  private static void writeLicense(File file, String name) throws Exception {
    Map<String, Object> data = new HashMap<String, Object>();
    data.put("Name", name);
    data.put("Email", "user@example.com");
    data.put("Type", "DEDICATED");
    // validFrom a day back and validUntil a year ahead keep the dates in range, so only the
    // signature can cause the rejection.
    data.put("validDays", -1);
    Calendar from = Calendar.getInstance();
    from.add(Calendar.DAY_OF_YEAR, -1);
    Calendar until = Calendar.getInstance();
    until.add(Calendar.YEAR, 1);
    data.put("validFrom", from.getTime());
    data.put("validUntil", until.getTime());

    UserLicense userLicense = new UserLicense();
    userLicense.setLicense(serialize(data));
    userLicense.setSignature(new byte[256]);
    try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
      out.writeObject(userLicense);
    }
  }

  /**
   * The license field holds the data map as Java-serialized bytes.
   */
  private static byte[] serialize(Object o) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(o);
    }
    return bytes.toByteArray();
  }
}

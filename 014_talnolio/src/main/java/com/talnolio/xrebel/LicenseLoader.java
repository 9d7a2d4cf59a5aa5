/*
 * Turns a signed user license into a License object. loadLicense rejects suite licenses by
 * throwing and checks the RSA signature through LicenseVerifier. buildLicense then copies the
 * detail fields and works out the validity dates, either from the license itself or from a trial
 * source. getLicenseStatus compares those dates with the current time. Any other failure is logged
 * and yields null.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.licensing.License;
import com.talnolio.xrebel.licensing.LicenseSuiteException;
import com.talnolio.xrebel.licensing.LicenseTrialSource;
import com.talnolio.xrebel.licensing.LicenseType;
import com.talnolio.xrebel.sdk.UserLicense;
import com.talnolio.xrebel.sdk.util.Maybe;
import com.talnolio.xrebel.util.tuple.Pair;

import java.io.IOException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Map;

public class LicenseLoader {

  private static final Logger LOG = LoggerFactory.getLogger("Licensing");

  public static License loadLicense(final UserLicense ul, final Maybe<LicenseTrialSource> trialSource) {
    if (ul == null) {
      return null;
    }

    try {
      Map<String, ?> data = ul.getData();

      LOG.info("License information: " + data);

      // The suite check runs before signature verification, so such a license throws even when its
      // signature would also fail.
      if (isRebelSuite(data)) {
        throw new LicenseSuiteException();
      }

      if (!LicenseVerifier.verifySignature(ul)) {
        return null;
      }

      return buildLicense(ul, trialSource);
    } catch (LicenseSuiteException ex) {
      throw ex;
    } catch (Exception ex) {
      LOG.error("Exception when checking the license file", ex);
      return null;
    }
  }

  protected static License buildLicense(final UserLicense ul, final Maybe<LicenseTrialSource> trialSource) throws IOException, ClassNotFoundException {
    License license = new License();

    LicenseDetails ld = LicenseDetails.of(ul.getData());

    license.setVersion(ld.getVersion());

    license.setName(ld.getName());

    license.setOrganization(ld.getOrganization());

    license.setComment(ld.getComment());

    license.setEmail(ld.getEmail());

    license.setUid(ld.getUid());

    license.setLicenseType(ld.getType());

    license.setRegistration(ld.getSeats());

    license.setOrderId(ld.getOrderId());

    if (ld.getZeroId() != null) {
      license.setZeroIds(Collections.singletonList(ld.getZeroId()));
    }

    license.setUid(ld.getUid());

    // A validDays of -1 means fixed dates are taken from the license. Any other value is a length
    // in days handed to the trial source, which also forces the type to TRIAL. With no trial
    // source, no dates are set here.
    if (ld.getValidDays() == -1) {
      license.setValidFrom(ld.getValidFrom());
      license.setValidUntil(ld.getValidUntil());
    } else if (trialSource.isDefined()) {
      license.setLicenseType(LicenseType.TRIAL);

      Pair<Calendar, Calendar> range = trialSource.get().getPeriod(ld.getValidDays());

      license.setValidFrom(range.left);
      license.setValidUntil(range.right);
    }
    license.setStatus(getLicenseStatus(license.getValidFrom(), license.getValidUntil()));
    license.setLicenseFile(ul.getLoadedFromFile());

    return license;
  }

  /**
   * Both ends are inclusive: a current time exactly equal to validFrom or validUntil counts as
   * ACTIVE, because only strictly before or strictly after changes the result. A null end gives
   * UNLICENSED before any comparison is made.
   */
  public static License.LicenseStatus getLicenseStatus(Calendar validFrom, Calendar validUntil) {
    Calendar currentDate = Calendar.getInstance();
    if (validFrom == null || validUntil == null) {
      return License.LicenseStatus.UNLICENSED;
    }
    if (currentDate.before(validFrom)) {
      return License.LicenseStatus.NOT_YET_ACTIVE;
    }
    if (currentDate.after(validUntil)) {
      return License.LicenseStatus.EXPIRED;
    }
    return License.LicenseStatus.ACTIVE;
  }

  private static boolean isRebelSuite(Map<String, ?> data) {
    return "RebelSuite".equals(data.get("Product"));
  }

}

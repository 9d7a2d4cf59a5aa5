/*
 * Keeps the start and end of a trial period, stored as one Base64 string under the preference key
 * "evalString". The constructor reads that string once and, when it is present, decodes it through
 * parseEvaluationData and the class-filtered stream from newEvaluationDataInputStream. When it is
 * absent, getPeriod later builds new data with createEvaluationData, saves it through
 * saveEvaluationData and keeps the dates. Both the encoding and the decoding path hash the
 * Java-serialized start date with SHA-1, and the digest is kept next to that date in a HashMap.
 * The dates live in volatile fields and are handed out as fresh Calendar copies.
 */
package com.talnolio.xrebel.licensing;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.org.apache.commons.codec.binary.Base64;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.preferences.PreferencesBridge;
import com.talnolio.xrebel.preferences.PreferencesScope;
import com.talnolio.xrebel.sdk.XRebelFatalException;
import com.talnolio.xrebel.util.tuple.Pair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.prefs.Preferences;

public final class EvaluationPeriod {

  private static final Logger logger = LoggerFactory.getLogger("Licensing");

  private final PreferencesBridge preferences;

  /**
   * Written by the constructor or by getPeriod, and read through getStartDate and getEndDate,
   * which return null while it is unset.
   */
  private volatile Date startDate;
  private volatile Date endDate;

  /**
   * Only the constructor sets this, and it does so whenever a non-empty stored string exists, even
   * if decoding fails. In that case both dates stay null and getPeriod returns a pair of nulls
   * without creating new data.
   */
  private volatile boolean loaded = false;

  @Inject
  public EvaluationPeriod(PreferencesBridge preferences) {
    this.preferences = preferences;

    String evaluationData = this.preferences.getStringOrDefault("evalString", null);
    logger.trace("Evaluation data: {}", evaluationData);
    if (evaluationData != null && evaluationData.length() > 0) {
      // Element 0 is the digest comparison result, element 1 the start date and element 2 the end
      // date; only elements 1 and 2 are used here.
      Object[] v = parseEvaluationData(evaluationData);

      this.startDate = (Date) v[1];
      this.endDate = (Date) v[2];

      this.loaded = true;
    }
  }

  /**
   * @param days when starting a new evaluation
   * @return startDate and endDate
   */
  public Pair<Calendar, Calendar> getPeriod(int days) {
    // The days argument only matters on this path, because stored data that is read back in the
    // constructor always gets a fixed 14-day length.
    if (!this.loaded) {
      //create evaluation data
      Object[] v = createEvaluationData(days);

      //we need to save the evaluation period
      this.saveEvaluationData((String) v[0]);

      this.startDate = (Date) v[1];
      this.endDate = (Date) v[2];
    }

    return Pair.of(this.getStartDate(), this.getEndDate());
  }

  /**
   * Save the evaluation request to preferences
   *
   * @param evaluationData encoded evaluation data
   */
  public void saveEvaluationData(String evaluationData) {
    // The value goes both through the bridge and straight into the user-level java.util.prefs node
    // "/xrebel". The finally block pairs every enter with an exit, even when the put throws.
    this.preferences.putString("evalString", evaluationData);
    try {
      PreferencesScope.enter();
      Preferences.userRoot().node("/xrebel").put("evalString", evaluationData);
    } finally {
      PreferencesScope.exit();
    }
  }

  /**
   * Start date of the evaluation
   *
   * @return start date
   */
  public Calendar getStartDate() {
    if (this.startDate == null) {
      return null;
    }
    // A new Calendar in the default time zone is built on each call, so callers can change it
    // without touching the stored Date.
    Calendar cal = Calendar.getInstance();
    cal.setTime(this.startDate);
    return cal;
  }

  /**
   * End date of the evaluation
   *
   * @return end date
   */
  private Calendar getEndDate() {
    if (this.endDate == null) {
      return null;
    }
    Calendar cal = Calendar.getInstance();
    cal.setTime(this.endDate);
    return cal;
  }

  private static Object[] createEvaluationData(int days) {
    //generate new evaluation data
    try {
      HashMap<String, Object> map = new HashMap<String, Object>();
      Calendar calendar = new java.util.GregorianCalendar();
      // Both dates are copies of the same instant, and cloning keeps later changes to the calendar
      // from reaching them.
      Date startDate = (Date) (calendar.getTime().clone());
      Date evaluationDate = (Date) (calendar.getTime().clone());
      // Adding to DAY_OF_YEAR rolls over into the next year as needed. With days = 30, the end
      // falls 30 calendar days after the start at the same local time of day.
      calendar.add(Calendar.DAY_OF_YEAR, days);
      Date endDate = (Date) (calendar.getTime().clone());

      MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
      // The digest covers only the start date's serialized bytes; parseEvaluationData repeats the
      // same steps so that the two results can be compared.
      messageDigest.update(EvaluationPeriod.serialize(startDate));
      byte[] digest = messageDigest.digest();

      map.put("start-date", startDate);
      map.put("digest", digest);

      byte[] binary = serialize(map);
      String evaluationData = Base64.encodeBase64String(binary);

      // This has the same three-element shape as the result of parseEvaluationData, except that
      // element 0 here is the encoded string rather than a Boolean.
      return new Object[] { evaluationData, evaluationDate, endDate };
    } catch (NoSuchAlgorithmException e) {
      throw new XRebelFatalException("Problem initializing XRebel diff file", e);
    }
  }

  private static Object[] parseEvaluationData(String evaluationData) {
    try {//try to parse evaluation data
      byte[] binary = Base64.decodeBase64(evaluationData);
      ObjectInputStream oin = newEvaluationDataInputStream(new ByteArrayInputStream(binary));
      @SuppressWarnings("unchecked")
      Map<String, Object> map = (Map<String, Object>) oin.readObject();
      Date startDate = (Date) map.get("start-date");
      byte[] digest = (byte[]) map.get("digest");

      MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
      messageDigest.update(EvaluationPeriod.serialize(startDate));
      byte[] digest2 = messageDigest.digest();
      Calendar calendar = new java.util.GregorianCalendar();
      calendar.setTime(startDate);
      Date evaluationDate = (Date) (calendar.getTime().clone());
      // The end date is always the start plus 14 days, whatever length was used when the data was
      // created.
      calendar.add(Calendar.DAY_OF_YEAR, 14);
      Date endDate = (Date) (calendar.getTime().clone());

      // Element 0 is true only when the stored digest matches the one just computed from the
      // stored start date.
      return new Object[] { MessageDigest.isEqual(digest, digest2), evaluationDate, endDate };
    } catch (NoSuchAlgorithmException | IOException | ClassNotFoundException e) {
      // Unreadable content, a stream rejected by the class filter or a missing SHA-1 provider all
      // end here, with both dates null.
      return new Object[] { false, null, null };
    }
  }

  private static ObjectInputStream newEvaluationDataInputStream(InputStream in) throws IOException {
    return new ObjectInputStream(in) {
      @Override
      protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        String className = desc.getName();
        // Only HashMap, Date and byte arrays may be resolved. String map keys are written as
        // stream strings rather than class descriptors, so they need no entry here. Any other
        // class raises InvalidClassException, which parseEvaluationData catches.
        if (!HashMap.class.getName().equals(className)
            && !Date.class.getName().equals(className)
            && !byte[].class.getName().equals(className)) {
          throw new InvalidClassException(className, "Unexpected class in evaluation data");
        }
        return super.resolveClass(desc);
      }
    };
  }

  /**
   * Returns the standard Java serialization bytes of the object, or null if writing fails.
   */
  private static byte[] serialize(Serializable object) {
    try {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream(bout);
      out.writeObject(object);
      out.flush();
      return bout.toByteArray();
    } catch (IOException e) {
      return null;
    }
  }

}

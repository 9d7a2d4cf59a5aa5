/*
 * Keeps the start and end of an evaluation period in preferences as a Base64 string of a
 * Java-serialized HashMap that holds the start date and a SHA-1 digest of it. The constructor
 * restores the dates from a stored string; computePeriod creates, saves and adopts new data only
 * while nothing was restored. Saved strings go both to the PreferencesBridge and to the user
 * preferences node /xrebel, and reading accepts only HashMap, Date and byte[] classes from the
 * stream.
 */
package com.talnolio.xrebel.licensing;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.preferences.PreferencesBridge;
import com.talnolio.xrebel.preferences.PreferencesGuard;
import com.talnolio.xrebel.sdk.XRebelFatalException;
import com.talnolio.xrebel.util.tuple.Pair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.prefs.Preferences;

/**
 * Evaluation period management
 */
@Singleton
public final class EvaluationPeriod {

  private static final Logger logger =
      LoggerFactory.getLogger("Licensing");

  private final PreferencesBridge preferences;

  /**
   * end receives element 1 and start element 2 of the data arrays, both in the constructor and in
   * computePeriod; both stay null until one of them assigns.
   */
  private volatile Date start, end;

  /**
   * True once a non-empty stored string was parsed, even if parsing failed and left both dates
   * null; computePeriod then returns those nulls instead of creating new data.
   */
  private volatile boolean initialized = false;

  @Inject
  public EvaluationPeriod(PreferencesBridge preferences) {
    this.preferences = preferences;
    String evalString = preferences.getStringOrDefault("evalString", null);
    logger.trace("Evaluation data: {}", evalString);
    if(evalString != null && evalString.length() > 0) {
      Object[] result = parseEvaluationData(evalString);
      end = (Date) result[1];
      start = (Date) result[2];
      initialized = true;
    }
  }

  /**
   * days only matters when new data is created; otherwise the pair comes from the current fields,
   * in the order getEnd then getStart.
   */
  public Pair<Calendar, Calendar> computePeriod(int days) {
    if(!initialized) {
      Object[] data = createEvaluationData(days);
      saveEvalString((String) data[0]);
      end = (Date) data[1];
      start = (Date) data[2];
    }

    return Pair.of(getEnd(), getStart());
  }

  public void saveEvalString(String evalString) {
    preferences.setString("evalString", evalString);
    // The java.util.prefs write sits between PreferencesGuard enter and exit, and the finally
    // makes exit run even if put throws.
    try {
      PreferencesGuard.enter();
      Preferences.userRoot().node("/xrebel").put("evalString", evalString);
    } finally {
      PreferencesGuard.exit();
    }
  }

  public Calendar getEnd() {
    if(end == null) {
      return null;
    }
    final Calendar cal = Calendar.getInstance();
    cal.setTime(end);
    return cal;
  }

  private Calendar getStart() {
    if(start == null) {
      return null;
    }
    final Calendar cal = Calendar.getInstance();
    cal.setTime(start);
    return cal;
  }

  private static Object[] createEvaluationData(int days) {
    try {
      HashMap<String, Object> diffData = new HashMap<String, Object>();
      Calendar cal = new GregorianCalendar();
      // Start and end come from the same calendar instant; adding to DAY_OF_YEAR rolls into the
      // next year, so a 30-day period starting 5 days before the year ends finishes 25 days into
      // the next year.
      Date evalStart = (Date) cal.getTime().clone();
      Date actualStart = (Date) cal.getTime().clone();
      cal.add(Calendar.DAY_OF_YEAR, days);
      Date evalEnd = (Date) cal.getTime().clone();

      // The digest covers only the serialized start date and is stored next to it, so
      // parseEvaluationData can recompute and compare it.
      MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
      messageDigest.update(serialize(evalStart));
      byte[] evalStartDigest = messageDigest.digest();

      diffData.put("start-date", evalStart);
      diffData.put("digest", evalStartDigest);

      byte[] data = serialize(diffData);
      return new Object[]{
          Base64.getEncoder().encodeToString(data),
          actualStart,
          evalEnd
      };
    } catch (NoSuchAlgorithmException e) {
      throw new XRebelFatalException("Problem initializing XRebel diff file", e);
    }
  }

  /**
   * @return array of [isValid, startDate, endDate]
   */
  private static Object[] parseEvaluationData(String evalString) {
    try {
      byte[] data = Base64.getDecoder().decode(evalString);
      ObjectInputStream stream = new ObjectInputStream(new ByteArrayInputStream(data)) {
        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
          String name = desc.getName();
          if (!HashMap.class.getName().equals(name)
              && !Date.class.getName().equals(name)
              && !byte[].class.getName().equals(name)) {
            throw new InvalidClassException(name, "Unexpected class in evaluation data");
          }
          return super.resolveClass(desc);
        }
      };
      Map diffData = (Map) stream.readObject();
      Date fileDate = (Date) diffData.get("start-date");
      byte[] digest = (byte[]) diffData.get("digest");

      MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
      messageDigest.update(serialize(fileDate));
      byte[] evalStartDigest = messageDigest.digest();

      Calendar cal = new GregorianCalendar();
      cal.setTime(fileDate);
      Date actualStart = (Date) cal.getTime().clone();
      // The end is always ten days after the stored start, whatever days value was used when the
      // data was created.
      cal.add(Calendar.DAY_OF_YEAR, 10);
      Date evalEnd = (Date) cal.getTime().clone();

      // MessageDigest.isEqual compares the stored digest with the recomputed one to give the first
      // element.
      return new Object[]{MessageDigest.isEqual(digest, evalStartDigest), actualStart, evalEnd};

    } catch (NoSuchAlgorithmException e) {
    } catch (IOException e) {
    } catch (ClassNotFoundException e) {
    } catch (IllegalArgumentException e) {
      // Only malformed Base64, which the decoder reports as IllegalArgumentException, is logged;
      // every caught failure returns [FALSE, null, null].
      logger.warn("Problematic evaluation data {} from '{}'", e.getMessage(), evalString);
    }
    return new Object[]{Boolean.FALSE, null, null};
  }

  /**
   * Returns the bytes Java serialization writes for obj, or null if writing fails.
   */
  private static byte[] serialize(Serializable obj) {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ObjectOutputStream os = new ObjectOutputStream(out);
      os.writeObject(obj);
      os.flush();
      return out.toByteArray();
    } catch (IOException e) {
      return null;
    }
  }

}

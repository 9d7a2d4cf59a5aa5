package com.talnolio.xrebel.licensing;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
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
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.prefs.Preferences;

@Singleton
public final class LicenseTrialSource {

  private static final Logger log = LoggerFactory.getLogger("Licensing");

  private final PreferencesBridge preferences;

  private volatile Date endDate;
  private volatile Date startDate;
  private volatile boolean loaded = false;
  /**
   * Only created by injection as singleton. Use {@link Licensing} interface to access
   */
  @Inject
  public LicenseTrialSource(PreferencesBridge preferences) {
    this.preferences = preferences;
    String evalString = preferences.getStringOrDefault("evalString", null);
    log.trace("Evaluation data: {}", evalString);
    if (evalString != null && evalString.length() > 0) {
      Object[] values = parseEvalData(evalString);
      startDate = (Date) values[1];
      endDate = (Date) values[2];
      loaded = true;
    }
  }

  /**
   * @param days number of days license should be valid for
   * @return start date and end date of trial period in one pair
   */
  public Pair<Calendar, Calendar> getPeriod(final int days) {
    // if these are not set yet, generate them
    if (!loaded) {
      Object[] values = createEvalData(days);
      saveEvalString((String) values[0]);
      startDate = (Date) values[1];
      endDate = (Date) values[2];
    }
    return Pair.of(getStartDate(), getEndDate());
  }

  public void saveEvalString(String dataStr) {
    this.preferences.putString("evalString", dataStr);
    try
    {
      PreferencesScope.enter();
      Preferences.userRoot().node("/xrebel").put("evalString", dataStr);
    } finally {
      PreferencesScope.exit();
    }
  }

  public Calendar getStartDate() {
    if (startDate == null) {
      return null;
    } else {
      Calendar cal = Calendar.getInstance();
      cal.setTime(startDate);
      return cal;
    }
  }

  public Calendar getEndDate() {
    if (endDate == null) {
      return null;
    } else {
      Calendar cal = Calendar.getInstance();
      cal.setTime(endDate);
      return cal;
    }
  }

  private static Object[] createEvalData(int days) {
    try {
      HashMap<String, Object> evalMap = new HashMap<String, Object>();
      GregorianCalendar calendar = new GregorianCalendar();
      final Date now = (Date) calendar.getTime().clone();
      final Date startDate = (Date) calendar.getTime().clone();
      calendar.add(Calendar.DAY_OF_YEAR, days);
      final Date endDate = (Date) calendar.getTime().clone();
      MessageDigest instance = MessageDigest.getInstance("SHA-1");
      instance.update(serialize(now));
      byte digest[] = instance.digest();
      evalMap.put("start-date", now);
      evalMap.put("digest", digest);
      byte[] serialized = serialize(evalMap);
      return new Object[] { Base64.encodeBase64String(serialized), startDate, endDate };
    } catch (NoSuchAlgorithmException e) {
      throw new XRebelFatalException("Problem initializing XRebel diff file", e);
    }
  }

  private static Object[] parseEvalData(String dataStr) {
    try {
      byte[] serialized = Base64.decodeBase64(dataStr);
      ObjectInputStream oin = new ObjectInputStream(new ByteArrayInputStream(serialized)) {
        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
          String className = desc.getName();
          if (!HashMap.class.getName().equals(className)
              && !Date.class.getName().equals(className)
              && !byte[].class.getName().equals(className)) {
            throw new InvalidClassException(className, "Unexpected class in evaluation data");
          }
          return super.resolveClass(desc);
        }

        @Override
        protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
          throw new InvalidClassException("Unexpected proxy class in evaluation data");
        }
      };
      @SuppressWarnings("unchecked")
      Map<String, Object> evalMap = (Map<String, Object>) oin.readObject();
      Date startDate = (Date) evalMap.get("start-date");
      byte[] digest = (byte[]) evalMap.get("digest");
      MessageDigest instance = MessageDigest.getInstance("SHA-1");
      instance.update(serialize(startDate));
      byte otherDigest[] = instance.digest();
      Calendar calendar = new GregorianCalendar();
      calendar.setTime(startDate);
      final Date start = (Date) calendar.getTime().clone();
      calendar.add(Calendar.DAY_OF_YEAR, 10);
      final Date endDate = (Date) calendar.getTime().clone();
      return new Object[] {
        MessageDigest.isEqual(digest, otherDigest),
        start,
        endDate
      };
    } catch (NoSuchAlgorithmException e) {
      // ignored
    } catch (IOException e) {
      // ignored
    } catch (ClassNotFoundException e) {
      // ignored
    }
    return new Object[] { Boolean.FALSE, null, null };
  }

  private static byte[] serialize(Serializable object) {
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      ObjectOutputStream oos = new ObjectOutputStream(bos);
      oos.writeObject(object);
      oos.flush();
      return bos.toByteArray();
    } catch (IOException e) {
      return null;
    }
  }
}

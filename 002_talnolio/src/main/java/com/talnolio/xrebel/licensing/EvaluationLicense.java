package com.talnolio.xrebel.licensing;

import com.talnolio.xrebel.bundled.org.apache.commons.codec.binary.Base64;
import com.talnolio.xrebel.preferences.PreferencesBridge;
import com.talnolio.xrebel.preferences.PreferencesScope;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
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

public final class EvaluationLicense {

  private static final Logger LOG = LoggerFactory.getLogger("Licensing");

  private final PreferencesBridge preferences;

  private volatile Date startDate;
  private volatile Date endDate;
  private volatile boolean initialized = false;

  public EvaluationLicense(final PreferencesBridge preferences) {
    this.preferences = preferences;
    final String evalString = preferences.getStringOrDefault("evalString", null);
    LOG.trace("Evaluation data: {}", evalString);
    if (evalString != null && evalString.length() > 0) {
      final Object[] values = parseEvaluationData(evalString);
      startDate = (Date) values[1];
      endDate = (Date) values[2];
      initialized = true;
    }
  }

  public Pair<Calendar, Calendar> getEvaluationDates(int evalDays) {
    if (!initialized) {
      final Object[] values = createEvaluationData(evalDays);
      storeEvalString((String) values[0]);
      startDate = (Date) values[1];
      endDate = (Date) values[2];
    }

    return Pair.of(getStartDate(), getEndDate());
  }

  public void storeEvalString(String evalString) {
    preferences.putString("evalString", evalString);
    try {
      PreferencesScope.enter();
      Preferences.userRoot().node("/xrebel").put("evalString", evalString);
    } finally {
      PreferencesScope.exit();
    }
  }

  public Calendar getStartDate() {
    if (startDate == null) {
      return null;
    }
    final Calendar instance = Calendar.getInstance();
    instance.setTime(startDate);
    return instance;
  }

  private Calendar getEndDate() {
    if (endDate == null) {
      return null;
    }
    final Calendar instance = Calendar.getInstance();
    instance.setTime(endDate);
    return instance;
  }

  private static Object[] createEvaluationData(int evalDays) {
    try {
      final HashMap<String, Serializable> dataMap = new HashMap<>();
      final Calendar dueDate = new GregorianCalendar();
      final Date startDate = (Date) dueDate.getTime().clone(); /*Today*/
      final Date resultStartDate = (Date) dueDate.getTime().clone();
      dueDate.add(Calendar.DAY_OF_YEAR, evalDays);
      final Date resultEndDate = (Date) dueDate.getTime().clone();
      final MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
      sha1.update(serializeData(startDate));
      final byte[] digest = sha1.digest();

      dataMap.put("start-date", startDate);
      dataMap.put("digest", digest);
      final byte[] sh = serializeData(dataMap);
      return new Object[]{Base64.encodeBase64String(sh), resultStartDate, resultEndDate};
    } catch (NoSuchAlgorithmException e) {
      throw new XRebelFatalException("Problem initializing XRebel diff file", e);
    }
  }

  private static Object[] parseEvaluationData(final String evalString) {
    try {
      final byte[] decoded = Base64.decodeBase64(evalString);
      final ObjectInputStream objectInputStream = new ObjectInputStream(new ByteArrayInputStream(decoded)) {
        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
          final String className = desc.getName();
          if (!HashMap.class.getName().equals(className)
              && !Date.class.getName().equals(className)
              && !byte[].class.getName().equals(className)) {
            throw new InvalidClassException(className, "Unexpected class in evaluation data");
          }
          return super.resolveClass(desc);
        }
      };
      final Map<String, Serializable> dataMap = (Map<String, Serializable>) objectInputStream.readObject();
      final Date startDate = (Date) dataMap.get("start-date");
      final byte[] digest = (byte[]) dataMap.get("digest");
      final MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
      sha1.update(serializeData(startDate));
      final byte[] checkDigest = sha1.digest();

      final Calendar dueDate = new GregorianCalendar();
      dueDate.setTime(startDate);
      final Date resultStartDate = (Date) dueDate.getTime().clone();
      dueDate.add(Calendar.DAY_OF_YEAR, 14); /*+14 days*/
      final Date resultEndDate = (Date) dueDate.getTime().clone();
      return new Object[]{MessageDigest.isEqual(digest, checkDigest), resultStartDate, resultEndDate};
    } catch (NoSuchAlgorithmException | IOException | ClassNotFoundException e) {
      return new Object[]{Boolean.FALSE, null, null};
    }
  }

  private static byte[] serializeData(final Serializable serializable) {
    try {
      final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      final ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
      objectOutputStream.writeObject(serializable);
      objectOutputStream.flush();
      return byteArrayOutputStream.toByteArray();
    } catch (IOException e) {
      return null;
    }
  }
}

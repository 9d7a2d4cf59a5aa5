package org.zeroturnaround.common.util;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.zeroturnaround.jrebel.client.constants.JavaConstants;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Assigns each guid and experiment pair a fixed bucket from 0 to 999, so repeated calls give the
 * same A/B decision.
 */
public class ABTestUtil {

  public static final Log log = JRebelClientAdapter.getInstance().getLogger(ABTestUtil.class);

  private static final int BUCKET_MAX = 999;
  private static final BigInteger BIGINT_MOD = BigInteger.valueOf(BUCKET_MAX + 1);

  private static int getBucket(String input) {
    try {
      MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
      BigInteger num = new BigInteger(1, sha1.digest(input.getBytes(JavaConstants.UTF_8)));
      return num.mod(BIGINT_MOD).intValue();
    }
    catch (NoSuchAlgorithmException e) {
      // Falling back to the top bucket keeps it at or above every threshold, so every check fails.
      log.debug("Failed to get ab-bucket for input due to NoSuchAlgorithm, using max= {}", BUCKET_MAX);
      return BUCKET_MAX;
    }
  }

  /**
   * @param passPercentage percentage of the population for which it will return 'true' for
   * @param guid individual (jrebel generated) guid
   * @param experimentId id of the experiment to run (avoids double-dips)
   *
   * @return repeatable pseudorandom boolean decision based on guid and experimentId
   */
  public static boolean isMatch(int passPercentage, String guid, String experimentId) {
    // Only 1 to 99 is accepted, so a test never covers everyone or no one.
    if (passPercentage < 1 || passPercentage > 99) {
      throw new IllegalArgumentException("percentage: " + passPercentage);
    }
    // With 1000 buckets, 25 percent gives a threshold of 250, so buckets 0 to 249 pass.
    int threshold = (int)((passPercentage * BIGINT_MOD.doubleValue()) / 100);

    // Adding the experiment id gives the same guid an independent bucket in each experiment.
    int bucket = getBucket(guid + "@" + experimentId);
    return bucket < threshold;

  }

}

package org.zeroturnaround.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ABTestUtilTest {

  @Test
  public void bucketsAreRepeatableAndSplitThePopulation() {
    int matched = 0;
    for (int i = 0; i < 2000; i++) {
      String guid = "guid-" + i;
      boolean match = ABTestUtil.isMatch(25, guid, "exp-1");
      // The same guid and experiment must always land in the same bucket.
      assertEquals(match, ABTestUtil.isMatch(25, guid, "exp-1"));
      if (match) {
        matched++;
      }
    }
    // 25% of 2000 is 500; the 400 to 600 window allows for the spread of the hash.
    assertTrue("matched " + matched, matched > 400 && matched < 600);
  }

  @Test(expected = IllegalArgumentException.class)
  public void aTestOfEveryoneIsRejected() {
    // 100 percent is rejected.
    ABTestUtil.isMatch(100, "guid", "exp-1");
  }
}

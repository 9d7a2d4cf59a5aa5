/*
 * Limits how often acquire returns. A fixed number of tokens sit in a DelayQueue, and each token
 * can be taken once its expiry time passes. Taking a token adds a replacement that becomes usable
 * one period later, so at most tokenCount calls return in any window one period long.
 */
package com.talnolio.xrebel;

import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

public class RateLimiter {

  private final DelayQueue<Token> tokens = new DelayQueue<Token>();
  private final long periodMillis;

  public RateLimiter(int tokenCount, long period, TimeUnit unit) {
    for (int i = 0; i < tokenCount; i++) {
      // The initial tokens expire now, so the first tokenCount calls return at once.
      tokens.add(new Token(System.currentTimeMillis()));
    }
    periodMillis = TimeUnit.MILLISECONDS.convert(period, unit);
  }

  public void acquire() {
    try {
      tokens.take();
      // With 10 tokens and one hour, the eleventh call waits until one hour after the first token
      // was taken.
      tokens.add(new Token(System.currentTimeMillis() + periodMillis));
    } catch (InterruptedException e) {
      // FIXME - What to do here?
    }
  }

  private static class Token implements Delayed {

    private final long expiresAt;

    Token(long expiresAt) {
      super();
      this.expiresAt = expiresAt;
    }

    /**
     * Orders tokens by expiry, so the earliest sits at the head of the queue. Tokens with equal
     * expiries compare as 0.
     */
    public int compareDelay(Delayed otherObject) {
      if (!(otherObject instanceof Token)) {
        return -1;
      }
      Token other = (Token) otherObject;
      if (this.equals(other)) {
        return 0;
      }
      if (expiresAt < other.expiresAt) {
        return -1;
      }
      return 1;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj == null || getClass() != obj.getClass()) {
        return false;
      }
      Token other = (Token) obj;
      if (expiresAt != other.expiresAt) {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      return (int) (expiresAt ^ (expiresAt >>> 32));
    }

    public long getDelay(TimeUnit unit) {
      // Becomes zero or negative once expiresAt has passed, and only then can DelayQueue.take hand
      // the token out.
      return unit.convert(expiresAt - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
    }

    public int compareTo(Delayed o) {
      return compareDelay(o);
    }

  }

}

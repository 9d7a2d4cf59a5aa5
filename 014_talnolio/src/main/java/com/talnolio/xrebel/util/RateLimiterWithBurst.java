package com.talnolio.xrebel.util;

import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

import static java.util.concurrent.TimeUnit.MILLISECONDS;

/**
 * Rate limiter that allows for limited burst. Initially, as many acquisitions as specified by {@code burst} return immediately,
 * but in the long term, each further acquisition waits until a token used at least {@code period} earlier becomes available again.
 */
public class RateLimiterWithBurst {

  private final DelayQueue<Token> tokens = new DelayQueue<Token>();
  private final long delay;

  /**
   *
   * @param burst maximum burst
   * @param period amount of time used to measure the rate
   * @param unit unit of time used to measure the rate
   */
  public RateLimiterWithBurst(int burst, long period, TimeUnit unit) {
    // Each token starts due now, so the first burst calls to acquire() return without waiting; a
    // burst of zero makes every call block forever.
    for (int i = 0; i < burst; i++) {
      tokens.add(new Token(System.currentTimeMillis()));
    }
    this.delay = MILLISECONDS.convert(period, unit);
  }

  /**
   * If we have enough of rate left, returns immediately. Otherwise this method blocks until enough tokens become available.
   */
  public void acquire() {
    // On interrupt the method keeps waiting for a token and restores the interrupt flag before
    // returning, so the caller stays throttled.
    boolean interrupted = false;
    while (true) {
      try {
        tokens.take();
        break;
      } catch (InterruptedException e) {
        interrupted = true;
      }
    }
    // The taken token is put back one period later, so at most burst acquisitions complete
    // within any window of length period. Example: burst 3, period 1s lets 3 calls pass, the
    // fourth waits about a second.
    tokens.add(new Token(System.currentTimeMillis() + delay));
    if (interrupted) {
      Thread.currentThread().interrupt();
    }
  }

  private static class Token implements Delayed {

    private final long executionTime;

    Token(long executionTime) {
      this.executionTime = executionTime;
    }

    @Override
    public int compareTo(Delayed delayed) {
      if (!(delayed instanceof Token)) {
        return -1;
      } else {
        Token other = (Token) delayed;
        if (this.equals(other)) {
          return 0;
        }
        // Distinct tokens never compare equal, keeping ordering consistent with equals for the
        // queue.
        return executionTime < other.executionTime ? -1 : 1;
      }
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (o == null || getClass() != o.getClass()) {
        return false;
      }
      Token token = (Token) o;
      return executionTime == token.executionTime;
    }

    @Override
    public int hashCode() {
      return (int) (executionTime ^ (executionTime >>> 32));
    }

    @Override
    public long getDelay(TimeUnit unit) {
      // A negative delay means the token is already available to take().
      return unit.convert(executionTime - System.currentTimeMillis(), MILLISECONDS);
    }

  }

}

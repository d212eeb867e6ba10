/*
 * Runs a task for up to a given number of attempts, retrying only when the thrown exception is an
 * instance of the given class or a subclass, with a doubling delay between tries; other exceptions
 * and the final matching failure are rethrown.
 */
package io.confluent.provider.integration.util;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RetryUtils {
  private static final Logger log = LoggerFactory.getLogger(RetryUtils.class);

  public static void exponentialBackoffRetry(Runnable runnable, Class<? extends Exception> exceptionClass, int totalNumIterations,
      long initialDelayInMillis) throws Exception {
    long expDelayInMillis = initialDelayInMillis;
    // With zero or fewer attempts the task never runs and the method returns normally.
    for (int i = 1; i <= totalNumIterations; i++) {
      try {
        log.info("Retry Attempt {} of {}.", i, totalNumIterations);
        runnable.run();
        log.info("Attempt {} of {} succeeded.", i, totalNumIterations);
        break;
      } catch (Exception e) {
        if (exceptionClass.isInstance(e)) {
          log.error("Attempt {} of {} failed.", i, totalNumIterations, e);
          if (i == totalNumIterations) {
            throw e;
          }
          log.info("Awaiting {} milliseconds before retrying.", expDelayInMillis);
          await(expDelayInMillis);
          expDelayInMillis <<= 1;
        } else {
          throw e;
        }
      }
    }
  }

  /**
   * Restores the interrupt flag instead of throwing, so retries continue; any later sleep then
   * ends at once.
   */
  private static void await(long millis){
    try {
      TimeUnit.MILLISECONDS.sleep(millis);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}

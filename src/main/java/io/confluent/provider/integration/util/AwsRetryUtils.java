/*
 * Runs a task repeatedly until it completes, retrying only on STS failures other than HTTP 403,
 * with a delay that doubles after each failure; a 403, the last failure, or any other exception
 * type goes straight to the caller.
 */
package io.confluent.provider.integration.util;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.services.sts.model.StsException;

public class AwsRetryUtils {
  private static final Logger log = LoggerFactory.getLogger(AwsRetryUtils.class);

  public static void exponentialBackoffRetry(Runnable runnable, int totalNumIterations,
      long initialDelayInMillis) {
    long expDelayInMillis = initialDelayInMillis;
    for (int i = 1; i <= totalNumIterations; i++) {
      try {
        log.info("Retry Attempt {} of {}.", i, totalNumIterations);
        runnable.run();
        log.info("Attempt {} of {} succeeded.", i, totalNumIterations);
        break;
      } catch (StsException e) {
        // A 403 is rethrown at once, without waiting or using the remaining attempts.
        if (e.statusCode() == 403) {
          log.error("Attempt {} of {} failed with 403 error", i, totalNumIterations, e);
          throw e;
        } else {
          log.error("Attempt {} of {} failed.", i, totalNumIterations, e);
          if (i == totalNumIterations) {
            throw e;
          }
          log.info("Awaiting {} milliseconds before retrying.", expDelayInMillis);
          await(expDelayInMillis);
          // With an initial delay of 500 ms the waits are 500, 1000 and 2000 ms; no wait follows
          // the last attempt.
          expDelayInMillis <<= 1;
        }
      }
    }
  }

  private static void await(long millis){
    try {
      TimeUnit.MILLISECONDS.sleep(millis);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}

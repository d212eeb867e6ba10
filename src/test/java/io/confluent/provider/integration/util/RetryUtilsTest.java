/*
 * Checks both retry helpers by counting runs of a task that fails a set number of times. The
 * attempts field is a plain instance counter, and JUnit's default lifecycle gives each test a new
 * instance, so each test starts from zero. The delays are 1 ms. AwsRetryUtils is also expected to
 * retry StsExceptions other than 403 and to let every other exception through at once.
 */
package io.confluent.provider.integration.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import software.amazon.awssdk.services.sts.model.StsException;

/**
 * Both retry helpers, with 1 ms delays so the suite stays fast.
 */
class RetryUtilsTest {
  private int attempts;

  /** Throws the given exception on the first {@code times} runs, then succeeds. */
  private Runnable failing(RuntimeException e, int times) {
    return () -> {
      // Pre-increment counts every run, including the one that succeeds. With times = 2, runs 1
      // and 2 throw and run 3 returns.
      if (++attempts <= times) {
        throw e;
      }
    };
  }

  /**
   * Only the status code and message are set, which is all the retry helper is expected to look at
   * here.
   */
  private static StsException sts(int status) {
    return (StsException) StsException.builder().statusCode(status).message("status " + status)
        .build();
  }

  @Test
  void retriesTheNamedExceptionAndStopsOnSuccess() throws Exception {
    RetryUtils.exponentialBackoffRetry(
        failing(new IllegalStateException("busy"), 2), IllegalStateException.class, 5, 1);
    // Two failures and then success within a limit of 5 means 3 runs, and no further attempts
    // after success.
    assertEquals(3, attempts);
  }

  @Test
  void rethrowsTheNamedExceptionAfterTheLastAttempt() {
    IllegalStateException busy = new IllegalStateException("busy");
    assertSame(busy, assertThrows(IllegalStateException.class, () -> RetryUtils
        .exponentialBackoffRetry(failing(busy, 9), IllegalStateException.class, 3, 1)));
    assertEquals(3, attempts);
  }

  @Test
  void rethrowsAnotherExceptionOnTheFirstAttempt() {
    assertThrows(IllegalArgumentException.class, () -> RetryUtils.exponentialBackoffRetry(
        failing(new IllegalArgumentException("bad"), 9), IllegalStateException.class, 3, 1));
    assertEquals(1, attempts);
  }

  @Test
  void awsRetryRethrowsA403AtOnce() {
    StsException denied = sts(403);
    assertSame(denied, assertThrows(StsException.class,
        () -> AwsRetryUtils.exponentialBackoffRetry(failing(denied, 9), 3, 1)));
    assertEquals(1, attempts);
  }

  @Test
  void awsRetryRetriesOtherStsErrorsUpToTheCount() {
    StsException unavailable = sts(503);
    // A 503 is retried until the limit of 3 runs, then rethrown.
    assertSame(unavailable, assertThrows(StsException.class,
        () -> AwsRetryUtils.exponentialBackoffRetry(failing(unavailable, 9), 3, 1)));
    assertEquals(3, attempts);
  }

  @Test
  void awsRetryLetsANonStsExceptionEscapeAtOnce() {
    assertThrows(IllegalStateException.class, () -> AwsRetryUtils
        .exponentialBackoffRetry(failing(new IllegalStateException("no network"), 9), 3, 1));
    assertEquals(1, attempts);
  }
}

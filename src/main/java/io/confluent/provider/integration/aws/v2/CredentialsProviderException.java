/*
 * Unchecked parent of both AssumeRole failure types, so callers can catch the middleware and
 * customer-role cases together.
 */
package io.confluent.provider.integration.aws.v2;

public class CredentialsProviderException extends RuntimeException {
  public CredentialsProviderException(final String message) {
    super(message);
  }

  public CredentialsProviderException(final String message, final Throwable cause) {
    super(message, cause);
  }
}

/*
 * Thrown by the provider's refresh when assuming the customer role fails, with that step's
 * StsException as cause.
 */
package io.confluent.provider.integration.aws.v2;

public class UserCredentialsProviderException extends CredentialsProviderException {
  public UserCredentialsProviderException(final String message) {
    super(message);
  }

  public UserCredentialsProviderException(final String message, final Throwable cause) {
    super(message, cause);
  }
}

/*
 * Thrown by the provider's refresh when assuming the middleware role fails, with the StsException
 * from that step as cause.
 */
package io.confluent.provider.integration.aws.v2;

public class MiddlewareCredentialsProviderException extends CredentialsProviderException {
  public MiddlewareCredentialsProviderException(final String message) {
    super(message);
  }

  public MiddlewareCredentialsProviderException(final String message, final Throwable cause) {
    super(message, cause);
  }
}

/*
 * Supplies AWS session credentials by chaining two STS AssumeRole calls and caches the result
 * until it nears expiry. getCredentials calls refresh when nothing is cached or the expiry is
 * within five minutes. refresh first runs buildStsClient, which assumes the Confluent role through
 * middlewareStsClient and wraps those credentials in a new stsClient. It then runs
 * buildCredentials, which assumes the customer role through that stsClient and stores the
 * credentials and their expiration. Settings come either from the Builder, through the private
 * constructor, or from the no-argument constructor followed by configure. Both paths validate
 * through the same setters, and configure must run before getCredentials on the second path.
 */
package io.confluent.provider.integration.aws.v1;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSSessionCredentials;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.services.securitytoken.AWSSecurityTokenService;
import com.amazonaws.services.securitytoken.AWSSecurityTokenServiceClientBuilder;
import com.amazonaws.services.securitytoken.model.AWSSecurityTokenServiceException;
import com.amazonaws.services.securitytoken.model.AssumeRoleRequest;
import com.amazonaws.services.securitytoken.model.AssumeRoleResult;
import com.amazonaws.services.securitytoken.model.Credentials;
import com.amazonaws.services.securitytoken.model.Tag;

import io.confluent.provider.integration.aws.CredentialsProviderConfig;
import io.confluent.provider.integration.util.RetryUtils;
import io.confluent.provider.integration.util.StringUtils;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.apache.kafka.common.Configurable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AWS credentials provider implementation that allows for assuming role using
 * chained STS assume role to be used for external ID authentication.
 *
 * <p>This provider:
 * 1. Assumes a role to create an STS client.
 * 2. Uses this new client to assume the customer's role and fetch temporary credentials.
 * 3. It caches session credentials and refreshes them before expiration.
 */

public class ChainedAssumeRoleCredentialsProvider implements
    AWSCredentialsProvider,
    Closeable,
    Configurable {

  private static final Logger logger = LoggerFactory.getLogger(
      ChainedAssumeRoleCredentialsProvider.class);

  // Hierarchy of Service Clients;
  // 1. Use the default builder to first create the sts client assuming role in middleware's
  //    account.
  // 2. Customize it with received credentials to create the actual sts client used for
  //    assuming customer's role.
  private AWSSecurityTokenService stsClient;
  /**
   * First-hop client: either injected through Builder.withStsClient or created by defaultClient.
   * close shuts it down in both cases.
   */
  private AWSSecurityTokenService middlewareStsClient;


  /**
   * Null until the first refresh, then replaced by each successful buildCredentials.
   */
  private AWSSessionCredentials sessionCredentials;

  private String customerRoleArn;
  private String confluentAwsRoleArn;
  private String sessionName;
  private String middlewareSessionName;
  private String externalId;
  private String middlewareExternalId;
  private int maxRetries;
  private int retryDelayInMillis;
  /**
   * Copied from the customer-hop STS result; isExpired treats null as expired.
   */
  private Date sessionCredentialsExpiration;
  private int sessionCredentialsDurationSeconds;
  /**
   * Attached only to the first-hop request, while sessionPolicy goes only on the customer-hop
   * request; see assumeRole.
   */
  private Collection<Tag> tags;
  private String sessionPolicy;

  /**
   * These values match the CredentialsProviderConfig defaults, so the Builder and configure paths
   * start from the same numbers.
   */
  private static final int DEFAULT_MAX_RETRIES = 5;
  private static final int DEFAULT_RETRY_DELAY_MILLIS = 2000;
  private static final int DEFAULT_CREDENTIALS_EXPIRATION_DURATION_SECONDS = 3600;
  // The threshold (in milliseconds) before the actual credentials' expiration that triggers
  // a refresh of the credentials. For example, if the actual credentials' expiration time is
  // 09:00:00 and the expiration threshold is 5 minutes, this logic would trigger a credentials
  // refresh at 08:55:00.
  private static final long EXPIRATION_THRESHOLD_MILLIS = 5 * 60 * 1000;

  /**
   * Runs the same validating setters as configure, so build() throws IllegalArgumentException for
   * a blank ARN or an invalid session name before any client is created.
   */
  private ChainedAssumeRoleCredentialsProvider(Builder builder) {
    this.setCustomerRoleArn(builder.customerRoleArn);
    this.setExternalId(builder.externalId);
    this.setConfluentAwsRoleArn(builder.confluentAwsRoleArn);
    this.setMiddlewareExternalId(builder.middlewareExternalId);
    this.setSessionName(builder.sessionName);
    this.setCredentialExpirationDurationInSecs(builder.durationSeconds);
    this.setMaxRetries(builder.maxRetries);
    this.setRetryDelayInMillis(builder.retryDelayMillis);
    this.tags = builder.tags;
    this.sessionPolicy = builder.sessionPolicy;

    if (builder.stsClient != null) {
      middlewareStsClient = builder.stsClient;
    } else {
      // defaultClient resolves region and credentials from the SDK's default provider chains.
      middlewareStsClient = AWSSecurityTokenServiceClientBuilder.defaultClient();
    }
  }

  /**
   * Leaves every field unset, including middlewareStsClient, so configure has to run before any
   * credentials are requested.
   */
  public ChainedAssumeRoleCredentialsProvider() {}

  public void configure(Map<String, ?> configMap) {
    CredentialsProviderConfig configs = new CredentialsProviderConfig(configMap);
    // With no key supplied, the "" default reaches this setter and is rejected, so configure fails
    // on the first missing ARN.
    setCustomerRoleArn(configs
            .getString(CredentialsProviderConfig.CUSTOMER_AWS_IAM_ROLE_ARN_CONFIG));

    if (configs.getPassword(CredentialsProviderConfig.EXTERNAL_ID_CONFIG) != null) {
      setExternalId(configs.getPassword(CredentialsProviderConfig.EXTERNAL_ID_CONFIG).value());
    }

    setConfluentAwsRoleArn(configs
        .getString(CredentialsProviderConfig.CONFLUENT_AWS_IAM_ROLE_ARN_CONFIG));

    if (configs.getPassword(CredentialsProviderConfig.CONFLUENT_MIDDLEWARE_EXTERNAL_ID_CONFIG)
        != null) {
      setMiddlewareExternalId(configs
          .getPassword(CredentialsProviderConfig.CONFLUENT_MIDDLEWARE_EXTERNAL_ID_CONFIG).value());
    }

    setSessionName(configs
            .getString(CredentialsProviderConfig.AWS_ASSUME_IAM_ROLE_SESSION_NAME_CONFIG));
    setCredentialExpirationDurationInSecs(configs
        .getInt(CredentialsProviderConfig.AWS_CREDENTIALS_EXPIRATION_DURATION_CONFIG));
    setMaxRetries(
        configs.getInt(
            CredentialsProviderConfig.PROVIDER_INTEGRATION_MAX_RETRIES_CONFIG));
    setRetryDelayInMillis(
        configs.getInt(
            CredentialsProviderConfig.PROVIDER_INTEGRATION_RETRY_DELAY_CONFIG));
    // This path always uses the SDK default client; only the Builder path can inject one.
    middlewareStsClient = AWSSecurityTokenServiceClientBuilder.defaultClient();
  }

  /**
   * The cached object is returned until isExpired reports it inside the five-minute window. For
   * example, with an expiry of 09:00, a call at 08:56 triggers refresh.
   */
  public AWSCredentials getCredentials() {
    if (sessionCredentials == null || this.isExpired()) {
      refresh();
    }
    return sessionCredentials;
  }

  /**
   * Both hops are rebuilt on each refresh, so the customer hop always uses newly issued middleware
   * credentials. A failure in the first hop throws before the second hop starts.
   */
  public void refresh() {
    try {
      // Passes the STS exception type, maxRetries and retryDelayInMillis to RetryUtils, which
      // repeats buildStsClient.
      RetryUtils.exponentialBackoffRetry(
          this::buildStsClient,
          AWSSecurityTokenServiceException.class,
          maxRetries,
          retryDelayInMillis);
    } catch (Exception e) {
      // Any exception escaping the retry helper is logged and rethrown unchecked with its cause,
      // so callers of getCredentials see a RuntimeException.
      logger.error("Failed to build aws sts client after {} retries", maxRetries, e);
      throw new RuntimeException("Failed to build aws sts client", e);
    }

    try {
      // Depends on the stsClient field just set by the first hop.
      RetryUtils.exponentialBackoffRetry(
          this::buildCredentials,
          AWSSecurityTokenServiceException.class,
          maxRetries,
          retryDelayInMillis);
    } catch (Exception e) {
      logger.error(
          "Failed to build credentials provider after {} retries",
          maxRetries,
          e);
      throw new RuntimeException("Failed to build credentials provider", e);
    }
  }

  @Override
  public void close() throws IOException {
    if (middlewareStsClient != null) {
      middlewareStsClient.shutdown();
    }

    // stsClient stays null if no refresh ever ran, which this check allows for.
    if (stsClient != null) {
      stsClient.shutdown();
    }
  }

  private void buildStsClient() {
    logger.info(
        "starting to build credentials and sts client for middleware role for {}",
        confluentAwsRoleArn);
    // this will assume role in middleware's account
    AssumeRoleResult middlewareAssumeRoleResult = assumeRole(
        middlewareStsClient,
        confluentAwsRoleArn,
        middlewareSessionName,
        middlewareExternalId,
        false);

    // Only the key, secret and token are used; the expiration of these middleware credentials is
    // not stored or checked.
    Credentials middlewareCredentials = middlewareAssumeRoleResult.getCredentials();

    // AWSStaticCredentialsProvider never renews these credentials; the client stays usable only
    // until they expire or the next refresh rebuilds it, shutting down the one it replaces.
    if (stsClient != null) {
      // The old client is shut down only after the new middleware credentials arrive, so a failed
      // first-hop attempt leaves the previous client in place.
      stsClient.shutdown();
    }
    stsClient = AWSSecurityTokenServiceClientBuilder
        .standard()
        .withCredentials(new AWSStaticCredentialsProvider(
            new BasicSessionCredentials(
                middlewareCredentials.getAccessKeyId(),
                middlewareCredentials.getSecretAccessKey(),
                middlewareCredentials.getSessionToken())))
        .build();
    logger.info(
        "successfully build credentials and sts client for middleware role for {}",
        confluentAwsRoleArn);
  }

  /**
   * Second hop: the session name, external ID and session policy all belong to the customer.
   */
  private void buildCredentials() {
    logger.info("starting to build credentials for {}", customerRoleArn);
    AssumeRoleResult assumeRoleResult = assumeRole(
        stsClient,
        customerRoleArn,
        sessionName,
        externalId,
        true);
    Credentials credentials = assumeRoleResult.getCredentials();
    sessionCredentials = new BasicSessionCredentials(
        credentials.getAccessKeyId(),
        credentials.getSecretAccessKey(),
        credentials.getSessionToken()
    );
    // isExpired reads this value. For example, STS may return 10:00 for a 3600-second session
    // started at 09:00; the next getCredentials after 09:55 then refreshes.
    sessionCredentialsExpiration = credentials.getExpiration();
    logger.info(
        "successfully build credentials for {} with expiration at {}",
        customerRoleArn,
        sessionCredentialsExpiration.getTime());
  }

  /**
   * The stsClient parameter shadows the field. isCustomerRole selects whether the request carries
   * the session policy (true) or the tags (false).
   */
  private AssumeRoleResult assumeRole(
      AWSSecurityTokenService stsClient,
      String roleArn,
      String sessionName,
      String externalId,
      boolean isCustomerRole) {
    AssumeRoleRequest request =
        new AssumeRoleRequest()
            .withRoleArn(roleArn)
            .withRoleSessionName(sessionName)
            .withDurationSeconds(sessionCredentialsDurationSeconds);
    if (!isCustomerRole && tags != null) {
      request.withTags(tags);
    }
    if (isCustomerRole && sessionPolicy != null) {
      request.withPolicy(sessionPolicy);
    }
    // A null or blank external ID is left off the request, which covers an absent Password config.
    if (!StringUtils.isBlank(externalId)) {
      request.withExternalId(externalId);
    }
    logger.info("Assuming role: {} with session name: {}", roleArn, sessionName);
    return stsClient.assumeRole(request);
  }

  private boolean isExpired() {
    // If credentialsExpiration was null the provider will be refreshed.
    if (sessionCredentialsExpiration == null) {
      return true;
    }

    // Example: with 4 minutes left, the difference is 240000, which is at most 300000, so the
    // method reports expired.
    long timeUntilExpiration = sessionCredentialsExpiration.getTime() - System.currentTimeMillis();
    // The credentials have already expired.
    if (timeUntilExpiration <= 0) {
      return true;
    }
    // Provides a ${EXPIRATION_THRESHOLD_MILLIS} buffer to automatically refresh your credentials
    // before they actually expire.
    return timeUntilExpiration <= EXPIRATION_THRESHOLD_MILLIS;
  }

  private void setCustomerRoleArn(String customerRoleArn) {
    if (StringUtils.isBlank(customerRoleArn)) {
      throw new IllegalArgumentException("Customer AWS IAM role arn is required.");
    }

    this.customerRoleArn = customerRoleArn;
  }

  private void setConfluentAwsRoleArn(String confluentAwsRoleArn) {
    if (StringUtils.isBlank(confluentAwsRoleArn)) {
      throw new IllegalArgumentException("Confluent Middleware AWS IAM role arn is required.");
    }

    this.confluentAwsRoleArn = confluentAwsRoleArn;
  }

  /**
   * The middleware session name adds an 8-character prefix: "app-1" becomes "cflt-mw-app-1". It is
   * cut to the 64 characters that STS takes.
   */
  private void setSessionName(String sessionName) {
    if (StringUtils.isBlank(sessionName)) {
      throw new IllegalArgumentException("IAM Assume role session name is required.");
    }

    // Example: "a" (1 character) is rejected, "ab" passes, and 65 characters is rejected.
    if (sessionName.length() < 2 || sessionName.length() > 64) {
      throw new IllegalArgumentException(
          "AWS IAM Role Session name length must be between 2 to 64 characters");
    }

    // The pattern must match the whole string: \w covers letters, digits and underscore, so "my
    // session" fails because of the space.
    if (!sessionName.matches("[\\w,.=@-]+")) {
      throw new IllegalArgumentException(
          "AWS IAM Role Session name can only include alphanumeric characters, "
              + "as well as the following characters: ,.=@-");
    }

    this.sessionName = sessionName;
    // Example: a 60-character name plus the prefix gives 68 characters, and the last 4 are
    // dropped.
    this.middlewareSessionName = ("cflt-mw-" + sessionName).substring(0,
        Math.min(64, "cflt-mw-".length() + sessionName.length()));
  }

  private void setExternalId(String externalId) {
    // Not validated: null or blank values are accepted here and then omitted in assumeRole.
    this.externalId = externalId;
  }

  private void setMiddlewareExternalId(String middlewareExternalId) {
    this.middlewareExternalId = middlewareExternalId;
  }

  private void setMaxRetries(int maxRetries) {
    // Example: -1 becomes 5, while 0 is kept as given.
    this.maxRetries = maxRetries >= 0 ? maxRetries
        : CredentialsProviderConfig.PROVIDER_INTEGRATION_MAX_RETRIES_DEFAULT;
  }

  private void setRetryDelayInMillis(int retryDelayInMillis) {
    this.retryDelayInMillis =
        retryDelayInMillis >= 0 ? retryDelayInMillis
            : CredentialsProviderConfig.PROVIDER_INTEGRATION_RETRY_DELAY_DEFAULT;
  }

  private void setCredentialExpirationDurationInSecs(int durationSeconds) {
    // Negative values become 3600; 0 and positive values go to STS unchanged.
    this.sessionCredentialsDurationSeconds =
        durationSeconds >= 0 ? durationSeconds
            : CredentialsProviderConfig.AWS_CREDENTIALS_EXPIRATION_DURATION_DEFAULT;
  }

  /**
   * The three required values are stored without checks until build() runs the setters. Every
   * optional value starts at the defaults above or at null.
   */
  public static class Builder {
    private final String customerRoleArn;
    private final String confluentAwsRoleArn;
    private final String sessionName;
    private String externalId;
    private String middlewareExternalId;
    private int maxRetries = DEFAULT_MAX_RETRIES;
    private int retryDelayMillis = DEFAULT_RETRY_DELAY_MILLIS;
    private int durationSeconds = DEFAULT_CREDENTIALS_EXPIRATION_DURATION_SECONDS;
    private Collection<Tag> tags;
    private AWSSecurityTokenService stsClient;
    private String sessionPolicy;

    public Builder(String customerRoleArn, String confluentAwsRoleArn, String sessionName) {
      this.customerRoleArn = customerRoleArn;
      this.confluentAwsRoleArn = confluentAwsRoleArn;
      this.sessionName = sessionName;
    }

    public Builder withExternalId(String externalId) {
      this.externalId = externalId;
      return this;
    }

    public Builder withMiddlewareExternalId(String middlewareExternalId) {
      this.middlewareExternalId = middlewareExternalId;
      return this;
    }

    public Builder withMaxRetries(int maxRetries) {
      this.maxRetries = maxRetries;
      return this;
    }

    public Builder withRetryDelay(int retryDelayMillis) {
      this.retryDelayMillis = retryDelayMillis;
      return this;
    }

    public Builder withCredentialExpirationDuration(int durationSeconds) {
      this.durationSeconds = durationSeconds;
      return this;
    }

    public Builder withTags(Collection<Tag> tags) {
      this.tags = tags;
      return this;
    }

    /**
     * The injected client becomes middlewareStsClient and is shut down by the provider's close.
     */
    public Builder withStsClient(AWSSecurityTokenService stsClient) {
      this.stsClient = stsClient;
      return this;
    }

    public Builder withSessionPolicy(String sessionPolicy) {
      this.sessionPolicy = sessionPolicy;
      return this;
    }

    /**
     * Each call creates a separate provider with its own clients and cache, and it throws
     * IllegalArgumentException for invalid required values.
     */
    public ChainedAssumeRoleCredentialsProvider build() {
      return new ChainedAssumeRoleCredentialsProvider(this);
    }
  }
}

/*
 * Gets AWS session credentials through two STS AssumeRole calls: first the middleware role through
 * middlewareStsClient, then the customer role through an STS client signed with the middleware
 * role's temporary credentials. resolveCredentials hands out the cached result and calls refresh
 * when nothing is cached or fewer than five minutes remain. refresh runs buildStsClient before
 * buildCredentials, and this order is required because the second step reads the stsClient that
 * the first step leaves behind. Settings come either from the Builder through the private
 * constructor or from configure after the no-arg constructor, and both paths run the same
 * validating setters. The instance owns both STS clients and releases them in close.
 */
package io.confluent.provider.integration.aws.v2;

import io.confluent.provider.integration.aws.CredentialsProviderConfig;
import io.confluent.provider.integration.util.AwsRetryUtils;
import io.confluent.provider.integration.util.StringUtils;

import java.io.Closeable;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.apache.kafka.common.Configurable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.services.sts.StsClient;
import software.amazon.awssdk.services.sts.model.AssumeRoleRequest;
import software.amazon.awssdk.services.sts.model.AssumeRoleResponse;
import software.amazon.awssdk.services.sts.model.Credentials;
import software.amazon.awssdk.services.sts.model.StsException;
import software.amazon.awssdk.services.sts.model.Tag;

/**
 * Assumes two IAM roles to get credentials:
 * a) Middleware IAM Role:  assumed first, with the default STS client
 * b) Customer IAM Role:  assumed with an STS client built from the middleware role's credentials
 */
public class ChainedAssumeRoleCredentialsProvider implements AwsCredentialsProvider, Closeable, Configurable {

  private static final Logger logger = LoggerFactory.getLogger(ChainedAssumeRoleCredentialsProvider.class);

  /**
   * Used as the Builder's starting values and by the setters below when a negative number is
   * passed; zero is kept as given.
   */
  private static final int DEFAULT_MAX_RETRIES = 5;
  private static final int DEFAULT_RETRY_DELAY_MILLIS = 2000;
  private static final int DEFAULT_CREDENTIALS_EXPIRATION_DURATION_SECONDS = 3600;
  /**
   * Five minutes: credentials count as expired once 300,000 ms or less remain, so they are renewed
   * before STS actually ends them.
   */
  private static final long EXPIRATION_THRESHOLD_MILLIS = 5 * 60 * 1000;

  /**
   * Signed with the middleware role's credentials and used only for the customer-role call; it is
   * replaced on every refresh.
   */
  private StsClient stsClient;
  /**
   * Client for the first call, either injected through the Builder or created with the SDK's
   * default credential lookup.
   */
  private StsClient middlewareStsClient;
  /**
   * Cached result returned by resolveCredentials; null until the first refresh completes.
   */
  private AwsSessionCredentials sessionCredentials;

  private String customerRoleArn;
  private String confluentAwsRoleArn;
  private String sessionName;
  /**
   * Derived from sessionName by setSessionName; it has no input of its own.
   */
  private String middlewareSessionName;
  private String externalId;
  private String middlewareExternalId;
  private int maxRetries;
  private int retryDelayInMillis;
  /**
   * Expiry reported by STS for the customer-role credentials; null makes isExpired report true.
   */
  private Date sessionCredentialsExpiration;
  /**
   * Requested lifetime, sent with both AssumeRole calls.
   */
  private int sessionCredentialsDurationSeconds;
  /**
   * Sent only with the middleware-role request.
   */
  private Collection<Tag> tags;
  /**
   * Sent only with the customer-role request.
   */
  private String sessionPolicy;

  /**
   * Runs each builder value through the same setters as configure, so a blank role ARN or a
   * malformed session name throws IllegalArgumentException at build() time; no STS call is made
   * until credentials are first resolved.
   */
  private ChainedAssumeRoleCredentialsProvider(final Builder builder) {
    setCustomerRoleArn(builder.customerRoleArn);
    setExternalId(builder.externalId);
    setConfluentAwsRoleArn(builder.confluentAwsRoleArn);
    setMiddlewareExternalId(builder.middlewareExternalId);
    setSessionName(builder.sessionName);
    setCredentialExpirationDurationInSecs(builder.durationSeconds);
    setMaxRetries(builder.maxRetries);
    setRetryDelayInMillis(builder.retryDelayMillis);
    this.sessionPolicy = builder.sessionPolicy;
    this.tags = builder.tags;

    // An injected client serves only the middleware call, and close() still closes it.
    if (builder.stsClient != null) {
      this.middlewareStsClient = builder.stsClient;
    } else {
      this.middlewareStsClient = StsClient.create();
    }
  }

  // No-arg constructor; the settings are applied later through configure()
  public ChainedAssumeRoleCredentialsProvider() {
  }

  /**
   * The returned instance has no role ARNs or STS client until configure is called.
   */
  public static ChainedAssumeRoleCredentialsProvider create() {
    return new ChainedAssumeRoleCredentialsProvider();
  }

  /**
   * The three arguments are the required values, but they are checked only when build() runs.
   */
  public static Builder newBuilder(final String customerRoleArn,
                                   final String confluentAwsRoleArn,
                                   final String sessionName) {
    return new Builder(customerRoleArn, confluentAwsRoleArn, sessionName);
  }

  /**
   * Reads the provider settings from the given config map.
   */
  @Override
  public void configure(final Map<String, ?> configMap) {
    // Every setting goes through the validating setters, so a missing role ARN or a bad session
    // name throws IllegalArgumentException here.
    CredentialsProviderConfig configs = new CredentialsProviderConfig(configMap);
    setCustomerRoleArn(configs.getString(CredentialsProviderConfig.CUSTOMER_AWS_IAM_ROLE_ARN_CONFIG));
    // Both external IDs are optional; when one is absent its field keeps its current value and
    // assumeRole leaves ExternalId off that request.
    if (configs.getPassword(CredentialsProviderConfig.EXTERNAL_ID_CONFIG) != null) {
      setExternalId(configs.getPassword(CredentialsProviderConfig.EXTERNAL_ID_CONFIG).value());
    }
    setConfluentAwsRoleArn(configs.getString(CredentialsProviderConfig.CONFLUENT_AWS_IAM_ROLE_ARN_CONFIG));
    if (configs.getPassword(CredentialsProviderConfig.CONFLUENT_MIDDLEWARE_EXTERNAL_ID_CONFIG) != null) {
      setMiddlewareExternalId(configs.getPassword(CredentialsProviderConfig.CONFLUENT_MIDDLEWARE_EXTERNAL_ID_CONFIG).value());
    }
    setSessionName(configs.getString(CredentialsProviderConfig.AWS_ASSUME_IAM_ROLE_SESSION_NAME_CONFIG));
    setCredentialExpirationDurationInSecs(configs.getInt(CredentialsProviderConfig.AWS_CREDENTIALS_EXPIRATION_DURATION_CONFIG));
    setMaxRetries(configs.getInt(CredentialsProviderConfig.PROVIDER_INTEGRATION_MAX_RETRIES_CONFIG));
    setRetryDelayInMillis(configs.getInt(CredentialsProviderConfig.PROVIDER_INTEGRATION_RETRY_DELAY_CONFIG));
    // This path always creates a fresh default client and never uses an injected one.
    this.middlewareStsClient = StsClient.create();
  }

  /**
   * The first call, or any call with 300,000 ms or less left, runs both role calls before
   * returning. Example: with 240,000 ms remaining, refresh runs; with 400,000 ms remaining, the
   * cached credentials come back with no STS call.
   */
  @Override
  public AwsCredentials resolveCredentials() {
    if (sessionCredentials == null || isExpired()) {
      refresh();
    }
    return sessionCredentials;
  }

  /**
   * Both calls run on every refresh, the middleware one first. If the second step fails, stsClient
   * has already been replaced while sessionCredentials keeps its previous value.
   */
  public void refresh() {
    try {
      AwsRetryUtils.exponentialBackoffRetry(this::buildStsClient, maxRetries, retryDelayInMillis);
    } catch (StsException e) {
      logger.error("Failed to build aws sts client after {} retries", maxRetries, e);
      throw new MiddlewareCredentialsProviderException("Failed to build aws sts client", e);
    }
    try {
      AwsRetryUtils.exponentialBackoffRetry(this::buildCredentials, maxRetries, retryDelayInMillis);
    } catch (StsException e) {
      logger.error("Failed to build credentials provider after {} retries", maxRetries, e);
      throw new UserCredentialsProviderException("Failed to build credentials provider", e);
    }
  }

  @Override
  public void close() {
    // Closes both clients, including one supplied through the Builder; the cached credentials are
    // left in place.
    if (this.middlewareStsClient != null) {
      this.middlewareStsClient.close();
    }
    if (this.stsClient != null) {
      this.stsClient.close();
    }
  }

  /**
   * Assume middleware IAM role and create an sts client based on it
   */
  private void buildStsClient() {
    logger.info("starting to build credentials and sts client for middleware role for {}", confluentAwsRoleArn);
    // Uses the prefixed middleware session name and the middleware external ID; because
    // isCustomerRole is false, any tags go on this request.
    AssumeRoleResponse middlewareAssumeRoleResult = assumeRole(
        middlewareStsClient,
        confluentAwsRoleArn,
        middlewareSessionName,
        middlewareExternalId,
        false
    );
    Credentials middlewareCredentials = middlewareAssumeRoleResult.credentials();
    // The middleware credentials are fixed into this client and are not renewed by it, which is
    // why refresh() builds a new one each time and closes the one it replaces.
    if (this.stsClient != null) {
      this.stsClient.close();
    }
    // The new client is fixed to these three values through StaticCredentialsProvider.
    this.stsClient = StsClient.builder()
        .credentialsProvider(StaticCredentialsProvider.create(
            AwsSessionCredentials.create(middlewareCredentials.accessKeyId(),
                middlewareCredentials.secretAccessKey(), middlewareCredentials.sessionToken())))
        .build();
    logger.info("successfully build credentials and sts client for middleware role for {}", confluentAwsRoleArn);
  }

  /**
   * Assume customer IAM role and create a new session
   */
  private void buildCredentials() {
    logger.info("starting to build credentials for {}", customerRoleArn);
    // Goes through stsClient, so this request runs as the middleware role; the session policy, if
    // set, is attached here.
    AssumeRoleResponse assumeRoleResult = assumeRole(stsClient, customerRoleArn, sessionName, externalId, true);
    Credentials credentials = assumeRoleResult.credentials();
    this.sessionCredentials = AwsSessionCredentials.create(credentials.accessKeyId(),
        credentials.secretAccessKey(), credentials.sessionToken());
    // Only this expiry is stored for isExpired; the middleware credentials' expiry is not tracked.
    this.sessionCredentialsExpiration = Date.from(credentials.expiration());
    logger.info("successfully build credentials for {} with expiration at {}", customerRoleArn, sessionCredentialsExpiration.getTime());
  }

  /**
   * Builds one AssumeRole request for either step. isCustomerRole picks the optional part: tags
   * for the middleware role, the session policy for the customer role. A null or blank external ID
   * is left off rather than sent empty.
   */
  private AssumeRoleResponse assumeRole(final StsClient stsClient,
                                        final String roleArn,
                                        final String sessionName,
                                        final String externalId,
                                        final boolean isCustomerRole) {
    AssumeRoleRequest.Builder requestBuilder = AssumeRoleRequest.builder()
        .roleArn(roleArn)
        .roleSessionName(sessionName)
        .durationSeconds(sessionCredentialsDurationSeconds);
    if (!isCustomerRole && tags != null) {
      requestBuilder.tags(tags);
    }
    if (isCustomerRole && sessionPolicy != null) {
      requestBuilder.policy(sessionPolicy);
    }
    if (!StringUtils.isBlank(externalId)) {
      requestBuilder.externalId(externalId);
    }
    logger.info("Assuming role: {}", requestBuilder);
    return stsClient.assumeRole(requestBuilder.build());
  }

  /**
   * True when no expiry is known, when it has passed, or when 300,000 ms or less remain. Example:
   * an expiry at now + 299,000 ms gives true, and now + 301,000 ms gives false.
   */
  private boolean isExpired() {
    if (sessionCredentialsExpiration == null) {
      return true;
    }
    long timeUntilExpiration = sessionCredentialsExpiration.getTime() - System.currentTimeMillis();
    if (timeUntilExpiration <= 0) {
      return true;
    }
    return timeUntilExpiration <= EXPIRATION_THRESHOLD_MILLIS;
  }

  private void setCustomerRoleArn(final String customerRoleArn) {
    if (StringUtils.isBlank(customerRoleArn)) {
      throw new IllegalArgumentException("Customer AWS IAM role arn is required.");
    }
    this.customerRoleArn = customerRoleArn;
  }

  private void setConfluentAwsRoleArn(final String confluentAwsRoleArn) {
    if (StringUtils.isBlank(confluentAwsRoleArn)) {
      throw new IllegalArgumentException("Confluent Middleware AWS IAM role arn is required.");
    }
    this.confluentAwsRoleArn = confluentAwsRoleArn;
  }

  private void setSessionName(final String sessionName) {
    if (StringUtils.isBlank(sessionName)) {
      throw new IllegalArgumentException("IAM Assume role session name is required.");
    }
    // The length check applies to the given name. The middleware hop uses the prefixed name built
    // below, cut to the 64 characters that STS takes.
    if (sessionName.length() < 2 || sessionName.length() > 64) {
      throw new IllegalArgumentException("AWS IAM Role Session name length must be between 2 to 64 characters");
    }
    // Allows only letters, digits, underscore and the characters ,.=@- because \w in Java's
    // default mode is ASCII letters, digits and underscore.
    if (!sessionName.matches("[\\w,.=@-]+")) {
      throw new IllegalArgumentException("AWS IAM Role Session name can only include alphanumeric characters, as well as the following characters: ,.=@-");
    }
    this.sessionName = sessionName;
    // Example: a 60-character name plus the 8-character prefix makes 68 characters, which are cut
    // to the first 64, dropping the name's last four characters. A 10-character name gives 18
    // characters, unchanged.
    this.middlewareSessionName = ("cflt-mw-" + sessionName).substring(0,
        Math.min(64, "cflt-mw-".length() + sessionName.length()));
  }

  private void setExternalId(final String externalId) {
    // external id is optional
    this.externalId = externalId;
  }

  private void setMiddlewareExternalId(String middlewareExternalId) {
    this.middlewareExternalId = middlewareExternalId;
  }

  /**
   * A negative value falls back to 5; zero is kept and passed to AwsRetryUtils as is.
   */
  private void setMaxRetries(int maxRetries) {
    this.maxRetries = maxRetries >= 0 ? maxRetries : DEFAULT_MAX_RETRIES;
  }

  /**
   * A negative value falls back to 2000 ms; zero is kept.
   */
  private void setRetryDelayInMillis(int retryDelayInMillis) {
    this.retryDelayInMillis = retryDelayInMillis >= 0 ? retryDelayInMillis : DEFAULT_RETRY_DELAY_MILLIS;
  }

  /**
   * A negative value falls back to 3600 seconds; zero is sent to STS as is.
   */
  private void setCredentialExpirationDurationInSecs(final int durationSeconds) {
    this.sessionCredentialsDurationSeconds = durationSeconds >= 0 ? durationSeconds : DEFAULT_CREDENTIALS_EXPIRATION_DURATION_SECONDS;
  }

  /**
   * Stores settings without checking them; validation and the negative-number fallbacks happen in
   * the provider's constructor when build() runs.
   */
  public static class Builder {
    private final String customerRoleArn;
    private final String confluentAwsRoleArn;
    private final String sessionName;
    private String externalId;
    private String middlewareExternalId;
    /**
     * Starts at the same defaults the setters use.
     */
    private int maxRetries = DEFAULT_MAX_RETRIES;
    private int retryDelayMillis = DEFAULT_RETRY_DELAY_MILLIS;
    private int durationSeconds = DEFAULT_CREDENTIALS_EXPIRATION_DURATION_SECONDS;
    private Collection<Tag> tags;
    /**
     * Optional; when left null, the provider creates its own default client for the middleware
     * call.
     */
    private StsClient stsClient;
    private String sessionPolicy;

    public Builder(final String customerRoleArn, final String confluentAwsRoleArn, final String sessionName) {
      this.customerRoleArn = customerRoleArn;
      this.confluentAwsRoleArn = confluentAwsRoleArn;
      this.sessionName = sessionName;
    }

    public Builder withExternalId(final String externalId) {
      this.externalId = externalId;
      return this;
    }

    public Builder withMiddlewareExternalId(final String middlewareExternalId) {
      this.middlewareExternalId = middlewareExternalId;
      return this;
    }

    public Builder withMaxRetries(final int maxRetries) {
      this.maxRetries = maxRetries;
      return this;
    }

    public Builder withRetryDelay(final int retryDelayMillis) {
      this.retryDelayMillis = retryDelayMillis;
      return this;
    }

    public Builder withCredentialExpirationDuration(final int durationSeconds) {
      this.durationSeconds = durationSeconds;
      return this;
    }

    /**
     * Tags end up only on the middleware-role request.
     */
    public Builder withTags(final Collection<Tag> tags) {
      this.tags = tags;
      return this;
    }

    public Builder withStsClient(final StsClient stsClient) {
      this.stsClient = stsClient;
      return this;
    }

    /**
     * The policy is attached only to the customer-role request.
     */
    public Builder withSessionPolicy(final String sessionPolicy) {
      this.sessionPolicy = sessionPolicy;
      return this;
    }

    /**
     * Each call returns a new provider; when no client was injected, each provider creates its own
     * middleware client.
     */
    public ChainedAssumeRoleCredentialsProvider build() {
      return new ChainedAssumeRoleCredentialsProvider(this);
    }
  }
}

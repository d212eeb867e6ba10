/*
 * Defines eight optional Kafka settings for the chained assume-role credentials provider and
 * parses a raw property map against them through Kafka's AbstractConfig. Each key has a constant
 * group holding its name, type, default, importance and doc text, and getConfigDef registers every
 * group in one ConfigDef. The provider's configure reads each value back by its constant. The
 * empty-string defaults for both role ARNs and the session name let parsing succeed here, but the
 * provider's setters reject those empty values with IllegalArgumentException, so in practice those
 * three keys must be supplied.
 */
package io.confluent.provider.integration.aws;

import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Type;
import org.apache.kafka.common.config.types.Password;

/**
 * The configuration definitions for {@code ChainedAssumeRoleCredentialsProvider}. It includes all
 * the parameters used to create the assume role service clients and the needed sessions for
 * building credentials.
 */
public class CredentialsProviderConfig extends AbstractConfig {
  /**
   * Role assumed in the second hop, using the client built from the middleware credentials; a map
   * without this key parses, but setCustomerRoleArn then rejects the "" default.
   */
  public static final String CUSTOMER_AWS_IAM_ROLE_ARN_CONFIG = "customer.aws.iam.role.arn";
  public static final Type CUSTOMER_AWS_IAM_ROLE_ARN_TYPE = Type.STRING;
  public static final String CUSTOMER_AWS_IAM_ROLE_ARN_DEFAULT = "";
  public static final String CUSTOMER_AWS_IAM_ROLE_ARN_DOC = "The Amazon Resource Name (ARN) that "
          + "identifies the AWS IAM role that Confluent Cloud assumes to access the resources in "
          + "customer's AWS account.";
  public static final Importance CUSTOMER_AWS_IAM_ROLE_ARN_IMPORTANCE =
          Importance.HIGH;

  public static final String EXTERNAL_ID_CONFIG = "external.id";
  /**
   * PASSWORD type makes AbstractConfig return a Kafka Password wrapper, whose toString hides the
   * secret when configs are logged.
   */
  public static final Type EXTERNAL_ID_TYPE = Type.PASSWORD;
  /**
   * When the key is absent, getPassword returns this wrapper, so the non-null check in configure
   * passes and value() yields null, which leaves the external ID unset and omitted from the
   * AssumeRole request.
   */
  public static final Password EXTERNAL_ID_DEFAULT = new Password(null);
  public static final String EXTERNAL_ID_DOC = "The external ID that Confluent Cloud uses when it "
      + "assumes the IAM role in customer's Amazon Web Services (AWS) account.";
  public static final Importance EXTERNAL_ID_IMPORTANCE = Importance.HIGH;

  /**
   * Role assumed first, through the default or injected STS client; its "" default is rejected by
   * setConfluentAwsRoleArn.
   */
  public static final String CONFLUENT_AWS_IAM_ROLE_ARN_CONFIG = "confluent.aws.iam.role.arn";
  public static final Type CONFLUENT_AWS_IAM_ROLE_ARN_TYPE = Type.STRING;
  public static final String CONFLUENT_AWS_IAM_ROLE_ARN_DEFAULT = "";
  public static final String CONFLUENT_AWS_IAM_ROLE_ARN_DOC = "The Amazon Resource Name (ARN) that"
      + " specifies the AWS IAM role that Confluent Cloud uses to assume the IAM role within the "
      + "customer's AWS account.";
  public static final Importance CONFLUENT_AWS_IAM_ROLE_ARN_IMPORTANCE =
      Importance.HIGH;

  /**
   * Sent only with the first-hop request, the one for the Confluent role, and handled like
   * EXTERNAL_ID_CONFIG when absent.
   */
  public static final String CONFLUENT_MIDDLEWARE_EXTERNAL_ID_CONFIG = "middleware.external.id";
  public static final Type CONFLUENT_MIDDLEWARE_EXTERNAL_ID_TYPE = Type.PASSWORD;
  public static final Password CONFLUENT_MIDDLEWARE_EXTERNAL_ID_DEFAULT = new Password(null);
  public static final String CONFLUENT_MIDDLEWARE_EXTERNAL_ID_DOC =
      "The external ID that Confluent Cloud uses when it assumes the IAM role in confluent "
          + "middleware account.";
  public static final Importance CONFLUENT_MIDDLEWARE_EXTERNAL_ID_IMPORTANCE =
      Importance.HIGH;

  /**
   * The two literals join into "aws.iam.assume.role.session.name"; setSessionName also requires 2
   * to 64 characters from letters, digits, underscore and ",.=@-".
   */
  public static final String AWS_ASSUME_IAM_ROLE_SESSION_NAME_CONFIG = "aws.iam.assume.role"
      + ".session.name";
  public static final Type AWS_ASSUME_IAM_ROLE_SESSION_NAME_TYPE = Type.STRING;
  public static final String AWS_ASSUME_IAM_ROLE_SESSION_NAME_DEFAULT = "";
  public static final String AWS_ASSUME_IAM_ROLE_SESSION_NAME_DOC = "Specify the name for the "
      + "assumed role session.";
  public static final Importance AWS_ASSUME_IAM_ROLE_SESSION_NAME_IMPORTANCE =
      Importance.HIGH;

  /**
   * The literals join into "aws.credentials.expiration.duration.secs"; the value is sent as
   * DurationSeconds on both AssumeRole calls, and a negative value becomes 3600 in the provider.
   */
  public static final String AWS_CREDENTIALS_EXPIRATION_DURATION_CONFIG = "aws.credentials"
      + ".expiration.duration.secs";
  public static final Type AWS_CREDENTIALS_EXPIRATION_DURATION_TYPE = Type.INT;
  /**
   * 3600 seconds is one hour, the same as the provider's own builder default, so both construction
   * paths ask STS for the same lifetime.
   */
  public static final int AWS_CREDENTIALS_EXPIRATION_DURATION_DEFAULT = 3600;
  public static final String AWS_CREDENTIALS_EXPIRATION_DURATION_DOC = "The aws iam assume role "
      + "credentials expiration duration in seconds";
  public static final Importance AWS_CREDENTIALS_EXPIRATION_DURATION_IMPORTANCE =
      Importance.LOW;

  public static final String PROVIDER_INTEGRATION_MAX_RETRIES_CONFIG =
      "provider.integration.max.retries";
  public static final Type PROVIDER_INTEGRATION_MAX_RETRIES_TYPE = Type.INT;
  /**
   * The attempts at each of the two hops, the middleware STS client and the customer credentials.
   * Negative values fall back to this default.
   */
  public static final int PROVIDER_INTEGRATION_MAX_RETRIES_DEFAULT = 5;
  public static final String PROVIDER_INTEGRATION_MAX_RETRIES_DOC = "The max retries for provider"
      + " integration to establish connection";
  public static final Importance PROVIDER_INTEGRATION_MAX_RETRIES_IMPORTANCE =
      Importance.LOW;

  /**
   * One delay value drives the retries of both hops, because refresh passes it to RetryUtils for
   * each.
   */
  public static final String PROVIDER_INTEGRATION_RETRY_DELAY_CONFIG =
      "provider.integration.retry.delay.millis";
  public static final Type PROVIDER_INTEGRATION_RETRY_DELAY_TYPE = Type.INT;
  /**
   * A negative configured value is replaced by this 2000 ms in the provider's setter.
   */
  public static final int PROVIDER_INTEGRATION_RETRY_DELAY_DEFAULT = 2000;
  public static final String PROVIDER_INTEGRATION_RETRY_DELAY_DOC = "The retry delay in "
      + "milliseconds for provider integration to re-establish connection";
  public static final Importance PROVIDER_INTEGRATION_RETRY_DELAY_IMPORTANCE =
      Importance.LOW;

  /**
   * AbstractConfig converts each supplied value to its declared type, so a value such as "abc" for
   * an INT key throws ConfigException here, before the provider's setters run.
   */
  public CredentialsProviderConfig(Map<String, ?> properties) {
    super(getConfigDef(), properties);
  }

  /**
   * A new ConfigDef is built on every construction; each define call supplies a default, which
   * makes every key optional, and defining one name twice would make ConfigDef throw
   * ConfigException.
   */
  private static ConfigDef getConfigDef() {
    ConfigDef configDef = new ConfigDef();
    configDef
        .define(
            CUSTOMER_AWS_IAM_ROLE_ARN_CONFIG,
            CUSTOMER_AWS_IAM_ROLE_ARN_TYPE,
            CUSTOMER_AWS_IAM_ROLE_ARN_DEFAULT,
            CUSTOMER_AWS_IAM_ROLE_ARN_IMPORTANCE,
            CUSTOMER_AWS_IAM_ROLE_ARN_DOC
        )
        .define(
            EXTERNAL_ID_CONFIG,
            EXTERNAL_ID_TYPE,
            EXTERNAL_ID_DEFAULT,
            EXTERNAL_ID_IMPORTANCE,
            EXTERNAL_ID_DOC
        )
        .define(
            CONFLUENT_AWS_IAM_ROLE_ARN_CONFIG,
            CONFLUENT_AWS_IAM_ROLE_ARN_TYPE,
            CONFLUENT_AWS_IAM_ROLE_ARN_DEFAULT,
            CONFLUENT_AWS_IAM_ROLE_ARN_IMPORTANCE,
            CONFLUENT_AWS_IAM_ROLE_ARN_DOC
        )
        .define(
            CONFLUENT_MIDDLEWARE_EXTERNAL_ID_CONFIG,
            CONFLUENT_MIDDLEWARE_EXTERNAL_ID_TYPE,
            CONFLUENT_MIDDLEWARE_EXTERNAL_ID_DEFAULT,
            CONFLUENT_MIDDLEWARE_EXTERNAL_ID_IMPORTANCE,
            CONFLUENT_MIDDLEWARE_EXTERNAL_ID_DOC
        )
        .define(
            AWS_ASSUME_IAM_ROLE_SESSION_NAME_CONFIG,
            AWS_ASSUME_IAM_ROLE_SESSION_NAME_TYPE,
            AWS_ASSUME_IAM_ROLE_SESSION_NAME_DEFAULT,
            AWS_ASSUME_IAM_ROLE_SESSION_NAME_IMPORTANCE,
            AWS_ASSUME_IAM_ROLE_SESSION_NAME_DOC
        )
        .define(
            AWS_CREDENTIALS_EXPIRATION_DURATION_CONFIG,
            AWS_CREDENTIALS_EXPIRATION_DURATION_TYPE,
            AWS_CREDENTIALS_EXPIRATION_DURATION_DEFAULT,
            AWS_CREDENTIALS_EXPIRATION_DURATION_IMPORTANCE,
            AWS_CREDENTIALS_EXPIRATION_DURATION_DOC
        )
        .define(
            PROVIDER_INTEGRATION_MAX_RETRIES_CONFIG,
            PROVIDER_INTEGRATION_MAX_RETRIES_TYPE,
            PROVIDER_INTEGRATION_MAX_RETRIES_DEFAULT,
            PROVIDER_INTEGRATION_MAX_RETRIES_IMPORTANCE,
            PROVIDER_INTEGRATION_MAX_RETRIES_DOC
        )
        .define(
            PROVIDER_INTEGRATION_RETRY_DELAY_CONFIG,
            PROVIDER_INTEGRATION_RETRY_DELAY_TYPE,
            PROVIDER_INTEGRATION_RETRY_DELAY_DEFAULT,
            PROVIDER_INTEGRATION_RETRY_DELAY_IMPORTANCE,
            PROVIDER_INTEGRATION_RETRY_DELAY_DOC
        );
    return configDef;
  }
}

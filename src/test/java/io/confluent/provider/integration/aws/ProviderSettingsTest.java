package io.confluent.provider.integration.aws;

import static io.confluent.provider.integration.aws.CredentialsProviderConfig.AWS_ASSUME_IAM_ROLE_SESSION_NAME_CONFIG;
import static io.confluent.provider.integration.aws.CredentialsProviderConfig.AWS_CREDENTIALS_EXPIRATION_DURATION_CONFIG;
import static io.confluent.provider.integration.aws.CredentialsProviderConfig.CONFLUENT_AWS_IAM_ROLE_ARN_CONFIG;
import static io.confluent.provider.integration.aws.CredentialsProviderConfig.CUSTOMER_AWS_IAM_ROLE_ARN_CONFIG;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.kafka.common.config.ConfigException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * The settings checks of both providers, through their Builders and through configure(Map). No
 * STS call is made: a provider is only set up and closed.
 */
class ProviderSettingsTest {
  private static final String CUSTOMER = "arn:aws:iam::111122223333:role/customer";
  private static final String MIDDLEWARE = "arn:aws:iam::444455556666:role/middleware";

  private static Map<String, Object> settings(String customer, String middleware, String session) {
    Map<String, Object> settings = new HashMap<>();
    settings.put(CUSTOMER_AWS_IAM_ROLE_ARN_CONFIG, customer);
    settings.put(CONFLUENT_AWS_IAM_ROLE_ARN_CONFIG, middleware);
    settings.put(AWS_ASSUME_IAM_ROLE_SESSION_NAME_CONFIG, session);
    return settings;
  }

  private static Executable configureV1(Map<String, Object> settings) {
    return () -> {
      var provider = new io.confluent.provider.integration.aws.v1
          .ChainedAssumeRoleCredentialsProvider();
      provider.configure(settings);
      provider.close();
    };
  }

  private static Executable configureV2(Map<String, Object> settings) {
    return () -> {
      var provider = new io.confluent.provider.integration.aws.v2
          .ChainedAssumeRoleCredentialsProvider();
      provider.configure(settings);
      provider.close();
    };
  }

  /** The four ways to set up a provider: each one's Builder and each one's configure(Map). */
  private static List<Executable> setUps(String customer, String middleware, String session) {
    Map<String, Object> settings = settings(customer, middleware, session);
    return List.of(
        () -> new io.confluent.provider.integration.aws.v1.ChainedAssumeRoleCredentialsProvider
            .Builder(customer, middleware, session).build().close(),
        () -> io.confluent.provider.integration.aws.v2.ChainedAssumeRoleCredentialsProvider
            .newBuilder(customer, middleware, session).build().close(),
        configureV1(settings),
        configureV2(settings));
  }

  static Stream<Arguments> refusedSettings() {
    return Stream.of(
        Arguments.of(" ", MIDDLEWARE, "app1"),
        Arguments.of(CUSTOMER, "", "app1"),
        Arguments.of(CUSTOMER, MIDDLEWARE, " "),
        Arguments.of(CUSTOMER, MIDDLEWARE, "a"),
        Arguments.of(CUSTOMER, MIDDLEWARE, "a".repeat(65)),
        Arguments.of(CUSTOMER, MIDDLEWARE, "app#1"));
  }

  @ParameterizedTest
  @MethodSource("refusedSettings")
  void blankRoleArnsAndBadSessionNamesAreRefused(String customer, String middleware,
      String session) {
    for (Executable setUp : setUps(customer, middleware, session)) {
      assertThrows(IllegalArgumentException.class, setUp);
    }
  }

  @Test
  void sessionNamesOfTwoTo64WordCharactersAreAccepted() {
    for (String session : List.of("a_", "a".repeat(62) + "@=", "x,y.z-1")) {
      for (Executable setUp : setUps(CUSTOMER, MIDDLEWARE, session)) {
        assertDoesNotThrow(setUp);
      }
    }
  }

  @Test
  void aValueOfTheWrongTypeIsAConfigException() {
    Map<String, Object> settings = settings(CUSTOMER, MIDDLEWARE, "app1");
    settings.put(AWS_CREDENTIALS_EXPIRATION_DURATION_CONFIG, "soon");
    assertThrows(ConfigException.class, configureV1(settings));
    assertThrows(ConfigException.class, configureV2(settings));
  }
}

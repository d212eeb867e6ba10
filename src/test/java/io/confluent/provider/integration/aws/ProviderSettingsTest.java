/*
 * Each case builds four set-ups, configure(Map) and the Builder for each SDK version, and expects
 * all four to accept or refuse the same input. So the settings rules must stay the same across
 * both versions and both entry points. No credentials are ever requested, so these cases need no
 * STS server.
 */
package io.confluent.provider.integration.aws;

import static io.confluent.provider.integration.aws.AssumeRoleChain.CUSTOMER;
import static io.confluent.provider.integration.aws.AssumeRoleChain.MIDDLEWARE;
import static io.confluent.provider.integration.aws.CredentialsProviderConfig.AWS_ASSUME_IAM_ROLE_SESSION_NAME_CONFIG;
import static io.confluent.provider.integration.aws.CredentialsProviderConfig.AWS_CREDENTIALS_EXPIRATION_DURATION_CONFIG;
import static io.confluent.provider.integration.aws.CredentialsProviderConfig.CONFLUENT_AWS_IAM_ROLE_ARN_CONFIG;
import static io.confluent.provider.integration.aws.CredentialsProviderConfig.CUSTOMER_AWS_IAM_ROLE_ARN_CONFIG;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.apache.kafka.common.Configurable;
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
  private static Map<String, Object> settings(String customer, String middleware, String session) {
    Map<String, Object> settings = new HashMap<>();
    settings.put(CUSTOMER_AWS_IAM_ROLE_ARN_CONFIG, customer);
    settings.put(CONFLUENT_AWS_IAM_ROLE_ARN_CONFIG, middleware);
    settings.put(AWS_ASSUME_IAM_ROLE_SESSION_NAME_CONFIG, session);
    return settings;
  }

  /**
   * The provider is created inside the Executable, so a throwing constructor also counts toward
   * the assertion. Try-with-resources closes the provider even when configure throws.
   */
  private static <T extends Configurable & Closeable> Executable configure(
      Supplier<T> newProvider, Map<String, Object> settings) {
    return () -> {
      try (T provider = newProvider.get()) {
        provider.configure(settings);
      }
    };
  }

  /** configure(Map) on a new provider of each SDK version, then close(). */
  private static List<Executable> configures(Map<String, Object> settings) {
    // The v2 class is built here by its constructor, even though other code obtains it through
    // create().
    return List.of(
        configure(io.confluent.provider.integration.aws.v1.ChainedAssumeRoleCredentialsProvider::new,
            settings),
        configure(io.confluent.provider.integration.aws.v2.ChainedAssumeRoleCredentialsProvider::new,
            settings));
  }

  /** The four ways to set up a provider: each one's configure(Map) and each one's Builder. */
  private static List<Executable> setUps(String customer, String middleware, String session) {
    // Copied into an ArrayList because List.of returns an immutable list and the two Builder
    // set-ups are added after it.
    List<Executable> setUps =
        new ArrayList<>(configures(settings(customer, middleware, session)));
    // v1 takes its Builder by constructor and v2 by newBuilder. Both build and close at once, so a
    // set-up that passes validation leaves nothing open.
    setUps.add(() -> new io.confluent.provider.integration.aws.v1.ChainedAssumeRoleCredentialsProvider
        .Builder(customer, middleware, session).build().close());
    setUps.add(() -> io.confluent.provider.integration.aws.v2.ChainedAssumeRoleCredentialsProvider
        .newBuilder(customer, middleware, session).build().close());
    return setUps;
  }

  /**
   * Each row breaks exactly one rule: a whitespace-only customer ARN, an empty middleware ARN, a
   * whitespace-only session name, a one-character name, a 65-character name, and a name with '#',
   * which the accepted names below never use.
   */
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
    // All four set-ups must throw IllegalArgumentException, not ConfigException, for these inputs.
    for (Executable setUp : setUps(customer, middleware, session)) {
      assertThrows(IllegalArgumentException.class, setUp);
    }
  }

  @Test
  void sessionNamesOfTwoTo64WordCharactersAreAccepted() {
    // "a_" is the two-character minimum, 62 letters plus "@=" hits the 64-character maximum, and
    // "x,y.z-1" shows that comma, dot and hyphen are accepted alongside word characters.
    for (String session : List.of("a_", "a".repeat(62) + "@=", "x,y.z-1")) {
      for (Executable setUp : setUps(CUSTOMER, MIDDLEWARE, session)) {
        assertDoesNotThrow(setUp);
      }
    }
  }

  @Test
  void aValueOfTheWrongTypeIsAConfigException() {
    Map<String, Object> settings = settings(CUSTOMER, MIDDLEWARE, "app1");
    // "soon" cannot be read as the expiration duration. Only the configure(Map) path is tried,
    // because the Builders take typed values, and the expected failure is Kafka's ConfigException.
    settings.put(AWS_CREDENTIALS_EXPIRATION_DURATION_CONFIG, "soon");
    for (Executable configure : configures(settings)) {
      assertThrows(ConfigException.class, configure);
    }
  }
}

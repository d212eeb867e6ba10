package io.confluent.provider.integration.aws;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.confluent.provider.integration.stubs.StsStandIn;
import io.confluent.provider.integration.stubs.StsStandIn.Call;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * The base of both providers' tests: a fresh STS stand-in for each test, and what the tests send
 * and expect of the two assume-role hops.
 */
public abstract class AssumeRoleChain {
  public static final String CUSTOMER = "arn:aws:iam::111122223333:role/customer";
  public static final String MIDDLEWARE = "arn:aws:iam::444455556666:role/middleware";
  public static final String SESSION = "app1";
  public static final String EXTERNAL_ID = "customer-id";
  public static final String MIDDLEWARE_EXTERNAL_ID = "middleware-id";
  public static final String POLICY = "{\"Version\":\"2012-10-17\",\"Statement\":[]}";

  protected StsStandIn sts;

  @BeforeEach
  void startSts() throws Exception {
    sts = StsStandIn.start();
  }

  @AfterEach
  void stopSts() {
    sts.stop();
  }

  /** The settings a connector hands to configure(Map); retries wait 1 ms. */
  protected static Map<String, Object> settings() {
    Map<String, Object> settings = new HashMap<>();
    settings.put(CredentialsProviderConfig.CUSTOMER_AWS_IAM_ROLE_ARN_CONFIG, CUSTOMER);
    settings.put(CredentialsProviderConfig.EXTERNAL_ID_CONFIG, EXTERNAL_ID);
    settings.put(CredentialsProviderConfig.CONFLUENT_AWS_IAM_ROLE_ARN_CONFIG, MIDDLEWARE);
    settings.put(CredentialsProviderConfig.CONFLUENT_MIDDLEWARE_EXTERNAL_ID_CONFIG,
        MIDDLEWARE_EXTERNAL_ID);
    settings.put(CredentialsProviderConfig.AWS_ASSUME_IAM_ROLE_SESSION_NAME_CONFIG, SESSION);
    settings.put(CredentialsProviderConfig.PROVIDER_INTEGRATION_RETRY_DELAY_CONFIG, 1);
    return settings;
  }

  /** The provider's own STS client for the customer hop, which each refresh replaces. */
  @SuppressWarnings("unchecked")
  protected static <T> T customerHopClient(Object provider) throws ReflectiveOperationException {
    Field field = provider.getClass().getDeclaredField("stsClient");
    field.setAccessible(true);
    return (T) field.get(provider);
  }

  /**
   * Checks that the calls are one refresh: the middleware hop, signed with the base key, then the
   * customer hop, signed with the key the middleware hop issued, which issued the returned key.
   */
  protected static void assertChain(List<Call> calls, String returnedAccessKeyId,
      Map<String, String> tags, String externalId, String policy, int durationSeconds) {
    assertEquals(2, calls.size());
    String middlewareKey = calls.get(0).issuedAccessKeyId();
    assertEquals(List.of(
        new Call(MIDDLEWARE, "cflt-mw-" + SESSION, MIDDLEWARE_EXTERNAL_ID, durationSeconds, tags,
            null, System.getProperty("aws.accessKeyId"), middlewareKey),
        new Call(CUSTOMER, SESSION, externalId, durationSeconds, Map.of(), policy, middlewareKey,
            returnedAccessKeyId)), calls);
  }
}

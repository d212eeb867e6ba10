/*
 * Tests the v1-SDK provider against the local STS server that AssumeRoleChain starts before each
 * test and stops after it. Every refresh makes two AssumeRole calls, the middleware hop and then
 * the customer hop, so the call counts below are multiples of two unless a hop is refused. The
 * retry delay is 1 ms everywhere, so tests that retry stay fast.
 */
package io.confluent.provider.integration.aws.v1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.securitytoken.AWSSecurityTokenService;
import com.amazonaws.services.securitytoken.AWSSecurityTokenServiceClientBuilder;
import com.amazonaws.services.securitytoken.model.AWSSecurityTokenServiceException;
import com.amazonaws.services.securitytoken.model.AssumeRoleRequest;
import com.amazonaws.services.securitytoken.model.Tag;

import io.confluent.provider.integration.aws.AssumeRoleChain;
import io.confluent.provider.integration.aws.CredentialsProviderConfig;

import java.util.List;
import java.util.Map;

import org.apache.kafka.common.utils.Utils;
import org.junit.jupiter.api.Test;

class ChainedAssumeRoleCredentialsProviderTest extends AssumeRoleChain {
  /**
   * The middleware external ID matches the one settings() uses, so these providers pass the same
   * middleware hop check as configured ones.
   */
  private static ChainedAssumeRoleCredentialsProvider.Builder builder() {
    return new ChainedAssumeRoleCredentialsProvider.Builder(CUSTOMER, MIDDLEWARE, SESSION)
        .withMiddlewareExternalId(MIDDLEWARE_EXTERNAL_ID)
        .withRetryDelay(1);
  }

  @Test
  void loadedByClassNameAndConfiguredItAssumesBothRolesAndCaches() throws Exception {
    // Created through its no-argument constructor by class name, as Kafka loads a configured
    // class, then set up only by configure(Map).
    ChainedAssumeRoleCredentialsProvider provider = Utils.newInstance(
        ChainedAssumeRoleCredentialsProvider.class.getName(), ChainedAssumeRoleCredentialsProvider.class);
    provider.configure(settings());
    AWSCredentials credentials = provider.getCredentials();
    // With no duration, tags or policy in settings(), both hops are expected to ask for 3600
    // seconds, no tags and no policy.
    assertChain(sts.calls(), credentials.getAWSAccessKeyId(), Map.of(), EXTERNAL_ID, null, 3600);
    // The second call must return the same object and make no further STS calls, so the count
    // stays at 2.
    assertSame(credentials, provider.getCredentials());
    assertEquals(2, sts.calls().size());
    provider.close();
  }

  @Test
  void builtItSendsTagsAndPolicyAndLeavesABlankExternalIdOff() throws Exception {
    // An empty external ID is expected to reach the customer hop as null, meaning it is left out
    // rather than sent empty.
    try (ChainedAssumeRoleCredentialsProvider provider = builder()
        .withExternalId("")
        .withTags(List.of(new Tag().withKey("team").withValue("kafka")))
        .withSessionPolicy(POLICY)
        .withMaxRetries(2)
        .withCredentialExpirationDuration(900)
        .withStsClient(AWSSecurityTokenServiceClientBuilder.defaultClient())
        .build()) {
      AWSCredentials credentials = provider.getCredentials();
      assertChain(sts.calls(), credentials.getAWSAccessKeyId(), Map.of("team", "kafka"), null,
          POLICY, 900);
    }
  }

  @Test
  void aSessionWithFiveMinutesLeftIsRenewedAndRefreshRenewsIt() throws Exception {
    // With a 300-second session, the credentials already have five minutes or less left, so the
    // second getCredentials renews them: two refreshes, four calls.
    try (ChainedAssumeRoleCredentialsProvider provider = builder()
        .withCredentialExpirationDuration(300).build()) {
      String first = provider.getCredentials().getAWSAccessKeyId();
      assertNotEquals(first, provider.getCredentials().getAWSAccessKeyId());
      assertEquals(4, sts.calls().size());
    }
    // The provider from the first block is closed, but its four calls stay in the same call list.
    try (ChainedAssumeRoleCredentialsProvider provider = builder().build()) {
      String first = provider.getCredentials().getAWSAccessKeyId();
      // The customer hop client is read before refresh() because the refresh replaces it. The
      // replaced client is expected to throw afterwards.
      AWSSecurityTokenService replaced = customerHopClient(provider);
      provider.refresh();
      assertNotEquals(first, provider.getCredentials().getAWSAccessKeyId());
      assertThrows(IllegalStateException.class, () -> replaced.assumeRole(
          new AssumeRoleRequest().withRoleArn(CUSTOMER).withRoleSessionName(SESSION)));
      // 8 = 4 from the first provider, plus 2 for this provider's first getCredentials, plus 2 for
      // refresh(). The call on the replaced client throws before reaching the server.
      assertEquals(8, sts.calls().size());
    }
  }

  @Test
  void aLongSessionNameIsCutTo64CharactersForTheMiddlewareHop() throws Exception {
    // "cflt-mw-" (8 characters) plus 60 gives 68, so the middleware session name is expected as
    // the first 64 characters. The customer hop keeps the full 60.
    String session = "s".repeat(60);
    try (ChainedAssumeRoleCredentialsProvider provider =
        new ChainedAssumeRoleCredentialsProvider.Builder(CUSTOMER, MIDDLEWARE, session).build()) {
      provider.getCredentials();
      assertEquals(("cflt-mw-" + session).substring(0, 64), sts.calls().get(0).sessionName());
      assertEquals(session, sts.calls().get(1).sessionName());
    }
  }

  @Test
  void eachRefusedHopThrowsItsOwnMessageAfterRetrying() {
    ChainedAssumeRoleCredentialsProvider provider = new ChainedAssumeRoleCredentialsProvider();
    Map<String, Object> settings = settings();
    // With two attempts allowed, the v1 provider retries even a 403.
    settings.put(CredentialsProviderConfig.PROVIDER_INTEGRATION_MAX_RETRIES_CONFIG, 2);
    provider.configure(settings);
    sts.requireExternalId(MIDDLEWARE, "another-id");
    RuntimeException middleware = assertThrows(RuntimeException.class, provider::getCredentials);
    assertEquals("Failed to build aws sts client", middleware.getMessage());
    assertEquals(403,
        ((AWSSecurityTokenServiceException) middleware.getCause()).getStatusCode());
    // Two refused middleware calls, then the exception with the middleware message and the 403 STS
    // error as its cause.
    assertEquals(2, sts.calls().size());

    sts.requireExternalId(MIDDLEWARE, MIDDLEWARE_EXTERNAL_ID);
    sts.requireExternalId(CUSTOMER, "another-id");
    RuntimeException customer = assertThrows(RuntimeException.class, provider::getCredentials);
    assertEquals("Failed to build credentials provider", customer.getMessage());
    // 5 = 2 refused middleware calls from before, then 1 successful middleware call and 2 refused
    // customer calls. The customer failure carries its own message.
    assertEquals(2 + 1 + 2, sts.calls().size());
  }

  @Test
  void closeShutsTheClientHandedIn() throws Exception {
    AWSSecurityTokenService client = AWSSecurityTokenServiceClientBuilder.defaultClient();
    ChainedAssumeRoleCredentialsProvider provider = builder().withStsClient(client).build();
    provider.getCredentials();
    provider.close();
    assertThrows(IllegalStateException.class, () -> client.assumeRole(
        new AssumeRoleRequest().withRoleArn(MIDDLEWARE).withRoleSessionName(SESSION)));
    // The count stays at 2, so the call on the closed client never reached the server.
    assertEquals(2, sts.calls().size());
  }
}

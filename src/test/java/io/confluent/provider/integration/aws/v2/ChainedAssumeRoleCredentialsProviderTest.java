/*
 * Runs the same cases as the v1 tests against the v2-SDK provider, using the same STS server, call
 * list and settings from AssumeRoleChain. The v2 provider is obtained through newBuilder or
 * create. Refusals surface as typed exceptions, one for each hop, and a 403 from STS is expected
 * to fail at once instead of being retried, so the refusal test counts fewer calls than in v1.
 */
package io.confluent.provider.integration.aws.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.confluent.provider.integration.aws.AssumeRoleChain;

import java.util.List;
import java.util.Map;

import org.apache.kafka.common.utils.Utils;
import org.junit.jupiter.api.Test;

import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.services.sts.StsClient;
import software.amazon.awssdk.services.sts.model.StsException;
import software.amazon.awssdk.services.sts.model.Tag;

class ChainedAssumeRoleCredentialsProviderTest extends AssumeRoleChain {
  /**
   * Sets the same middleware external ID as settings() and a 1 ms retry delay.
   */
  private static ChainedAssumeRoleCredentialsProvider.Builder builder() {
    return ChainedAssumeRoleCredentialsProvider.newBuilder(CUSTOMER, MIDDLEWARE, SESSION)
        .withMiddlewareExternalId(MIDDLEWARE_EXTERNAL_ID)
        .withRetryDelay(1);
  }

  @Test
  void loadedByClassNameAndConfiguredItAssumesBothRolesAndCaches() throws Exception {
    ChainedAssumeRoleCredentialsProvider provider = Utils.newInstance(
        ChainedAssumeRoleCredentialsProvider.class.getName(), ChainedAssumeRoleCredentialsProvider.class);
    provider.configure(settings());
    AwsCredentials credentials = provider.resolveCredentials();
    // Default duration of 3600 seconds with no tags and no policy, as in the v1 case.
    assertChain(sts.calls(), credentials.accessKeyId(), Map.of(), EXTERNAL_ID, null, 3600);
    assertSame(credentials, provider.resolveCredentials());
    assertEquals(2, sts.calls().size());
    provider.close();
  }

  @Test
  void builtItSendsTagsAndPolicyAndLeavesABlankExternalIdOff() {
    try (ChainedAssumeRoleCredentialsProvider provider = builder()
        .withExternalId(" ")
        .withTags(List.of(Tag.builder().key("team").value("kafka").build()))
        .withSessionPolicy(POLICY)
        .withMaxRetries(2)
        .withCredentialExpirationDuration(900)
        .withStsClient(StsClient.create())
        .build()) {
      AwsCredentials credentials = provider.resolveCredentials();
      assertChain(sts.calls(), credentials.accessKeyId(), Map.of("team", "kafka"), null, POLICY,
          900);
    }
  }

  @Test
  void aSessionWithFiveMinutesLeftIsRenewedAndRefreshRenewsIt() throws Exception {
    try (ChainedAssumeRoleCredentialsProvider provider = builder()
        .withCredentialExpirationDuration(300).build()) {
      String first = provider.resolveCredentials().accessKeyId();
      // Five minutes or less are left on a 300-second session, so this call renews the
      // credentials: four calls in all.
      assertNotEquals(first, provider.resolveCredentials().accessKeyId());
      assertEquals(4, sts.calls().size());
    }
    try (ChainedAssumeRoleCredentialsProvider provider = builder().build()) {
      String first = provider.resolveCredentials().accessKeyId();
      // Read before refresh() replaces the client. Using it afterwards must throw
      // IllegalStateException.
      StsClient replaced = customerHopClient(provider);
      provider.refresh();
      assertNotEquals(first, provider.resolveCredentials().accessKeyId());
      assertThrows(IllegalStateException.class,
          () -> replaced.assumeRole(request -> request.roleArn(CUSTOMER).roleSessionName(SESSION)));
      // 8 = 4 from the provider closed above plus 2 + 2 here. The call on the replaced client
      // throws before any request is sent.
      assertEquals(8, sts.calls().size());
    }
  }

  @Test
  void aLongSessionNameIsCutTo64CharactersForTheMiddlewareHop() {
    String session = "s".repeat(60);
    try (ChainedAssumeRoleCredentialsProvider provider =
        ChainedAssumeRoleCredentialsProvider.newBuilder(CUSTOMER, MIDDLEWARE, session).build()) {
      provider.resolveCredentials();
      // 8 + 60 = 68 characters, so the middleware session name is cut to 64 while the customer hop
      // keeps all 60.
      assertEquals(("cflt-mw-" + session).substring(0, 64), sts.calls().get(0).sessionName());
      assertEquals(session, sts.calls().get(1).sessionName());
    }
  }

  @Test
  void eachRefusedHopThrowsItsOwnExceptionWithoutRetryingA403() {
    ChainedAssumeRoleCredentialsProvider provider = ChainedAssumeRoleCredentialsProvider.create();
    // settings() leaves retries unset, so only the 403 handling decides the counts below.
    provider.configure(settings());
    sts.requireExternalId(MIDDLEWARE, "another-id");
    MiddlewareCredentialsProviderException middleware = assertThrows(
        MiddlewareCredentialsProviderException.class, provider::resolveCredentials);
    assertEquals(403, ((StsException) middleware.getCause()).statusCode());
    // One call only: the refused middleware hop is not retried, and its StsException with status
    // 403 is the exception's cause.
    assertEquals(1, sts.calls().size());

    sts.requireExternalId(MIDDLEWARE, MIDDLEWARE_EXTERNAL_ID);
    sts.requireExternalId(CUSTOMER, "another-id");
    assertThrows(UserCredentialsProviderException.class, provider::resolveCredentials);
    assertEquals(CUSTOMER, sts.calls().get(2).roleArn());
    // Index 1 is the now-accepted middleware hop and index 2 is the refused customer hop, which is
    // also not retried, for 3 calls in all.
    assertEquals(3, sts.calls().size());
  }

  @Test
  void closeShutsTheClientHandedIn() {
    StsClient client = StsClient.create();
    ChainedAssumeRoleCredentialsProvider provider = builder().withStsClient(client).build();
    provider.resolveCredentials();
    provider.close();
    assertThrows(IllegalStateException.class,
        () -> client.assumeRole(request -> request.roleArn(MIDDLEWARE).roleSessionName(SESSION)));
    // Still 2 calls after close, so the closed client sent nothing.
    assertEquals(2, sts.calls().size());
  }
}

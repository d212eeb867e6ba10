/*
 * A stand-in for AWS STS, which can't be reached here; for the tests and the example only, never
 * in the main jar. It answers the one call the providers make, AssumeRole, over HTTPS on
 * localhost, with the keystore stubs/resources/sts-stub.p12 (password changeit), which also serves
 * both SDKs as their trust store.
 */
package io.confluent.provider.integration.stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Every AssumeRole call issues new temporary credentials that expire after the request's
 * DurationSeconds, for a user named after the request's RoleArn and RoleSessionName, which must
 * be 2 to 64 characters long, as in STS. A role set to require an external ID refuses, with 403
 * AccessDenied, a request that does not carry it. Each call is printed as one line and kept in
 * {@link #calls()}.
 */
public class StsStandIn {
  /** The port that SDK v1's endpoints override in stubs/resources names. */
  public static final int PORT = 18443;
  private static final char[] PASSWORD = "changeit".toCharArray();
  private static final String NAMESPACE = "https://sts.amazonaws.com/doc/2011-06-15/";
  private static final Pattern ROLE_ARN =
      Pattern.compile("arn:aws:iam::(\\d{12}):role/(?:[^:]*/)?([\\w+=,.@-]+)");
  private static final Pattern SIGNING_KEY = Pattern.compile("Credential=([^/]+)/");

  /**
   * One AssumeRole call as it came: the key that signed it, and the access key it issued, which is
   * null when the call was refused.
   */
  public record Call(String roleArn, String sessionName, String externalId, int durationSeconds,
      Map<String, String> tags, String policy, String signedBy, String issuedAccessKeyId) {
  }

  private final Map<String, String> requiredExternalIds = new ConcurrentHashMap<>();
  private final List<Call> calls = new CopyOnWriteArrayList<>();
  private final SecureRandom random = new SecureRandom();
  private final HttpsServer server;

  private StsStandIn() throws Exception {
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream in = StsStandIn.class.getResourceAsStream("/sts-stub.p12")) {
      keyStore.load(in, PASSWORD);
    }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(keyStore, PASSWORD);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keys.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", this::handle);
  }

  /** Starts a stand-in on {@link #PORT} of localhost. */
  public static StsStandIn start() throws Exception {
    StsStandIn sts = new StsStandIn();
    sts.server.start();
    return sts;
  }

  /** Makes AssumeRole on {@code roleArn} refuse every request without this external ID. */
  public void requireExternalId(String roleArn, String externalId) {
    requiredExternalIds.put(roleArn, externalId);
  }

  public List<Call> calls() {
    return calls;
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    Map<String, String> form = new HashMap<>();
    for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        form.put(URLDecoder.decode(pair.substring(0, eq), UTF_8),
            URLDecoder.decode(pair.substring(eq + 1), UTF_8));
      }
    }
    String requestId = UUID.randomUUID().toString();
    if (!"AssumeRole".equals(form.get("Action"))) {
      send(exchange, 400, error("InvalidAction", "Could not find operation "
          + form.get("Action"), requestId));
      return;
    }
    String roleArn = form.get("RoleArn");
    String sessionName = form.get("RoleSessionName");
    String externalId = form.get("ExternalId");
    int duration = Integer.parseInt(form.getOrDefault("DurationSeconds", "3600"));
    Map<String, String> tags = new LinkedHashMap<>();
    for (int i = 1; form.containsKey("Tags.member." + i + ".Key"); i++) {
      tags.put(form.get("Tags.member." + i + ".Key"), form.get("Tags.member." + i + ".Value"));
    }
    Matcher signature = SIGNING_KEY.matcher(
        String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
    String signedBy = signature.find() ? signature.group(1) : null;
    Matcher role = ROLE_ARN.matcher(String.valueOf(roleArn));
    String required = requiredExternalIds.get(roleArn);

    String accessKeyId = null;
    int status;
    String body;
    if (!role.matches()) {
      status = 400;
      body = error("ValidationError", roleArn + " is not a valid role ARN", requestId);
    } else if (sessionName == null || sessionName.length() < 2 || sessionName.length() > 64) {
      status = 400;
      body = error("ValidationError", "RoleSessionName must be 2 to 64 characters long", requestId);
    } else if (required != null && !required.equals(externalId)) {
      status = 403;
      body = error("AccessDenied", "User with key " + signedBy
          + " is not authorized to perform: sts:AssumeRole on resource: " + roleArn, requestId);
    } else {
      status = 200;
      accessKeyId = "ASIA" + HexFormat.of().withUpperCase().formatHex(bytes(8));
      Instant expiration = Instant.now().truncatedTo(ChronoUnit.SECONDS).plusSeconds(duration);
      String roleId = "AROA" + HexFormat.of().withUpperCase().toHexDigits(roleArn.hashCode());
      body = "<AssumeRoleResponse xmlns=\"" + NAMESPACE + "\"><AssumeRoleResult>"
          + "<AssumedRoleUser><Arn>" + xml("arn:aws:sts::" + role.group(1) + ":assumed-role/"
          + role.group(2) + "/" + sessionName) + "</Arn>"
          + "<AssumedRoleId>" + xml(roleId + ":" + sessionName) + "</AssumedRoleId>"
          + "</AssumedRoleUser><Credentials>"
          + "<AccessKeyId>" + accessKeyId + "</AccessKeyId>"
          + "<SecretAccessKey>" + Base64.getEncoder().encodeToString(bytes(30))
          + "</SecretAccessKey>"
          + "<SessionToken>" + Base64.getEncoder().encodeToString(bytes(96)) + "</SessionToken>"
          + "<Expiration>" + expiration + "</Expiration>"
          + "</Credentials></AssumeRoleResult>"
          + "<ResponseMetadata><RequestId>" + requestId + "</RequestId></ResponseMetadata>"
          + "</AssumeRoleResponse>";
    }
    Call call = new Call(roleArn, sessionName, externalId, duration, tags, form.get("Policy"),
        signedBy, accessKeyId);
    calls.add(call);
    System.out.printf("STS stand-in: AssumeRole role=%s session=%s externalId=%s duration=%d "
            + "tags=%s policy=%s signedBy=%s -> %s%n", roleArn, sessionName, externalId, duration,
        tags, call.policy() != null, signedBy, status == 200 ? accessKeyId : "HTTP " + status);
    send(exchange, status, body);
  }

  private byte[] bytes(int count) {
    byte[] bytes = new byte[count];
    random.nextBytes(bytes);
    return bytes;
  }

  private static String error(String code, String message, String requestId) {
    return "<ErrorResponse xmlns=\"" + NAMESPACE + "\"><Error><Type>Sender</Type>"
        + "<Code>" + code + "</Code><Message>" + xml(message) + "</Message></Error>"
        + "<RequestId>" + requestId + "</RequestId></ErrorResponse>";
  }

  private static String xml(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  private static void send(HttpExchange exchange, int status, String body) throws IOException {
    byte[] bytes = body.getBytes(UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "text/xml");
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }

  /**
   * Runs the stand-in until it is stopped. Each argument {@code roleArn=externalId} makes that
   * role require that external ID.
   */
  public static void main(String[] args) throws Exception {
    StsStandIn sts = start();
    for (String arg : args) {
      int eq = arg.indexOf('=');
      sts.requireExternalId(arg.substring(0, eq), arg.substring(eq + 1));
    }
    System.out.println("STS stand-in listening on https://localhost:" + PORT
        + ", external IDs required: " + sts.requiredExternalIds.keySet());
  }
}

/*
 * Reads the properties file named by args[0] into a map of strings and hands that same map to each
 * provider's configure(Map). A provider class is found only by its name, so the code needs the
 * class on the classpath with a no-argument constructor. The provider must implement Configurable
 * and Closeable, plus one SDK's provider interface. The printed access key IDs and the identity
 * check on the two results show whether the second call reused the first credentials. A missing
 * argument fails before any provider is loaded.
 */
package io.confluent.provider.integration.example;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;

import java.io.Closeable;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Supplier;

import org.apache.kafka.common.Configurable;

import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;

/**
 * Does a connector's part with both providers: loads each by class name, configures it with the
 * settings of the properties file named on the command line, asks it for credentials twice and
 * closes it. Not part of the library's jar.
 */
public class ConnectorExample {
  private static final List<String> PROVIDERS = List.of(
      "io.confluent.provider.integration.aws.v1.ChainedAssumeRoleCredentialsProvider",
      "io.confluent.provider.integration.aws.v2.ChainedAssumeRoleCredentialsProvider");

  public static void main(String[] args) throws Exception {
    Properties properties = new Properties();
    try (Reader in = Files.newBufferedReader(Path.of(args[0]))) {
      properties.load(in);
    }
    Map<String, Object> settings = new HashMap<>();
    // stringPropertyNames keeps only entries whose key and value are both strings, so every value
    // reaches configure(Map) as text and the provider must parse numbers itself.
    properties.stringPropertyNames().forEach(key -> settings.put(key, properties.get(key)));

    for (String className : PROVIDERS) {
      Object provider = Class.forName(className).getDeclaredConstructor().newInstance();
      ((Configurable) provider).configure(settings);
      // The v1 interface is tested first; any other object is cast to the v2 interface, so a class
      // implementing neither fails here with a ClassCastException.
      Supplier<Object> credentials = provider instanceof AWSCredentialsProvider v1
          ? v1::getCredentials : ((AwsCredentialsProvider) provider)::resolveCredentials;
      Object first = credentials.get();
      Object second = credentials.get();
      System.out.println(className);
      System.out.println("  first access key id:  " + accessKeyId(first));
      // == compares identity, so "cached" is printed only when the provider returned the very same
      // object, not merely equal keys.
      System.out.println("  second access key id: " + accessKeyId(second)
          + (first == second ? " (the cached credentials)" : " (new credentials)"));
      ((Closeable) provider).close();
    }
  }

  /**
   * Picks the accessor by SDK type in the same order as the supplier above.
   */
  private static String accessKeyId(Object credentials) {
    return credentials instanceof AWSCredentials v1
        ? v1.getAWSAccessKeyId() : ((AwsCredentials) credentials).accessKeyId();
  }
}

/*
 * Signs in to Cognito through a local server process with both the SRP scheme and the password
 * scheme, and checks the temporary credentials returned. The server starts on port 0 and prints
 * its port as its first output line, and the endpoint property is pointed there. The same output
 * then carries one issued line per successful grant, which assertIssued compares with what the
 * client received. All tests share one process and read its output in order, so each successful
 * getCredentials call must be matched by exactly one readLine.
 */
package DaldaBex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

// Runs against the Cognito stand-in, stubs/cognito/CognitoStub.java, started here on a free loopback port.
@Timeout(60)
class CognitoSrpAuthTest {
  static Process stub;
  static BufferedReader out;

  @BeforeAll
  static void startStub() throws Exception {
    String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    stub = new ProcessBuilder(java, "stubs/cognito/CognitoStub.java", "0", "us-east-1_Pool1", "client1", "s3cret", "alice", "Pa55word!", "alice@example.com")
        .redirectErrorStream(true).start();
    out = new BufferedReader(new InputStreamReader(stub.getInputStream()));
    // The first line is "listening on " followed by the port; substring(13) drops that
    // 13-character prefix.
    String line = out.readLine();
    assertTrue(line != null && line.startsWith("listening on "), String.valueOf(line));
    // The client is pointed at the local server through this system property, which stopStub
    // clears again after all tests.
    System.setProperty("aws.cognito.endpoint", "http://127.0.0.1:" + line.substring(13) + "/");
  }

  @AfterAll
  static void stopStub() throws Exception {
    System.clearProperty("aws.cognito.endpoint");
    stub.destroy();
    stub.waitFor(10, TimeUnit.SECONDS);
  }

  static CognitoSrpAuth auth(String scheme, String password) throws Exception {
    return auth(scheme, "alice", password);
  }

  /**
   * The pool id, client id, secret and password match the arguments the server was started with;
   * the user varies per test.
   */
  static CognitoSrpAuth auth(String scheme, String user, String password) throws Exception {
    ConnectionSettings s = new ConnectionSettings();
    s.set("AwsUserPoolId", "us-east-1_Pool1");
    s.set("AwsUserPoolClientAppId", "client1");
    s.set("AwsUserPoolClientAppSecret", "s3cret");
    s.set("AwsIdentityPoolId", "us-east-1:pool");
    s.set("AwsCognitoRegion", "US_EAST_1");
    s.set("user", user);
    s.set("password", password);
    s.set("authscheme", scheme);
    return new CognitoSrpAuth(s);
  }

  static void assertIssued(CognitoSrpAuth a) throws Exception {
    a.getCredentials();
    assertEquals("issued " + a.getAccessKeyId() + " " + a.getSecretKey() + " " + a.getSessionToken(), out.readLine());
    // Expiration is parsed as epoch seconds and must lie after the current time.
    assertTrue(Long.parseLong(a.getExpiration()) > System.currentTimeMillis() / 1000);
  }

  @Test
  void srpSignInGivesTheCredentialsTheStandInIssued() throws Exception {
    assertIssued(auth("AwsCognitoSrp", "Pa55word!"));
  }

  @Test
  void passwordSignInGivesCredentialsToo() throws Exception {
    assertIssued(auth("AwsCognitoBasic", "Pa55word!"));
  }

  @Test
  void signInWithTheUsersAliasAnswersTheChallengeForItsUserName() throws Exception {
    assertIssued(auth("AwsCognitoSrp", "alice@example.com", "Pa55word!"));
  }

  @Test
  void aWrongPasswordIsRefusedInBothSchemes() throws Exception {
    for (String scheme : new String[] {"AwsCognitoSrp", "AwsCognitoBasic"}) {
      // Both schemes must surface the server's refusal text inside an ODataException.
      ODataException e = assertThrows(ODataException.class, () -> auth(scheme, "wrong").getCredentials());
      assertTrue(e.getMessage().contains("Incorrect username or password"), e.getMessage());
    }
  }

  @Test
  void aPoolIdWithoutRegionIsRefused() {
    ODataException e = assertThrows(ODataException.class, () -> {
      ConnectionSettings s = new ConnectionSettings();
      // A pool id with no region part fails already in the constructor, with code Connection,
      // before any request is made.
      s.set("AwsUserPoolId", "nopool");
      new CognitoSrpAuth(s);
    });
    assertEquals("Connection", e.getCode());
  }
}

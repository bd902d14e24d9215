// Stand-in for the AWS Cognito sign-in services (user pool and identity pool) on loopback, for tests and runs by hand.
// Run: java stubs/cognito/CognitoStub.java <port|0> <userPoolId> <clientId> <clientSecret|-> <user> <password> [alias]
// InitiateAuth takes the user name or its alias (an email, say); the challenge and its answer use the user name.
// It answers InitiateAuth (USER_SRP_AUTH, USER_PASSWORD_AUTH), RespondToAuthChallenge (PASSWORD_VERIFIER, checking the
// SRP password proof), GetId and GetCredentialsForIdentity, and prints each credential set it issues.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CognitoStub {
  static final BigInteger N = new BigInteger("FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA051015728E5A8AAAC42DAD33170D04507A33A85521ABDF1CBA64ECFB850458DBEF0A8AEA71575D060C7DB3970F85A6E1E4C7ABF5AE8CDB0933D71E8C94E04A25619DCEE3D2261AD2EE6BF12FFA06D98A0864D87602733EC86A64521F2B18177B200CBBE117577A615D6C770988C0BAD946E208E24FA074E5AB3143DB5BFCE0FD108E4B82D120A93AD2CAFFFFFFFFFFFFFFFF", 16);
  static final BigInteger G = BigInteger.valueOf(2);
  static final SecureRandom RANDOM = new SecureRandom();
  static String poolId, poolName, region, clientId, clientSecret, user, password, alias;
  static final String userIdForSrp = UUID.randomUUID().toString();
  static final Map<String, String> srp = new HashMap<>();      // state of the pending SRP challenge
  static final Map<String, String> idTokens = new HashMap<>(); // IdToken -> user, and IdentityId -> user

  public static void main(String[] args) throws Exception {
    poolId = args[1];
    region = poolId.substring(0, poolId.indexOf('_'));
    poolName = poolId.substring(poolId.indexOf('_') + 1);
    clientId = args[2];
    clientSecret = args[3].equals("-") ? null : args[3];
    user = args[4];
    password = args[5];
    alias = args.length > 6 ? args[6] : user;
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
    server.createContext("/", CognitoStub::handle);
    server.start();
    System.out.println("listening on " + server.getAddress().getPort());
  }

  static void handle(HttpExchange ex) {
    int status = 200;
    String reply;
    try {
      String target = String.valueOf(ex.getRequestHeaders().getFirst("x-amz-target"));
      String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      synchronized (CognitoStub.class) {
        reply = answer(target.substring(target.indexOf('.') + 1), body);
      }
    } catch (RuntimeException e) {
      status = 400;
      String[] p = e.getMessage().split(": ", 2);
      reply = "{\"__type\":\"" + p[0] + "\",\"message\":\"" + p[1] + "\"}";
    } catch (Exception e) {
      status = 500;
      reply = "{\"__type\":\"InternalErrorException\",\"message\":\"" + e + "\"}";
    }
    try {
      byte[] out = reply.getBytes(StandardCharsets.UTF_8);
      ex.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.1");
      ex.sendResponseHeaders(status, out.length);
      ex.getResponseBody().write(out);
    } catch (Exception ignored) {
    }
    ex.close();
  }

  static String answer(String action, String body) throws Exception {
    switch (action) {
      case "InitiateAuth": {
        checkClient(body, alias);
        String flow = field(body, "AuthFlow");
        if (flow.equals("USER_PASSWORD_AUTH")) {
          if (!password.equals(field(body, "PASSWORD"))) throw new RuntimeException("NotAuthorizedException: Incorrect username or password.");
          return tokens();
        }
        if (!flow.equals("USER_SRP_AUTH")) throw new RuntimeException("InvalidParameterException: Unsupported AuthFlow " + flow);
        BigInteger a = new BigInteger(field(body, "SRP_A"), 16), b = new BigInteger(1, random(128)).mod(N);
        if (a.mod(N).signum() == 0) throw new RuntimeException("InvalidParameterException: SRP_A is invalid.");
        String salt = new BigInteger(1, random(16)).toString(16), secretBlock = Base64.getEncoder().encodeToString(random(64));
        BigInteger bb = k().multiply(verifier(salt)).add(G.modPow(b, N)).mod(N);
        srp.clear();
        srp.put("A", a.toString(16));
        srp.put("b", b.toString(16));
        srp.put("B", bb.toString(16));
        srp.put("salt", salt);
        srp.put("secretBlock", secretBlock);
        return "{\"ChallengeName\":\"PASSWORD_VERIFIER\",\"ChallengeParameters\":{\"SALT\":\"" + salt + "\",\"SECRET_BLOCK\":\"" + secretBlock
            + "\",\"SRP_B\":\"" + bb.toString(16) + "\",\"USERNAME\":\"" + user + "\",\"USER_ID_FOR_SRP\":\"" + userIdForSrp + "\"}}";
      }
      case "RespondToAuthChallenge": {
        checkClient(body, user);
        if (srp.isEmpty() || !field(body, "PASSWORD_CLAIM_SECRET_BLOCK").equals(srp.get("secretBlock")))
          throw new RuntimeException("NotAuthorizedException: No such challenge.");
        BigInteger a = new BigInteger(srp.get("A"), 16), bb = new BigInteger(srp.get("B"), 16), b = new BigInteger(srp.get("b"), 16);
        BigInteger u = new BigInteger(1, sha256(a.toByteArray(), bb.toByteArray()));
        BigInteger s = a.multiply(verifier(srp.get("salt")).modPow(u, N)).modPow(b, N);
        byte[] key = hmac(hmac(u.toByteArray(), s.toByteArray()), "Caldera Derived Key\u0001".getBytes(StandardCharsets.UTF_8));
        byte[] expected = hmac(java.util.Arrays.copyOf(key, 16), bytes(poolName), bytes(userIdForSrp),
            Base64.getDecoder().decode(srp.get("secretBlock")), bytes(field(body, "TIMESTAMP")));
        srp.clear();
        if (!MessageDigest.isEqual(expected, Base64.getDecoder().decode(field(body, "PASSWORD_CLAIM_SIGNATURE"))))
          throw new RuntimeException("NotAuthorizedException: Incorrect username or password.");
        return tokens();
      }
      case "GetId": {
        String token = field(body, "cognito-idp." + region + ".amazonaws.com/" + poolId);
        if (!idTokens.containsKey(token)) throw new RuntimeException("NotAuthorizedException: Invalid login token.");
        String id = region + ":" + UUID.randomUUID();
        idTokens.put(id, token);
        return "{\"IdentityId\":\"" + id + "\"}";
      }
      case "GetCredentialsForIdentity": {
        String id = field(body, "IdentityId"), token = field(body, "cognito-idp." + region + ".amazonaws.com/" + poolId);
        if (!token.equals(idTokens.get(id))) throw new RuntimeException("NotAuthorizedException: Invalid login token.");
        String keyId = "ASIA" + hex(8).toUpperCase(), secret = hex(20), session = Base64.getEncoder().encodeToString(random(48));
        System.out.println("issued " + keyId + " " + secret + " " + session);
        return "{\"Credentials\":{\"AccessKeyId\":\"" + keyId + "\",\"Expiration\":" + (System.currentTimeMillis() / 1000 + 3600)
            + ",\"SecretKey\":\"" + secret + "\",\"SessionToken\":\"" + session + "\"},\"IdentityId\":\"" + id + "\"}";
      }
      default:
        throw new RuntimeException("UnknownOperationException: " + action);
    }
  }

  // the client, the user (or the name it may also go by) and, with a client secret,
  // SECRET_HASH = base64 HMAC-SHA256(secret, USERNAME + clientId)
  static void checkClient(String body, String name) throws Exception {
    if (!clientId.equals(field(body, "ClientId"))) throw new RuntimeException("ResourceNotFoundException: User pool client does not exist.");
    String username = field(body, "USERNAME");
    if (!user.equals(username) && !name.equals(username)) throw new RuntimeException("NotAuthorizedException: Incorrect username or password.");
    if (clientSecret != null) {
      String hash = Base64.getEncoder().encodeToString(hmac(bytes(clientSecret), bytes(username + clientId)));
      if (!hash.equals(field(body, "SECRET_HASH"))) throw new RuntimeException("NotAuthorizedException: Unable to verify secret hash for client " + clientId);
    }
  }

  static String tokens() {
    String id = hex(32);
    idTokens.put(id, user);
    return "{\"AuthenticationResult\":{\"AccessToken\":\"" + hex(32) + "\",\"ExpiresIn\":3600,\"IdToken\":\"" + id
        + "\",\"RefreshToken\":\"" + hex(32) + "\",\"TokenType\":\"Bearer\"},\"ChallengeParameters\":{}}";
  }

  // v = g^x, x = H(salt | H(poolName | userIdForSrp | ":" | password))
  static BigInteger verifier(String saltHex) throws Exception {
    byte[] inner = sha256(bytes(poolName + userIdForSrp + ":" + password));
    return G.modPow(new BigInteger(1, sha256(new BigInteger(saltHex, 16).toByteArray(), inner)), N);
  }

  static BigInteger k() throws Exception {
    return new BigInteger(1, sha256(N.toByteArray(), G.toByteArray()));
  }

  static String field(String json, String name) {
    Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
    if (!m.find()) throw new RuntimeException("InvalidParameterException: Missing " + name);
    return m.group(1);
  }

  static byte[] sha256(byte[]... parts) throws Exception {
    MessageDigest md = MessageDigest.getInstance("SHA-256");
    for (byte[] p : parts) md.update(p);
    return md.digest();
  }

  static byte[] hmac(byte[] key, byte[]... parts) throws Exception {
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(key, "HmacSHA256"));
    for (byte[] p : parts) mac.update(p);
    return mac.doFinal();
  }


  static byte[] bytes(String s) {
    return s.getBytes(StandardCharsets.UTF_8);
  }

  static byte[] random(int n) {
    byte[] b = new byte[n];
    RANDOM.nextBytes(b);
    return b;
  }

  static String hex(int n) {
    return new BigInteger(1, random(n)).toString(16);
  }
}

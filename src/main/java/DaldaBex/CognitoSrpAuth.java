/*
 * Logs a user into an Amazon Cognito user pool and exchanges the resulting ID token for temporary
 * AWS credentials. The constructor copies connection settings into a property bag, checks the user
 * pool id and, when a client secret is set, precomputes a secret hash. getCredentials runs the
 * whole flow: authenticate does either the SRP password-verifier exchange or a plain
 * USER_PASSWORD_AUTH call, parseAuthResult stores the tokens, getIdentityId looks up the identity
 * for the ID token, and a last call fills the credential fields the getters return. The SRP steps
 * hand their intermediate values to each other through the shared properties object, so
 * processSrpChallenge must run before computePasswordAuthKey reads them.
 */
package DaldaBex;

import java.math.BigInteger;

public class CognitoSrpAuth {
    /**
     * Group modulus N and generator g shared by every SRP computation here: the client value A,
     * the multiplier hash and the session secret are all taken modulo N.
     */
    private static final BigInteger srpModulus = new BigInteger("FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA051015728E5A8AAAC42DAD33170D04507A33A85521ABDF1CBA64ECFB850458DBEF0A8AEA71575D060C7DB3970F85A6E1E4C7ABF5AE8CDB0933D71E8C94E04A25619DCEE3D2261AD2EE6BF12FFA06D98A0864D87602733EC86A64521F2B18177B200CBBE117577A615D6C770988C0BAD946E208E24FA074E5AB3143DB5BFCE0FD108E4B82D120A93AD2CAFFFFFFFFFFFFFFFF", 16);
    private static final BigInteger srpGenerator = BigInteger.valueOf(2);
    private final ConnectionProperties properties;
    private final ConnectionSettings connectionSettings;
    /**
     * Filled by parseAuthResult; idToken is the value that getIdentityId and getCredentials
     * present in their Logins map.
     */
    private String accessToken;
    private String expiresIn;
    private String idToken;
    private String refreshToken;
    /**
     * Temporary credential fields; only getCredentials assigns them, so they stay null until it
     * succeeds.
     */
    private String accessKeyId;
    private String secretKey;
    private String sessionToken;
    private String expiration;

    public CognitoSrpAuth(ConnectionSettings settings) throws ODataException {
        this.connectionSettings = settings;
        this.properties = ConnectionPropertiesFactory.create();
        ConnectionUtils.applySettings(this.properties, settings);
        // Settings are copied under fixed keys because every later step reads them back through
        // properties, not through the settings object.
        this.properties.set("AwsUserPoolId", settings.get("AwsUserPoolId"));
        this.properties.set("AwsUserPoolClientAppId", settings.get("AwsUserPoolClientAppId"));
        this.properties.set("AwsUserPoolClientAppSecret", settings.get("AwsUserPoolClientAppSecret"));
        this.properties.set("AwsIdentityPoolId", settings.get("AwsIdentityPoolId"));
        this.properties.set("user", settings.get("user"));
        this.properties.set("password", settings.get("password"));
        // The region is resolved once and decides both endpoint hosts and the provider name; it is
        // taken from AwsCognitoRegion, not from the prefix of the pool id.
        this.properties.set("CognitoResolvedRegion", RegionResolver.resolve(settings.get("AwsCognitoRegion")));
        this.properties.set("authscheme", settings.get("authscheme"));
        String poolId = this.properties.get("AwsUserPoolId");
        // For "us-east-1_00000000" the parts are "us-east-1" and "00000000"; the second part is
        // kept as the region-free id that SRP hashes and signs.
        String[] poolIdParts = StringUtils.split(poolId, true, "_");
        if (poolIdParts.length < 2) {
            throw new ODataException("Connection", "User Pool Id must match the following format region_id, for example us-east-1_00000000");
        } else {
            this.properties.set("UserPoolIdWithoutRegion", poolIdParts[1]);
            // Provider key for the Logins map of the identity calls, built from the resolved
            // region and the full pool id, e.g.
            // cognito-idp.<region>.amazonaws.com/us-east-1_00000000.
            this.properties.set("FormattedUserPoolId", StringUtils.format("cognito-idp.{0}.amazonaws.com/{1}", new String[]{this.properties.get("CognitoResolvedRegion"), poolId}));
            String clientSecret = this.properties.get("AwsUserPoolClientAppSecret");
            if (!StringUtils.isNullOrEmpty(clientSecret)) {
                // HMAC-SHA256 keyed with the client secret over user followed by client id, Base64
                // encoded; it is stored only when a secret exists, which both auth paths check
                // before sending SECRET_HASH.
                this.properties.set("SecretHashBase64Encoded", StringUtils.toBase64(ConnectionUtils.hmac("HmacSHA256", StringUtils.getBytes(clientSecret, "utf-8"), StringUtils.getBytes(this.properties.get("user") + this.properties.get("AwsUserPoolClientAppId"), "utf-8"))));
            }

        }
    }

    public void authenticate() throws ODataException {
        String password = this.properties.get("password");
        String response;
        // Only the exact scheme "AwsCognitoSrp" uses SRP; any other value falls back to sending
        // the password directly.
        if (StringUtils.areEqual(this.properties.get("authscheme"), "AwsCognitoSrp")) {
            response = this.sendPasswordVerifier();
        } else {
            response = this.initiateAuth("USER_PASSWORD_AUTH", password);
        }

        // Passing null means the refresh token is replaced only when the response carries one;
        // otherwise the field keeps its earlier value.
        this.parseAuthResult(null, response);
    }

    public void getCredentials() throws ODataException {
        // The ID token must be stored before the identity calls, since both place it in their
        // Logins map.
        this.authenticate();
        HttpRequest request = this.createRequest("AWSCognitoIdentityService.GetCredentialsForIdentity");
        request.setBody("{\"IdentityId\": \"" + this.getIdentityId() + "\",\"Logins\":{\"" + this.properties.get("FormattedUserPoolId") + "\":\"" + this.idToken + "\"}}");
        String response = (new RequestSender()).send(request);
        try {
            // A malformed response surfaces as an HTTP 500 error carrying the parser message.
            JsonReader reader = this.parseJsonResponse(response);
            reader.setXPath("/json/Credentials/AccessKeyId");
            this.accessKeyId = reader.getText();
            reader.setXPath("/json/Credentials/SecretKey");
            this.secretKey = reader.getText();
            reader.setXPath("/json/Credentials/SessionToken");
            this.sessionToken = reader.getText();
            reader.setXPath("/json/Credentials/Expiration");
            this.expiration = reader.getText();
        } catch (JsonException e) {
            throw HttpErrors.create("500", StringUtils.exceptionMessage(e), new Object[0]);
        }
    }

    private void parseAuthResult(String previousRefreshToken, String response) throws ODataException {
        try {
            JsonReader reader = this.parseJsonResponse(response);
            reader.setXPath("/json/AuthenticationResult/AccessToken");
            this.accessToken = reader.getText();
            reader.setXPath("/json/AuthenticationResult/ExpiresIn");
            this.expiresIn = reader.getText();
            reader.setXPath("/json/AuthenticationResult/IdToken");
            this.idToken = reader.getText();
            // Checked first because a response may omit the refresh token; the previous token is
            // then kept only if non-empty.
            if (reader.hasXPath("/json/AuthenticationResult/RefreshToken")) {
                reader.setXPath("/json/AuthenticationResult/RefreshToken");
                this.refreshToken = reader.getText();
            } else if (!StringUtils.isNullOrEmpty(previousRefreshToken)) {
                this.refreshToken = previousRefreshToken;
            }

        } catch (JsonException e) {
            throw HttpErrors.create("500", StringUtils.exceptionMessage(e), new Object[0]);
        }
    }

    private String initiateAuth(String authFlow, String authValue) throws ODataException {
        JsonBuilder json = new JsonBuilder();
        json.put("/json/AuthFlow", authFlow, JsonValueType.STRING);
        json.put("/json/AuthParameters/USERNAME", this.properties.get("user"), JsonValueType.STRING);
        // authValue is the password for USER_PASSWORD_AUTH and the hex SRP_A for USER_SRP_AUTH;
        // any other flow sends neither parameter.
        if (StringUtils.areEqual(authFlow, "USER_PASSWORD_AUTH")) {
            json.put("/json/AuthParameters/PASSWORD", authValue, JsonValueType.STRING);
        } else if (StringUtils.areEqual(authFlow, "USER_SRP_AUTH")) {
            json.put("/json/AuthParameters/SRP_A", authValue, JsonValueType.STRING);
        }

        // Uses the hash precomputed in the constructor for the configured user name.
        if (!StringUtils.isNullOrEmpty(this.properties.get("AwsUserPoolClientAppSecret"))) {
            json.put("/json/AuthParameters/SECRET_HASH", this.properties.get("SecretHashBase64Encoded"), JsonValueType.STRING);
        }

        json.put("/json/ClientId", this.properties.get("AwsUserPoolClientAppId"), JsonValueType.STRING);
        HttpRequest request = this.createRequest("AWSCognitoIdentityProviderService.InitiateAuth");
        request.setBody(json.toString());
        return (new RequestSender()).send(request);
    }

    private String sendPasswordVerifier() throws ODataException {
        // 128 random bytes read as a positive number (up to 1024 bits), then reduced below N to
        // form the private value a.
        BigInteger privateA = new BigInteger(1, ConnectionUtils.randomBytes(128)).mod(srpModulus);
        BigInteger publicA = srpGenerator.modPow(privateA, srpModulus);
        // publicA is already below N, so this test rejects exactly A equal to zero before anything
        // is sent.
        if (publicA.mod(srpModulus).equals(BigInteger.ZERO)) {
            throw new ODataException("500", "A % N cannot be zero");
        } else {
            String challenge = this.initiateAuth("USER_SRP_AUTH", publicA.toString(16));
            // Stores salt, secret block, B, USER_ID_FOR_SRP and Username into properties; the key
            // derivation and the signature below depend on them.
            this.processSrpChallenge(challenge);
            // The same timestamp string is both signed and sent, so the two must match byte for
            // byte.
            String timestamp = DateConverter.now().formatShifted("EEE MMM d HH:mm:ss 'UTC' yyyy", true);
            String secretBlock = this.properties.get("SecretBlock");
            byte[] authKey = this.computePasswordAuthKey(privateA, publicA);
            // Signature is HMAC-SHA256 with the derived key over region-free pool id,
            // USER_ID_FOR_SRP, the decoded secret block bytes and the timestamp, concatenated in
            // that order.
            byte[] signature = ConnectionUtils.hmac("HmacSHA256", authKey, StringUtils.concat(new byte[][]{StringUtils.getBytes(this.properties.get("UserPoolIdWithoutRegion"), "utf-8"), StringUtils.getBytes(this.properties.get("UserIdForSrp"), "utf-8"), StringUtils.decodeBase64(secretBlock), StringUtils.getBytes(timestamp, "utf-8")}));
            JsonBuilder json = new JsonBuilder();
            json.put("/json/ClientId", this.properties.get("AwsUserPoolClientAppId"), JsonValueType.STRING);
            json.put("/json/ChallengeName", "PASSWORD_VERIFIER", JsonValueType.STRING);
            json.put("/json/ChallengeResponses/PASSWORD_CLAIM_SECRET_BLOCK", secretBlock, JsonValueType.STRING);
            json.put("/json/ChallengeResponses/PASSWORD_CLAIM_SIGNATURE", StringUtils.toBase64(signature), JsonValueType.STRING);
            json.put("/json/ChallengeResponses/TIMESTAMP", timestamp, JsonValueType.STRING);
            json.put("/json/ChallengeResponses/USERNAME", this.properties.get("Username"), JsonValueType.STRING);
            if (!StringUtils.isNullOrEmpty(this.properties.get("SecretHashBase64Encoded"))) {
                // Recomputed here over the Username returned by the challenge rather than the
                // configured user, since the reply to the challenge uses that name.
                json.put("/json/ChallengeResponses/SECRET_HASH", StringUtils.toBase64(ConnectionUtils.hmac("HmacSHA256", StringUtils.getBytes(this.properties.get("AwsUserPoolClientAppSecret"), "utf-8"), StringUtils.getBytes(this.properties.get("Username") + this.properties.get("AwsUserPoolClientAppId"), "utf-8"))), JsonValueType.STRING);
            }

            HttpRequest request = this.createRequest("AWSCognitoIdentityProviderService.RespondToAuthChallenge");
            request.setBody(json.toString());
            return (new RequestSender()).send(request);
        }
    }

    private void processSrpChallenge(String response) throws ODataException {
        try {
            JsonReader reader = this.parseJsonResponse(response);
            reader.setXPath("/json/ChallengeParameters/SALT");
            this.properties.set("SaltHex", reader.getText());
            reader.setXPath("/json/ChallengeParameters/SECRET_BLOCK");
            this.properties.set("SecretBlock", reader.getText());
            reader.setXPath("/json/ChallengeParameters/SRP_B");
            this.properties.set("SRP_B", reader.getText());
            // B divisible by N is rejected before the remaining parameters are read, so
            // UserIdForSrp and Username stay unset on that failure.
            if ((new BigInteger(this.properties.get("SRP_B"), 16)).mod(srpModulus).equals(BigInteger.ZERO)) {
                throw new ODataException("500", "SRP error, B % N cannot be zero");
            } else {
                reader.setXPath("/json/ChallengeParameters/USER_ID_FOR_SRP");
                this.properties.set("UserIdForSrp", reader.getText());
                reader.setXPath("/json/ChallengeParameters/USERNAME");
                this.properties.set("Username", reader.getText());
            }
        } catch (JsonException e) {
            throw HttpErrors.create("500", StringUtils.exceptionMessage(e), new Object[0]);
        }
    }

    private String getIdentityId() throws ODataException {
        try {
            HttpRequest request = this.createRequest("AWSCognitoIdentityService.GetId");
            // Exchanges the ID token for an identity id in AwsIdentityPoolId; getCredentials needs
            // this id before it can ask for credentials.
            request.setBody("{\"IdentityPoolId\": \"" + this.properties.get("AwsIdentityPoolId") + "\",\"Logins\":{\"" + this.properties.get("FormattedUserPoolId") + "\":\"" + this.idToken + "\"}}");
            JsonReader reader = this.parseJsonResponse((new RequestSender()).send(request));
            reader.setXPath("/json/IdentityId");
            return reader.getText();
        } catch (Exception e) {
            throw HttpErrors.create("500", StringUtils.exceptionMessage(e), new Object[0]);
        }
    }

    // Derives the password authentication key (HKDF of the SRP session secret) from the server's challenge values and the password.
    private byte[] computePasswordAuthKey(BigInteger privateA, BigInteger publicA) throws ODataException {
        BigInteger publicB = new BigInteger(this.properties.get("SRP_B"), 16);
        // u is SHA-256 over A then B; toByteArray yields the signed big-endian form, so a value
        // whose top bit is set gains a leading zero byte in the hash input.
        byte[] abHash = ConnectionUtils.digest("SHA256", StringUtils.concat(new byte[][]{publicA.toByteArray(), publicB.toByteArray()}));
        BigInteger u = new BigInteger(1, abHash);
        if (u.equals(BigInteger.ZERO)) {
            throw new ODataException("500", "Hash of A and B cannot be zero");
        } else {
            // Inner hash over region-free pool id, USER_ID_FOR_SRP, a colon and the password, with
            // no separator between the first two.
            byte[] identityHash = ConnectionUtils.digest("SHA256", StringUtils.getBytes(this.properties.get("UserPoolIdWithoutRegion") + this.properties.get("UserIdForSrp") + ":" + this.properties.get("password"), "utf-8"));
            BigInteger salt = new BigInteger(this.properties.get("SaltHex"), 16);
            // x is SHA-256 over the salt bytes followed by that inner hash, read as a positive
            // number.
            byte[] saltedHash = ConnectionUtils.digest("SHA256", StringUtils.concat(new byte[][]{salt.toByteArray(), identityHash}));
            BigInteger x = new BigInteger(1, saltedHash);
            // Multiplier k is SHA-256 over N then g.
            byte[] multiplierHash = ConnectionUtils.digest("SHA256", StringUtils.concat(new byte[][]{srpModulus.toByteArray(), srpGenerator.toByteArray()}));
            // Session secret S = (B - k * g^x)^(a + u * x) mod N; modPow returns a non-negative
            // result even when B - k * g^x is negative.
            BigInteger sessionSecret = publicB.subtract((new BigInteger(1, multiplierHash)).multiply(srpGenerator.modPow(x, srpModulus))).modPow(privateA.add(u.multiply(x)), srpModulus).mod(srpModulus);
            // u acts as the HMAC key for the extract step and S as the input material.
            return this.hkdf(u.toByteArray(), sessionSecret.toByteArray());
        }
    }

    // HKDF-style extract and expand producing a 16-byte key.
    private byte[] hkdf(byte[] key, byte[] material) throws ODataException {
        byte[] derived = new byte[16];
        int offset = 0;
        byte counter = 1;
        // Extract step: the pseudorandom key is HMAC-SHA256 keyed with the given key over the
        // material.
        byte[] prk = ConnectionUtils.hmac("HmacSHA256", key, material);
        byte[] block = new byte[0];

        while(true) {
            while(offset < derived.length) {
                // Each expand block is HMAC over the previous block, the info text "Caldera
                // Derived Key" and a one-byte counter; the first block uses an empty previous
                // block and counter 1.
                block = ConnectionUtils.hmac("HmacSHA256", prk, StringUtils.concat(new byte[][]{block, StringUtils.getBytes("Caldera Derived Key", "utf-8"), {counter}}));

                // HMAC-SHA256 yields 32 bytes, so the first block alone fills all 16 output bytes
                // and the counter moves from 1 to 2 only once.
                for(int i = 0; i < block.length && offset < derived.length; ++offset) {
                    derived[offset] = block[i];
                    ++i;
                }

                ++counter;
            }

            return derived;
        }
    }

    private JsonReader parseJsonResponse(String response) {
        JsonReader reader = new JsonReader();
        // A DOM is built so the reader can jump between several XPath locations of one response.
        reader.setBuildDom(true);
        reader.config("StringProcessingOptions=3");
        reader.setInput(response);
        reader.parse();
        return reader;
    }

    private HttpRequest createRequest(String target) throws ODataException {
        HttpConnection connection = new HttpConnection(this.properties, this.connectionSettings.getContext());
        connection.setContentType("application/x-amz-json-1.1");
        // The two identity-pool calls go to the cognito-identity host with the authorization
        // cleared; every other target goes to cognito-idp.
        if (!StringUtils.areEqual(target, "AWSCognitoIdentityService.GetId") && !StringUtils.areEqual(target, "AWSCognitoIdentityService.GetCredentialsForIdentity")) {
            connection.setUrl(StringUtils.format("https://cognito-idp.{0}.amazonaws.com/", new String[]{this.properties.get("CognitoResolvedRegion")}));
        } else {
            connection.setAuthorization(null);
            connection.setUrl(StringUtils.format("https://cognito-identity.{0}.amazonaws.com/", new String[]{this.properties.get("CognitoResolvedRegion")}));
        }

        if (!StringUtils.isNullOrEmpty(target)) {
            // The target header selects which service operation the JSON body is for.
            connection.addHeader("x-amz-target", target);
        }

        return new HttpRequest(connection);
    }

    /**
     * Null until getCredentials has succeeded; the same holds for the other credential getters.
     */
    public String getAccessKeyId() {
        return this.accessKeyId;
    }

    public String getSecretKey() {
        return this.secretKey;
    }

    public String getSessionToken() {
        return this.sessionToken;
    }

    public String getExpiration() {
        return this.expiration;
    }
}

/*
 * HTTP component that sends a stored security token, under an authorization scheme, to an endpoint
 * path appended to the application URN, and returns the first cookie of the response as a string.
 * Its settings are read and written through config options, and getting or setting the
 * SPOnlineCookie option sends the request. Every fetch appends the request and the response to
 * text logs, exposed read-only as RawRequest and RawResponse. The cookie and header callbacks it
 * overrides do nothing.
 */
package DaldaBex;

import java.util.Vector;

/**
 * Fetches the SharePoint Online cookie from the IDCRL endpoint and exposes the related settings as
 * configuration options.
 */
public class IdcrlSession extends HttpComponent implements HttpEventSink {

    private int maxRetries = 5;
    private String appUrn = "";
    private String serviceName = "";
    private String appVersion = "";
    private String appSecret = "";
    private String userHint = "";
    private String clientId = "";
    private String clientLocale = "";
    private String clientAgent = "";
    private int retryCount;
    private Vector cookies;
    private StringList audiences = new StringList();
    private String userName = "";
    private String password = "";
    private String tenantId = "";
    private String userRealm = "";
    private String lastError = "";
    private String securityToken = "";

    private XmlReader session;
    private ComponentContext context;
    private boolean decryptAssertion;
    private String ssoDomain;
    /**
     * These logs grow with each fetch; nothing in this class clears them.
     */
    private StringBuffer rawRequest = new StringBuffer();
    private StringBuffer rawResponse = new StringBuffer();
    private String claimNameUri = "http://schemas.xmlsoap.org/ws/2005/05/identity/claims/name";
    private String assertionXPath = "/Assertion";
    private String encryptedAssertionXPath = "/EncryptedAssertion";
    private String idcrlType = "";
    private String idcrlEndPoint = "";
    private String idcrlRootDomain = "";
    private String idcrlPolicy = "";

    public IdcrlSession(Object owner, Object config) {
        super(owner, config);

        this.session = new XmlReader(this, config);
        this.session.setReady(true);
        // The owner must be a ComponentContext, or this cast throws ClassCastException.
        this.context = (ComponentContext) owner;
        this.cookies = new Vector<>();
        this.retryCount = 0;

        this.setInitialized(true);
    }

    public String getAppUrn() {
        return this.appUrn;
    }

    public void setAppUrn(String value) {
        this.appUrn = value;
    }

    public String getUserRealm() {
        return this.userRealm;
    }

    public void setUserRealm(String value) {
        this.userRealm = value;
    }

    /**
     * Sets of RawRequest, RawResponse and the IDCRL_ options are ignored and return an empty
     * string, while a set of an audience option falls through to the base class like any unknown
     * name.
     */
    @Override
    protected String config(ConfigOption option) throws CryptoException {
        String varReturn = "";

        if (option.matches("DecryptAssertion")) {
            if (option.isGet()) {
                // The concatenation turns the flag into "true" or "false".
                varReturn = "" + this.decryptAssertion;
            } else {
                this.decryptAssertion = option.getBoolean();
            }

        } else if (option.matches("RawRequest")) {
            if (option.isGet()) {
                varReturn = this.rawRequest.toString();
            }

        } else if (option.matches("RawResponse")) {
            if (option.isGet()) {
                varReturn = this.rawResponse.toString();
            }

        } else if (option.matches("UserRealm")) {
            if (option.isGet()) {
                varReturn = "" + this.getUserRealm();
            } else {
                this.setUserRealm(option.getValue());
            }

        } else if (option.matches("SSODomain")) {
            if (option.isGet()) {
                // Gives null until SSODomain has been set, since the field has no initial value.
                varReturn = this.ssoDomain;
            } else {
                this.ssoDomain = option.getValue();
            }

        } else if (option.matches("IDCRL_Type")) {
            if (option.isGet()) {
                varReturn = "" + this.idcrlType;
            }

        } else if (option.matches("IDCRL_EndPoint")) {
            if (option.isGet()) {
                varReturn = "" + this.idcrlEndPoint;
            }

        } else if (option.matches("IDCRL_RootDomain")) {
            if (option.isGet()) {
                varReturn = "" + this.idcrlRootDomain;
            }

        } else if (option.matches("IDCRL_Policy")) {
            if (option.isGet()) {
                varReturn = "" + this.idcrlPolicy;
            }

        } else if (option.matches("SPOnlineCookie")) {
            // Runs on get and set alike and returns the cookie found.
            varReturn = this.fetchSpOnlineCookie();

        } else if (option.matches("AssertionXPath")) {
            if (option.isGet()) {
                varReturn = this.assertionXPath;
            } else {
                this.assertionXPath = option.getValue();
            }

        } else if (option.matches("EncryptedAssertionXPath")) {
            if (option.isGet()) {
                varReturn = this.encryptedAssertionXPath;
            } else {
                this.encryptedAssertionXPath = option.getValue();
            }

        } else if (option.matches("AssertionAudienceCount")
                && option.isGet()) {
            varReturn = this.audiences.count() + "";

        } else if (option.matches("AssertionAudienceValue")
                && option.isGet()) {
            varReturn = this.audiences.get(option.getIndex());

        } else {
            varReturn = super.config(option);
        }

        return varReturn;
    }

    public String getSecurityToken() {
        return this.securityToken;
    }

    public void setSecurityToken(String value) {
        this.securityToken = value;
    }

    /**
     * The app URN is required; an empty one raises CryptoException 602 before anything is sent.
     */
    private String fetchSpOnlineCookie() {
        String varReturn = "";
        String varAppUrn = this.getAppUrn();

        if (ByteUtils.isEmpty(varAppUrn)) {
            throw new CryptoException(602, "Application URN must be set.");
        }

        String varEndPoint = this.idcrlEndPoint;

        // An empty endpoint falls back to the default path, which starts with a slash because the
        // URL is the URN and the path joined with nothing between them.
        if (ByteUtils.isEmpty(varEndPoint)) {
            varEndPoint = "/_vti_bin/idcrl.svc/";
        }

        String varSecurityToken = this.getSecurityToken();

        // Keep only the content of a wrapping BinarySecurityToken element.
        if (varSecurityToken.startsWith("<wsse:BinarySecurityToken")) {
            // Keeps the text between the first '>' and the last "</"; for example
            // <wsse:BinarySecurityToken Id="t">abc</wsse:BinarySecurityToken> gives abc.
            varSecurityToken = varSecurityToken.substring(varSecurityToken.indexOf('>') + 1, varSecurityToken.lastIndexOf("</"));
        }

        setPostData(postData);
        setRequestMode(1);
        setCharset("utf-8");

        String varType = this.idcrlType;

        // With no type set, a default scheme name is used; the header value is the scheme, a
        // space, then the token.
        if (ByteUtils.isEmpty(varType)) {
            varType = "BPOSIDCRL";
        }

        setAuthorization(varType + " " + varSecurityToken);
        // Clears any extra headers left from earlier use of the component.
        setOtherHeaders("");

        try {
            sendRequest(varAppUrn + varEndPoint);

            // Only the first cookie is returned; with none the result stays an empty string.
            if (getCookieCount() > 0) {
                varReturn = getCookie(0).toString();
            }

        } finally {
            // Runs in finally so a failed request is still logged.
            this.appendRawRequest();
            this.appendRawResponse();
        }

        return varReturn;
    }

    private void appendRawRequest() {
        if (this.rawRequest == null) {
            this.rawRequest = new StringBuffer();
        }

        // The request entry holds the body first, from requestBody or, when that is null,
        // postData, then the request headers, then a separator line.
        byte[] varRequest = (requestBody == null)
                ? postData : requestBody;

        this.rawRequest.append(ByteUtils.toText(varRequest));
        this.rawRequest.append(ByteUtils.toText(requestHeaders.toBytes()));
        this.rawRequest.append("\r\n====================\r\n");
    }

    private void appendRawResponse() {
        if (this.rawResponse == null) {
            this.rawResponse = new StringBuffer();
        }

        // Each response entry is the status line, headers and body, each followed by CRLF, then
        // the separator line.
        this.rawResponse.append(getStatusLine());
        this.rawResponse.append("\r\n");
        this.rawResponse.append(this.getResponseHeaders());
        this.rawResponse.append("\r\n");
        this.rawResponse.append(ByteUtils.toText(this.getResponseBody()));
        this.rawResponse.append("\r\n====================\r\n");
    }

    // The following overrides are intentionally empty.
    @Override
    public void removeCookie(String name) {
    }

    @Override
    public void removeCookiesByPath(String path) {
    }

    @Override
    public void removeCookies(String domain, String path, String keyPattern, boolean isSecured) {
    }

    @Override
    public void removePath(String path) {
    }

    @Override
    public void setUrlTags(String urlPattern, String[] tags) {
    }

    @Override
    public void setCookieDomain(String value) {
    }

    @Override
    public void setCookiePath(String value) {
    }

    @Override
    public void setCookieName(String value) {
    }

    @Override
    public void onHeader(String name, String value) {
    }

    @Override
    public void addCookies(String domain, String path, String keyPattern, boolean isSecured) {
    }

    @Override
    public void addCookie(String name, String value) {
    }

    public void submitCredentials(String value) {
        // Moves the inner session reader to the given path.
        this.session.selectPath(value);
    }

    /**
     * Always raises CryptoException with code -1; setAppSecret, setUserHint and setClientId below
     * do the same.
     */
    public void setAppVersion(String value) {
        throw new CryptoException(-1, "not supported.");
    }

    public void setAppSecret(String value) {
        throw new CryptoException(-1, "not supported.");
    }

    public void setUserHint(String value) {
        throw new CryptoException(-1, "not supported.");
    }

    public void setClientId(String value) {
        throw new CryptoException(-1, "not supported.");
    }
}

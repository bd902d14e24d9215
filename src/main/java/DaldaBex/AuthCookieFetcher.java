/*
 * Gets a SharePoint Online sign-in cookie in two steps. A WS-Trust SOAP request carrying the
 * user's credentials is posted to the security token service, and the binary security token in the
 * reply is handed to an IdcrlSession, which returns the cookie. The token's expiry is stored
 * beside the cookie as minutes since the epoch. Results go into the two public fields, and
 * failures surface as exceptions built by SharePointErrors.
 */
package DaldaBex;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Signs in to SharePoint Online: the STS (setting STSURL) gives a security token for User and Password, and the
 * site's idcrl.svc gives the SPOIDCRL cookie for it. The cookie is valid while the token is.
 */
public class AuthCookieFetcher {
  /**
   * Stays at its previous value (null on a new instance) until a fetch succeeds.
   */
  public String cookie;
  // minutes since the epoch
  public String expires;

  public void fetch(RequestContext context, ConnectionProperties properties) throws ODataException {
    String site = context.get("URL"), sts = context.get("STSURL");
    // An empty or missing STSURL falls back to the public Microsoft Online token service.
    if (StringUtils.isNullOrEmpty(sts)) sts = "https://login.microsoftonline.com/rst2.srf";
    if (StringUtils.isNullOrEmpty(site)) throw SharePointErrors.create("SharePoint Exception", "The URL of the SharePoint site must be set.");
    URI u = URI.create(site);
    // Only the scheme and authority are kept, so the token is requested for the whole host and not
    // for the site path.
    String root = u.getScheme() + "://" + u.getRawAuthority();
    // Every value that comes from settings is XML-escaped, so a password that contains < or &
    // cannot break the envelope.
    String rst = "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:a=\"http://www.w3.org/2005/08/addressing\""
        + " xmlns:o=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\"><s:Header>"
        + "<a:Action s:mustUnderstand=\"1\">http://schemas.xmlsoap.org/ws/2005/02/trust/RST/Issue</a:Action><a:To s:mustUnderstand=\"1\">" + XmlWriter.escape(sts)
        + "</a:To><o:Security s:mustUnderstand=\"1\"><o:UsernameToken><o:Username>" + XmlWriter.escape(context.get("User")) + "</o:Username><o:Password>"
        + XmlWriter.escape(context.get("Password")) + "</o:Password></o:UsernameToken></o:Security></s:Header><s:Body>"
        + "<t:RequestSecurityToken xmlns:t=\"http://schemas.xmlsoap.org/ws/2005/02/trust\"><wsp:AppliesTo xmlns:wsp=\"http://schemas.xmlsoap.org/ws/2004/09/policy\">"
        + "<a:EndpointReference><a:Address>" + XmlWriter.escape(root) + "</a:Address></a:EndpointReference></wsp:AppliesTo>"
        + "<t:KeyType>http://schemas.xmlsoap.org/ws/2005/05/identity/NoProofKey</t:KeyType><t:RequestType>http://schemas.xmlsoap.org/ws/2005/02/trust/Issue</t:RequestType>"
        + "</t:RequestSecurityToken></s:Body></s:Envelope>";
    HttpTransport t = new HttpTransport();
    byte[] body = rst.getBytes(StandardCharsets.UTF_8);
    try {
      // Only a CryptoException from the transport is turned into a sign-in error; any other
      // exception passes through unchanged.
      t.send(2, sts, "Content-Type: application/soap+xml; charset=utf-8\r\n", body, 0, body.length, null, null, 0);
    } catch (CryptoException e) {
      throw SharePointErrors.create("SharePoint Exception", "Sign-in to {0} failed: {1}", sts, e.getMessage());
    }
    String response = new String(t.responseBody, StandardCharsets.UTF_8);
    // The namespace prefix is optional, so the match works for any prefix or none; group 2 is the
    // element text.
    Matcher token = Pattern.compile("<(\\w+:)?BinarySecurityToken[^>]*>([^<]+)<").matcher(response);
    Matcher until = Pattern.compile("<(\\w+:)?Expires>([^<]+)<").matcher(response);
    // The token and its expiry must both be present. Otherwise the message is taken from the first
    // fault Text element, or from the HTTP status line when there is none.
    if (!token.find() || !until.find()) {
      Matcher reason = Pattern.compile("<(\\w+:)?Text[^>]*>([^<]*)<").matcher(response);
      throw SharePointErrors.create("SharePoint Exception", "Sign-in to {0} failed: {1}", sts, reason.find() ? reason.group(2) : t.statusLine);
    }
    IdcrlSession session = new IdcrlSession(null, null);
    session.setAppUrn(root);
    // The regex captures raw XML text, so the escaped ampersand is restored before the token is
    // used; no other entities are decoded.
    session.setSecurityToken(token.group(2).replace("&amp;", "&"));
    try {
      cookie = session.config("SPOnlineCookie");
    } catch (CryptoException e) {
      throw SharePointErrors.create("SharePoint Exception", "The SharePoint cookie could not be fetched: {0}", e.getMessage());
    }
    // Example: an instant 3,600,000 ms after the epoch gives "60". Text that is not an ISO instant
    // makes Instant.parse throw DateTimeParseException, which is not wrapped.
    expires = "" + Instant.parse(until.group(2)).toEpochMilli() / 60000L;
  }
}

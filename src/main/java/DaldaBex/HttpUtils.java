/*
 * Holds the parameter description markup for HTTP operations and the helpers around one request:
 * validateSettings checks the settings, getConnectionProperties and createConnection build the
 * connection from them, applyNoThrow rewrites the followredirects value, and addCookies and
 * addHeaders copy response cookies and headers into the settings under cookie: and header: keys.
 * The description strings are static and built once when the class loads; the helpers keep no
 * state of their own and act only on the Settings and ConnectionProperties passed in.
 */
package DaldaBex;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class HttpUtils {
	/**
	 * Output descriptions appended to inputAll; the cookie:* and header:* entries correspond to
	 * the keys addCookies and addHeaders write, and allcookies to the string addCookies builds.
	 */
	public static String outputParams =
			"<output name=statuscode     desc='The HTTP status code returned from the request.' />" +
			"<output name=content        desc='The content of the HTTP response.' />" +
			"<output name=cookie:*       desc='The cookies returned with the response.' />" +
			"<output name=allcookies     desc='All of the cookies from the response, returned as a single string.' />" +
			"<output name=header:*       desc='The headers returned with the response.' />";
	
	/**
	 * Not part of inputAll, and neither are inputOAuth and inputParams, so they appear only where
	 * referenced directly.
	 */
	public static String inputAuth =
			"<input name=user            desc='The username to authenticate with if the authscheme parameter is set to something other than None.' />" + 
			"<input name=password        desc='The password to authenticate with if the authscheme parameter is set to something other than None.' />" + 
			"<input name=authscheme      desc='The authorization mechanism to use. Only relevant if user and password are provided. Valid values are BASIC, DIGEST, and NTLM. Default is BASIC.' />";
	
	public static String inputOAuth =
			"<input name='version' desc='The OAuth version. Use OAuth to authorize the request. Default is Disabled. Valid values are Disabled,1.0,and 2.0. Default is Disabled' />" +
			"<input name='token' desc='The request token for OAuth.'/>" +
			"<input name='token_secret' desc='The request token secret. OAuth 1.0 only.'/>" +
			"<input name='sign_method' desc='The signature method used to calculate the signature for OAuth 1.0. Valid values are MAC-SHA1 and PLAINTEXT. Default is HMAC-SHA1' />" +
			"<input name='client_id' desc='The client Id. OAuth 1.0 only.'/>" +
			"<input name='client_secret' desc='The client secret. OAuth 1.0 only.'/>";

	public static String inputParams =
			"<input name=paramname#  desc='The name for each parameter to pass with the request.'/>" +
			"<input name=paramvalue# desc='The value for each parameter to pass with the request.'/>";
		
	/**
	 * Built from three ConfigSection.describe results, the fixed inputs and outputParams. Static
	 * fields initialize in textual order, so outputParams must stay declared above this field; if
	 * it were moved below, it would still be null here and the text "null" would be concatenated
	 * instead.
	 */
	public static String inputAll =
			ConfigSection.describe("http") + 
			ConfigSection.describe("http", "header") + 
			ConfigSection.describe("http", "cookie") +			
			"<ns prefix='ssl' name='http://www.rssbus.com/ns?ssl/' />" +
			"<input name='timeout'           desc='The timeout, in seconds, for the operation to complete. Zero (0) means no timeout. Default is 60' />" +
			"<input name='proxy_server'      desc='The IP address or host name of the proxy server used for the request. Source is proxy_server' />" +
			"<input name='proxy_auto'        desc='Whether or not the proxy should be detected from Windows system settings. This takes precedence over other proxy settings and is not available in Java. Source is proxy_auto. Valid values are TRUE and FALSE. Default is FALSE' />" +
			"<input name='proxy_port'        desc='The port number of the proxy server. Source is proxy_port' />" +
			"<input name='proxy_user'        desc='The user Id used to authenticate with the proxy server. Source is proxy_user' />" +
			"<input name='proxy_password'    desc='The password used to authenticate with the proxy server. Source is proxy_password' />" +
			"<input name='proxy_authscheme'  desc='The authentication scheme of the proxy server. Valid values are BASIC,DIGEST,PROPRIETARY,NONE,NTLM, and NEGOTIATE. Default is BASIC' />" +
			"<input name='proxy_authtoken'   desc='The proxy authentication token.' />" +
			"<input name='proxy_ssltype'     desc='The SSL type of the proxy server. Valid value are AUTO, ALWAYS, NEVER, and TUNNEL. Default is AUTO' />" +
			"<input name='firewall_server'   desc='The IP address or host name of the firewall. Source is firewall_host' />" +
			"<input name='firewall_port'     desc='The port number of the firewall. Source is firewall_port' />" +
			"<input name='firewall_user'     desc='The user Id used to authenticate with the firewall. Source is firewall_user' />" +
			"<input name='firewall_password' desc='The password used to authenticate with the firewall. Source is firewall_password' />" +
			"<input name='firewall_type'     desc='The type of the firewall. Source is firewall_type. Valid values are NONE,TUNNEL,SOCKS4,and SOCKS5. Default is NONE' />" +

			"<input name='kerberoskdc'       desc='The KDC setting of Kerberos, available when authscheme is Negotiate. '/>" +
			"<input name='kerberosrealm'     desc='The Realm setting of Kerberos, available when authscheme is Negotiate. '/>" +
			"<input name=internalconfig#     desc='Sets an internal configuration setting.'/>" +
			"<input name='charset'           desc='The charset of the exchanged/transferred data. Default is UTF-8' />" +
			"<input name=httpversion      desc='Version of the HTTP protocol to use. Valid values are 1.0 and 1.1. Default is 1.1' />" +
			"<input name=cookie:*         desc='Any cookies to add to the request.' />" +
			"<input name=followredirects  desc='Whether or not to follow HTTP redirects. Valid values are TRUE and FALSE. Default is TRUE.' />" +
			"<input name=sslcert             desc='The SSL certificate to be accepted from the server. Any other certificate will be rejected. This can take the form of a full PEM certificate, the path to a file containing the certificate, the public key, the MD5 thumbprint, or the SHA-1 thumbprint. If not specified any valid certificate will be accepted. Default is TRUSTED' />" +

			"<input name='sslclientcert'     desc='The name of the certificate store for the client certificate.' />" +
			"<input name='sslclientcerttype' desc='The store type of the client certificate. Valid values are USER,MACHINE,PFXFILE,PFXBLOB,JKSFILE,JKSBLOB,PEMKEY_FILE,PEMKEY_BLOB,PUBLIC_KEY_FILE,PUBLIC_KEY_BLOB,SSHPUBLIC_KEY_BLOB,P7BFILE,P7BBLOB,SSHPUBLIC_KEY_FILE,PPKFILE,PPKBLOB,XMLFILE,and XMLBLOB' />" +
			"<input name='sslclientcertpassword' desc='The password of the client certificate.' />" +
			"<input name='sslclientcertsubject' desc='The subject of the client certificate. Using an asterisk will find the first certificate in the store.' />" +

			"<input name='logfile'           desc='The file where exchanged/transferred data is logged.'/>" +
			"<input name='verbosity'         desc='The detail level to use when logging the exchanged/transferred data to the file specified by the logfile input.'/>" +
			"<output name=ssl:issuer          desc='The issuer of the SSL certificate.' />" +
			"<output name=ssl:subject         desc='The subject of the SSL certificate.' />" +
			HttpUtils.outputParams;
	
	/**
	 * Checks settings in a fixed order and throws a ValidationException at the first failure: url
	 * must be present and non-empty, and each optional setting that has a non-empty value must
	 * match one of its allowed words, ignoring case. Absent or empty optional settings pass
	 * unchecked.
	 */
	public static void validateSettings(Settings s) throws ODataException {
		if(StringUtils.isNullOrEmpty(s.get("url")))
			throw new ValidationException("URL is required");
		
		// For example proxy_ssltype "tunnel" passes, while "SSL" throws.
		if((!StringUtils.isNullOrEmpty(s.get("proxy_ssltype"))) && (!StringUtils.equalsIgnoreCase(s.get("proxy_ssltype"),"AUTO"))&&
				(!StringUtils.equalsIgnoreCase(s.get("proxy_ssltype"),"ALWAYS"))&&(!StringUtils.equalsIgnoreCase(s.get("proxy_ssltype"),"NEVER"))&&
				(!StringUtils.equalsIgnoreCase(s.get("proxy_ssltype"),"TUNNEL")))
			throw new ValidationException("ProxySSLType should be set to one of these values: AUTO, ALWAYS, NEVER, TUNNEL");
		
		if((!StringUtils.isNullOrEmpty(s.get("proxy_authscheme")))&&(!StringUtils.equalsIgnoreCase(s.get("proxy_authscheme"),"BASIC"))&&
				(!StringUtils.equalsIgnoreCase(s.get("proxy_authscheme"),"DIGEST"))&&(!StringUtils.equalsIgnoreCase(s.get("proxy_authscheme"),"PROPRIETARY"))&&
				(!StringUtils.equalsIgnoreCase(s.get("proxy_authscheme"),"NONE"))&&(!StringUtils.equalsIgnoreCase(s.get("proxy_authscheme"),"NTLM"))&&
				(!StringUtils.equalsIgnoreCase(s.get("proxy_authscheme"),"NEGOTIATE")))
			throw new ValidationException("ProxyAuthScheme should be set to one of these values: BASIC, DIGEST, PROPRIETARY, NONE, NTLM, NEGOTIATE");
		
		if((!StringUtils.isNullOrEmpty(s.get("proxy_auto")))&&(!StringUtils.equalsIgnoreCase(s.get("proxy_auto"),"TRUE"))&&(!StringUtils.equalsIgnoreCase(s.get("proxy_auto"),"FALSE")))
			throw new ValidationException("ProxyAuto should be set to one of these values: TRUE,FALSE");
			
		if((!StringUtils.isNullOrEmpty(s.get("firewall_type")))&&(!StringUtils.equalsIgnoreCase(s.get("firewall_type"),"NONE"))&&(!StringUtils.equalsIgnoreCase(s.get("firewall_type"),"TUNNEL"))&&
				(!StringUtils.equalsIgnoreCase(s.get("firewall_type"),"SOCKS4"))&&(!StringUtils.equalsIgnoreCase(s.get("firewall_type"),"SOCKS5")))
			throw new ValidationException("FirewallType should be set to one of these values: NONE, TUNNEL, SOCKS4, SOCKS5");
			
		if((!StringUtils.isNullOrEmpty(s.get("httpversion")))&&(!StringUtils.equalsIgnoreCase(s.get("httpversion"),"1.0"))&&(!StringUtils.equalsIgnoreCase(s.get("httpversion"),"1.1")))
			throw new ValidationException("HttpVersion should be set to one of these values: 1.0, 1.1");

		// Besides TRUE and FALSE this also accepts NOTHROW, which applyNoThrow maps to false on
		// the connection properties.
		if((!StringUtils.isNullOrEmpty(s.get("followredirects")))&&(!StringUtils.equalsIgnoreCase(s.get("followredirects"),"TRUE"))
				&&(!StringUtils.equalsIgnoreCase(s.get("followredirects"),"FALSE"))&&(!StringUtils.equalsIgnoreCase(s.get("followredirects"),"NOTHROW")))
			throw new ValidationException("FollowRedirects should be set to one of these values: TRUE,FALSE,NOTHROW");
			
		if((!StringUtils.isNullOrEmpty(s.get("sslclientcerttype")))&&(!StringUtils.equalsIgnoreCase(s.get("sslclientcerttype"),"USER"))&&
				(!StringUtils.equalsIgnoreCase(s.get("sslclientcerttype"),"MACHINE"))&&(!StringUtils.equalsIgnoreCase(s.get("sslclientcerttype"),"PFXFILE"))&&
				(!StringUtils.equalsIgnoreCase(s.get("sslclientcerttype"),"PFXBLOB"))&&(!StringUtils.equalsIgnoreCase(s.get("sslclientcerttype"),"JKSFILE"))&&
				(!StringUtils.equalsIgnoreCase(s.get("sslclientcerttype"),"JKSBLOB"))&&(!StringUtils.equalsIgnoreCase(s.get("sslclientcerttype"),"PEMKEY_FILE"))&&
				(!StringUtils.equalsIgnoreCase(s.get("sslclientcerttype"),"PEMKEY_BLOB"))&&(!StringUtils.equalsIgnoreCase(s.get("sslclientcerttype"),"PUBLIC_KEY_FILE"))&&
				(!StringUtils.equalsIgnoreCase(s.get("sslclientcerttype"),"PUBLIC_KEY_BLOB"))&&(!StringUtils.equalsIgnoreCase(s.get("sslclientcerttype"),"SSHPUBLIC_KEY_BLOB"))&&
				(!StringUtils.equalsIgnoreCase(s.get("sslclientcerttype"),"P7BFILE"))&&(!StringUtils.equalsIgnoreCase(s.get("sslclientcerttype"),"P7BBLOB"))&&
				(!StringUtils.equalsIgnoreCase(s.get("sslclientcerttype"),"SSHPUBLIC_KEY_FILE"))&&(!StringUtils.equalsIgnoreCase(s.get("sslclientcerttype"),"PPKFILE"))&&
				(!StringUtils.equalsIgnoreCase(s.get("sslclientcerttype"),"PPKBLOB"))&&(!StringUtils.equalsIgnoreCase(s.get("sslclientcerttype"),"XMLFILE"))&&
				(!StringUtils.equalsIgnoreCase(s.get("sslclientcerttype"),"XMLBLOB")))
			throw new ValidationException("SSLClientCertType should be set to one of these values: USER, MACHINE, PFXFILE, PFXBLOB, JKSFILE, JKSBLOB, PEMKEY_FILE, PEMKEY_BLOB, PUBLIC_KEY_FILE, PUBLIC_KEY_BLOB, SSHPUBLIC_KEY_BLOB, P7BFILE, P7BBLOB, SSHPUBLIC_KEY_FILE, PPKFILE, PPKBLOB, XMLFILE, XMLBLOB");

		// This is the OAuth version described in inputOAuth; "disabled" in any case passes like
		// the other words.
		if((!StringUtils.isNullOrEmpty(s.get("version")))&&(!StringUtils.equalsIgnoreCase(s.get("version"), "Disabled"))&&
				(!StringUtils.equalsIgnoreCase(s.get("version"),"1.0"))&&(!StringUtils.equalsIgnoreCase(s.get("version"),"2.0")))
			throw new ValidationException("Version should be set to one of these values: Disabled,1.0, 2.0");

	}
	/**
	 * Any status from 300 through 399 counts, so 302 and 304 return true while 299 and 400 return
	 * false.
	 */
	public static boolean isRedirect(HttpRequest request)
	{
		return (request.getStatusCode()>=300)&&(request.getStatusCode()<400);
	}
	
	/**
	 * If followredirects is nothrow in any case, replaces it with false on p and returns true so
	 * the caller can tell the value was rewritten; otherwise p is left unchanged and false is
	 * returned.
	 */
	public static boolean applyNoThrow(ConnectionProperties p) throws ODataException
	{
		boolean toReturn=false;
		if(StringUtils.equalsIgnoreCase(p.get("followredirects"), "nothrow"))
		{
			p.set("followredirects","false");
		    toReturn=true;
		}
		return toReturn;
	}
	
	// keeps only '@', digits and ASCII letters
	private static String sanitizeName(String s) throws ODataException
	{
		// Builds the result one character at a time; 48-57, 65-90 and 97-122 are the ASCII codes
		// of digits, upper-case and lower-case letters, so "X-Auth_Token" becomes "XAuthToken" and
		// a name with none of these characters becomes empty.
		String toReturn="";
		for(int i=0;i<s.length();i++)
		{
			char current=s.charAt(i);
			if((current=='@')||((current>=48)&&(current<=57))||((current>=65)&&(current<=90))||((current>=97)&&(current<=122)))
				toReturn+=current;
		}
        return toReturn;
	}
	
	/**
	 * Each table value is either a Vector of strings or a single String; a value of any other type
	 * fails the String cast with a ClassCastException. Every value is stored under a cookie: key
	 * built from the sanitized name, with # appended for Vector entries, and is also added to the
	 * allcookies string.
	 */
	public static void addCookies(Settings settings, Hashtable  ht) throws ODataException
	{
		String cookies="";
		for (Enumeration e = ht.keys(); e.hasMoreElements(); ) {
			  String name = (String) e.nextElement();
			  if(ht.get(name) instanceof Vector)
			  {
				  Vector v= (Vector) ht.get(name) ;
				  for(int i=0;i<v.size();i++)
				  {
					  String value= (String) v.get(i);
					  settings.set("cookie:" + sanitizeName(name)+"#", value);
					  // allcookies keeps the raw, unsanitized name; for a table holding sid="a"
					  // and pref=["x","y"] it gets sid=a;pref=x;pref=y; with the pairs in
					  // Hashtable enumeration order, which is not sorted.
					  cookies+=name+"="+value+";";
				  }
			  }
			  else
			  {
			     String value= (String) ht.get(name);
			     settings.set("cookie:" + sanitizeName(name), value);
			     cookies+=name+"="+value+";";
			  }
		}
		// Set even for an empty table, giving an allcookies value with no pairs.
		settings.set("allcookies",cookies);
	}
	
	/**
	 * Same walk as addCookies but with header: keys and no aggregate value; names differing only
	 * in dropped characters, such as X-Id and XId, yield the same key.
	 */
	public static void addHeaders(Settings settings, Hashtable  ht) throws ODataException
	{
		for (Enumeration e = ht.keys(); e.hasMoreElements(); ) {
			  String name = (String) e.nextElement();
			  if(ht.get(name) instanceof Vector)
			  {
				  Vector v= (Vector) ht.get(name) ;
				  for(int i=0;i<v.size();i++)
				  {
					  String value= (String) v.get(i);
					  settings.set("header:" + sanitizeName(name)+"#", value);
				  }
			  }
			  else
			  {
			     String value= (String) ht.get(name);
			     settings.set("header:" + sanitizeName(name), value);
			  }
		}
	}

	/**
	 * getBytes uses the platform default charset, so the bytes handed to Encoder.encode can differ
	 * between machines for non-ASCII text; the result is turned back into a String by
	 * StringUtils.newString.
	 */
	public static String encodeString(String content) throws ODataException
	{
		return StringUtils.newString(Encoder.encode(content.getBytes()));
	}
	
	/**
	 * Creates ConnectionProperties from the settings, then passes it with the settings' config to
	 * StringUtils.applyConfig before returning it.
	 */
	public static ConnectionProperties getConnectionProperties(Settings settings) throws ODataException
	{
		
		ConnectionProperties p=settings.createConnectionProperties();
		StringUtils.applyConfig(settings.getConfig(), p, false);
		return p;
	}
	
	/**
	 * When getLength reports zero or less for connectionpoolkey, HttpOps is written into p itself,
	 * so the caller sees the change; the connection gets a context created from the same settings.
	 */
	public static HttpConnection createConnection(Settings settings, ConnectionProperties p) throws ODataException
	{
		if(p.getLength("connectionpoolkey")<=0)
			p.set("connectionpoolkey", "HttpOps");
		return new HttpConnection(p, ConnectionUtils.createContext(settings));
	}
}

package DaldaBex;

import java.nio.charset.StandardCharsets;

// POSTs a request and gives back the response text. The system property aws.cognito.endpoint (a base URL, for the
// stand-in in stubs/cognito) takes the place of the https://cognito-idp|cognito-identity.{region}.amazonaws.com/ hosts.
public class RequestSender {

  public String send(HttpRequest request) throws ODataException {
    HttpConnection connection = request.getConnection();
    String endpoint = System.getProperty("aws.cognito.endpoint");
    if (!StringUtils.isNullOrEmpty(endpoint) && connection.getUrl().matches("https://cognito-(idp|identity)\\.[^/]+\\.amazonaws\\.com/"))
      connection.setUrl(endpoint);
    request.execute("POST");
    return new String(request.getBody(), StandardCharsets.UTF_8);
  }
}

/*
 * Returns input descriptions as markup text for the http section only, and an empty string for any
 * other section. Within http, the sub-section selects the header or cookie inputs. Any other sub,
 * including the empty one from the one-argument form, gives the url and method inputs.
 */
package DaldaBex;

// Descriptions of the inputs that a section of settings takes.
public class ConfigSection {
  public static String describe(String section) {
    return describe(section, "");
  }

  public static String describe(String section, String sub) {
    if (!"http".equalsIgnoreCase(section)) return "";
    if ("header".equalsIgnoreCase(sub)) {
      return "<input name=header:name#  desc='The name of each header to pass with the request.' />"
          + "<input name=header:value# desc='The value of each header to pass with the request.' />";
    }
    if ("cookie".equalsIgnoreCase(sub)) return "<input name=cookie:* desc='Any cookies to add to the request.' />";
    return "<input name=url required=true desc='The URL of the request.' />"
        + "<input name=method desc='The HTTP method: GET, POST, PUT, PATCH, DELETE or HEAD. Default is GET.' />";
  }
}

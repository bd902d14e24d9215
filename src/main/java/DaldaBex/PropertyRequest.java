/*
 * A config option built from text; getRawValue returns its string form.
 */
package DaldaBex;

public class PropertyRequest extends ConfigOption {
  public PropertyRequest(String text) {
    super(text);
  }

  public String getRawValue() {
    return getString();
  }
}

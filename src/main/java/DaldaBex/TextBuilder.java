package DaldaBex;

public class TextBuilder {
  private final StringBuilder text = new StringBuilder();

  public TextBuilder append(String value) {
    text.append(value);
    return this;
  }

  public String toString() {
    return text.toString();
  }
}

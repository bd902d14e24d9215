package DaldaBex;

public class TextBuilder {

  private final StringBuilder text = new StringBuilder();

  public TextBuilder append(String s) {
    text.append(s);
    return this;
  }

  public String value() {
    return text.toString();
  }


  public String toString() {
    return text.toString();
  }

  public void appendInt(int value) {
    text.append(value);
  }

  public String getText() {
    return text.toString();
  }


}

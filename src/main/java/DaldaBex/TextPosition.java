/*
 * Immutable holder for one string of text, returned unchanged by getText.
 */
package DaldaBex;

class TextPosition {
  private final String text;

  TextPosition(String text) {
    this.text = text;
  }

  public String getText() {
    return text;
  }
}

package DaldaBex;

class HeaderEntry extends NameValuePair {

  // the name is the first len characters of the line
  public void setName(String line, int len) {
    name = line.substring(0, len).trim();
  }

  public void setValue(String value) {
    this.value = value == null ? "" : value;
  }

  public void appendValue(String more) {
    value += more;
  }

}

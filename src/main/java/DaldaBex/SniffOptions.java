package DaldaBex;

//which types a TypeSniffer may still choose; detect() narrows them down
public class SniffOptions {
  public boolean isBoolean = true;
  public boolean isCurrency = true;
  public boolean isTime = true;
  public boolean isDate = true;
  public boolean isDateTime = true;
  public boolean isDouble = true;
  public boolean isInteger = true;
  public boolean isLong = true;
  public boolean allowDecimal = false;
  public boolean trackLength = true;
  public boolean allowPercent = false;
  public String[] dateFormats = new String[0];
  public String[] timeFormats = new String[0];
  public String culture = null;
}

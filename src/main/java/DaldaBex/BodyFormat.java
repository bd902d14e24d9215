/*
 * Holds the options that a body writer reads: whether types, nulls and names are written,
 * indentation, minimal mode and five date and time format strings. It also tests Edm type names.
 * isQuoted leaves a value bare only when its type is numeric or boolean and its text looks numeric
 * or is true or false.
 */
package DaldaBex;

/** How an entity body is written: types, nulls, names, indentation and date formats. */
public abstract class BodyFormat {
  /**
   * writingNames starts true and the other flags start false; the format strings stay null until
   * setFormats is called.
   */
  private boolean includeTypes, includeNulls, minimal, writingNames = true;
  private String indent = "", dateFormat, dateTimeFormat, timeFormat, dateTimeOffsetFormat, dateTimeZone;

  public void setIncludeTypes(boolean includeTypes) {
    this.includeTypes = includeTypes;
  }

  public boolean isWritingTypes() {
    return includeTypes;
  }

  public void setIncludeNulls(boolean includeNulls) {
    this.includeNulls = includeNulls;
  }

  public void setFormats(String date, String dateTime, String time, String dateTimeOffset, String timeZone) {
    dateFormat = date;
    dateTimeFormat = dateTime;
    timeFormat = time;
    dateTimeOffsetFormat = dateTimeOffset;
    dateTimeZone = timeZone;
  }

  public String getDateFormat() {
    return dateFormat;
  }

  public String getDateTimeFormat() {
    return dateTimeFormat;
  }

  public String getTimeFormat() {
    return timeFormat;
  }

  public String getDateTimeOffsetFormat() {
    return dateTimeOffsetFormat;
  }

  public String getDateTimeZone() {
    return dateTimeZone;
  }

  public void setIndent(String indent) {
    // A null indent is stored as "", so getIndent never returns null.
    this.indent = indent == null ? "" : indent;
  }

  public String getIndent() {
    return indent;
  }

  public void setMinimal(boolean minimal) {
    this.minimal = minimal;
  }

  public boolean isWritingNames() {
    return writingNames;
  }

  public void setWritingNames(boolean writingNames) {
    this.writingNames = writingNames;
  }

  public boolean isBooleanType(String type) {
    return "Edm.Boolean".equals(type);
  }

  public boolean isDateType(String type) {
    // The names must match exactly, case included.
    return "Edm.DateTime".equals(type) || "Edm.DateTimeOffset".equals(type) || "Edm.Date".equals(type) || "Edm.Time".equals(type) || "Edm.TimeOfDay".equals(type);
  }

  /** Numbers and booleans are written bare, everything else as a string. */
  public boolean isQuoted(String type, String value) {
    if (type == null) {
      // A value with no type is always quoted.
      return true;
    }
    switch (type) {
      case "Edm.Int16": case "Edm.Int32": case "Edm.Int64": case "Edm.Byte": case "Edm.SByte":
      case "Edm.Decimal": case "Edm.Double": case "Edm.Single": case "Edm.Boolean":
        // Example: Edm.Int32 with "42" is left bare, while "n/a" is quoted. Edm.Boolean with
        // "True" is quoted, because only lower-case true and false match.
        return !StringUtils.isNumeric(value) && !"true".equals(value) && !"false".equals(value);
      default:
        return true;
    }
  }

  public void setWriteMetadata(boolean writeMetadata) {
    // This is the same flag as setIncludeTypes, so whichever of the two is called last wins.
    setIncludeTypes(writeMetadata);
  }

  public void setWriteInline(boolean writeInline) {
    // This is the same flag as setIncludeNulls, so whichever of the two is called last wins.
    setIncludeNulls(writeInline);
  }
}

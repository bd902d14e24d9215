package DaldaBex;

//what a date-literal function needs from the provider: how it writes a datetime literal
class FunctionContext {
  private final DateFormatter dateFormatter;

  FunctionContext(String dateTimeFormat) {
    dateFormatter = new DateFormatter(dateTimeFormat);
  }

  DateFormatter getDateFormatter() {
    return dateFormatter;
  }

  static class DateFormatter {
    private final String pattern;

    DateFormatter(String pattern) {
      this.pattern = pattern;
    }

    String format(DateConverter date) {
      return date.format(pattern);
    }
  }
}

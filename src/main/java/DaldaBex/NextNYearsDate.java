package DaldaBex;

class NextNYearsDate extends DateFunctionBase {

  public NextNYearsDate(FunctionContext context) {
    super(context);
  }

  @Override
  public String getName() {
    return "NEXT_N_YEARS";
  }

  //Start of next year
  @Override
  public Literal getMinValue() {
    DateConverter date = new DateConverter();
    date.addYears(1);
    DateConverter start = new DateConverter(date.getYear(), 1, 1, 0, 0, 0);
    return new Literal(DataType.DATETIME, context.getDateFormatter().format(start));
  }

  //Start of the year following the last of the next N years
  @Override
  public Literal getMaxValue() {
    DateConverter date = new DateConverter();
    date.addYears(1 + count);
    DateConverter end = new DateConverter(date.getYear(), 1, 1, 0, 0, 0);
    return new Literal(DataType.DATETIME, context.getDateFormatter().format(end));
  }
}

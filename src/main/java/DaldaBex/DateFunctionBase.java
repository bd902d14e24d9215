package DaldaBex;

// A date literal NAME:N that stands for the range [getMinValue(), getMaxValue())
abstract class DateFunctionBase {
  protected FunctionContext context;
  protected int count;

  protected DateFunctionBase(FunctionContext context) {
    this.context = context;
  }

  public abstract String getName();

  public abstract Literal getMinValue();

  public abstract Literal getMaxValue();
}

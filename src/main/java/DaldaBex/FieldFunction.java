/*
 * Returns one field of a string split on the delimiters in args[0], chosen by the position in
 * args[1]; positions outside the field count give an empty string.
 */
package DaldaBex;

public class FieldFunction extends BaseFunction implements Evaluable {

  @Override
  public String evaluate(String value, String[] args) throws ODataException {
    //parse params
    if (args.length < 2) {
      throw new ODataException(StringUtils.nameOf(this), "You must set two paramters.");
    }

    int i = StringUtils.toInt(args[1], 1);
    if (i == 0 || StringUtils.isEmpty(value)) {
      return "";
    }

    // An empty delimiter argument means a single space.
    String delims = (StringUtils.isEmpty(args[0]) ? " " : args[0]);
    String[] fields = StringUtils.split(value, false, delims);

    //Positive positions count back from the last field, negative ones forward from the first
    int where;
    int count = fields.length;
    // With three fields, 1 picks index 2 and -1 picks index 0, while 4 or -4 fall through to the
    // empty result.
    if (i >= 1 && i <= count) {
      where = count - i;
    }
    else if (i < 0 && (count + i) >= 0) {
      where = -1 - i;
    }
    else {
      return "";
    }

    return fields[where];
  }
}

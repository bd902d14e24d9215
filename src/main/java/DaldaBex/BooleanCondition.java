package DaldaBex;

public class BooleanCondition extends BaseTransformer implements ValueTransformer
{
	@Override
	public String transform(String value, String[] args) throws ODataException
	{
		// Output true or false unless the args provide override values
		String trueValue = args != null && args.length > 0 ? args[0] : "true";
		String falseValue = args != null && args.length > 1 ? args[1] : "false";
		if (!StringUtils.isEmpty(value) && StringUtils.isTrue(value))
		{
			return trueValue;
		}
		return falseValue;
	}
}

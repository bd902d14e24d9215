package DaldaBex;

class DefaultSettings extends BaseSettings
	{

	// *******************************************************************
	//
	// C O N S T R U C T O R
	//
	// *******************************************************************
	public DefaultSettings()
		{
		super();
		setMode(7);
		}
	}

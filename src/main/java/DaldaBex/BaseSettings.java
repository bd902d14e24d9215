/*
 * Settings base that holds a single integer mode, set through setMode.
 */
package DaldaBex;

class BaseSettings
	{
	private int mode;

	public void setMode(int mode)
		{
		this.mode = mode;
		}
	}

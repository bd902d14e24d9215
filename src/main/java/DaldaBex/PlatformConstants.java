/*
 * Holds shared byte and character constants for control and whitespace bytes, plus values read
 * once at class load from system properties: the file and line separators, the separator's bytes
 * and a runtime version label.
 */
package DaldaBex;

import java.io.File;

public class PlatformConstants
	{
	public static final byte[] EMPTY_BYTES = new byte[0];
	public static final char[] EMPTY_CHARS = new char[0];

	public static final byte[] CR = { 13 };
	public static final byte[] LF = { 10 };
	public static final byte[] SPACE = { 32 };
	public static final byte[] TAB = { 9 };
	public static final byte[] CRLF = { 13, 10 };
	public static final byte[] DOUBLE_CRLF = {
		13,
		10,
		13,
		10
	};

	public static final String FILE_SEPARATOR = File.separator;
	public static final String LINE_SEPARATOR = lineSeparator();
	/**
	 * Static fields initialize in textual order, so this must stay below LINE_SEPARATOR or it
	 * would read null.
	 */
	public static final byte[] LINE_SEPARATOR_BYTES = StringBytes.toBytes(LINE_SEPARATOR);
	public static final String JDK_VERSION = jdkVersion();

	// *******************************************************************
	//
	// U T I L I T Y  M E T H O D S
	//
	// *******************************************************************
	public static String lineSeparator()
		{
		return System.getProperty("line.separator", "\r\n");
		}

	public static String jdkVersion()
		{
		String version;
		int i;

		// Keep the part of the version after the first dot.
		version = System.getProperty("java.version", "1.1");
		// For 1.8.0_292 the first dot is at index 1, giving JDK8.0_292; 17.0.2 lacks the 1.
		// prefix, so i is -1 and the result is JDK17.0.2.
		i = version.startsWith("1.") ? version.indexOf(".") : -1;
		version = "JDK" + version.substring(i + 1);

		return version;
		}
	}

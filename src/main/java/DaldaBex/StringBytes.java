/*
 * Encodes a string to its UTF-8 bytes; a null string throws.
 */
package DaldaBex;

import java.nio.charset.StandardCharsets;

public class StringBytes
	{
	public static byte[] toBytes(String s)
		{
		return s.getBytes(StandardCharsets.UTF_8);
		}
	}

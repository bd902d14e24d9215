package DaldaBex;

public class ByteUtils {
}

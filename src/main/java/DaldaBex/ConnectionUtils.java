package DaldaBex;

public class ConnectionUtils {
}

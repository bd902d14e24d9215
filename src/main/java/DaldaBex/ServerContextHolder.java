package DaldaBex;

/**
 * The server context of the host that runs this code; null (not hosted) unless the host sets one.
 */
public class ServerContextHolder {
    private static volatile ServerContext current;

    public static ServerContext current() {
        return current;
    }

    public static void set(ServerContext context) {
        current = context;
    }
}

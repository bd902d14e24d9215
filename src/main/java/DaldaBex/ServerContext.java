package DaldaBex;

import java.util.Map;

/**
 * The hosting web server of a hosted run: its environment variables (CGI style, e.g. SERVER_SOFTWARE).
 */
public class ServerContext {
    private final Map<String, String> variables;

    public ServerContext(Map<String, String> variables) {
        this.variables = variables;
    }

    public ServerContext getEnvironment() {
        return this;
    }

    public String getVariable(String name) {
        return variables.get(name);
    }
}

package DaldaBex;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The user store: user names, in the order added, with their accounts.
 */
class AccountConfig {
    private final Map<String, UserAccount> users = new LinkedHashMap<>();

    public void addUser(String name, UserAccount account) {
        users.put(name, account);
    }

    public String[] getUserNames() {
        return users.keySet().toArray(new String[0]);
    }

    public UserAccount getUser(String name) {
        return users.get(name);
    }
}

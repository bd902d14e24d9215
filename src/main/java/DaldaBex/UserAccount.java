package DaldaBex;

import java.util.Set;

/**
 * A user of the account configuration: password hash and granted privileges.
 */
class UserAccount {
    private final String passwordHash;
    private final Set<Privilege> privileges;

    UserAccount(String passwordHash, Set<Privilege> privileges) {
        this.passwordHash = passwordHash;
        this.privileges = privileges;
    }

    public String getPasswordHash() {
        return passwordHash;
    }

    public boolean hasPrivilege(Privilege privilege) {
        return privileges.contains(privilege);
    }
}

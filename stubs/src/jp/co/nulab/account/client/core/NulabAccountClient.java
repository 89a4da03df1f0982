package jp.co.nulab.account.client.core;

import java.util.List;

/**
 * Stand-in of the account server's API client (not served), with only the members the application
 * calls. A failed call throws NulabAccountException.
 */
public interface NulabAccountClient {

    /** Whether the server's status URL answers 2xx. */
    boolean isOk();

    AppsSpace getSpace(String nulabAppsSpaceKey);

    Account getAccount(String nulabId);

    /** Deletes the OAuth client registration (of a space). */
    void unregisterOauthClient(String clientId);

    /** Unlinks the account from the OAuth client. */
    void disconnectAccountFromOauthClient(String nulabId, String clientId);

    /** An account's profile; uniqueId and name may be null. */
    class Account {
        private String nulabId;
        private String uniqueId;
        private String name;
        private String email;

        public String getNulabId() { return nulabId; }
        public String getUniqueId() { return uniqueId; }
        public String getName() { return name; }
        public String getEmail() { return email; }
    }

    /** An apps space with its member accounts and groups. */
    class AppsSpace {
        private String name;
        private List<SpaceAccount> members;
        private List<Group> groups;

        public String getName() { return name; }
        public List<SpaceAccount> getMembers() { return members; }
        public List<Group> getGroups() { return groups; }
    }
}

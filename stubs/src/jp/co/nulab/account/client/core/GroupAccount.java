package jp.co.nulab.account.client.core;

/** Stand-in (not served): an account's membership of a group; invitationNulabId may be null. */
public class GroupAccount {
    private String role;
    private String invitationNulabId;
    private NulabAccountClient.Account account;

    public String getRole() { return role; }
    public String getInvitationNulabId() { return invitationNulabId; }
    public NulabAccountClient.Account getAccount() { return account; }
}

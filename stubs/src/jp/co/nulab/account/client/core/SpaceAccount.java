package jp.co.nulab.account.client.core;

/** Stand-in (not served): an account's membership of an apps space, inviting while not accepted. */
public class SpaceAccount {
    private String role;
    private String invitationNulabId;
    private boolean inviting;
    private NulabAccountClient.Account account;

    public String getRole() { return role; }
    public String getInvitationNulabId() { return invitationNulabId; }
    public boolean isInviting() { return inviting; }
    public NulabAccountClient.Account getAccount() { return account; }
}

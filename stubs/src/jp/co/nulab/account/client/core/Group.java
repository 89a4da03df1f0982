package jp.co.nulab.account.client.core;

import java.util.List;

/** Stand-in (not served): a group of an apps space. */
public class Group {
    private String key;
    private String name;
    private boolean autoSelect;
    private boolean membersJoinable;
    private boolean guestsJoinable;
    private List<GroupAccount> members;

    public String getKey() { return key; }
    public String getName() { return name; }
    public boolean getAutoSelect() { return autoSelect; }
    public boolean isMembersJoinable() { return membersJoinable; }
    public boolean isGuestsJoinable() { return guestsJoinable; }
    public List<GroupAccount> getMembers() { return members; }
}

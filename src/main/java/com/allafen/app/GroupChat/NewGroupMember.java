package com.allafen.app.GroupChat;

/**
 * A group as the server's group payload carries it and as the group document keeps it
 * ("pojoClass"); Gson reads it from the payload.
 */
public class NewGroupMember {

    private String groupId;
    private String groupName;
    private String profilePic;
    private String createdBy;
    private Admin admin;
    private GroupMembers groupMembers;

    public void setProfilePic(String profilePic) {
        this.profilePic = profilePic;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public Admin getAdmin() {
        return admin;
    }

    public void setAdmin(Admin admin) {
        this.admin = admin;
    }

    public GroupMembers getGroupMembers() {
        return groupMembers;
    }

    public void setGroupMembers(GroupMembers groupMembers) {
        this.groupMembers = groupMembers;
    }
}

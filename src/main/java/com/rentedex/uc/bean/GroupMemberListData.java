/*
 * Holds one page of a group's member list together with the group's details, the total and current
 * counters and an update time. Every value is kept exactly as set, with no checks or defaults.
 */
package com.rentedex.uc.bean;

import java.util.ArrayList;

/**
 * 显示组信息的类
 * 
 * @ClassName: GroupMemberListData
 */
public class GroupMemberListData {

    private ArrayList<GroupMemberInfo> groupMemberList;

    private GroupInfo groupInfo;

    /**
     * Counters are kept as strings as received; nothing here parses or compares them.
     */
    private String total;
    private String current;

    private String updateTime;

    public ArrayList<GroupMemberInfo> getGroupMemberList() {
        return groupMemberList;
    }

    public void setGroupMemberList(ArrayList<GroupMemberInfo> groupMemberList) {
        this.groupMemberList = groupMemberList;
    }

    public GroupInfo getGroupInfo() {
        return groupInfo;
    }

    public void setGroupInfo(GroupInfo groupInfo) {
        this.groupInfo = groupInfo;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public String getCurrent() {
        return current;
    }

    public void setCurrent(String current) {
        this.current = current;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

}

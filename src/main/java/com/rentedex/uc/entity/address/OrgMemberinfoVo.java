/*
 * Serializable bean for one member record in the address book, with the profile fields MyDetails
 * carries (without current and total) plus see, acc and an isupdate flag. Identity rests on
 * memberid alone: equals and hashCode ignore every other field, so hash sets and maps keep one
 * entry per memberid, and a copy with changed fields counts as equal to the older one. toString,
 * unlike the one in MyDetails, prints every field.
 */
package com.rentedex.uc.entity.address;

import java.io.Serializable;

public class OrgMemberinfoVo implements Serializable{
	/**
	 * A fixed serialVersionUID keeps serialized forms compatible across rebuilds of this class;
	 * changing it makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 5075239106253837873L;
	/**
	 * isupdate, onLine and use are not constructor parameters; they default to false, 0 and null
	 * until set.
	 */
	private boolean isupdate;
	private int onLine;
	private String use;
	private String jid ;
	private String memberid ;
	private String name;
	private String org_account_id;
	private String department_id;
	private String level_id;
	private String post_id;
	private String post_type;
	private String org_account_name;
	private String department_name;
	private String level_name;
	private String post_name;
	private String photo;
	private String mood;
	private String gender;
	private String mobile;
	private String telephone;
	private String email;
	private String is_internal;
	/**
	 * sort_id is the only int among the profile values and defaults to 0.
	 */
	private int sort_id;
	private String update_time;
	private String pyq;
	private String pyj;
	private String see;
	private String acc;
	
	public String getPost_type() {
		return post_type;
	}

	public void setPost_type(String post_type) {
		this.post_type = post_type;
	}

	public String getSee() {
		return see;
	}

	public void setSee(String see) {
		this.see = see;
	}

	public String getPyq() {
		return pyq;
	}

	public void setPyq(String pyq) {
		this.pyq = pyq;
	}

	public String getPyj() {
		return pyj;
	}

	public void setPyj(String pyj) {
		this.pyj = pyj;
	}

	public String getAcc() {
		return acc;
	}

	public void setAcc(String acc) {
		this.acc = acc;
	}

	/**
	 * The getter uses the boolean is-prefix, so bean tools see the property under the name
	 * isupdate.
	 */
	public boolean isIsupdate() {
		return isupdate;
	}

	public void setIsupdate(boolean isupdate) {
		this.isupdate = isupdate;
	}

	public int getOnLine() {
		return onLine;
	}

	public void setOnLine(int onLine) {
		this.onLine = onLine;
	}

	public String getUse() {
		return use;
	}

	public void setUse(String use) {
		this.use = use;
	}

	/**
	 * Takes 25 values in field order from jid to acc; post_type comes right after post_id here,
	 * while MyDetails takes it after update_time, so positional copying between the two must
	 * reorder it.
	 */
	public OrgMemberinfoVo(String jid, String memberid, String name, String org_account_id, String department_id,
			String level_id, String post_id, String post_type, String org_account_name, String department_name,
			String level_name, String post_name, String photo, String mood, String gender, String mobile,
			String telephone, String email, String is_internal, int sort_id, String update_time, String pyq, String pyj,
			String see, String acc) {
		super();
		this.jid = jid;
		this.memberid = memberid;
		this.name = name;
		this.org_account_id = org_account_id;
		this.department_id = department_id;
		this.level_id = level_id;
		this.post_id = post_id;
		this.post_type = post_type;
		this.org_account_name = org_account_name;
		this.department_name = department_name;
		this.level_name = level_name;
		this.post_name = post_name;
		this.photo = photo;
		this.mood = mood;
		this.gender = gender;
		this.mobile = mobile;
		this.telephone = telephone;
		this.email = email;
		this.is_internal = is_internal;
		this.sort_id = sort_id;
		this.update_time = update_time;
		this.pyq = pyq;
		this.pyj = pyj;
		this.see = see;
		this.acc = acc;
	}

	/**
	 * Leaves every field at its default, memberid included, so such an instance hashes to 31 and
	 * equals any other instance whose memberid is null.
	 */
	public OrgMemberinfoVo() {
		super();
	}

	public String getJid() {
		return jid;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public String getMemberid() {
		return memberid;
	}

	public void setMemberid(String memberid) {
		this.memberid = memberid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getOrg_account_id() {
		return org_account_id;
	}

	public void setOrg_account_id(String org_account_id) {
		this.org_account_id = org_account_id;
	}

	public String getDepartment_id() {
		return department_id;
	}

	public void setDepartment_id(String department_id) {
		this.department_id = department_id;
	}

	public String getLevel_id() {
		return level_id;
	}

	public void setLevel_id(String level_id) {
		this.level_id = level_id;
	}

	public String getPost_id() {
		return post_id;
	}

	public void setPost_id(String post_id) {
		this.post_id = post_id;
	}

	public String getOrg_account_name() {
		return org_account_name;
	}

	public void setOrg_account_name(String org_account_name) {
		this.org_account_name = org_account_name;
	}

	public String getDepartment_name() {
		return department_name;
	}

	public void setDepartment_name(String department_name) {
		this.department_name = department_name;
	}

	public String getLevel_name() {
		return level_name;
	}

	public void setLevel_name(String level_name) {
		this.level_name = level_name;
	}

	public String getPost_name() {
		return post_name;
	}

	public void setPost_name(String post_name) {
		this.post_name = post_name;
	}

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public String getMood() {
		return mood;
	}

	public void setMood(String mood) {
		this.mood = mood;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getIs_internal() {
		return is_internal;
	}

	public void setIs_internal(String is_internal) {
		this.is_internal = is_internal;
	}

	public int getSort_id() {
		return sort_id;
	}

	public void setSort_id(int sort_id) {
		this.sort_id = sort_id;
	}

	public String getUpdate_time() {
		return update_time;
	}

	public void setUpdate_time(String update_time) {
		this.update_time = update_time;
	}

	
	/**
	 * Prints all 28 fields, ending with use, onLine and isupdate, which the full constructor never
	 * sets.
	 */
	@Override
	public String toString() {
		return "OrgMemberinfoVo [jid=" + jid + ", memberid=" + memberid + ", name=" + name + ", org_account_id="
				+ org_account_id + ", department_id=" + department_id + ", level_id=" + level_id + ", post_id="
				+ post_id + ", post_type=" + post_type + ", org_account_name=" + org_account_name + ", department_name="
				+ department_name + ", level_name=" + level_name + ", post_name=" + post_name + ", photo=" + photo
				+ ", mood=" + mood + ", gender=" + gender + ", mobile=" + mobile + ", telephone=" + telephone
				+ ", email=" + email + ", is_internal=" + is_internal + ", sort_id=" + sort_id + ", update_time="
				+ update_time + ", pyq=" + pyq + ", pyj=" + pyj + ", see=" + see + ", acc=" + acc + ", use=" + use
				+ ", onLine=" + onLine + ", isupdate=" + isupdate + "]";
	}

	/**
	 * The hash is 31 + memberid.hashCode(), or 31 when memberid is null; for example memberid "a"
	 * gives 31 + 97 = 128. Changing memberid while the object sits in a HashSet or HashMap changes
	 * its hash and strands the entry.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((memberid == null) ? 0 : memberid.hashCode());
		return result;
	}

	/**
	 * Two instances are equal when both memberid values are null or both are equal strings;
	 * getClass rather than instanceof means a subclass instance never equals a plain one. Every
	 * other field, name and update_time included, is ignored.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		OrgMemberinfoVo other = (OrgMemberinfoVo) obj;
		if (memberid == null) {
			if (other.memberid != null)
				return false;
		} else if (!memberid.equals(other.memberid))
			return false;
		return true;
	}
	
	
}

/*
 * Serializable bean carrying one person's address-book record: ids and names of org account,
 * department, level and post, contact details, sort order, update time, post_type, pyq and pyj,
 * plus four further values (current, onLine, total, use). Values go in through the 23-argument
 * constructor or setters and come out through getters, with nothing validated or derived. No
 * equals or hashCode is declared, so two instances with the same memberid still compare by
 * identity.
 */
package com.rentedex.uc.entity.address;

import java.io.Serializable;

public class MyDetails implements Serializable{
	private int current;//当前人员条数
	private int onLine;//是否在线 1:在线 0:离线
	private int total;//符合条件人员的总数
	private String use;//是否授权 1:有通讯录授权权限 0:没有通讯录授权权限
	private String jid;
	private String memberid;
	private String name;
	private String org_account_id;
	private String department_id;
	private String level_id;
	private String post_id;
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
	 * sort_id is an int, unlike the String ids around it, so it reads 0 when never set.
	 */
	private int sort_id;
	/**
	 * update_time is kept as a String; no parsing or format check happens here.
	 */
	private String update_time;
	private String post_type;
	private String pyq;
	private String pyj;
	
	/**
	 * post_type, pyq and pyj are set by the full constructor but are left out of toString.
	 */
	public String getPost_type() {
		return post_type;
	}


	public void setPost_type(String post_type) {
		this.post_type = post_type;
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




	/**
	 * current and total are plain ints with no check between them, so a current larger than total
	 * is accepted.
	 */
	public int getCurrent() {
		return current;
	}

	public void setCurrent(int current) {
		this.current = current;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	/**
	 * onLine stores any int as given; only the codes in its field comment carry meaning.
	 */
	public int getOnLine() {
		return onLine;
	}

	public void setOnLine(int onLine) {
		this.onLine = onLine;
	}

	/**
	 * use is a String code, not an int like onLine, so callers compare it as text.
	 */
	public String getUse() {
		return use;
	}

	public void setUse(String use) {
		this.use = use;
	}
	/**
	 * Leaves every String null and every int 0 until setters run.
	 */
	public MyDetails() {
		super();
	}

	/**
	 * Fills the 23 profile fields in field order; post_type comes after update_time here, unlike
	 * OrgMemberinfoVo's constructor, so copying arguments between the two by position misplaces
	 * it. current, onLine, total and use are not parameters and keep 0, 0, 0 and null.
	 */
	public MyDetails(String jid, String memberid, String name, String org_account_id, String department_id,
			String level_id, String post_id, String org_account_name, String department_name, String level_name,
			String post_name, String photo, String mood, String gender, String mobile, String telephone, String email,
			String is_internal, int sort_id, String update_time, String post_type, String pyq, String pyj) {
		super();
		this.jid = jid;
		this.memberid = memberid;
		this.name = name;
		this.org_account_id = org_account_id;
		this.department_id = department_id;
		this.level_id = level_id;
		this.post_id = post_id;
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
		this.post_type = post_type;
		this.pyq = pyq;
		this.pyj = pyj;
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
	 * Prints the 20 profile fields from jid to update_time; post_type, pyq, pyj, current, onLine,
	 * total and use are left out, so log output does not show them.
	 */
	@Override
	public String toString() {
		return "MyInfoVo [jid=" + jid + ", memberid=" + memberid + ", name=" + name + ", org_account_id="
				+ org_account_id + ", department_id=" + department_id + ", level_id=" + level_id + ", post_id="
				+ post_id + ", org_account_name=" + org_account_name + ", department_name=" + department_name
				+ ", level_name=" + level_name + ", post_name=" + post_name + ", photo=" + photo + ", mood=" + mood
				+ ", gender=" + gender + ", mobile=" + mobile + ", telephone=" + telephone + ", email=" + email
				+ ", is_internal=" + is_internal + ", sort_id=" + sort_id + ", update_time=" + update_time + "]";
	}

}

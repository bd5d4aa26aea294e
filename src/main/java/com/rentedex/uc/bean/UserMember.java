/*
 * Plain holder for five string attributes read from a person node. Nothing is parsed or validated,
 * so each getter returns exactly what its setter was last given, or null.
 */
package com.rentedex.uc.bean;

/**
 * 人员节点jid的属性：J(jid)、I(人员id)、M(心情)、N(名称)、H(头像地址)
 */
public class UserMember {
	private String jidj;
	private String jidi;
	private String jidm;
	private String jidn;
	private String jidh;

	public String getJidj() {
		return jidj;
	}

	public void setJidj(String jidj) {
		this.jidj = jidj;
	}

	public String getJidi() {
		return jidi;
	}

	public void setJidi(String jidi) {
		this.jidi = jidi;
	}

	public String getJidm() {
		return jidm;
	}

	public void setJidm(String jidm) {
		this.jidm = jidm;
	}

	public String getJidn() {
		return jidn;
	}

	public void setJidn(String jidn) {
		this.jidn = jidn;
	}

	public String getJidh() {
		return jidh;
	}

	public void setJidh(String jidh) {
		this.jidh = jidh;
	}

}

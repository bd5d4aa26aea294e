/*
 * Holds a contact card as fourteen comma-joined string fields. The card is filled from a phone
 * contact through fillInfo, or directly through the setters, and is read back as flat arrays.
 * fillInfo sorts each phone and email type into its field with join; the convert methods walk the
 * fields in a fixed order and split them back with split. Because join and split share SEPARATOR,
 * a value that itself contains a comma comes back as two values.
 */
package com.rentedex.uc.bean;

import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * 名片信息，以JSON（fastjson）保存和传递，属性名即JSON的key。
 * 每个字段可存多个值，以逗号分隔；括号内为名片报文（vcardlist）中的标签。
 * 注意：不要添加getXxx/isXxx形式的计算方法，否则会被fastjson序列化。
 */
public class VCardInfo {
	private static final String SEPARATOR = ",";

	/** 名称（N） */
	private String cardName;
	/** 手机（MT） */
	private String mobilePhone;
	/** iPhone（IPH） */
	private String iphone;
	/** 住宅电话（AD） */
	private String homePhone;
	/** 工作电话（WK） */
	private String workPhone;
	/** 总机（HE） */
	private String hostPhone;
	/** 住宅传真（ADF） */
	private String homeFax;
	/** 工作传真（WKF） */
	private String workFax;
	/** 其他传真（OTF） */
	private String otherFax;
	/** 传呼（PG） */
	private String pager;
	/** 其他电话（OT） */
	private String otherPhone;
	/** 住宅邮箱（ADE） */
	private String homeEmail;
	/** 工作邮箱（WKE） */
	private String workEmail;
	/** 其他邮箱（OTE） */
	private String otherEmail;

	public String getCardName() {
		return cardName;
	}

	public void setCardName(String cardName) {
		this.cardName = cardName;
	}

	public String getMobilePhone() {
		return mobilePhone;
	}

	public void setMobilePhone(String mobilePhone) {
		this.mobilePhone = mobilePhone;
	}

	public String getIphone() {
		return iphone;
	}

	public void setIphone(String iphone) {
		this.iphone = iphone;
	}

	public String getHomePhone() {
		return homePhone;
	}

	public void setHomePhone(String homePhone) {
		this.homePhone = homePhone;
	}

	public String getWorkPhone() {
		return workPhone;
	}

	public void setWorkPhone(String workPhone) {
		this.workPhone = workPhone;
	}

	public String getHostPhone() {
		return hostPhone;
	}

	public void setHostPhone(String hostPhone) {
		this.hostPhone = hostPhone;
	}

	public String getHomeFax() {
		return homeFax;
	}

	public void setHomeFax(String homeFax) {
		this.homeFax = homeFax;
	}

	public String getWorkFax() {
		return workFax;
	}

	public void setWorkFax(String workFax) {
		this.workFax = workFax;
	}

	public String getOtherFax() {
		return otherFax;
	}

	public void setOtherFax(String otherFax) {
		this.otherFax = otherFax;
	}

	public String getPager() {
		return pager;
	}

	public void setPager(String pager) {
		this.pager = pager;
	}

	public String getOtherPhone() {
		return otherPhone;
	}

	public void setOtherPhone(String otherPhone) {
		this.otherPhone = otherPhone;
	}

	public String getHomeEmail() {
		return homeEmail;
	}

	public void setHomeEmail(String homeEmail) {
		this.homeEmail = homeEmail;
	}

	public String getWorkEmail() {
		return workEmail;
	}

	public void setWorkEmail(String workEmail) {
		this.workEmail = workEmail;
	}

	public String getOtherEmail() {
		return otherEmail;
	}

	public void setOtherEmail(String otherEmail) {
		this.otherEmail = otherEmail;
	}

	/**
	 * 用手机通讯录中一个联系人的信息填充名片
	 *
	 * @param name   联系人名称
	 * @param phones key为Phone.TYPE_*，value为该类型的号码（多个以逗号分隔）
	 * @param emails key为Email.TYPE_*，value为该类型的邮箱（多个以逗号分隔）
	 */
	public void fillInfo(String name, SparseArray<String> phones, SparseArray<String> emails) {
		// Only cardName is replaced. The other fields are appended to, so calling fillInfo twice
		// on one object collects the numbers of both contacts.
		cardName = name;
		// A null phones or emails argument is skipped, and those fields keep their current values.
		if (phones != null) {
			// A SparseArray holds one value per key, so each type arrives at most once per call,
			// already comma-joined by the caller if there were several.
			for (int i = 0; i < phones.size(); i++) {
				String value = phones.valueAt(i);
				// No phone type maps to iphone, so fillInfo never sets that field.
				switch (phones.keyAt(i)) {
				case Phone.TYPE_MOBILE:
					mobilePhone = join(mobilePhone, value);
					break;
				case Phone.TYPE_HOME:
					homePhone = join(homePhone, value);
					break;
				case Phone.TYPE_WORK:
					workPhone = join(workPhone, value);
					break;
				case Phone.TYPE_MAIN:
					hostPhone = join(hostPhone, value);
					break;
				case Phone.TYPE_FAX_HOME:
					homeFax = join(homeFax, value);
					break;
				case Phone.TYPE_FAX_WORK:
					workFax = join(workFax, value);
					break;
				case Phone.TYPE_OTHER_FAX:
					otherFax = join(otherFax, value);
					break;
				case Phone.TYPE_PAGER:
					pager = join(pager, value);
					break;
				default:
					// 名片中没有对应项的类型都归入其他电话
					otherPhone = join(otherPhone, value);
					break;
				}
			}
		}
		if (emails != null) {
			for (int i = 0; i < emails.size(); i++) {
				String value = emails.valueAt(i);
				switch (emails.keyAt(i)) {
				case Email.TYPE_HOME:
					homeEmail = join(homeEmail, value);
					break;
				case Email.TYPE_WORK:
					workEmail = join(workEmail, value);
					break;
				// Every email type other than home and work goes into otherEmail.
				default:
					otherEmail = join(otherEmail, value);
					break;
				}
			}
		}
	}

	/**
	 * 所有电话号码（含传真、传呼）
	 */
	public String[] convertPhoneArray() {
		// The order of these calls fixes the array order: mobile numbers first, then iphone, home,
		// work, main, the three faxes, pager and other.
		List<String> list = new ArrayList<String>();
		split(list, mobilePhone);
		split(list, iphone);
		split(list, homePhone);
		split(list, workPhone);
		split(list, hostPhone);
		split(list, homeFax);
		split(list, workFax);
		split(list, otherFax);
		split(list, pager);
		split(list, otherPhone);
		// Returns an empty array, never null, when no field holds a number.
		return list.toArray(new String[list.size()]);
	}

	/**
	 * 所有邮箱
	 */
	public String[] convertEmailArray() {
		List<String> list = new ArrayList<String>();
		split(list, homeEmail);
		split(list, workEmail);
		split(list, otherEmail);
		return list.toArray(new String[list.size()]);
	}

	/**
	 * 名片上显示的一个号码：优先取第一个手机号，没有则取第一个其他号码，都没有返回""
	 */
	public String convertSinglePhoneNumber() {
		String[] phones = convertPhoneArray();
		// The first entry of convertPhoneArray wins. When the mobile field is empty, that is the
		// first number of the next non-empty field in that order.
		return phones.length > 0 ? phones[0] : "";
	}

	private static String join(String old, String value) {
		// An empty or null value never adds a separator: join("1", "") gives "1", join(null, "2")
		// gives "2", and join("1", "2") gives "1,2".
		if (TextUtils.isEmpty(value)) {
			return old;
		}
		return TextUtils.isEmpty(old) ? value : old + SEPARATOR + value;
	}

	private static void split(List<String> list, String source) {
		if (!TextUtils.isEmpty(source)) {
			// Pieces are trimmed and blanks are dropped, so " 1 , ,2" adds "1" and "2". A null or
			// empty source adds nothing.
			for (String s : source.split(SEPARATOR)) {
				String value = s.trim();
				if (value.length() > 0) {
					list.add(value);
				}
			}
		}
	}

}

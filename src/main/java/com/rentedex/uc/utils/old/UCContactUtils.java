/*
 * Reads one contact's phone numbers and email addresses from ContactsContract grouped by type, and
 * inserts new contacts. Both reads go through queryByType, with only the URI and column names
 * changed. addContact builds a list of insert operations. The raw-contact insert is first, and
 * every data row points back to it, so applyBatch creates the contact and its rows in one call.
 */
package com.rentedex.uc.utils.old;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.SparseArray;

import com.rentedex.uc.utils.log.Logger;

import java.util.ArrayList;

/**
 * 手机通讯录读写
 */
public class UCContactUtils {

	private static final String TAG = "UCContactUtils";

	/**
	 * 联系人的电话：键是 Phone.TYPE_*，值是该类型的号码，多个用逗号连接
	 */
	public static SparseArray<String> getPhoneNumber(Context context, Integer contactId) {
		return queryByType(context.getContentResolver(), Phone.CONTENT_URI, Phone.NUMBER, Phone.TYPE,
				Phone.CONTACT_ID, contactId);
	}

	/**
	 * 联系人的邮箱：键是 Email.TYPE_*，值是该类型的地址，多个用逗号连接
	 */
	public static SparseArray<String> getEmail(Context context, Integer contactId) {
		return queryByType(context.getContentResolver(), Email.CONTENT_URI, Email.DATA, Email.TYPE,
				Email.CONTACT_ID, contactId);
	}

	private static SparseArray<String> queryByType(ContentResolver resolver, android.net.Uri uri, String valueColumn,
			String typeColumn, String contactIdColumn, Integer contactId) {
		SparseArray<String> result = new SparseArray<String>();
		// Only two columns are asked for, so index 0 below is the value and index 1 the type;
		// contactId is bound as a string argument.
		Cursor cursor = resolver.query(uri, new String[] { valueColumn, typeColumn }, contactIdColumn + " = ?",
				new String[] { String.valueOf(contactId) }, null);
		// A null cursor gives an empty array.
		if (cursor == null) {
			return result;
		}
		try {
			while (cursor.moveToNext()) {
				String value = cursor.getString(0);
				// Empty values are skipped so the joined string never gets blank entries.
				if (TextUtils.isEmpty(value)) {
					continue;
				}
				int type = cursor.getInt(1);
				String old = result.get(type);
				// Values of the same type are joined in cursor order; two mobiles "111" and "222"
				// give TYPE_MOBILE mapped to "111,222".
				result.put(type, old == null ? value : old + "," + value);
			}
		} finally {
			cursor.close();
		}
		return result;
	}

	/**
	 * 新建一个联系人：姓名、电话（手机类型）、邮箱（工作类型），空的号码和地址跳过。
	 * 写入成功返回 true。
	 */
	public static boolean addContact(Context context, String name, String[] phones, String[] emails) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// A null account type and name make the raw contact not tied to any account.
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_TYPE, null)
				.withValue(RawContacts.ACCOUNT_NAME, null)
				.build());
		// Back reference 0 fills RAW_CONTACT_ID from the result of the first operation, so the
		// raw-contact insert must stay first in ops.
		ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
				.withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
				.withValue(StructuredName.DISPLAY_NAME, name)
				.build());
		// Null arrays are allowed and add no rows.
		if (phones != null) {
			for (String phone : phones) {
				if (TextUtils.isEmpty(phone)) {
					continue;
				}
				ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
						.withValueBackReference(Data.RAW_CONTACT_ID, 0)
						.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
						.withValue(Phone.NUMBER, phone)
						.withValue(Phone.TYPE, Phone.TYPE_MOBILE)
						.build());
			}
		}
		if (emails != null) {
			for (String email : emails) {
				if (TextUtils.isEmpty(email)) {
					continue;
				}
				ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
						.withValueBackReference(Data.RAW_CONTACT_ID, 0)
						.withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
						.withValue(Email.DATA, email)
						.withValue(Email.TYPE, Email.TYPE_WORK)
						.build());
			}
		}
		try {
			// All operations are sent in one applyBatch call. Either exception is logged and gives
			// false.
			context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
			return true;
		} catch (RemoteException e) {
			Logger.e(TAG, "保存联系人失败", e);
		} catch (OperationApplicationException e) {
			Logger.e(TAG, "保存联系人失败", e);
		}
		return false;
	}
}

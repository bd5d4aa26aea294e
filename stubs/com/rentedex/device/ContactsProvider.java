/*
 * 替身：代替手机自带的通讯录存储（联系人提供者，authority com.android.contacts）里应用用到的部分：
 * 按 id 查联系人（_id、display_name），按 contact_id 查电话、邮箱（data1 值、data2 类型），
 * 以及 applyBatch 新建 raw contact 和它的姓名、电话、邮箱数据行。数据放在内存里的 SQLite 中，
 * 一个 raw contact 就是一个联系人。测试用 Robolectric.setupContentProvider 按 ContactsContract.AUTHORITY 装上。
 */
package com.rentedex.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

/**
 * applyBatch is ContentProvider's default, one operation after another without the single
 * transaction the system provider uses, and all rows live in memory, lost when the provider is
 * created again.
 */
public class ContactsProvider extends ContentProvider {

	private static final int CONTACTS = 1, CONTACT = 2, PHONES = 3, EMAILS = 4, RAW_CONTACTS = 5, DATA = 6;
	private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		URIS.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
		URIS.addURI(ContactsContract.AUTHORITY, "contacts/#", CONTACT);
		URIS.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
		URIS.addURI(ContactsContract.AUTHORITY, "data/emails", EMAILS);
		URIS.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
		URIS.addURI(ContactsContract.AUTHORITY, "data", DATA);
	}

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_type TEXT, account_name TEXT)");
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 INTEGER)");
		// display_name is null when a contact has no name row; the system provider falls back to
		// other data, such as an email or phone number.
		db.execSQL("CREATE VIEW contacts AS SELECT r._id AS _id, n.data1 AS display_name FROM raw_contacts r"
				+ " LEFT JOIN data n ON n.raw_contact_id = r._id AND n.mimetype = '" + StructuredName.CONTENT_ITEM_TYPE + "'");
		db.execSQL("CREATE VIEW phones AS SELECT _id, raw_contact_id AS contact_id, data1, data2 FROM data WHERE mimetype = '"
				+ Phone.CONTENT_ITEM_TYPE + "'");
		db.execSQL("CREATE VIEW emails AS SELECT _id, raw_contact_id AS contact_id, data1, data2 FROM data WHERE mimetype = '"
				+ Email.CONTENT_ITEM_TYPE + "'");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		switch (URIS.match(uri)) {
		case CONTACT:
			selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { String.valueOf(ContentUris.parseId(uri)) });
			// 接着按联系人表查
		case CONTACTS:
			return db.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
		case PHONES:
			return db.query("phones", projection, selection, selectionArgs, null, null, sortOrder);
		case EMAILS:
			return db.query("emails", projection, selection, selectionArgs, null, null, sortOrder);
		default:
			throw new IllegalArgumentException("不支持的查询 " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		switch (URIS.match(uri)) {
		case RAW_CONTACTS:
			return ContentUris.withAppendedId(uri, db.insertOrThrow("raw_contacts", "account_type", values));
		case DATA:
			return ContentUris.withAppendedId(uri, db.insertOrThrow("data", null, values));
		default:
			throw new IllegalArgumentException("不支持的写入 " + uri);
		}
	}

	@Override
	public String getType(Uri uri) {
		// Always null here; the system provider returns the contact MIME types.
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("应用不删除联系人");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("应用不修改联系人");
	}
}

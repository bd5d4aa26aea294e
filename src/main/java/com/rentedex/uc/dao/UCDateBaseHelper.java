/*
 * Creates and upgrades a per-user SQLite database whose file is named after the login name, so
 * each account gets its own file and tables. SQLiteOpenHelper calls onCreate the first time the
 * file is opened and onUpgrade when the stored schema version is below VERSION; the class itself
 * only defines schema and holds no other state. The tables cover update times, the user's own
 * profile, organisation units, members, posts and levels, chat messages, recent conversations and
 * contacts, two permission tables, and groups with their members.
 */
package com.rentedex.uc.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class UCDateBaseHelper extends SQLiteOpenHelper {

	/**
	 * Raising this makes the next open of an older file call onUpgrade with the old and new
	 * numbers, e.g. a version 1 file opened now runs onUpgrade(db, 1, 2).
	 */
	private static final int VERSION = 2;

	/**
	 * The login name becomes the file name, e.g. "user1" opens "user1.db"; a null login name
	 * yields "null.db" through string concatenation.
	 */
	public UCDateBaseHelper(Context context, String loginName) {
		super(context, loginName + ".db", null, VERSION);
	}

	/**
	 * Runs once on a fresh file inside the transaction SQLiteOpenHelper opens around it, so a
	 * failing statement leaves no half-built schema.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		//时间操作 
		db.execSQL("create table localupdatetime(_id integer primary key autoincrement,id varchar(100),`type` varchar(100), `typeid` varchar(100),update_time varchar(50))");
		// Unique on (typeid, type): a second insert with the same pair fails, so each pair keeps
		// one update-time row.
		db.execSQL("CREATE UNIQUE INDEX localupdatetime_type_index ON localupdatetime (`typeid`,`type`)");
		//本人信息
		db.execSQL("create table org_myinfo(_id integer primary key autoincrement,jid varchar(100), memberid varchar(500), name varchar(100),pyq varchar(100),pyj varchar(100),org_account_id varchar(50),department_id varchar(50),level_id varchar(50),post_id varchar(50),post_type varchar(50),org_account_name varchar(100),department_name varchar(100),level_name varchar(100),post_name varchar(100),photo varchar(1024),mood varchar(1024),gender varchar(10),mobile varchar(50),telephone varchar(50),email varchar(100),is_internal varchar(10),sort_id integer,update_time varchar(50),acc varchar(2048))");
		// SQLite does not enforce the declared varchar lengths anywhere in this schema, so longer
		// values are stored in full; org_unit, org_post and org_level key on a text id, so
		// inserting an existing id is rejected.
		db.execSQL("create table org_unit(id varchar(100) primary key,name varchar(100),type varchar(100),path varchar(500),is_internal integer,sort_id integer,level_scope integer,membercount integer,parentpath varchar(500),see integer,state integer,min_level intenger,max_see_level integer)");
		//组织机构成员表
		db.execSQL("create table org_memberinfo(_id integer primary key autoincrement,jid varchar(100),memberid varchar(50),name varchar(100),pyq varchar(100),pyj varchar(100),org_account_id varchar(50),department_id varchar(50),level_id varchar(50),post_id varchar(50),post_type varchar(50),org_account_name varchar(100),department_name varchar(100),level_name varchar(100),post_name varchar(100),photo varchar(1024),mood varchar(1024),gender varchar(10),mobile varchar(50),telephone varchar(50),email varchar(100),is_internal varchar(10),sort_id integer,update_time varchar(50),see integer,acc varchar(2048))");
		db.execSQL("create table org_post(id varchar(50) primary key,name varchar(100),org_account_id varchar(50),sort_id integer)");
		db.execSQL("create table org_level(id varchar(50) primary key,name varchar(100),org_account_id varchar(50),level varchar(50),sort_id integer,group_level_id varchar(50))");
		//消息列表
		db.execSQL("create table uc_chatmsg(_id integer primary key autoincrement,direction integer,content varchar(300), fromjid varchar(20),tojid varchar(20),chattype varchar(20),jid varchar(20),bare varchar(20),chattimestamp varchar(20),datestring varchar(20),longtime varchar(50),body varchar(50),`count` varchar(50),name varchar(100),toname varchar(100),groupname varchar(100),talkid varchar(50),`size` varchar(50),filepath varchar(500),thumpicpath varchar(500),picid varchar(20),picthumbid varchar(100),fileid varchar(20),filename varchar(50),filesize varchar(50),videoid varchar(20),isupload varchar(10),lastchattime varchar(50),ishavetime varchar(10),vcardinfo varchar(200),flag varchar(10))");
		//消息最近列表
		db.execSQL("create table uc_recentlymsg(tofromjid varchar(200) primary key,messageid varchar(50),count integer, unreadmessage integer,datetime varchar(50),`delete` integer)");
                //最近联系人
		db.execSQL("create table recentcontacts(_id integer primary key autoincrement,totalnum integer, fromjid varchar(20),tojid varchar(20),groupchattype varchar(20),msgtype varchar(20),chattimestamp varchar(50),longtime varchar(50),body varchar(50),msgcount integer,unreadcount integer,name varchar(50),toname varchar(50),groupname varchar(50),bare varchar(50),memberid varchar(50),jidm varchar(50),filepath varchar(200),isdelete integer)");
		// Keyed by the text id, so each id has at most one access row.
		db.execSQL("create table oa_pri_extmember(id varchar(50) primary key,jid varchar(50),access varchar(50),updatetime varchar(50))");
		db.execSQL("create table oa_pri_unit(_id integer primary key autoincrement,org_account_id varchar(50),level_scope varchar(50),f_type integer,s_type integer,t_type varchar(50),updatetime varchar(50))");

		// Unique on bare, so recentcontacts holds at most one row per non-null bare value; SQLite
		// does not limit rows whose bare is null.
		db.execSQL("CREATE UNIQUE INDEX bare_index ON recentcontacts (bare)");

		// Non-unique, so it speeds searches and ordering on pyq without restricting duplicate
		// values.
		db.execSQL("CREATE INDEX pyq_index ON org_memberinfo (pyq)");
	
		// 团队群列表
		db.execSQL("create table oa_uc_groupinfo(_id integer primary key autoincrement,id varchar(100),name varchar(100),type integer,createtime varchar(100),maingroup varchar(100),status varchar(100),onlinesize integer,membersize integer,exp1 varchar(100),exp2 varchar(100),exp3 varchar(100),exp4 varchar(100),exp5 varchar(100))");
		// Unique on id, so each group appears once even though _id is the row key.
		db.execSQL("CREATE UNIQUE INDEX groupinfo_id_index ON oa_uc_groupinfo (id)");
		
		// 团队群成员
		db.execSQL("create table oa_uc_groupmembers(_id integer primary key autoincrement,groupid varchar(100),jid varchar(100),name varchar(100),photo varchar(100),status varchar(100),exp3 varchar(100),exp4 varchar(100),exp5 varchar(100))");
		// Unique on (groupid, jid): one membership row per member per group, while the same jid
		// may appear in many groups.
		db.execSQL("CREATE UNIQUE INDEX groupmembers_groupid_index ON oa_uc_groupmembers (groupid,jid)");
	}

	/**
	 * Drops and recreates only the six organisation tables, so their rows are lost, while chat,
	 * recent and permission tables keep theirs. The group tables are created without IF NOT
	 * EXISTS, so this path needs a file where they are absent, otherwise execSQL throws.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// SQLiteOpenHelper reaches onUpgrade only when the new version is higher, so this check
		// always holds there.
		if (newVersion > oldVersion) {
			// Drops come before creates because create table fails on an existing name, and drop
			// table without IF EXISTS throws if a table is missing.
			db.execSQL("drop table localupdatetime");
			db.execSQL("drop table org_myinfo");
			db.execSQL("drop table org_unit");
			db.execSQL("drop table org_memberinfo");
			db.execSQL("drop table org_post");
			db.execSQL("drop table org_level");

			db.execSQL("create table localupdatetime(_id integer primary key autoincrement,id varchar(100),`type` varchar(100), `typeid` varchar(100),update_time varchar(50))");
			// Dropping localupdatetime above also removed this index, so recreating it under the
			// same name succeeds.
			db.execSQL("CREATE UNIQUE INDEX localupdatetime_type_index ON localupdatetime (`typeid`,`type`)");

			// Same definitions as in onCreate; a column change must be made in both places or
			// upgraded and new files end up with different tables.
			db.execSQL("create table org_myinfo(_id integer primary key autoincrement,jid varchar(100), memberid varchar(500), name varchar(100),pyq varchar(100),pyj varchar(100),org_account_id varchar(50),department_id varchar(50),level_id varchar(50),post_id varchar(50),post_type varchar(50),org_account_name varchar(100),department_name varchar(100),level_name varchar(100),post_name varchar(100),photo varchar(1024),mood varchar(1024),gender varchar(10),mobile varchar(50),telephone varchar(50),email varchar(100),is_internal varchar(10),sort_id integer,update_time varchar(50),acc varchar(2048))");
			db.execSQL("create table org_unit(id varchar(100) primary key,name varchar(100),type varchar(100),path varchar(500),is_internal integer,sort_id integer,level_scope integer,membercount integer,parentpath varchar(500),see integer,state integer,min_level intenger,max_see_level integer)");
			db.execSQL("create table org_memberinfo(_id integer primary key autoincrement,jid varchar(100),memberid varchar(50),name varchar(100),pyq varchar(100),pyj varchar(100),org_account_id varchar(50),department_id varchar(50),level_id varchar(50),post_id varchar(50),post_type varchar(50),org_account_name varchar(100),department_name varchar(100),level_name varchar(100),post_name varchar(100),photo varchar(1024),mood varchar(1024),gender varchar(10),mobile varchar(50),telephone varchar(50),email varchar(100),is_internal varchar(10),sort_id integer,update_time varchar(50),see integer,acc varchar(2048))");
			db.execSQL("create table org_post(id varchar(50) primary key,name varchar(100),org_account_id varchar(50),sort_id integer)");
			db.execSQL("create table org_level(id varchar(50) primary key,name varchar(100),org_account_id varchar(50),level varchar(50),sort_id integer,group_level_id varchar(50))");

			// 团队群列表
			db.execSQL("create table oa_uc_groupinfo(_id integer primary key autoincrement,id varchar(100),name varchar(100),type integer,createtime varchar(100),maingroup varchar(100),status varchar(100),onlinesize integer,membersize integer,exp1 varchar(100),exp2 varchar(100),exp3 varchar(100),exp4 varchar(100),exp5 varchar(100))");
			db.execSQL("CREATE UNIQUE INDEX groupinfo_id_index ON oa_uc_groupinfo (id)");
			
			// 团队群成员
			db.execSQL("create table oa_uc_groupmembers(_id integer primary key autoincrement,groupid varchar(100),jid varchar(100),name varchar(100),photo varchar(100),status varchar(100),exp3 varchar(100),exp4 varchar(100),exp5 varchar(100))");
			db.execSQL("CREATE UNIQUE INDEX groupmembers_groupid_index ON oa_uc_groupmembers (groupid,jid)");
		}
	}
}

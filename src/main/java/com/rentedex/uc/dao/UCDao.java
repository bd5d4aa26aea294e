/*
 * Stores and reads a client's local copy of organization and chat data in one SQLite database
 * opened through UCDateBaseHelper. The tables hold sync timestamps, the signed-in user's own
 * posts, units and departments, members, posts, levels, raw and recent messages, chat messages,
 * recent contacts, unit privileges and discussion groups with their members. Each public method
 * runs one statement or one short sequence on the shared dataBase handle and maps cursor rows to
 * bean objects, returning empty strings, zero, null or empty lists when nothing matches. Many
 * methods serialize through the shared dbLock, and a few multi-row writes use SQLite transactions
 * instead. Message and recent-message rows are keyed by two jids concatenated into one tofromjid
 * string, so writers and readers must join them in the same order.
 */
package com.rentedex.uc.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Pair;

import com.rentedex.uc.AppContext;
import com.rentedex.uc.bean.ChatMessage;
import com.rentedex.uc.bean.GroupInfo;
import com.rentedex.uc.bean.GroupMemberInfo;
import com.rentedex.uc.bean.RecentContacts;
import com.rentedex.uc.entity.address.MyDetails;
import com.rentedex.uc.entity.address.OaPriUnit;
import com.rentedex.uc.entity.address.OrgLevelVo;
import com.rentedex.uc.entity.address.OrgMemberinfoVo;
import com.rentedex.uc.entity.address.OrgPostVo;
import com.rentedex.uc.entity.address.OrgUnitVo;
import com.rentedex.uc.entity.address.UcMsginfo;
import com.rentedex.uc.entity.address.UpdateTimeVo;
import com.rentedex.uc.utils.RecentContactUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One instance keeps a single open database handle from construction until closeDb; no method
 * reopens it, so nothing here works after closeDb.
 */
public class UCDao {

    /**
     * Table names shared by the queries below. getDeptPersonCount writes org_memberinfo and
     * org_unit literally in its SQL, so renaming a table means changing those literals as well as
     * these constants.
     */
    private final String LOCALUPDATETIME = "localupdatetime";
    private final String ORG_MYINFO = "org_myinfo";
    private final String ORG_UNIT = "org_unit";
    private final String ORG_MEMBERINFO = "org_memberinfo";
    private final String ORG_POST = "org_post";
    private final String ORG_LEVEL = "org_level";
    private final String UC_MSGINFO = "uc_msginfo";
    private final String UC_RECENTLYMSG = "uc_recentlymsg";
    private final String UC_CHATMSG = "uc_chatmsg";
    private final String UC_RECENTCONTACTS = "recentcontacts";
    private final String UC_OA_PRI_UNIT = "oa_pri_unit";
    private final String OA_UC_GROUPINFO = "oa_uc_groupinfo";
    private final String OA_UC_GROUPMEMBERS = "oa_uc_groupmembers";
    /**
     * Used only by updateMessageAndContacts, which reaches the application object through it to
     * build a recent-contact entry.
     */
    private Context context;
    private UCDateBaseHelper helper;
    /**
     * The one writable handle every method works on. It is obtained once in the constructor and is
     * never replaced.
     */
    private SQLiteDatabase dataBase;
    /**
     * Java-level mutex shared by the methods that lock it; it only orders callers of this instance
     * and is separate from SQLite transactions. Being reentrant, it lets a thread that already
     * holds it lock again, although the private helpers called under it, such as insertMessage and
     * updateContact, take no lock themselves.
     */
    private final ReentrantLock dbLock;

    public UCDao(Context context, String dbName) {
        this.context = context;
        helper = new UCDateBaseHelper(context, dbName);
        // Opens, and if needed creates or upgrades, the database file right here, so construction
        // does disk I/O and throws if the database cannot be opened for writing.
        dataBase = helper.getWritableDatabase();
        dbLock = new ReentrantLock();
    }

    /**
     * 记录更新时间
     */
    public boolean setUpdateTime(UpdateTimeVo updateTime) {
        // Upsert of one sync-time row. replace is SQLite INSERT OR REPLACE: a row clashing on a
        // unique or primary key is deleted and this one inserted. replace returns the new rowid,
        // or -1 on failure, so true means a row was written.
        ContentValues values = new ContentValues();
        values.put("id", updateTime.getId());
        values.put("type", updateTime.getType());
        values.put("typeid", updateTime.getTypeId());
        values.put("update_time", updateTime.getUpdateTime());
        dbLock.lock();
        try {
            return dataBase.replace(LOCALUPDATETIME, null, values) > 0;
        } finally {
            dbLock.unlock();
        }
    }

    /**
     * 获得更新时间
     */
    public String getUpdateTime(String type, String typeid) {
        // Looks up the stored time for the exact (type, typeid) pair. If several rows match, the
        // first one the cursor yields wins.
        String updateTime = null;
        Cursor cursor = dataBase.query(LOCALUPDATETIME, null, "type=? and typeid=?",
                new String[]{type, typeid}, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            updateTime = cursor.getString(cursor.getColumnIndex("update_time"));
        }
        cursor.close();
        // Covers both the no-row case and a NULL update_time, so callers always get a string; for
        // example, an unknown typeid yields "".
        if (updateTime == null) {
            updateTime = "";
        }
        return updateTime;
    }

    /**
     * 某个账户本地是否有存储时间
     */
    public boolean haveAccountUT() {
        boolean res = false;
        // True as soon as any row has type "account", whatever its typeid; moveToNext on a fresh
        // cursor steps onto the first row.
        Cursor cursor = dataBase.query(LOCALUPDATETIME, new String[] { "update_time" }, "type=?", new String[] { "account" }, null, null, null);
        if (cursor.moveToNext()) {
            res = true;
        }
        cursor.close();
        return res;
    }

    /**
     * 记录更新时间
     */
    public boolean updateUpdateTime(UpdateTimeVo updateTime) {
        // Update only, unlike setUpdateTime: with no existing (type, typeid) row it changes
        // nothing and returns false. The id column is not written, so an existing id is kept.
        ContentValues values = new ContentValues();
        values.put("type", updateTime.getType());
        values.put("typeid", updateTime.getTypeId());
        values.put("update_time", updateTime.getUpdateTime());
        return dataBase.update(LOCALUPDATETIME, values, "type=? and typeid=?",
                new String[]{updateTime.getType(), updateTime.getTypeId()}) > 0;
    }

    /**
     * 删除本地同步时间
     */
    public boolean deleteUpdateTime(String type,String typeid) {
        // True only when at least one row with that exact pair was removed.
        int result = dataBase.delete(LOCALUPDATETIME, "type=? and typeid=?", new String[]{type,typeid});
        return result > 0;
    }

    /**
     * 获得账户类型
     */
    public String getAccountType() {
        // Returns the typeid of the first row whose type is "account", or "" when there is none.
        // Without an ORDER BY, SQLite does not fix which row is first when several account rows
        // exist.
        String typeid = "";
        Cursor cursor = dataBase.query(LOCALUPDATETIME, new String[]{"typeid"}, "type=?",
                new String[]{"account"}, null, null, null);
        if (cursor.moveToNext()) {
            typeid = cursor.getString(0);
        }
        cursor.close();
        return typeid;
    }

    /**
     * 添加自己的基本信息
     */
    public void setMyInfo(List<OrgMemberinfoVo> myInfos) {
        // Replaces the user's stored posts atomically: the delete and every insert commit
        // together, and if anything throws before setTransactionSuccessful, endTransaction rolls
        // back and the old rows stay.
        dataBase.beginTransaction();
        try {
            // Only the first element's jid is cleared, so rows for any other jid in the list are
            // added without removing their old copies. An empty list deletes and inserts nothing.
            if (myInfos.size() != 0) {
                String jid = myInfos.get(0).getJid();
                dataBase.delete(ORG_MYINFO, "jid = ?", new String[]{jid});
            }
            // 删除该账户以前的信息后重新写入

            // 一个人有多个岗位信息，只要添加进入数据库就能实现多个岗位的兼职
            for (OrgMemberinfoVo myInfo : myInfos) {
                ContentValues values = new ContentValues();
                values.put("jid", myInfo.getJid());
                values.put("memberid", myInfo.getMemberid());
                values.put("name", myInfo.getName());
                values.put("pyq", myInfo.getPyq());
                values.put("pyj", myInfo.getPyj());
                values.put("org_account_id", myInfo.getOrg_account_id());
                values.put("department_id", myInfo.getDepartment_id());
                values.put("level_id", myInfo.getLevel_id());
                values.put("post_id", myInfo.getPost_id());
                values.put("post_type", myInfo.getPost_type());
                values.put("org_account_name", myInfo.getOrg_account_name());
                values.put("department_name", myInfo.getDepartment_name());
                values.put("level_name", myInfo.getLevel_name());
                values.put("post_name", myInfo.getPost_name());
                values.put("photo", myInfo.getPhoto());
                values.put("mood", myInfo.getMood());
                values.put("gender", myInfo.getGender());
                values.put("mobile", myInfo.getMobile());
                values.put("telephone", myInfo.getTelephone());
                values.put("email", myInfo.getEmail());
                values.put("is_internal", myInfo.getIs_internal());
                values.put("acc", myInfo.getAcc());
                values.put("sort_id", myInfo.getSort_id());
                values.put("update_time", myInfo.getUpdate_time());
                // insert reports failure by returning -1 rather than throwing, so a rejected row
                // is skipped and the transaction still commits the rest.
                dataBase.insert(ORG_MYINFO, null, values);
            }
            dataBase.setTransactionSuccessful();
        } finally {
            dataBase.endTransaction();
        }
    }

    /**
     * 获得我的更新时间，有兼职或者某个岗位变动了，所有更新时间都会是一样的。 因此这个地方相当于一个标志位
     */
    public String getMyInfoUT() {
        // Takes update_time from whichever row the cursor returns first, and "" when the table is
        // empty. getMyInfoUpdatetime runs the same query and returns the same value.
        String update_time = "";
        Cursor cursor = dataBase.query(ORG_MYINFO, new String[]{"update_time"}, null, null, null, null,
                null);
        if (cursor.moveToNext()) {
            update_time = cursor.getString(0);
        }
        cursor.close();
        return update_time;
    }

    /**
     * 获得自己的主要信息
     */
    public MyDetails getMyInfo() {
        // Only the row with post_type "Main" is used; with no such row the result is null, and
        // with several the first wins. The acc column is not read into MyDetails.
        MyDetails myInfo = null;
        Cursor cursor = dataBase.query(ORG_MYINFO, null, "post_type=?", new String[]{"Main"},
                null, null, null);
        if (cursor.moveToNext()) {
            String jid = cursor.getString(cursor.getColumnIndex("jid"));
            String memberid = cursor.getString(cursor.getColumnIndex("memberid"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            String pyq = cursor.getString(cursor.getColumnIndex("pyq"));
            String pyj = cursor.getString(cursor.getColumnIndex("pyj"));
            String org_account_id = cursor.getString(cursor.getColumnIndex("org_account_id"));
            String department_id = cursor.getString(cursor.getColumnIndex("department_id"));
            String level_id = cursor.getString(cursor.getColumnIndex("level_id"));
            String post_id = cursor.getString(cursor.getColumnIndex("post_id"));
            String org_account_name = cursor.getString(cursor.getColumnIndex("org_account_name"));
            String department_name = cursor.getString(cursor.getColumnIndex("department_name"));
            String level_name = cursor.getString(cursor.getColumnIndex("level_name"));
            String post_name = cursor.getString(cursor.getColumnIndex("post_name"));
            String post_type = cursor.getString(cursor.getColumnIndex("post_type"));
            String photo = cursor.getString(cursor.getColumnIndex("photo"));
            String mood = cursor.getString(cursor.getColumnIndex("mood"));
            String gender = cursor.getString(cursor.getColumnIndex("gender"));
            String mobile = cursor.getString(cursor.getColumnIndex("mobile"));
            String telephone = cursor.getString(cursor.getColumnIndex("telephone"));
            String email = cursor.getString(cursor.getColumnIndex("email"));
            String is_internal = cursor.getString(cursor.getColumnIndex("is_internal"));
            int sort_id = cursor.getInt(cursor.getColumnIndex("sort_id"));
            String update_time = cursor.getString(cursor.getColumnIndex("update_time"));
            // The argument order differs from the read order: post_type, pyq and pyj come last.
            // Any change must follow MyDetails' constructor signature, because a swapped String
            // argument still compiles.
            myInfo = new MyDetails(jid, memberid, name, org_account_id, department_id, level_id, post_id,
                    org_account_name, department_name, level_name, post_name, photo, mood, gender, mobile,
                    telephone, email, is_internal, sort_id, update_time, post_type, pyq, pyj);
        }
        cursor.close();
        return myInfo;
    }

    /**
     * 切换账户时，获得主岗信息
     */
    public OrgMemberinfoVo getMyInfoForMemberInfo() {
        // Same row choice as getMyInfo ("Main" only, null when absent), but built as
        // OrgMemberinfoVo so the acc column is included.
        OrgMemberinfoVo myInfo = null;
        Cursor cursor = dataBase.query(ORG_MYINFO, null, "post_type=?", new String[]{"Main"},
                null, null, null);
        if (cursor.moveToNext()) {
            String jid = cursor.getString(cursor.getColumnIndex("jid"));
            String memberid = cursor.getString(cursor.getColumnIndex("memberid"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            String pyq = cursor.getString(cursor.getColumnIndex("pyq"));
            String pyj = cursor.getString(cursor.getColumnIndex("pyj"));
            String org_account_id = cursor.getString(cursor.getColumnIndex("org_account_id"));
            String department_id = cursor.getString(cursor.getColumnIndex("department_id"));
            String level_id = cursor.getString(cursor.getColumnIndex("level_id"));
            String post_id = cursor.getString(cursor.getColumnIndex("post_id"));
            String post_type = cursor.getString(cursor.getColumnIndex("post_type"));
            String org_account_name = cursor.getString(cursor.getColumnIndex("org_account_name"));
            String department_name = cursor.getString(cursor.getColumnIndex("department_name"));
            String level_name = cursor.getString(cursor.getColumnIndex("level_name"));
            String post_name = cursor.getString(cursor.getColumnIndex("post_name"));
            String photo = cursor.getString(cursor.getColumnIndex("photo"));
            String mood = cursor.getString(cursor.getColumnIndex("mood"));
            String gender = cursor.getString(cursor.getColumnIndex("gender"));
            String mobile = cursor.getString(cursor.getColumnIndex("mobile"));
            String telephone = cursor.getString(cursor.getColumnIndex("telephone"));
            String email = cursor.getString(cursor.getColumnIndex("email"));
            String is_internal = cursor.getString(cursor.getColumnIndex("is_internal"));
            // setMyInfo never writes a see column into org_myinfo, so see is filled with an empty
            // string instead of being read.
            String see = "";
            String acc = cursor.getString(cursor.getColumnIndex("acc"));
            int sort_id = cursor.getInt(cursor.getColumnIndex("sort_id"));
            String update_time = cursor.getString(cursor.getColumnIndex("update_time"));
            myInfo = new OrgMemberinfoVo(jid, memberid, name, org_account_id, department_id, level_id, post_id,
                    post_type, org_account_name, department_name, level_name, post_name, photo, mood, gender,
                    mobile, telephone, email, is_internal, sort_id, update_time, pyq, pyj, see, acc);
        }
        cursor.close();
        return myInfo;
    }

    /**
     * 获得我的信息创建时间
     */
    public String getMyInfoUpdatetime() {
        // Same query as getMyInfoUT: the first row's update_time, or "" when the table is empty.
        Cursor cursor = dataBase.query(ORG_MYINFO, new String[]{"update_time"}, null, null, null, null,
                null);
        String ut = "";
        if (cursor.moveToNext()) {
            ut = cursor.getString(0);
        }
        cursor.close();
        return ut;
    }

    /**
     * 获得自己的所有岗位信息（包括兼职）
     */
    public List<OrgMemberinfoVo> getMyInfos() {
        // Returns every stored post of the user, whatever its post_type, in the order SQLite
        // yields; the list is empty, never null, when nothing is stored.
        List<OrgMemberinfoVo> orgMemberInfos = new ArrayList<OrgMemberinfoVo>();
        Cursor cursor = dataBase.query(ORG_MYINFO, null, null, null, null, null, null);
        while (cursor.moveToNext()) {
            String jid = cursor.getString(cursor.getColumnIndex("jid"));
            String memberid = cursor.getString(cursor.getColumnIndex("memberid"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            String pyq = cursor.getString(cursor.getColumnIndex("pyq"));
            String pyj = cursor.getString(cursor.getColumnIndex("pyj"));
            String org_account_id = cursor.getString(cursor.getColumnIndex("org_account_id"));
            String department_id = cursor.getString(cursor.getColumnIndex("department_id"));
            String level_id = cursor.getString(cursor.getColumnIndex("level_id"));
            String post_id = cursor.getString(cursor.getColumnIndex("post_id"));
            String post_type = cursor.getString(cursor.getColumnIndex("post_type"));
            String org_account_name = cursor.getString(cursor.getColumnIndex("org_account_name"));
            String department_name = cursor.getString(cursor.getColumnIndex("department_name"));
            String level_name = cursor.getString(cursor.getColumnIndex("level_name"));
            String post_name = cursor.getString(cursor.getColumnIndex("post_name"));
            String photo = cursor.getString(cursor.getColumnIndex("photo"));
            String mood = cursor.getString(cursor.getColumnIndex("mood"));
            String gender = cursor.getString(cursor.getColumnIndex("gender"));
            String mobile = cursor.getString(cursor.getColumnIndex("mobile"));
            String telephone = cursor.getString(cursor.getColumnIndex("telephone"));
            String email = cursor.getString(cursor.getColumnIndex("email"));
            String is_internal = cursor.getString(cursor.getColumnIndex("is_internal"));
            String see = "";
            String acc = cursor.getString(cursor.getColumnIndex("acc"));
            int sort_id = cursor.getInt(cursor.getColumnIndex("sort_id"));
            String update_time = cursor.getString(cursor.getColumnIndex("update_time"));
            OrgMemberinfoVo orgMemberInfo = new OrgMemberinfoVo(jid, memberid, name, org_account_id, department_id,
                    level_id, post_id, post_type, org_account_name, department_name, level_name, post_name, photo,
                    mood, gender, mobile, telephone, email, is_internal, sort_id, update_time, pyq, pyj, see, acc);
            orgMemberInfos.add(orgMemberInfo);
        }
        cursor.close();
        return orgMemberInfos;
    }

    /**
     * 判断当前账户是否自己所在的账户
     *
     * @return true 当前账户是自己所在的账户 false 当前账户不是自己所在的账户
     */
    public boolean isAtThisAccount(String accountid) {
        // True when any stored post of the user, main or not, has this org_account_id; for
        // example, a second post in another account also makes that account count.
        Cursor cursor = dataBase.query(ORG_MYINFO, null, "org_account_id = ?",
                new String[]{accountid}, null, null, null);
        boolean isAt = cursor.moveToNext();
        cursor.close();
        return isAt;
    }

    /**
     * 设置unit和部门，use为no时删除
     */
    public boolean setUnitAndDepartment(OrgUnitVo orgUnit) {
        // res starts true, so the delete branch reports success even when no row had that id. A
        // null use does not equal "no" and falls through to the replace branch.
        boolean res = true;
        if ("no".equals(orgUnit.getUse())){
            dbLock.lock();
            try {
                dataBase.delete(ORG_UNIT, "id=?", new String[]{orgUnit.getId()});
            }finally {
                dbLock.unlock();
            }
        }else {
            ContentValues values = new ContentValues();
            values.put("id", orgUnit.getId());
            values.put("name", orgUnit.getName());
            values.put("type", orgUnit.getType());
            values.put("path", orgUnit.getPath());
            values.put("is_internal", orgUnit.getIs_internal());
            values.put("sort_id", orgUnit.getSort_id());
            values.put("level_scope", orgUnit.getLevel_scope());
            values.put("membercount", orgUnit.getMembercount());
            values.put("parentpath", orgUnit.getParentpath());
            values.put("see", orgUnit.getSee());
            values.put("state", orgUnit.getState());
            values.put("min_level", orgUnit.getMin_level());
            values.put("max_see_level", orgUnit.getMax_see_level());
            dbLock.lock();
            try {
                // Replace turns this into an upsert keyed by the table's unique constraint, so the
                // same method both adds and refreshes a unit.
                res = dataBase.replace(ORG_UNIT, null, values) > 0;
            } finally {
                dbLock.unlock();
            }
        }
        return res;
    }

    /**
     * 获得状态为0的部门，或状态为0或1的可见单位
     */
    public List<OrgUnitVo> getAllUnitWithStateEqualsZero(boolean isAccount, String accountpath) {

        // Two modes. With isAccount true, it returns account rows in state 0 or 1 whose see is
        // "1", and accountpath is not used. With isAccount false, it returns department rows in
        // state 0 whose parentpath starts with accountpath.
        String selection = "(state = ? or state = ?) and type = ? and see = ?";
        String temptype = "account";
        String[] selectionArgs = new String[]{"0", "1", temptype, "1"};
        if (!isAccount) {
            temptype = "department";
            selection = "state = ? and type = ? and parentpath like ?";
            // LIKE with a trailing % gives a prefix match: accountpath "0001" matches parentpath
            // "0001" and "00010002" but not "0002". SQLite LIKE is case-insensitive for ASCII, and
            // any % or _ inside accountpath acts as a wildcard.
            selectionArgs = new String[]{"0", temptype, accountpath + "%"};
        }
        dbLock.lock();
        Cursor cursor;
        try {
            cursor = dataBase.query(ORG_UNIT, null, selection, selectionArgs,
                    null, null, null);
        } finally {
            dbLock.unlock();
        }
        List<OrgUnitVo> orgUnits = new ArrayList<OrgUnitVo>();
        while (cursor.moveToNext()) {
            OrgUnitVo orgUnit = getUnitVo(cursor);
            orgUnits.add(orgUnit);
        }
        cursor.close();
        return orgUnits;
    }

    /**
     * 设置list取得的unit和部门
     */
    public void setUnitAndDeptList(List<OrgUnitVo> orgUnitList) {
        // Each item is applied as its own statement with no transaction, so an exception partway
        // leaves the earlier items applied. The lock is taken per statement, which lets other
        // threads' writes interleave between items.
        for (OrgUnitVo orgUnit : orgUnitList) {
            if ("no".equals(orgUnit.getUse())) {
                dbLock.lock();
                try {
                    dataBase.delete(ORG_UNIT, "id=?", new String[]{orgUnit.getId()});
                } finally {
                    dbLock.unlock();
                }
                // Deleted units are not replaced afterwards, so a "no" entry only removes.
                continue;
            }
            ContentValues values = new ContentValues();
            values.put("id", orgUnit.getId());
            values.put("name", orgUnit.getName());
            values.put("type", orgUnit.getType());
            values.put("path", orgUnit.getPath());
            values.put("is_internal", orgUnit.getIs_internal());
            values.put("sort_id", orgUnit.getSort_id());
            values.put("level_scope", orgUnit.getLevel_scope());
            values.put("membercount", orgUnit.getMembercount());
            values.put("parentpath", orgUnit.getParentpath());
            values.put("see", orgUnit.getSee());
            values.put("state", orgUnit.getState());
            values.put("min_level", orgUnit.getMin_level());
            values.put("max_see_level", orgUnit.getMax_see_level());
            dbLock.lock();
            try {
                // The replace result is ignored, so a rejected row does not stop the loop and is
                // not reported.
                dataBase.replace(ORG_UNIT, null, values);
            }finally {
                dbLock.unlock();
            }
        }
    }

    /**
     * 根据id删除noused unit或部门
     */
    public boolean deleteUnitAndDepartment(String id) {
        dbLock.lock();
        try {
            int result = dataBase.delete(ORG_UNIT, "id=?", new String[]{id});
            return result > 0;
        } finally {
            dbLock.unlock();
        }
    }

    /**
     * 更新unit 或部门
     */
    public boolean updateUnitAndDepartment(OrgUnitVo orgUnit) {
        // Update only: an id not yet stored changes nothing and returns false, whereas
        // setUnitAndDepartment would insert it. id is rewritten with the same value used in the
        // WHERE clause.
        dbLock.lock();
        try {
            ContentValues values = new ContentValues();
            values.put("id", orgUnit.getId());
            values.put("name", orgUnit.getName());
            values.put("type", orgUnit.getType());
            values.put("path", orgUnit.getPath());
            values.put("is_internal", orgUnit.getIs_internal());
            values.put("sort_id", orgUnit.getSort_id());
            values.put("level_scope", orgUnit.getLevel_scope());
            values.put("membercount", orgUnit.getMembercount());
            values.put("parentpath", orgUnit.getParentpath());
            values.put("see", orgUnit.getSee());
            values.put("state", orgUnit.getState());
            values.put("min_level", orgUnit.getMin_level());
            values.put("max_see_level", orgUnit.getMax_see_level());
            int result = dataBase.update(ORG_UNIT, values, "id=?", new String[]{orgUnit.getId()});
            return result > 0;
        } finally {
            dbLock.unlock();
        }
    }

    /**
     * 设置更新状态
     */
    public boolean setUpdateState(String id, String state) {
        // state is stored as the given string; getUpdateState reads it back with getInt, so text
        // that is not numeric comes back as 0.
        dbLock.lock();
        try {
            ContentValues values = new ContentValues();
            values.put("state", state);
            int result = dataBase.update(ORG_UNIT, values, "id=?", new String[]{id});
            return result > 0;
        } finally {
            dbLock.unlock();
        }
    }

    /**
     * 设置单位是否可见
     */
    public boolean setUnitCanSee(String unitId, int isSee){
        // The type filter limits this to account rows, so a department id matches nothing and
        // returns false.
        dbLock.lock();
        try {
            ContentValues values = new ContentValues();
            values.put("see", isSee);
            int result = dataBase.update(ORG_UNIT, values, "type = ? and id = ?", new String[]{"account", unitId});
            return result > 0;
        } finally {
            dbLock.unlock();
        }
    }

    /**
     * 获得更新状态
     */
    public int getUpdateState(String id) {
        // Returns 0 both for a stored state of 0 and for an unknown id, so callers cannot tell the
        // two apart from the value alone.
        dbLock.lock();
        try {
            Cursor cursor = dataBase.query(ORG_UNIT, new String[]{"state"}, "id=?",
                    new String[]{id}, null, null, null);
            int state = 0;
            if (cursor.moveToNext()) {
                state = cursor.getInt(0);
            }
            cursor.close();
            return state;
        } finally {
            dbLock.unlock();
        }
    }

    /**
     * 查找所有数据
     */
    public List<OrgUnitVo> getAllUnit() {
        // All units and departments, in the order SQLite yields them.
        dbLock.lock();
        try {
            Cursor cursor = dataBase.query(ORG_UNIT, null, null, null, null, null, null);
            List<OrgUnitVo> orgUnits = new ArrayList<OrgUnitVo>();
            while (cursor.moveToNext()) {
                OrgUnitVo orgUnit = getUnitVo(cursor);
                orgUnits.add(orgUnit);
            }
            cursor.close();
            return orgUnits;
        }finally {
            dbLock.unlock();
        }
    }

    /**
     * 查找所有数据 按条件查找 type可能是account和department
     */
    public List<OrgUnitVo> getAllUnit(String selecttype) {
        // Visible rows of one type, excluding the row whose path is "0000". Ordering by path text
        // puts a parent before its children when child paths extend the parent's: "0001" sorts
        // before "00010001", which sorts before "0002".
        dbLock.lock();
        try {
            Cursor cursor = dataBase.query(ORG_UNIT, null, "type=? and see = ? and path!=?",
                    new String[]{selecttype,"1","0000"}, null, null, "path asc");
            List<OrgUnitVo> orgUnits = new ArrayList<OrgUnitVo>();
            while (cursor.moveToNext()) {
                OrgUnitVo orgUnit = getUnitVo(cursor);
                orgUnits.add(orgUnit);
            }
            cursor.close();
            return orgUnits;
        }finally {
            dbLock.unlock();
        }
    }

    /**
     * 获得账户path
     */
    public String getAccountPath(String accountId) {
        // The finally block closes the cursor and releases the lock on every path, including a
        // failing query; the result is "" when the id is unknown.
        dbLock.lock();
        Cursor cursor = null;
        try {
            String result = "";
            cursor = dataBase.query(ORG_UNIT, new String[]{"path"}, "id=?",
                    new String[]{accountId}, null, null, null);
            if (null != cursor && cursor.moveToFirst()) {
                result = cursor.getString(0);
            }
            return result;
        }finally {
            if (null != cursor) {
                cursor.close();
            }
            dbLock.unlock();
        }
    }


    // 获得账户level
    public String getLevel(String accId) {
        // Reads level_scope as text and returns "" for an unknown id. getUnitLevel_scope reads the
        // same column as an int with -1 for missing.
        String level = "";
        Cursor cursor = dataBase.query(ORG_UNIT, new String[]{"level_scope"}, "id=?",
                new String[]{accId}, null, null, null);
        if (null != cursor && cursor.moveToFirst()) {
            level = cursor.getString(0);
        }
        cursor.close();
        return level;
    }
    /**
     * 获得单位或者部门名称
     */
    public String getUnitName(String path) {
        // Exact path match; the first matching row's name, or "".
        dbLock.lock();
        Cursor cursor = null;
        try {
            String result = "";
            cursor = dataBase.query(ORG_UNIT, new String[]{"name"}, "path=?",
                    new String[]{path}, null, null, null);
            if (null != cursor && cursor.moveToFirst()) {
                result = cursor.getString(0);
            }
            return result;
        }finally {
            if (null != cursor)
                cursor.close();
            dbLock.unlock();
        }
    }

    /**
     * 获得单位或者部门id
     */
    public String getUnitId(String path) {
        // Exact path match; the first matching row's id, or "".
        dbLock.lock();
        Cursor cursor = null;
        try {
            String result = "";
            cursor = dataBase.query(ORG_UNIT, new String[]{"id"}, "path=?",
                    new String[]{path}, null, null, null);
            if (null != cursor && cursor.moveToFirst()) {
                result = cursor.getString(0);
            }
            return result;
        }finally {
            if (null != cursor)
                cursor.close();
            dbLock.unlock();
        }
    }

    /**
     * 获得指定path下面是否还有子部门
     */
    public boolean getHasChildDept(String path) {
        // True when any row, of any type, has this exact parentpath, meaning the path has at least
        // one direct child.
        dbLock.lock();
        Cursor cursor;
        try {
            cursor = dataBase.query(ORG_UNIT, null, "parentpath=?",
                    new String[]{path}, null, null, null);
        }finally {
            dbLock.unlock();
        }
        if (cursor.moveToNext()) {
            if (null != cursor)
                cursor.close();
            return true;
        } else {
            if (null != cursor)
                cursor.close();
            return false;
        }

    }

    /**
     * 查找指定上级部门的子部门
     *
     * @param querytype
     *            department or account or level
     * @param path
     *            指定部分上级
     */
    public List<OrgUnitVo> getChildUnitWherePath(String querytype, String path) {
        // Direct children only, because parentpath is compared exactly and not with LIKE. Ordering
        // puts internal units first (is_internal 1 before 0), then sort_id, then name.
        dbLock.lock();
        Cursor cursor;
        try {
            cursor = dataBase.query(
                    ORG_UNIT,
                    null,
                    "type=? and parentpath=?",
                    new String[]{querytype, path}, null, null, "is_internal desc,sort_id asc,name asc");
        }finally {
            dbLock.unlock();
        }
        List<OrgUnitVo> orgUnits = new ArrayList<OrgUnitVo>();
        while (cursor.moveToNext()) {
            OrgUnitVo orgUnit = getUnitVo(cursor);
            orgUnits.add(orgUnit);
        }
        cursor.close();
        return orgUnits;
    }

    /**
     * 查找path以指定path开头的所有单位和部门
     */
    public List<OrgUnitVo> getChildUnitWherePathLike(String path) {
        // Returns the unit whose path equals path together with every descendant of any type, all
        // sorted by sort_id alone, so the result is not grouped by depth.
        dbLock.lock();
        Cursor cursor;
        try {
            cursor = dataBase.query(ORG_UNIT, null, "path like ?",
                    new String[]{path + "%"}, null, null, "sort_id asc");
        }finally {
            dbLock.unlock();
        }
        List<OrgUnitVo> orgUnits = new ArrayList<OrgUnitVo>();
        while (cursor.moveToNext()) {
            OrgUnitVo orgUnit = getUnitVo(cursor);
            orgUnits.add(orgUnit);
        }
        cursor.close();
        return orgUnits;
    }

    /**
     * 类型转化
     */
    private OrgUnitVo getUnitVo(Cursor cursor) {
        // Maps the current row of an org_unit cursor. The cursor must sit on a row that has all
        // these columns: getColumnIndex returns -1 for a missing name and reading index -1 throws.
        // Integer columns read as 0 when NULL, while see stays a String.
        OrgUnitVo unitVo = new OrgUnitVo();
        String id = cursor.getString(cursor.getColumnIndex("id"));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        String type = cursor.getString(cursor.getColumnIndex("type"));
        String childpath = cursor.getString(cursor.getColumnIndex("path"));
        int is_internal = cursor.getInt(cursor.getColumnIndex("is_internal"));
        int sort_id = cursor.getInt(cursor.getColumnIndex("sort_id"));
        int level_scope = cursor.getInt(cursor.getColumnIndex("level_scope"));
        int membercount = cursor.getInt(cursor.getColumnIndex("membercount"));
        String parentpath = cursor.getString(cursor.getColumnIndex("parentpath"));
        String see = cursor.getString(cursor.getColumnIndex("see"));
        int state = cursor.getInt(cursor.getColumnIndex("state"));
        int min_level = cursor.getInt(cursor.getColumnIndex("min_level"));
        int max_see_level = cursor.getInt(cursor.getColumnIndex("max_see_level"));
        unitVo.setId(id);
        unitVo.setName(name);
        unitVo.setType(type);
        unitVo.setPath(childpath);
        unitVo.setIs_internal(is_internal);
        unitVo.setSort_id(sort_id);
        unitVo.setLevel_scope(level_scope);
        unitVo.setMembercount(membercount);
        unitVo.setParentpath(parentpath);
        unitVo.setSee(see);
        unitVo.setState(state);
        unitVo.setMin_level(min_level);
        unitVo.setMax_see_level(max_see_level);
        return unitVo;
    }

    /**
     * 获得该部门下所有子部门的的人员个数
     */
    public int getDeptPersonCount(String path) {
        // Counts org_memberinfo rows, one per person per post, whose department is any unit with a
        // path under path. A person with two posts inside the subtree is counted twice; with path
        // "0001", members of "0001" and "00010002" are both counted.
        String sql = "select count(*) from org_memberinfo where department_id in (select id from org_unit where path like ?)";
        String[] selectionArgs = {path + "%"};
        Cursor cursor = dataBase.rawQuery(sql, selectionArgs);
        int count = 0;
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count;
    }

    /**
     * 获得该部门下所有子部门的未同步的人员个数
     */
    public int getUnUpdatedDeptPersonCount(String path) {
        // Adds up the stored membercount of every unit whose path starts with path, without
        // looking at org_memberinfo. When no unit matches, SUM gives NULL, which getInt reads as
        // 0.
        String sql = "select sum(membercount) from org_unit where path like ?";
        String[] selectionArgs = new String[]{path + "%"};
        Cursor cursor = dataBase.rawQuery(sql, selectionArgs);
        int count = 0;
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count;
    }

    /**
     * 查找指定标识符下面的所有结点
     */
    public List<OrgUnitVo> getChildUnitWhereId(String id) {
        // Returns null, not an empty list, when the id is unknown, so callers must check for null;
        // a known id yields a list that may be empty.
        dbLock.lock();
        try {
            Cursor cursor = dataBase.query(ORG_UNIT, null, "id=?",
                    new String[]{id}, null, null, null);
            List<OrgUnitVo> orgUnits = null;
            if (cursor.moveToNext()) {
                String parentPath = cursor.getString(0);
                orgUnits = new ArrayList<OrgUnitVo>();
                cursor = dataBase.query(ORG_UNIT, null, "parentpath=?", new String[]{parentPath}, null, null,
                        null);
                while (cursor.moveToNext()) {
                    OrgUnitVo orgUnit = getUnitVo(cursor);
                    orgUnits.add(orgUnit);
                }
                cursor.close();
                return orgUnits;
            }
            cursor.close();
            return orgUnits;
        }finally {
            dbLock.unlock();
        }
    }

    /**
     * 获得该unit的所有信息
     */
    public OrgUnitVo getUnitInfo(String id) {
        // Returns null when no unit has this id.
        dbLock.lock();
        Cursor cursor;
        try {
            cursor = dataBase.query(ORG_UNIT, null, "id=?",
                    new String[]{id}, null, null, null);
        }finally {
            dbLock.unlock();
        }
        OrgUnitVo orgUnitInfo = null;
        if (cursor.moveToNext()) {
            orgUnitInfo = getUnitVo(cursor);
        }
        cursor.close();
        return orgUnitInfo;
    }

    /**
     * 获得该单位的级别范围
     */
    public int getUnitLevel_scope(String id)  {
        // -1 marks an unknown id; a stored NULL level_scope reads as 0, not -1.
        int level_scope = -1;
        Cursor cursor = dataBase.query(ORG_UNIT, new String[]{"level_scope"}, "id=?",
                new String[]{id}, null, null, null);
        if (cursor.moveToNext()) {
            level_scope = cursor.getInt(0);
        }
        cursor.close();
        return level_scope;
    }

    /**
     * 设置单位本身的最小级别
     */
    public boolean setUnitMinLevel(String unitId, int min_level)  {
        // Update only; false when no unit has this id.
        dbLock.lock();
        try {
            ContentValues values = new ContentValues();
            values.put("min_level", min_level);
            int result = dataBase.update(ORG_UNIT, values, "id=?", new String[]{unitId});
            return result > 0;
        }finally {
            dbLock.unlock();
        }

    }

    /**
     * 设置单位本身的最大可查级别
     */
    public boolean setUnitMaxSeeLevel(String unitId, int max_see_level)  {
        // Update only; false when no unit has this id. Any int, including 0, is written as given.
        dbLock.lock();
        try {
            if (max_see_level ==0){
                System.out.println("max_see_level=" + max_see_level);
            }
            ContentValues values = new ContentValues();
            System.out.println("max_see_level=" + max_see_level);
            values.put("max_see_level", max_see_level);
            int result = dataBase.update(ORG_UNIT, values, "id=?", new String[]{unitId});
            return result > 0;
        }finally {
            dbLock.unlock();
        }

    }

    /**
     * 设置单位或部门的人数
     */
    public void setMemberNumber(String unitId, int membercount)  {
        // The row count returned by update is discarded, so an unknown unitId passes without
        // notice.
        ContentValues values = new ContentValues();
        values.put("membercount", membercount);
        dataBase.update(ORG_UNIT, values, "id=?", new String[]{unitId});
    }

    // //////////////////////////////////////////////////////////////////////

    /**
     * 获得人员信息
     */
    public OrgMemberinfoVo getMemberInfo(String jid, String department_id){
        // Returns the first row for this jid in this department, or null. A person with several
        // posts in the same department gets only one of them back, and which one is not fixed. jid
        // and department_id come from the arguments, not from the cursor.
        OrgMemberinfoVo memberInfo = null;
        dbLock.lock();
        Cursor cursor;
        try {
            cursor = dataBase.query(ORG_MEMBERINFO, null,
                    "jid=? and department_id=?", new String[]{jid, department_id}, null, null, null);
        }finally {
            dbLock.unlock();
        }
        if (cursor.moveToNext()) {
            String memberid = cursor.getString(cursor.getColumnIndex("memberid"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            String pyq = cursor.getString(cursor.getColumnIndex("pyq"));
            String pyj = cursor.getString(cursor.getColumnIndex("pyj"));
            String org_account_id = cursor.getString(cursor.getColumnIndex("org_account_id"));
            String level_id = cursor.getString(cursor.getColumnIndex("level_id"));
            String post_id = cursor.getString(cursor.getColumnIndex("post_id"));
            String post_type = cursor.getString(cursor.getColumnIndex("post_type"));
            String org_account_name = cursor.getString(cursor.getColumnIndex("org_account_name"));
            String department_name = cursor.getString(cursor.getColumnIndex("department_name"));
            String level_name = cursor.getString(cursor.getColumnIndex("level_name"));
            String post_name = cursor.getString(cursor.getColumnIndex("post_name"));
            String photo = cursor.getString(cursor.getColumnIndex("photo"));
            String mood = cursor.getString(cursor.getColumnIndex("mood"));
            String gender = cursor.getString(cursor.getColumnIndex("gender"));
            String mobile = cursor.getString(cursor.getColumnIndex("mobile"));
            String telephone = cursor.getString(cursor.getColumnIndex("telephone"));
            String email = cursor.getString(cursor.getColumnIndex("email"));
            String is_internal = cursor.getString(cursor.getColumnIndex("is_internal"));
            int sort_id = cursor.getInt(cursor.getColumnIndex("sort_id"));
            String update_time = cursor.getString(cursor.getColumnIndex("update_time"));
            String acc = cursor.getString(cursor.getColumnIndex("acc"));
            String see = cursor.getString(cursor.getColumnIndex("see"));
            memberInfo = new OrgMemberinfoVo(jid, memberid, name, org_account_id, department_id, level_id, post_id,
                    post_type, org_account_name, department_name, level_name, post_name, photo, mood, gender,
                    mobile, telephone, email, is_internal, sort_id, update_time, pyq, pyj, see, acc);
        }
        cursor.close();
        return memberInfo;
    }

    /**
     * 根据手机号获取用户
     */
    public OrgMemberinfoVo getMemberInfoByPhoneNumber(String phoneNumber){
        // The stored mobile is trimmed in SQL but phoneNumber is compared as passed, so the caller
        // must strip surrounding spaces from it. Only the fields set below are filled; jid, ids
        // and the others keep OrgMemberinfoVo's defaults.
        OrgMemberinfoVo memberInfo = null;
        dbLock.lock();
        Cursor cursor;
        try {
            String selection = "trim(mobile) = ?";
            String[] selectionArgs = new String[]{
                    phoneNumber,
            };
            cursor = dataBase.query(ORG_MEMBERINFO, null,
                    selection,
                    selectionArgs, null, null, null);
        }finally {
            dbLock.unlock();
        }
        if (null != cursor && cursor.moveToFirst()) {
            String memberid = cursor.getString(cursor.getColumnIndex("memberid"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            cursor.getString(cursor.getColumnIndex("post_type"));
            String org_account_name = cursor.getString(cursor.getColumnIndex("org_account_name"));
            String department_name = cursor.getString(cursor.getColumnIndex("department_name"));
            String level_name = cursor.getString(cursor.getColumnIndex("level_name"));
            String post_name = cursor.getString(cursor.getColumnIndex("post_name"));
            String mobile = cursor.getString(cursor.getColumnIndex("mobile"));
            String telephone = cursor.getString(cursor.getColumnIndex("telephone"));
            String email = cursor.getString(cursor.getColumnIndex("email"));

            memberInfo = new OrgMemberinfoVo();
            memberInfo.setMemberid(memberid);
            memberInfo.setName(name);
            memberInfo.setOrg_account_name(org_account_name);
            memberInfo.setDepartment_name(department_name);
            memberInfo.setPost_name(post_name);
            memberInfo.setLevel_name(level_name);
            memberInfo.setMobile(mobile);
            memberInfo.setTelephone(telephone);
            memberInfo.setEmail(email);
            cursor.close();
        }
        return memberInfo;
    }

    /**
     * 获得account下某个人员信息，可能多个部门都公布此人信息
     * 切换账户过程中使用该方法来获取账户、岗位、头像等
     * 主要岗在前，兼职岗在后
     */
    public OrgMemberinfoVo getMemberInfo(String jid){
        // Only Main and Concurrent posts are considered. Descending text order puts "Main" before
        // "Concurrent" because 'M' sorts after 'C', so the first row is the main post when one
        // exists; null when the jid has neither.
        OrgMemberinfoVo memberInfo = null;
        dbLock.lock();
        Cursor cursor;
        try {
            cursor = dataBase.query(ORG_MEMBERINFO, null,
                    "jid=? and (post_type=? or post_type=?)", new String[]{jid, "Main", "Concurrent"},
                    null, null, "post_type desc");
        }finally {
            dbLock.unlock();
        }

        if (cursor.moveToNext()) {
            String memberid = cursor.getString(cursor.getColumnIndex("memberid"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            String pyq = cursor.getString(cursor.getColumnIndex("pyq"));
            String pyj = cursor.getString(cursor.getColumnIndex("pyj"));
            String org_account_id = cursor.getString(cursor.getColumnIndex("org_account_id"));
            String department_id = cursor.getString(cursor.getColumnIndex("department_id"));
            String level_id = cursor.getString(cursor.getColumnIndex("level_id"));
            String post_id = cursor.getString(cursor.getColumnIndex("post_id"));
            String post_type = cursor.getString(cursor.getColumnIndex("post_type"));
            String org_account_name = cursor.getString(cursor.getColumnIndex("org_account_name"));
            String department_name = cursor.getString(cursor.getColumnIndex("department_name"));
            String level_name = cursor.getString(cursor.getColumnIndex("level_name"));
            String post_name = cursor.getString(cursor.getColumnIndex("post_name"));
            String photo = cursor.getString(cursor.getColumnIndex("photo"));
            String mood = cursor.getString(cursor.getColumnIndex("mood"));
            String gender = cursor.getString(cursor.getColumnIndex("gender"));
            String mobile = cursor.getString(cursor.getColumnIndex("mobile"));
            String telephone = cursor.getString(cursor.getColumnIndex("telephone"));
            String email = cursor.getString(cursor.getColumnIndex("email"));
            String is_internal = cursor.getString(cursor.getColumnIndex("is_internal"));
            int sort_id = cursor.getInt(cursor.getColumnIndex("sort_id"));
            String update_time = cursor.getString(cursor.getColumnIndex("update_time"));
            String acc = cursor.getString(cursor.getColumnIndex("acc"));
            String see = cursor.getString(cursor.getColumnIndex("see"));
            memberInfo = new OrgMemberinfoVo(jid, memberid, name, org_account_id, department_id, level_id, post_id,
                    post_type, org_account_name, department_name, level_name, post_name, photo, mood, gender,
                    mobile, telephone, email, is_internal, sort_id, update_time, pyq, pyj, see, acc);
        }
        cursor.close();
        return memberInfo;
    }

    /**
     * 获得兼职信息
     */
    public List<OrgMemberinfoVo> getPersonDetailsList(String jid) {
        // Returns only rows whose post_type is exactly "Second"; Main and Concurrent posts of the
        // same jid are excluded. The list is empty when none exist.
        List<OrgMemberinfoVo> memberInfoList = new ArrayList<OrgMemberinfoVo>();
        dbLock.lock();
        Cursor cursor;
        try {
            cursor = dataBase.query(ORG_MEMBERINFO, null, "jid=? and post_type=?",
                    new String[]{jid, "Second"}, null, null, null);
        }finally {
            dbLock.unlock();
        }

        while (cursor.moveToNext()) {
            String memberid = cursor.getString(cursor.getColumnIndex("memberid"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            String pyq = cursor.getString(cursor.getColumnIndex("pyq"));
            String pyj = cursor.getString(cursor.getColumnIndex("pyj"));
            String org_account_id = cursor.getString(cursor.getColumnIndex("org_account_id"));
            String department_id = cursor.getString(cursor.getColumnIndex("department_id"));
            String level_id = cursor.getString(cursor.getColumnIndex("level_id"));
            String post_id = cursor.getString(cursor.getColumnIndex("post_id"));
            String post_type = cursor.getString(cursor.getColumnIndex("post_type"));
            String org_account_name = cursor.getString(cursor.getColumnIndex("org_account_name"));
            String department_name = cursor.getString(cursor.getColumnIndex("department_name"));
            String level_name = cursor.getString(cursor.getColumnIndex("level_name"));
            String post_name = cursor.getString(cursor.getColumnIndex("post_name"));
            String photo = cursor.getString(cursor.getColumnIndex("photo"));
            String mood = cursor.getString(cursor.getColumnIndex("mood"));
            String gender = cursor.getString(cursor.getColumnIndex("gender"));
            String mobile = cursor.getString(cursor.getColumnIndex("mobile"));
            String telephone = cursor.getString(cursor.getColumnIndex("telephone"));
            String email = cursor.getString(cursor.getColumnIndex("email"));
            String is_internal = cursor.getString(cursor.getColumnIndex("is_internal"));
            int sort_id = cursor.getInt(cursor.getColumnIndex("sort_id"));
            String update_time = cursor.getString(cursor.getColumnIndex("update_time"));
            String acc = cursor.getString(cursor.getColumnIndex("acc"));
            String see = cursor.getString(cursor.getColumnIndex("see"));
            OrgMemberinfoVo memberInfo = new OrgMemberinfoVo(jid, memberid, name, org_account_id, department_id, level_id, post_id,
                    post_type, org_account_name, department_name, level_name, post_name, photo, mood, gender,
                    mobile, telephone, email, is_internal, sort_id, update_time, pyq, pyj, see, acc);
            memberInfoList.add(memberInfo);
        }
        cursor.close();
        return memberInfoList;
    }

    /**
     * 查找获得指定部门内所有人员信息
     */
    public List<OrgMemberinfoVo> getDepartmentMember(String department_id){
        // Only rows marked visible (see "1"), ordered by sort_id, then pinyin initials, then
        // post_type. A person holding two posts in the department appears once per post.
        List<OrgMemberinfoVo> memberInfoList = new ArrayList<OrgMemberinfoVo>();
        dbLock.lock();
        Cursor cursor;
        try {
            cursor = dataBase.query(ORG_MEMBERINFO, null,
                    "department_id=? and see = ?",
                    new String[]{department_id, "1"}, null, null, "sort_id asc,pyj asc,post_type asc");
        }finally {
            dbLock.unlock();
        }

        while (cursor.moveToNext()) {
            String jid = cursor.getString(cursor.getColumnIndex("jid"));
            String memberid = cursor.getString(cursor.getColumnIndex("memberid"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            String pyq = cursor.getString(cursor.getColumnIndex("pyq"));
            String pyj = cursor.getString(cursor.getColumnIndex("pyj"));
            String org_account_id = cursor.getString(cursor.getColumnIndex("org_account_id"));
            String level_id = cursor.getString(cursor.getColumnIndex("level_id"));
            String post_id = cursor.getString(cursor.getColumnIndex("post_id"));
            String post_type = cursor.getString(cursor.getColumnIndex("post_type"));
            String org_account_name = cursor.getString(cursor.getColumnIndex("org_account_name"));
            String department_name = cursor.getString(cursor.getColumnIndex("department_name"));
            String level_name = cursor.getString(cursor.getColumnIndex("level_name"));
            String post_name = cursor.getString(cursor.getColumnIndex("post_name"));
            String photo = cursor.getString(cursor.getColumnIndex("photo"));
            String mood = cursor.getString(cursor.getColumnIndex("mood"));
            String gender = cursor.getString(cursor.getColumnIndex("gender"));
            String mobile = cursor.getString(cursor.getColumnIndex("mobile"));
            String telephone = cursor.getString(cursor.getColumnIndex("telephone"));
            String email = cursor.getString(cursor.getColumnIndex("email"));
            String is_internal = cursor.getString(cursor.getColumnIndex("is_internal"));
            int sort_id = cursor.getInt(cursor.getColumnIndex("sort_id"));
            String update_time = cursor.getString(cursor.getColumnIndex("update_time"));
            String acc = cursor.getString(cursor.getColumnIndex("acc"));
            String see = cursor.getString(cursor.getColumnIndex("see"));
            OrgMemberinfoVo memberInfo = new OrgMemberinfoVo(jid, memberid, name, org_account_id, department_id, level_id, post_id,
                    post_type, org_account_name, department_name, level_name, post_name, photo, mood, gender,
                    mobile, telephone, email, is_internal, sort_id, update_time, pyq, pyj, see, acc);
            memberInfoList.add(memberInfo);
        }
        cursor.close();
        return memberInfoList;
    }

    /**
     * 查找获得企业单位人员信息列表
     */
    public List<OrgMemberinfoVo> getMemberListByAccountId(String accountId, boolean haveSee){
        // With haveSee false the visibility filter is dropped and hidden members are returned too.
        // Ordering by upper(pyq) makes the pinyin sort ignore letter case.
        List<OrgMemberinfoVo> memberInfoList = new ArrayList<OrgMemberinfoVo>();
        String selection = "org_account_id=? and (post_type = ? or post_type = ?) and see=?";
        String[] selectionArgs = {accountId, "Main", "Concurrent", "1"};
        if (!haveSee) {
            selection = "org_account_id=? and (post_type = ? or post_type = ?)";
            selectionArgs = new String[]{accountId, "Main", "Concurrent"};
        }
        try {
            dbLock.lock();
            Cursor cursor = dataBase.query(ORG_MEMBERINFO, null, selection, selectionArgs, null, null,"upper(pyq) asc");
            // moveToFirst already positions the cursor; the loop walks forward until isAfterLast.
            // An empty result skips the loop and returns the empty list.
            if (null != cursor && cursor.moveToFirst()) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String jid = cursor.getString(cursor.getColumnIndex("jid"));
                    String memberid = cursor.getString(cursor.getColumnIndex("memberid"));
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    String pyq = cursor.getString(cursor.getColumnIndex("pyq"));
                    String pyj = cursor.getString(cursor.getColumnIndex("pyj"));
                    String org_account_id = cursor.getString(cursor.getColumnIndex("org_account_id"));
                    String level_id = cursor.getString(cursor.getColumnIndex("level_id"));
                    String post_id = cursor.getString(cursor.getColumnIndex("post_id"));
                    String post_type = cursor.getString(cursor.getColumnIndex("post_type"));
                    String org_account_name = cursor.getString(cursor.getColumnIndex("org_account_name"));
                    String department_name = cursor.getString(cursor.getColumnIndex("department_name"));
                    String level_name = cursor.getString(cursor.getColumnIndex("level_name"));
                    String post_name = cursor.getString(cursor.getColumnIndex("post_name"));
                    String photo = cursor.getString(cursor.getColumnIndex("photo"));
                    String mood = cursor.getString(cursor.getColumnIndex("mood"));
                    String gender = cursor.getString(cursor.getColumnIndex("gender"));
                    String mobile = cursor.getString(cursor.getColumnIndex("mobile"));
                    String telephone = cursor.getString(cursor.getColumnIndex("telephone"));
                    String email = cursor.getString(cursor.getColumnIndex("email"));
                    String is_internal = cursor.getString(cursor.getColumnIndex("is_internal"));
                    int sort_id = cursor.getInt(cursor.getColumnIndex("sort_id"));
                    String update_time = cursor.getString(cursor.getColumnIndex("update_time"));
                    String department_id = cursor.getString(cursor.getColumnIndex("department_id"));
                    String acc = cursor.getString(cursor.getColumnIndex("acc"));
                    String see = cursor.getString(cursor.getColumnIndex("see"));
                    OrgMemberinfoVo memberInfo = new OrgMemberinfoVo(jid, memberid, name, org_account_id, department_id,
                            level_id, post_id, post_type, org_account_name, department_name, level_name, post_name,
                            photo, mood, gender, mobile, telephone, email, is_internal, sort_id, update_time, pyq,
                            pyj, see, acc);
                    memberInfoList.add(memberInfo);
                    cursor.moveToNext();
                }
                cursor.close();
            }
            return memberInfoList;
        }finally {
            dbLock.unlock();
        }
    }

    /**
     * Searches visible Main or Concurrent posts whose name contains keyWords. An empty or null
     * accountId searches all accounts, while a non-empty one limits the search to that account.
     * Any % or _ in keyWords acts as a LIKE wildcard. "pyq asc" is case-sensitive, unlike
     * upper(pyq) in the overload above.
     */
    public List<OrgMemberinfoVo> getMemberListByAccountId(String accountId, String keyWords) {
        List<OrgMemberinfoVo> memberInfoList = new ArrayList<OrgMemberinfoVo>();
        String selection = "(post_type=? or post_type = ?) and  see=? and name like ?";
        String[] selectionArgs = {"Main", "Concurrent",
                "1", "%" + keyWords + "%"};
        if (!TextUtils.isEmpty(accountId)) {
            selection = "(post_type=? or post_type = ?) and org_account_id=? and see=?  and name like ?";
            selectionArgs = new String[]{"Main", "Concurrent", accountId, "1", "%" + keyWords + "%"};
        }
        dbLock.lock();
        Cursor cursor;
        try {
            cursor = dataBase.query(ORG_MEMBERINFO, null, selection, selectionArgs,
                    null, null, "pyq asc");
        }finally {
            dbLock.unlock();
        }

        if (cursor.moveToFirst()) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String jid = cursor.getString(cursor.getColumnIndex("jid"));
                String memberid = cursor.getString(cursor.getColumnIndex("memberid"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                String pyq = cursor.getString(cursor.getColumnIndex("pyq"));
                String pyj = cursor.getString(cursor.getColumnIndex("pyj"));
                String org_account_id = cursor.getString(cursor.getColumnIndex("org_account_id"));
                String level_id = cursor.getString(cursor.getColumnIndex("level_id"));
                String post_id = cursor.getString(cursor.getColumnIndex("post_id"));
                String post_type = cursor.getString(cursor.getColumnIndex("post_type"));
                String org_account_name = cursor.getString(cursor.getColumnIndex("org_account_name"));
                String department_name = cursor.getString(cursor.getColumnIndex("department_name"));
                String level_name = cursor.getString(cursor.getColumnIndex("level_name"));
                String post_name = cursor.getString(cursor.getColumnIndex("post_name"));
                String photo = cursor.getString(cursor.getColumnIndex("photo"));
                String mood = cursor.getString(cursor.getColumnIndex("mood"));
                String gender = cursor.getString(cursor.getColumnIndex("gender"));
                String mobile = cursor.getString(cursor.getColumnIndex("mobile"));
                String telephone = cursor.getString(cursor.getColumnIndex("telephone"));
                String email = cursor.getString(cursor.getColumnIndex("email"));
                String is_internal = cursor.getString(cursor.getColumnIndex("is_internal"));
                int sort_id = cursor.getInt(cursor.getColumnIndex("sort_id"));
                String update_time = cursor.getString(cursor.getColumnIndex("update_time"));
                String department_id = cursor.getString(cursor.getColumnIndex("department_id"));
                String acc = cursor.getString(cursor.getColumnIndex("acc"));
                String see = cursor.getString(cursor.getColumnIndex("see"));
                OrgMemberinfoVo memberInfo = new OrgMemberinfoVo(jid, memberid, name, org_account_id, department_id,
                        level_id, post_id, post_type, org_account_name, department_name, level_name, post_name,
                        photo, mood, gender, mobile, telephone, email, is_internal, sort_id, update_time, pyq,
                        pyj, see, acc);
                memberInfoList.add(memberInfo);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return memberInfoList;
    }

    /**
     * 添加人员信息
     */
    public boolean setMember(OrgMemberinfoVo memberInfo) {
        // Plain insert: when SQLite rejects the row, insert returns -1 and the method returns
        // false without throwing.
        ContentValues values = new ContentValues();
        values.put("jid", memberInfo.getJid());
        values.put("memberid", memberInfo.getMemberid());
        values.put("name", memberInfo.getName());
        values.put("pyq", memberInfo.getPyq());
        values.put("pyj", memberInfo.getPyj());
        values.put("org_account_id", memberInfo.getOrg_account_id());
        values.put("department_id", memberInfo.getDepartment_id());
        values.put("level_id", memberInfo.getLevel_id());
        values.put("post_id", memberInfo.getPost_id());
        values.put("post_type", memberInfo.getPost_type());
        values.put("org_account_name", memberInfo.getOrg_account_name());
        values.put("department_name", memberInfo.getDepartment_name());
        values.put("level_name", memberInfo.getLevel_name());
        values.put("post_name", memberInfo.getPost_name());
        values.put("photo", memberInfo.getPhoto());
        values.put("mood", memberInfo.getMood());
        values.put("gender", memberInfo.getGender());
        values.put("mobile", memberInfo.getMobile());
        values.put("telephone", memberInfo.getTelephone());
        values.put("email", memberInfo.getEmail());
        values.put("is_internal", memberInfo.getIs_internal());
        values.put("sort_id", memberInfo.getSort_id());
        values.put("acc", memberInfo.getAcc());
        values.put("see", memberInfo.getSee());
        values.put("update_time", memberInfo.getUpdate_time());
        dbLock.lock();
        try {
            return dataBase.insert(ORG_MEMBERINFO, null, values) > 0;
        } finally {
            dbLock.unlock();
        }
    }

    /**
     * 批量插入，先删除旧记录，use为no的不再插入
     */
    public void setMembers(List<OrgMemberinfoVo> memberInfos) {
        // For each member it first removes any row with the same jid, post_name, department_id and
        // org_account_id. post_type is not in that key, so rows differing only in post_type are
        // removed too. The row is then re-inserted unless use is "no".
        for (OrgMemberinfoVo memberInfo : memberInfos) {
            dbLock.lock();
            try {
                dataBase.delete(ORG_MEMBERINFO, "jid=? and post_name=? and department_id=? and org_account_id = ?",
                        new String[]{memberInfo.getJid(), memberInfo.getPost_name(), memberInfo.getDepartment_id(), memberInfo.getOrg_account_id()});
                if ("no".equals(memberInfo.getUse())) {
                    // continue inside the try still runs the finally, so the lock is released
                    // before the next member. The insert below takes the lock again on its own, so
                    // the delete and the insert are not atomic.
                    continue;
                }
            } finally {
                dbLock.unlock();
            }
            setMember(memberInfo);
        }
    }

    /**
     * 删除人员信息
     */
    public boolean deleteMember(OrgMemberinfoVo memberInfo) {
        // The key includes post_type, so this is narrower than the delete in setMembers and
        // removes a single post of the person.
        dbLock.lock();
        try {
            int result = dataBase.delete(ORG_MEMBERINFO, "jid=? and post_name=? and post_type = ?and department_id=? and org_account_id = ?",
                    new String[]{memberInfo.getJid(), memberInfo.getPost_name(), memberInfo.getPost_type(), memberInfo.getDepartment_id(), memberInfo.getOrg_account_id()});
            return result > 0;
        } finally {
            dbLock.unlock();
        }
    }

    /**
     * 添加岗位信息
     */
    public boolean setPost(OrgPostVo post) {
        // Plain insert; false when SQLite rejects the row.
        dbLock.lock();
        try {
            ContentValues values = new ContentValues();
            values.put("id", post.getId());
            values.put("name", post.getName());
            values.put("org_account_id", post.getOrg_account_id());
            values.put("sort_id", post.getSort_id());
            return dataBase.insert(ORG_POST, null, values) > 0;
        } finally {
            dbLock.unlock();
        }
    }

    /**
     * 获得账户下所有岗位
     */
    public List<OrgPostVo> getAccountPost(String org_account_id){
        // Every post of the account in the order SQLite yields them; org_account_id is copied from
        // the argument into each result.
        dbLock.lock();
        try {
            List<OrgPostVo> posts = new ArrayList<OrgPostVo>();
            Cursor cursor = dataBase.query(ORG_POST, null, "org_account_id=?",
                    new String[]{org_account_id}, null, null, null);
            while (cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndex("id"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                int sort_id = cursor.getInt(cursor.getColumnIndex("sort_id"));
                OrgPostVo post = new OrgPostVo(id, name, org_account_id, sort_id);
                posts.add(post);
            }
            cursor.close();
            return posts;
        }finally {
            dbLock.unlock();
        }
    }

    /**
     * 获得岗位details
     */
    public OrgPostVo getPostInfo(String id) {
        // null when no post has this id.
        dbLock.lock();
        try {
            Cursor cursor = dataBase.query(ORG_POST, null, "id=?", new String[]{id}, null, null, null);
            OrgPostVo post = null;
            if (cursor.moveToNext()) {
                String name = cursor.getString(cursor.getColumnIndex("name"));
                String org_account_id = cursor.getString(cursor.getColumnIndex("org_account_id"));
                int sort_id = cursor.getInt(cursor.getColumnIndex("sort_id"));
                post = new OrgPostVo(id, name, org_account_id, sort_id);
            }
            cursor.close();
            return post;
        }finally {
            dbLock.unlock();
        }
    }

    /**
     * 删除岗位
     */
    public boolean deletePost(String id) {
        dbLock.lock();
        try {
            int result = dataBase.delete(ORG_POST, "id=?", new String[]{id});
            return result > 0;
        } finally {
            dbLock.unlock();
        }
    }

    /**
     * 更新岗位
     */
    public boolean updatePost(OrgPostVo post){
        // Update only; false when the id is not stored.
        dbLock.lock();
        try {
            ContentValues values = new ContentValues();
            values.put("id", post.getId());
            values.put("name", post.getName());
            values.put("org_account_id", post.getOrg_account_id());
            values.put("sort_id", post.getSort_id());
            int result = dataBase.update(ORG_POST, values, "id=?", new String[]{post.getId()});
            return result > 0;
        } finally {
            dbLock.unlock();
        }
    }

    /**
     * 添加级别信息
     */
    public boolean setLevel(OrgLevelVo level)  {
        // Plain insert; false when SQLite rejects the row.
        ContentValues values = new ContentValues();
        values.put("id", level.getId());
        values.put("name", level.getName());
        values.put("org_account_id", level.getOrg_account_id());
        values.put("level", level.getLevel());
        values.put("sort_id", level.getSort_id());
        values.put("group_level_id", level.getGroup_level_id());
        dbLock.lock();
        try {
            return dataBase.insert(ORG_LEVEL, null, values) > 0;
        } finally {
            dbLock.unlock();
        }
    }

    /**
     * 获得账户下所有级别信息
     */
    public List<OrgLevelVo> getAccountLevel(String org_account_id) {
        // The level column is read as text, whatever type it was stored with; the list is empty
        // for an account with no levels.
        List<OrgLevelVo> levels = new ArrayList<OrgLevelVo>();
        dbLock.lock();
        Cursor cursor;
        try {
            cursor = dataBase.query(ORG_LEVEL, null, "org_account_id=?",
                    new String[]{org_account_id}, null, null, null);
        }finally {
            dbLock.unlock();
        }
        while (cursor.moveToNext()) {
            String id = cursor.getString(cursor.getColumnIndex("id"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            int sort_id = cursor.getInt(cursor.getColumnIndex("sort_id"));
            String group_level_id = cursor.getString(cursor.getColumnIndex("group_level_id"));
            String levelStr = cursor.getString(cursor.getColumnIndex("level"));
            OrgLevelVo level = new OrgLevelVo(id, name, org_account_id, levelStr, sort_id, group_level_id);
            levels.add(level);
        }
        cursor.close();
        return levels;
    }

    /**
     * 通过levelid获得级别信息
     */
    public OrgLevelVo getLevelInfoWithLevelId(String levelid){
        // null when no level has this id.
        dbLock.lock();
        Cursor cursor;
        try {
            cursor = dataBase.query(ORG_LEVEL, null, "id=?",
                    new String[]{levelid}, null, null, null);
        } finally {
            dbLock.unlock();
        }
        OrgLevelVo level = null;
        if (cursor.moveToNext()) {
            String name = cursor.getString(cursor.getColumnIndex("name"));
            String org_account_id = cursor.getString(cursor.getColumnIndex("org_account_id"));
            int sort_id = cursor.getInt(cursor.getColumnIndex("sort_id"));
            String group_level_id = cursor.getString(cursor.getColumnIndex("group_level_id"));
            String levelStr = cursor.getString(cursor.getColumnIndex("level"));
            level = new OrgLevelVo(levelid, name, org_account_id, levelStr, sort_id, group_level_id);
        }
        cursor.close();
        return level;
    }

    /**
     * 通过groupLevelId获得级别信息
     */
    public OrgLevelVo getLevelInfoWithGroupLevelId(String groupLevelId) {
        // Returns the first level row carrying this group_level_id, or null.
        dbLock.lock();
        Cursor cursor;
        try {
            cursor = dataBase.query(ORG_LEVEL, null, "group_level_id=?",
                    new String[]{groupLevelId}, null, null, null);
        } finally {
            dbLock.unlock();
        }
        OrgLevelVo level = null;
        if (cursor.moveToNext()) {
            String id = cursor.getString(cursor.getColumnIndex("id"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            String org_account_id = cursor.getString(cursor.getColumnIndex("org_account_id"));
            int sort_id = cursor.getInt(cursor.getColumnIndex("sort_id"));
            String levelStr = cursor.getString(cursor.getColumnIndex("level"));
            level = new OrgLevelVo(id, name, org_account_id, levelStr, sort_id, groupLevelId);
        }
        cursor.close();
        return level;
    }

    /**
     * 删除级别信息
     */
    public boolean deleteLevel(String id){
        dbLock.lock();
        try {
            int result = dataBase.delete(ORG_LEVEL, "id=?", new String[]{id});
            return result > 0;
        } finally {
            dbLock.unlock();
        }
    }

    /**
     * 更新级别信息
     */
    public boolean updateLevel(OrgLevelVo level) {
        // Update only, keyed by id; false when the id is not stored.
        ContentValues values = new ContentValues();
        values.put("id", level.getId());
        values.put("name", level.getName());
        values.put("org_account_id", level.getOrg_account_id());
        values.put("sort_id", level.getSort_id());
        values.put("level", level.getLevel());
        values.put("group_level_id", level.getGroup_level_id());
        dbLock.lock();
        try {
            int result = dataBase.update(ORG_LEVEL, values, "id=?", new String[]{level.getId()});
            return result > 0;
        } finally {
            dbLock.unlock();
        }
    }

    //查询最小级别
    public int getUnitMinLevel(String accountId){
        // min() is an aggregate, so the query always yields exactly one row and moveToFirst always
        // succeeds. With no matching row, min is NULL and getInt reads it as 0. The filter
        // compares org_level's org_account_id column with accountId.
        Cursor cursor = dataBase.query(ORG_LEVEL, new String[] { "min(level)"},"org_account_id = ?", new String[] { accountId}, null, null, null);
        cursor.moveToFirst();
        int minLevel = cursor.getInt(0);
        cursor.close();
        return minLevel;
    }
    // //////////////////////////////////////////////////////////////////////
    /**
     * 收发消息的地方
     */

    public boolean setMsg(UcMsginfo msgInfo){
        // state is not set here, so a new row gets the column's default; updateMsgState changes it
        // afterwards. The caller builds tofromjid, and it must match the myJid + otherJid key that
        // getMsg and clearMsg use.
        ContentValues values = new ContentValues();
        values.put("id", msgInfo.getId());
        values.put("tofromjid", msgInfo.getTofromjid());
        values.put("tojid", msgInfo.getTojid());
        values.put("fromjid", msgInfo.getFromjid());
        values.put("msgxml", msgInfo.getMsgxml());
        values.put("datetime", msgInfo.getDatetime());
        dbLock.lock();
        try {
            return dataBase.insert(UC_MSGINFO, null, values) > 0;
        } finally {
            dbLock.unlock();
        }
    }

    /**
     * 获得指定条数的消息
     *
     * @param myJid    用户账户的Jid
     * @param otherJid 对方用户账户的Jid或者是企业账户的名字
     * @param count    指定条数
     */
    public List<UcMsginfo> getMsg(String myJid, String otherJid, int count) {
        List<UcMsginfo> msgInfos = new ArrayList<UcMsginfo>();
        dbLock.lock();
        Cursor cursor;
        try {
            // The key is the two jids concatenated, so "a@x" and "b@x" give "a@xb@x"; rows stored
            // under "b@xa@x" are not found. With no ORDER BY, which count rows come back is not
            // fixed. A count of 0 returns none, and a negative count means no limit in SQLite.
            cursor = dataBase.query(UC_MSGINFO, null, "tofromjid=?", new String[]{myJid
                    + otherJid}, null, null, null, String.valueOf(count));
        } finally {
            dbLock.unlock();
        }
        while (cursor.moveToNext()) {
            String id = cursor.getString(cursor.getColumnIndex("id"));
            String tofromjid = cursor.getString(cursor.getColumnIndex("tofromjid"));
            String tojid = cursor.getString(cursor.getColumnIndex("tojid"));
            String fromjid = cursor.getString(cursor.getColumnIndex("fromjid"));
            String msgxml = cursor.getString(cursor.getColumnIndex("msgxml"));
            int state = cursor.getInt(cursor.getColumnIndex("state"));
            String datetime = cursor.getString(cursor.getColumnIndex("datetime"));
            UcMsginfo msgInfo = new UcMsginfo(id, tofromjid, tojid, fromjid, msgxml, state, datetime);
            msgInfos.add(msgInfo);
        }
        cursor.close();
        return msgInfos;
    }

    /**
     * 根据消息id删除聊天消息
     */
    public boolean deleteMsg(String id) {
        dbLock.lock();
        try {
            // Removes the message with this id from uc_msginfo only; true when a row was deleted.
            int result = dataBase.delete(UC_MSGINFO, "id=?", new String[]{id});
            return result > 0;
        } finally {
            dbLock.unlock();
        }
    }

    /**
     * 删除所有消息
     */
    public boolean clearMsg(String myJid, String otherJid){
        dbLock.lock();
        try {
            // Deletes only the rows stored under this ordered jid pair.
            int result = dataBase.delete(UC_MSGINFO, "tofromjid=?", new String[]{myJid
                    + otherJid});
            return result > 0;
        } finally {
            dbLock.unlock();
        }
    }

    /**
     * Sets the state column of one message by id; false when the id is not stored.
     */
    public boolean updateMsgState(String id, int state) {
        dbLock.lock();
        try {
            ContentValues values = new ContentValues();
            values.put("state", state);
            int result = dataBase.update(UC_MSGINFO, values, "id=?", new String[]{id});
            return result > 0;
        } finally {
            dbLock.unlock();
        }
    }

    // //////////////////////////////////////////////////////////////////////
    /**
     * 最近消息
     */

    public boolean setRecentMsg(String msgId, String toJid, String fromJid, String dateTime) {
        // Check-then-write upsert, done under the lock so two callers of this instance cannot both
        // insert the same key. An existing row keeps its count, unreadmessage and delete values
        // and only its messageid and datetime change. A new row starts with both counters at 0.
        dbLock.lock();
        try {
            Cursor cursor = dataBase.query(UC_RECENTLYMSG, null, "tofromjid=?",
                    new String[]{toJid + fromJid}, null, null, null);
            long result = 0;
            if (cursor.moveToNext()) {
                ContentValues values = new ContentValues();
                values.put("messageid", msgId);
                values.put("datetime", dateTime);
                result = dataBase.update(UC_RECENTLYMSG, values, "tofromjid=?",
                        new String[]{toJid + fromJid});
            } else {
                ContentValues values = new ContentValues();
                values.put("tofromjid", toJid + fromJid);
                values.put("messageid", msgId);
                values.put("count", 0);
                values.put("unreadmessage", 0);
                values.put("datetime", dateTime);
                // delete is an SQL keyword, so the column name is quoted with backticks to be
                // accepted as an identifier.
                values.put("`delete`", 0);
                result = dataBase.insert(UC_RECENTLYMSG, null, values);
            }
            cursor.close();
            return result > 0;
        } finally {
            dbLock.unlock();
        }
    }

    /**
     * The key is toJid + fromJid, the same order setRecentMsg writes; reversing the arguments
     * addresses a different row.
     */
    public boolean updateUnReadMsg(String toJid, String fromJid, int count) {
        dbLock.lock();
        try {
            // Only changes an existing row and writes the unreadmessage column that selectUnReadMsg
            // reads. Returns false and inserts nothing when no row exists for the pair.
            Cursor cursor = dataBase.query(UC_RECENTLYMSG, null, "tofromjid=?",
                    new String[]{toJid + fromJid}, null, null, null);
            long result = 0;
            if (cursor.moveToNext()) {
                ContentValues values = new ContentValues();
                values.put("unreadmessage", count);
                result = dataBase.update(UC_RECENTLYMSG, values, "tofromjid=?",
                        new String[]{toJid + fromJid});
            }
            cursor.close();
            return result > 0;
        } finally {
            dbLock.unlock();
        }
    }

    /**
     * Returns 0 both when the stored count is 0 and when no row exists for the pair.
     */
    public int selectUnReadMsg(String toJid, String fromJid) {
        dbLock.lock();
        try {
            Cursor cursor = dataBase.query(UC_RECENTLYMSG, new String[]{"unreadmessage"},
                    "tofromjid=?", new String[]{toJid + fromJid}, null, null, null);
            int count = 0;
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
            return count;
        } finally {
            dbLock.unlock();
        }
    }

    public boolean deleteRecentlyMsg(String msgId){
        return false;
    }

    /**
     * 获得近期的消息条数
     */
    public int getMsgSize(String toJid, String fromJid){
        // Reads the count column, not unreadmessage; 0 when no row exists for the pair.
        dbLock.lock();
        try {
            Cursor cursor = dataBase.query(UC_RECENTLYMSG, new String[]{"count"},
                    "tofromjid=?", new String[]{toJid + fromJid}, null, null, null);
            int count = 0;
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
            return count;
        } finally {
            dbLock.unlock();
        }
    }

    /**
     * 设置近期的消息条数
     */
    public boolean setMsgSize(String toJid, String fromJid, int count) {
        // Update only; with no row for the pair nothing is created and false is returned.
        dbLock.lock();
        try {
            ContentValues values = new ContentValues();
            values.put("count", count);
            int result = dataBase.update(UC_RECENTLYMSG, values, "tofromjid=?",
                    new String[]{toJid + fromJid});
            return result > 0;
        } finally {
            dbLock.unlock();
        }
    }

    // //////////////////////////////////////////////////////////////////////


    public boolean insertChatMsg(ChatMessage message) {
        // Wraps insertMessage in the lock; insertMessage takes no lock itself, so this is the
        // locked entry point for a single insert.
        dbLock.lock();
        try {
            return insertMessage(message);
        } finally {
            dbLock.unlock();
        }
    }

    /**
     * The caller must hold dbLock or a transaction, as insertChatMsg and updateMessageAndContacts
     * do. longtime and lastchattime are stored as decimal text via String.valueOf, and each
     * boolean as 1 or 0; selectChatMsg reads these back in the same forms. Returns false when the
     * insert is rejected.
     */
    private boolean insertMessage(ChatMessage message) {
        ContentValues values = new ContentValues();
        values.put("direction", message.getDirection());
        values.put("content", message.getContent());
        values.put("fromjid", message.getFrom());
        values.put("tojid", message.getTo());
        values.put("chattype", message.getType());
        values.put("jid", message.getJid());
        values.put("bare", message.getBare());
        values.put("chattimestamp", message.getTimestamp());
        values.put("datestring", message.getDateString());
        values.put("longtime", String.valueOf(message.getLongTime()));
        values.put("body", message.getBody());
        values.put("count", message.getCount());
        values.put("name", message.getName());
        values.put("toname", message.getToname());
        values.put("groupname", message.getGroupname());
        values.put("talkid", message.getTalkid());
        values.put("size", message.getSize());
        values.put("filepath", message.getFilePath());
        values.put("thumpicpath", message.getThumPicPath());
        values.put("picid", message.getPicId());
        values.put("picthumbid", message.getPicThumbid());
        values.put("fileid", message.getFileId());
        values.put("filename", message.getFileName());
        values.put("filesize", message.getFileSize());
        values.put("videoid", message.getVideoId());
        values.put("isupload", message.isUpload() ? 1 : 0);
        values.put("lastchattime", String.valueOf(message.getLastChattime()));
        values.put("ishavetime", message.isHaveTime ? 1 : 0);
        values.put("vcardinfo", message.getVcardInfo());
        values.put("flag", message.flag ? 1 : 0);
        return dataBase.insert(UC_CHATMSG, null, values) > 0;
    }

    /**
     * The message insert and the recent-contact upsert share one transaction. If building or
     * writing the contact throws, endTransaction rolls back the message too and the exception
     * reaches the caller. insertMessage's result is ignored, so the return value reflects only the
     * contact write.
     */
    public boolean updateMessageAndContacts(ChatMessage message) {
        dataBase.beginTransaction();
        boolean flag;
        try {
            insertMessage(message);
            // 插入消息的同时更新最近联系人
            AppContext app = (AppContext) context.getApplicationContext();
            RecentContacts contacts = RecentContactUtils.getInstance().parseMessageToContact(message, app);
            flag = updateContact(contacts);
            dataBase.setTransactionSuccessful();
        } finally {
            dataBase.endTransaction();
        }
        return flag;
    }

    public boolean deleteChatMsg(ChatMessage message) {
        dbLock.lock();
        try {
            // Messages are identified by longtime and bare together, so two messages of one
            // conversation sharing a longtime are both deleted.
            int result = dataBase.delete(UC_CHATMSG, "longtime = ? and bare = ?",
                    new String[] { String.valueOf(message.getLongTime()), message.getBare() });
            return result > 0;
        } finally {
            dbLock.unlock();
        }
    }

    public boolean updateChatMsg(String id, boolean isupload, String typeId){
        dbLock.lock();
        try {
            ContentValues values = new ContentValues();
            values.put("isupload", isupload ? 1 : 0);
            // typeId is joined into the SQL as a column name, not bound, so it must be an existing
            // column of uc_chatmsg; only id is bound. For example typeId "fileid" gives "fileid =
            // ?", and an unknown name makes update throw.
            String whereClause = typeId + " = ?";
            String[] whereArgs = {id};
            int result = dataBase.update(UC_CHATMSG, values, whereClause, whereArgs);
            return result > 0;
        } finally {
            dbLock.unlock();
        }
    }

    /**
     * Same column-name rule for typeId as the overload above; note the parameter order differs,
     * with typeId second here and third there. This overload also writes flag.
     */
    public boolean updateChatMsg(String id, String typeId, boolean isupload, boolean flag){
        dbLock.lock();
        try {
            ContentValues values = new ContentValues();
            values.put("isupload", isupload ? 1 : 0);
            values.put("flag", flag ? 1 : 0);
            String whereClause = typeId + " = ?";
            String[] whereArgs = {id};
            int result = dataBase.update(UC_CHATMSG, values, whereClause, whereArgs);
            return result > 0;
        } finally {
            dbLock.unlock();
        }
    }

    /**
     * 将数据库中状态为上传中的消息，全部置为：上传失败。
     */
    public boolean updateUploadingChatMsgToSendFail(){
        // One statement resets every message still marked as uploading: isupload becomes 0 and
        // flag 1. True when at least one row changed.
        dbLock.lock();
        try {
            ContentValues values = new ContentValues();
            values.put("isupload", "0");
            values.put("flag", "1");
            String whereClause = "isupload = 1";
            int result = dataBase.update(UC_CHATMSG, values, whereClause, null);
            return result > 0;
        } finally {
            dbLock.unlock();
        }
    }

    /**
     * Keyed by chattimestamp and bare. Extra pairs are put after isupload and flag, so a pair
     * whose first is "flag" overrides the boolean. Each pair is written as a column name with a
     * String value. pairs is null only when a caller passes null explicitly, which the check
     * allows.
     */
    public boolean updateChatMsgByTimeStamp(String timeStamp, String bare, boolean isupload, boolean flag, Pair<String, String>... pairs){
        dbLock.lock();
        try {
            ContentValues values = new ContentValues();
            values.put("isupload", isupload ? 1 : 0);
            values.put("flag", flag ? 1 : 0);
            if (pairs != null && pairs.length > 0){
                for (Pair<String, String> pair : pairs){
                    values.put(pair.first, pair.second);
                }
            }
            String whereClause = "chattimestamp = ? and bare = ?";
            String[] whereArgs = {timeStamp, bare};
            int result = dataBase.update(UC_CHATMSG, values, whereClause, whereArgs);
            System.out.println("updateChatMsgByTimeStamp更新的条数=" + result);
            return result > 0;
        } finally {
            dbLock.unlock();
        }
    }

    /**
     * Pages at most 20 messages of one conversation (bare equals otherJid), newest first. To fetch
     * the next page, pass the oldest longtime already shown: only older rows come back. An empty
     * longTime returns the newest page.
     */
    public ArrayList<ChatMessage> selectChatMsg(String otherJid, String longTime) {
        dbLock.lock();
        try {
            String limit = "0,20";
            // The left join adds the sender's photo and gender from org_memberinfo, and messages
            // whose jid has no member row keep NULL there. DISTINCT folds duplicates from a jid
            // with several identical member rows; rows differing in photo or gender still repeat
            // the message.
            String tab_join = UC_CHATMSG + " a left join " + ORG_MEMBERINFO + " b on a.jid = b.jid";
            String sql = "select distinct b.photo,b.gender,a.* from " + tab_join + " where a.bare=? order by a.longtime DESC LIMIT " + limit;
            String[] selectionArgs = {otherJid};
            if (!TextUtils.isEmpty(longTime)) {
                sql = "select distinct b.photo,b.gender,a.* from " + tab_join + " where a.bare=? and a.longtime< ? order by a.longtime DESC LIMIT " + limit;
                selectionArgs = new String[]{otherJid, longTime};
            }
            Cursor cursor = dataBase.rawQuery(sql, selectionArgs);
            ArrayList<ChatMessage> list = new ArrayList<ChatMessage>();
            while (cursor.moveToNext()) {
                ChatMessage message = new ChatMessage();
                message.setDirection(cursor.getInt(cursor.getColumnIndex("direction")));
                message.setContent(cursor.getString(cursor.getColumnIndex("content")));
                message.setFrom(cursor.getString(cursor.getColumnIndex("fromjid")));
                message.setTo(cursor.getString(cursor.getColumnIndex("tojid")));
                message.setType(cursor.getString(cursor.getColumnIndex("chattype")));
                message.setJid(cursor.getString(cursor.getColumnIndex("jid")));
                message.setBare(cursor.getString(cursor.getColumnIndex("bare")));
                message.setTimestamp(cursor.getString(cursor.getColumnIndex("chattimestamp")));
                // Long.parseLong throws NumberFormatException if a stored longtime is NULL or not
                // numeric; insertMessage always writes it as decimal text.
                message.setLongTime(Long.parseLong(cursor.getString(cursor.getColumnIndex("longtime"))));
                message.setBody(cursor.getString(cursor.getColumnIndex("body")));
                message.setCount(cursor.getString(cursor.getColumnIndex("count")));
                message.setName(cursor.getString(cursor.getColumnIndex("name")));
                message.setToname(cursor.getString(cursor.getColumnIndex("toname")));
                message.setGroupname(cursor.getString(cursor.getColumnIndex("groupname")));
                message.setTalkid(cursor.getString(cursor.getColumnIndex("talkid")));
                message.setSize(cursor.getString(cursor.getColumnIndex("size")));
                message.setFilePath(cursor.getString(cursor.getColumnIndex("filepath")));
                message.setThumPicPath(cursor.getString(cursor.getColumnIndex("thumpicpath")));
                message.setPicId(cursor.getString(cursor.getColumnIndex("picid")));
                message.setPicThumbid(cursor.getString(cursor.getColumnIndex("picthumbid")));
                message.setFileId(cursor.getString(cursor.getColumnIndex("fileid")));
                message.setFileName(cursor.getString(cursor.getColumnIndex("filename")));
                message.setFileSize(cursor.getString(cursor.getColumnIndex("filesize")));
                message.setVideoId(cursor.getString(cursor.getColumnIndex("videoid")));
                message.setHeadImageUrl(cursor.getString(cursor.getColumnIndex("photo")));
                message.setGender(cursor.getString(cursor.getColumnIndex("gender")));
                int isupload = cursor.getInt(cursor.getColumnIndex("isupload"));
                // Stored flags are 1 or 0; any value other than 1, including NULL, reads as false.
                // The same rule applies to ishavetime and flag below.
                if (isupload == 1) {
                    message.setUpload(true);
                } else {
                    message.setUpload(false);
                }
                message.setLastChattime(cursor.getLong(cursor.getColumnIndex("lastchattime")));
                int ishavetime = cursor.getInt(cursor.getColumnIndex("ishavetime"));
                if (ishavetime == 1) {
                    message.isHaveTime = true;
                } else {
                    message.isHaveTime = false;
                }
                message.setVcardInfo(cursor.getString(cursor.getColumnIndex("vcardinfo")));
                int flag = cursor.getInt(cursor.getColumnIndex("flag"));
                if (flag == 1) {
                    message.flag = true;
                } else {
                    message.flag = false;
                }
                list.add(message);
            }
            cursor.close();
            return list;
        } finally {
            dbLock.unlock();
        }
    }

    // 对recent表进行的增改删查
    /**
     * 插入最近联系人
     */
    public boolean insertRectCt(RecentContacts contacts) {
        // Plain insert of all contact columns; false when SQLite rejects the row.
        dbLock.lock();
        try {
            ContentValues values = setRecentContentValues(contacts);
            return dataBase.insert(UC_RECENTCONTACTS, null, values) > 0;
        } finally {
            dbLock.unlock();
        }
    }

    /**
     * 设置RecentContacts的数据，以便更新
     */
    private ContentValues setRecentContentValues(RecentContacts contacts) {
        // One mapping of RecentContacts to columns, shared by insertRectCt, updateRectCt and
        // updateContact, so a new column only needs adding here. unreadcount is put here and is
        // overwritten later by updateContact.
        ContentValues values = new ContentValues();
        // 此处totalnum指会话总条数
        values.put("totalnum", contacts.getTotalnum());
        values.put("fromjid", contacts.getFrom());
        values.put("tojid", contacts.getTo());
        values.put("groupchattype", contacts.getType());
        values.put("msgtype", contacts.getMsgType());
        values.put("chattimestamp", contacts.getTimestamp());
        values.put("longtime", contacts.getLongTime());
        values.put("body", contacts.getBody());
        values.put("msgcount", contacts.getCount());
        values.put("unreadcount", contacts.getUnreadcount());
        values.put("name", contacts.getName());
        values.put("toname", contacts.getToname());
        values.put("groupname", contacts.getGroupname());
        values.put("bare", contacts.getBare());
        values.put("memberid", contacts.getMemberid());
        values.put("jidm", contacts.getJidm());
        values.put("filepath", contacts.getFilePath());
        values.put("isdelete", contacts.getDelete());
        return values;
    }

    /**
     * 更新最近联系人
     */
    public boolean updateRectCt(RecentContacts contacts){
        // Overwrites every column of the contact with this bare. unreadcount takes the object's
        // value as is, while updateContact adds it to the stored one.
        dbLock.lock();
        try {
            ContentValues values = setRecentContentValues(contacts);
            int result = dataBase.update(UC_RECENTCONTACTS, values, "bare=?",
                    new String[]{contacts.getBare()});
            return result > 0;
        } finally {
            dbLock.unlock();
        }
    }

    /**
     * 将最近联系人的未读消息条数置为0
     */
    public boolean updateRectCtByBare(String bare){
        // Sets unreadcount to 0 for this bare; clearUnReadMSG runs the same statement. False when
        // no contact has this bare.
        dbLock.lock();
        try {
            ContentValues values = new ContentValues();
            values.put("unreadcount", 0);
            int result = dataBase.update(UC_RECENTCONTACTS, values, "bare=?", new String[]{bare});
            return result > 0;
        } finally {
            dbLock.unlock();
        }
    }

    /**
     * 清除bare为传入参数的未读消息数
     */
    public boolean clearUnReadMSG(String bare){
        // Same statement as updateRectCtByBare: unreadcount becomes 0 for this bare.
        dbLock.lock();
        try {
            ContentValues values = new ContentValues();
            values.put("unreadcount", 0);
            int result = dataBase.update(UC_RECENTCONTACTS, values, "bare=?", new String[]{bare});
            return result > 0;
        } finally {
            dbLock.unlock();
        }
    }

    /**
     * 获得最近联系人的列表集合
     */
    public List<RecentContacts> getRectCtList(long longtime, int number) {
        // Pages up to number contacts not marked deleted, newest first. longtime 0 returns the
        // first page; any other value returns only rows older than it, so callers pass the oldest
        // longtime already shown. The member join supplies photo and gender by matching bare to
        // jid.
        String tab_join = UC_RECENTCONTACTS
                + " a left join "
                + ORG_MEMBERINFO
                + " b on a.bare = b.jid";
        String sql = "select distinct b.photo,b.gender,a.* from " + tab_join + " where a.isdelete=? order by a.longtime DESC LIMIT 0,"
                + number;
        String[] selectionArgs = {"0"};
        if (longtime != 0) {
            sql = "select distinct b.photo,b.gender,a.* from " + tab_join + " where a.longtime<? and a.isdelete=? order by a.longtime DESC LIMIT 0,"
                    + number;
            selectionArgs = new String[]{String.valueOf(longtime), "0"};
        }
        dbLock.lock();
        try {
            Cursor cursor = dataBase.rawQuery(sql, selectionArgs);
            List<RecentContacts> list = new ArrayList<RecentContacts>();
            while (cursor.moveToNext()) {
                RecentContacts contacts = new RecentContacts();
                contacts.setTotalnum(cursor.getInt(cursor.getColumnIndex("totalnum")));
                contacts.setFrom(cursor.getString(cursor.getColumnIndex("fromjid")));
                contacts.setTo(cursor.getString(cursor.getColumnIndex("tojid")));
                contacts.setType(cursor.getString(cursor.getColumnIndex("groupchattype")));
                contacts.setMsgType(cursor.getString(cursor.getColumnIndex("msgtype")));
                contacts.setTimestamp(cursor.getString(cursor.getColumnIndex("chattimestamp")));
                contacts.setLongTime(cursor.getLong(cursor.getColumnIndex("longtime")));
                contacts.setBody(cursor.getString(cursor.getColumnIndex("body")));
                contacts.setCount(cursor.getString(cursor.getColumnIndex("msgcount")));
                contacts.setUnreadcount(cursor.getInt(cursor.getColumnIndex("unreadcount")));
                contacts.setName(cursor.getString(cursor.getColumnIndex("name")));
                contacts.setToname(cursor.getString(cursor.getColumnIndex("toname")));
                contacts.setGroupname(cursor.getString(cursor.getColumnIndex("groupname")));
                contacts.setBare(cursor.getString(cursor.getColumnIndex("bare")));
                contacts.setMemberid(cursor.getString(cursor.getColumnIndex("memberid")));
                contacts.setJidm(cursor.getString(cursor.getColumnIndex("jidm")));
                // The filePath field is filled from the joined member photo, not from the stored
                // filepath column; a contact with no member row gets null.
                contacts.setFilePath(cursor.getString(cursor.getColumnIndex("photo")));
                contacts.setGender(cursor.getString(cursor.getColumnIndex("gender")));
                contacts.setDelete(cursor.getInt(cursor.getColumnIndex("isdelete")));
                list.add(contacts);
            }
            cursor.close();
            return list;
        } finally {
            dbLock.unlock();
        }
    }

    /**
     * 查询单聊人员的照片和性别
     */
    public Pair<String, String> getSinglePhotoAndGender(String jid) {
        // Returns the first distinct (photo, gender) pair for the jid, or null when the jid has no
        // member row.
        String sql = "select distinct photo,gender from " + ORG_MEMBERINFO + " where jid = ?";
        String[] selectionArgs = {jid};
        Cursor cursor = null;
        Pair<String, String> pair = null;
        dbLock.lock();
        try {
            cursor = dataBase.rawQuery(sql, selectionArgs);
            if (null != cursor && cursor.moveToFirst()) {
                String photo = cursor.getString(cursor.getColumnIndex("photo"));
                String gender = cursor.getString(cursor.getColumnIndex("gender"));
                pair = Pair.create(photo, gender);
            }
            return pair;
        }finally {
            if (null != cursor) {
                cursor.close();
            }
            dbLock.unlock();
        }
    }

    /**
     * 将最近联系人的未读消息插入最近联系人表中
     */
    public boolean insertOrUpdateRectCt(RecentContacts contacts) {
        // Locked entry point for updateContact, which takes no lock itself;
        // updateMessageAndContacts reaches updateContact through a transaction instead.
        dbLock.lock();
        try {
            return updateContact(contacts);
        } finally {
            dbLock.unlock();
        }
    }

    /**
     * 更新最近联系人
     */
    private boolean updateContact(RecentContacts contacts) {
        // The caller must hold dbLock or a transaction. Unread counts accumulate: with 3 stored
        // for this bare and 2 on the incoming contact, 5 is written. A new bare starts from 0.
        // replace then writes the row, and whether it overwrites the old one depends on the
        // table's unique key.
        ContentValues values = setRecentContentValues(contacts);
        String[] columns = {"unreadcount"};
        String selection = "bare = ?";
        String[] selectionArgs = {contacts.getBare()};
        Cursor cursor = dataBase.query(UC_RECENTCONTACTS, columns, selection,
                selectionArgs, null, null, null);
        int unreadCount = 0;
        // 取出该单聊窗口的未读消息记录与之前结果相加
        if (cursor.moveToFirst()) {
            unreadCount = cursor.getInt(cursor.getColumnIndex("unreadcount"));
        }
        values.put("unreadcount", contacts.getUnreadcount() + unreadCount);
        cursor.close();
        return dataBase.replace(UC_RECENTCONTACTS, null, values) > 0;
    }

    public int getTotalUnRead() {
        // Sums unread counts of contacts not marked deleted. SUM over no rows is NULL, which
        // getInt reads as 0.
        String sql = "select sum(a.unreadcount) from " + UC_RECENTCONTACTS + " a where a.isdelete=?";
        String[] selectionArgs = {"0"};
        Cursor cursor = dataBase.rawQuery(sql, selectionArgs);
        int count = 0;
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count;
    }

    /**
     * db关闭
     */
    public void closeDb() {
        // After this every other method on the instance fails, since SQLiteDatabase throws
        // IllegalStateException once closed.
        if (dataBase != null) {
            dataBase.close();
        }
    }

    /**
     * 保存借调岗权限
     */
    public boolean insertMemberPri(OaPriUnit oaPriUnit){
        // Inserts one privilege row including its id; false when SQLite rejects it.
        ContentValues values = new ContentValues();
        values.put("id", oaPriUnit.getId());
        values.put("org_account_id", oaPriUnit.getOrg_account_id());
        values.put("level_scope", oaPriUnit.getLevel_scope());
        values.put("f_type", oaPriUnit.getF_type());
        values.put("s_type", oaPriUnit.getS_type());
        values.put("t_type", oaPriUnit.getT_type());
        return dataBase.insert(UC_OA_PRI_UNIT, null, values) > 0;
    }

    public void insertMemberPri(List<OaPriUnit> list, boolean isFirstLoadDb){
        // Upsert per org_account_id: an existing row is updated in place, otherwise a new row is
        // inserted. This path never writes id. Each item is its own statement with no transaction
        // or lock, so a failure midway leaves the earlier items written.
        for (OaPriUnit oaPriUnit : list) {
            ContentValues values = new ContentValues();
            values.put("org_account_id", oaPriUnit.getOrg_account_id());
            values.put("level_scope", oaPriUnit.getLevel_scope());
            values.put("f_type", oaPriUnit.getF_type());
            values.put("s_type", oaPriUnit.getS_type());
            values.put("t_type", oaPriUnit.getT_type());
            Cursor cursor = dataBase.query(UC_OA_PRI_UNIT, null, "org_account_id = ?",
                    new String[]{oaPriUnit.getOrg_account_id()}, null, null, null);
            if (cursor.moveToNext()) {
                dataBase.update(UC_OA_PRI_UNIT, values, "org_account_id = ?",
                        new String[]{oaPriUnit.getOrg_account_id()});
            } else {
                dataBase.insert(UC_OA_PRI_UNIT, null, values);
            }
            cursor.close();
        }

    }

    /**
     * 获得指定单位的借调岗权限
     */
    public OaPriUnit selectUnitPri(String accountId) {
        // Never returns null: with no matching row it returns a fresh OaPriUnit with default
        // fields, so callers cannot tell a missing row from empty values by nullness.
        Cursor cursor = dataBase.query(UC_OA_PRI_UNIT, null, "org_account_id=?",
                new String[]{accountId}, null, null, null);
        OaPriUnit unit = new OaPriUnit();
        if (cursor.moveToNext()) {
            parsePri(cursor, unit);
        }
        cursor.close();
        return unit;
    }

    /**
     * 获得所有借调岗权限
     */
    public List<OaPriUnit> selectUnitPriAll(){
        // Every privilege row, in the order SQLite yields them; empty when the table is empty.
        Cursor cursor = dataBase.query(UC_OA_PRI_UNIT, null, null, null, null,
                null, null);
        List<OaPriUnit> list = new ArrayList<OaPriUnit>();
        while (cursor.moveToNext()) {
            OaPriUnit unit = new OaPriUnit();
            parsePri(cursor, unit);
            list.add(unit);
        }
        cursor.close();
        return list;
    }

    /**
     * Fills unit from the current row. The unit's id is taken from the org_account_id column, not
     * from the id column, so selectUnitPri and selectUnitPriAll return account ids as ids.
     */
    private void parsePri(Cursor cursor, OaPriUnit unit) {
        String id = cursor.getString(cursor.getColumnIndex("org_account_id"));
        String level_scope = cursor.getString(cursor.getColumnIndex("level_scope"));
        int f_type = cursor.getInt(cursor.getColumnIndex("f_type"));
        int s_type = cursor.getInt(cursor.getColumnIndex("s_type"));
        String t_type = cursor.getString(cursor.getColumnIndex("t_type"));
        cursor.getString(cursor.getColumnIndex("updatetime"));
        unit.setId(id);
        unit.setF_type(f_type);
        unit.setS_type(s_type);
        unit.setT_type(t_type);
        unit.setLevel_scope(level_scope);
    }

    /**
     * 删除借调岗权限
     */
    public boolean deleteUnitPri(String accountId){
        // Removes every privilege row of this account; true when at least one existed.
        int result = dataBase.delete(UC_OA_PRI_UNIT, "org_account_id=?", new String[]{accountId});
        return result > 0;
    }

    /**
     * 讨论组名称修改时同步数据库修改时间
     */
    public boolean modifyGroupUpdateTime(String type, String typeId, String updateTime){
        // Like setUpdateTime but without id, so whether an older (type, typeid) row is replaced or
        // a second one is added depends on the table's unique constraints. Unlike setUpdateTime,
        // it takes no lock.
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("typeid", typeId);
        values.put("update_time", updateTime);
        return dataBase.replace(LOCALUPDATETIME, null, values) > 0;
    }

    /**
     * 获得讨论组列表
     */
    public ArrayList<GroupInfo> getGroupList(){
        // Returns only groups whose status is "yes": higher type values first, then by createtime
        // as stored.
        ArrayList<GroupInfo> groupList = new ArrayList<GroupInfo>();
        String selection = "status = ?";
        String[] selectionArgs = new String[]{
                "yes",
        };
        Cursor cursor = dataBase.query(OA_UC_GROUPINFO, null, selection, selectionArgs, null, null, "type desc,createtime asc");
        while (cursor.moveToNext()) {
            GroupInfo groupInfo = setGroupInfo(cursor);
            groupList.add(groupInfo);
        }
        cursor.close();
        return groupList;
    }

    /**
     * 模糊查询群组列表
     */
    public List<GroupInfo> getGroupInfoWithKeyWords(String keyWords) {
        // Groups with status "yes" whose name contains keyWords, unordered; % or _ in keyWords act
        // as wildcards.
        List<GroupInfo> groupInfoList = new ArrayList<GroupInfo>();
        String where = "status=? and name like ?";
        String[] whereArgs = {"yes", "%" + keyWords + "%"};
        Cursor cursor = dataBase.query(OA_UC_GROUPINFO, null, where, whereArgs, null, null, null);
        while (cursor.moveToNext()) {
            GroupInfo groupInfo = setGroupInfo(cursor);
            groupInfoList.add(groupInfo);
        }
        cursor.close();
        return groupInfoList;
    }

    /**
     * 根据groupJid获取讨论组的详情
     */
    public GroupInfo getGroupByGroupId(String groupJid) {
        // No status filter, so a group stored with a status other than "yes" is still returned;
        // null when the id is absent.
        GroupInfo groupInfo = null;
        String selection = "id = ?";
        String[] selectionArgs = new String[]{
                groupJid
        };
        Cursor cursor = dataBase.query(OA_UC_GROUPINFO, null, selection, selectionArgs, null, null, null);
        if (null != cursor && cursor.moveToFirst()) {
            groupInfo = setGroupInfo(cursor);
        }
        cursor.close();
        return groupInfo;
    }

    //group操作
    public void saveOrUpdateGroupList(List<GroupInfo> groupList) {
        // All rows are written in one transaction. An exception is caught and printed;
        // setTransactionSuccessful is then never reached, so endTransaction rolls the whole batch
        // back and the caller is not told. Groups keep whatever status they carry, and ones not
        // marked "yes" stay stored but are hidden from getGroupList.
        try {
            dataBase.beginTransaction();
            for (GroupInfo info : groupList) {
                ContentValues values = new ContentValues();
                values.put("id", info.getGroupId());
                values.put("name", info.getGroupName());
                values.put("type", info.getGroupType());
                values.put("createtime", info.getCreateTime());
                values.put("maingroup", info.getGroupMasterJid());
                values.put("status", info.getUpdateStatus());
                dataBase.replace(OA_UC_GROUPINFO, null, values);
            }
            dataBase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dataBase.endTransaction();
        }
    }

    //删除讨论组及其成员
    public void deleteGroup(String groupId){
        // Removes the group and all its member rows atomically; if either delete throws, both are
        // rolled back.
        dataBase.beginTransaction();
        try {
            dataBase.delete(OA_UC_GROUPINFO, "id = ?", new String[]{groupId});
            dataBase.delete(OA_UC_GROUPMEMBERS, "groupid = ?", new String[]{groupId});
            dataBase.setTransactionSuccessful();
        } finally {
            dataBase.endTransaction();
        }
    }

    /**
     * Maps id, name, type, createtime and maingroup from the current row; the status column is not
     * read into GroupInfo.
     */
    private GroupInfo setGroupInfo(Cursor cursor) {
        GroupInfo groupInfo = new GroupInfo();
        String id = cursor.getString(cursor.getColumnIndex("id"));
        groupInfo.setGroupId(id);
        String name = cursor.getString(cursor.getColumnIndex("name"));
        groupInfo.setGroupName(name);
        int type = cursor.getInt(cursor.getColumnIndex("type"));
        groupInfo.setGroupType(type);
        String createTime = cursor.getString(cursor.getColumnIndex("createtime"));
        groupInfo.setCreateTime(createTime);
        String mainGroup = cursor.getString(cursor.getColumnIndex("maingroup"));
        groupInfo.setGroupMasterJid(mainGroup);
        return groupInfo;
    }

    //groupmember操作
    public void saveOrUpdateGroupMemberList(List<GroupMemberInfo> list) {
        // Same batch pattern as saveOrUpdateGroupList: one transaction, and on any exception the
        // trace is printed and the whole batch is rolled back silently.
        try {
            dataBase.beginTransaction();
            for (GroupMemberInfo info : list) {
                ContentValues values = new ContentValues();
                values.put("groupid", info.getGroupId());
                values.put("jid", info.getJid());
                values.put("name", info.getName());
                values.put("status", info.getStatus());
                dataBase.replace(OA_UC_GROUPMEMBERS, null, values);
            }
            dataBase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dataBase.endTransaction();
        }
    }

    /**
     * Lists members with status "yes" of one group, joined to org_memberinfo for photo and
     * organization name. A jid with several member rows differing in name or photo appears once
     * per distinct combination.
     */
    public ArrayList<GroupMemberInfo> getGroupMemberListByGroupId(String groupId, String masterJid) {
        String tab_join = OA_UC_GROUPMEMBERS + " a left join " + ORG_MEMBERINFO + " b on a.jid = b.jid";
        String sql = "select distinct a.jid, a.name as aname,b.name as bname,b.photo from " + tab_join
                + " where a.groupid = ? and a.status = ?";
        String[] selectionArgs = {groupId, "yes"};
        Cursor cursor = dataBase.rawQuery(sql, selectionArgs);
        ArrayList<GroupMemberInfo> groupMemberList = new ArrayList<GroupMemberInfo>();
        if (null != cursor && cursor.moveToFirst()) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String jid = cursor.getString(cursor.getColumnIndex("jid"));
                String aname = cursor.getString(cursor.getColumnIndex("aname"));
                String bname = cursor.getString(cursor.getColumnIndex("bname"));
                String photo = cursor.getString(cursor.getColumnIndex("photo"));
                String name = null;
                // Prefers the organization name; when it is empty or the jid has no member row,
                // the name stored with the group is used.
                if (TextUtils.isEmpty(bname)){
                    name = aname;
                }else {
                    name = bname;
                }
                GroupMemberInfo info = new GroupMemberInfo();
                info.setGroupId(groupId);
                info.setJid(jid);
                info.setName(name);
                info.setPhoto(photo);
                // The member whose jid equals masterJid is tagged "(管理员)" and moved to index 0. An
                // empty masterJid tags no one.
                if (!TextUtils.isEmpty(masterJid) && masterJid.equals(jid)) {
                    info.setDesc("(管理员)");
                    groupMemberList.add(0, info);
                } else {
                    groupMemberList.add(info);
                }
                cursor.moveToNext();
            }
            cursor.close();
        }
        return groupMemberList;
    }

    public boolean deleteGroupMember(String memberJid){
        // Deletes by jid alone, so the member is removed from every group, not just one; true when
        // any row was removed.
        int delete = dataBase.delete(OA_UC_GROUPMEMBERS, "jid = ?", new String[]{memberJid});
        return delete > 0;
    }

    /**
     * 切换账号的时候清空数据库中的表
     */
    public void clearTable() {
        // Each delete runs on its own with no transaction. org_myinfo, uc_msginfo, uc_recentlymsg,
        // uc_chatmsg and recentcontacts are not cleared, so the user's own posts and all message
        // and contact history survive.
        dataBase.delete(LOCALUPDATETIME, null, null);
        dataBase.delete(ORG_UNIT, null, null);
        dataBase.delete(ORG_MEMBERINFO, null, null);
        dataBase.delete(ORG_POST, null, null);
        dataBase.delete(ORG_LEVEL, null, null);
        dataBase.delete(UC_OA_PRI_UNIT, null, null);
        dataBase.delete(OA_UC_GROUPINFO, null, null);
        dataBase.delete(OA_UC_GROUPMEMBERS, null, null);
    }
}

/*
 * Builds the rows of an address-book screen off the UI thread and hands them to an
 * AddressAsyncCallBack. The callback's onPreExecute runs before the work starts, doInBackground
 * queries UCDao, and onPostExecute passes the finished list back on the main thread. The list
 * holds a person label followed by the department's members, then a department label followed by
 * the child units. Each label is added only when its section has entries. execute needs at least
 * three strings: params[1] selects the members, and params[0] and params[2] select the child
 * units.
 */
package com.rentedex.uc.ui.address;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.rentedex.uc.dao.UCDao;
import com.rentedex.uc.entity.address.AddressItemInfo;
import com.rentedex.uc.entity.address.OrgMemberinfoVo;
import com.rentedex.uc.entity.address.OrgUnitVo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 用来对部分数据进行加载，以便不会对UI线程产生影响
 * 
 * 
 */
public class AddressAsyncTask extends AsyncTask<String, Void, List<AddressItemInfo>> {

    /**
     * Both fields are set once in the constructor. callBack is called without a null check, so it
     * must not be null.
     */
    private UCDao                dao;
    private AddressAsyncCallBack callBack;

    public AddressAsyncTask(UCDao dao, AddressAsyncCallBack callBack) {
        this.dao = dao;
        this.callBack = callBack;
    }

    protected void onPreExecute() {
        super.onPreExecute();

        callBack.onPreExecute();
    }

    @Override
    protected List<AddressItemInfo> doInBackground(String... params) {

        AddressItemInfo itemInfo;
        List<AddressItemInfo> resultList = new ArrayList<AddressItemInfo>();

        // A null or empty params[1] skips the member section entirely, so only child units are
        // listed.
        if (!TextUtils.isEmpty(params[1])) {
            // 获取本部门的人员列表
            List<OrgMemberinfoVo> mlist = dao.getDepartmentMember(params[1]);

            if (mlist.size() > 0) {
                itemInfo = new AddressItemInfo();
                itemInfo.setType(AddressItemInfo.TYPE_PERSLABLE);
                resultList.add(itemInfo);
            }
            
            // 合并同一人员的多个岗位，兼职岗位单独保留
            Map<String, OrgMemberinfoVo> tempMap = new HashMap<String, OrgMemberinfoVo>();
            // Concurrent posts are stored under a fresh random key, so they never merge and each
            // one shows as its own row. Other posts with the same memberid collapse into a single
            // entry.
            for (OrgMemberinfoVo memberInfo : mlist) {
                if ("Concurrent".equals(memberInfo.getPost_type())) {
                	tempMap.put(UUID.randomUUID().toString(), memberInfo);
                } else {
                	String memberId = memberInfo.getMemberid();
                    if (tempMap.get(memberId) == null) {
                    	tempMap.put(memberId, memberInfo);
                    } else {
                    	OrgMemberinfoVo oldMemberInfo = tempMap.get(memberId);
                    	String oldPostType = oldMemberInfo.getPost_type();
                    	// The Main post's name stays first. Existing Main "Manager" plus new
                    	// "Lead" gives "Manager/Lead". Existing "Lead" plus new Main "Manager"
                    	// also gives "Manager/Lead", and the type becomes Main.
                    	if ("Main".equals(oldPostType)) {
                    		oldMemberInfo.setPost_name(oldMemberInfo.getPost_name() + "/" + memberInfo.getPost_name());
                    	} else {
                    		oldMemberInfo.setPost_name(memberInfo.getPost_name() + "/" + oldMemberInfo.getPost_name());
                    		oldMemberInfo.setPost_type(memberInfo.getPost_type());
                    	}
                    	tempMap.put(memberId, oldMemberInfo);
                    }
                }
            }
            // The merged entries replace the query result. HashMap order is arbitrary, so the sort
            // below fixes the display order.
            mlist.clear();
            for (Map.Entry<String, OrgMemberinfoVo> entry : tempMap.entrySet()) {
            	mlist.add(entry.getValue());  
            }
            tempMap.clear();
            
            // Members appear in ascending sort_id order.
            Collections.sort(mlist, new Comparator<OrgMemberinfoVo>() {
                public int compare(OrgMemberinfoVo lhs, OrgMemberinfoVo rhs) {
                    return lhs.getSort_id() - rhs.getSort_id();
                }
            });
            for (OrgMemberinfoVo orgMemberinfoVo : mlist) {
                AddressItemInfo addressItemInfo = new AddressItemInfo();

                addressItemInfo.setType(AddressItemInfo.TYPE_PERS);
                addressItemInfo.setMemberinfoVo(orgMemberinfoVo);
                resultList.add(addressItemInfo);
            } 
            // The stored count is taken after merging, so a person with several non-concurrent
            // posts counts once.
            dao.setMemberNumber(params[1], mlist.size());
            mlist.clear();
        }

        // 获取子节点的数据集合
        List<OrgUnitVo> sonList = dao.getChildUnitWherePath(params[0], params[2]);
        if (sonList.size() > 0) {
            itemInfo = new AddressItemInfo();
            itemInfo.setType(AddressItemInfo.TYPE_DEPTLABLE);
            resultList.add(itemInfo);
        }

        for (OrgUnitVo orgUnitVo : sonList) {
            String path = orgUnitVo.getPath();
            if (orgUnitVo.getState() != 0 && orgUnitVo.getType().equals("account")) {
                orgUnitVo.getState();
            }

            // Each unit's count comes from getUnUpdatedDeptPersonCount. AddressItemClickListener
            // reads this membercount to decide whether the unit can be opened.
            int personCount = dao.getUnUpdatedDeptPersonCount(path);
            orgUnitVo.setMembercount(personCount);
            
            AddressItemInfo addressItemInfo = new AddressItemInfo();

            addressItemInfo.setType(AddressItemInfo.TYPE_DEPT);

            addressItemInfo.setOrgUnitVo(orgUnitVo);

            resultList.add(addressItemInfo);
        }  
        return resultList;
    }

    protected void onPostExecute(List<AddressItemInfo> result) {
        super.onPostExecute(result);

        callBack.onPostExecute(result);
    }

}

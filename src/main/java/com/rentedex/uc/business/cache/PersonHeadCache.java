/*
 * Caches each contact's photo URL and gender by jid in an LRU cache of up to 50 entries and
 * queries the UCDao database on a miss. checkMemberUpdate refreshes an entry only when its jid is
 * already cached, so it never adds one.
 */
package com.rentedex.uc.business.cache;

import android.content.Context;
import android.support.v4.util.LruCache;
import android.util.Pair;

import com.rentedex.uc.dao.UCDao;
import com.rentedex.uc.entity.address.OrgMemberinfoVo;

public class PersonHeadCache {

	/**
	 * LruCache's default sizeOf counts each entry as 1, so this caps the cache at 50 jids, and the
	 * least recently used one is evicted.
	 */
	private final int MAXSIZE = 50;

	private static class SingletonHolder {
		private static PersonHeadCache instance = new PersonHeadCache();
	}

	public static PersonHeadCache getInstance() {
		return SingletonHolder.instance;
	}

	private LruCache<String, Pair<String, String>> cache;

	private PersonHeadCache() {
		cache = new LruCache<String, Pair<String, String>>(MAXSIZE);
	}

	public Pair<String, String> getPersonPhotoAndGender(Context context, String jid) {
		Pair<String, String> pair = cache.get(jid);
		// 在缓存里找不到对应记录则到数据库中查询
		if (pair == null) {
			GlobalEntityCache entityCache = GlobalEntityCache.getInstance(context);
			UCDao dao = entityCache.getUcdao();
			pair = dao.getSinglePhotoAndGender(jid);
			// A pair with a null part is returned but not cached, so the same jid is queried again
			// on the next call.
			if (pair != null && pair.first != null && pair.second != null) {
				cache.put(jid, pair);
			}
		}

		return pair;
	}
	
	
	public void checkMemberUpdate(OrgMemberinfoVo memberinfoVo) {
		String key = memberinfoVo.getJid();
		Pair<String, String> pair = cache.get(key);
		if (pair != null) {
			String photoUrl = memberinfoVo.getPhoto();
			String gender = memberinfoVo.getGender();
			Pair<String, String> newPair = Pair.create(photoUrl, gender);
			// 新的移除旧数据，然后put
			cache.remove(key);
			cache.put(key, newPair);
		}
		
	}
	
	

}

/*
 * Stores a short list of past user names as lines of history.txt in the app's private files
 * directory. getHistoryUsers reads every line back in order. setHistoryUsers overwrites the file
 * with at most the first six entries, so a read after a write returns at most six names.
 */
package com.rentedex.uc.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

public class HistoryUserUtils {

	
	public static List<String> getHistoryUsers(Context con) {
		List<String> users = null;
		BufferedReader reader = null;
		try {
			File file = new File(con.getFilesDir(), "history.txt");
			// A missing file is not treated as an error. Callers always get a non-null list, which
			// is empty here and after any read failure.
			if (!file.exists()) {//文件不存在
				users = new ArrayList<String>();
				return users;
			}
			
			users = new ArrayList<String>();
			reader = new BufferedReader(new FileReader(file));
			String line = null;
			while ((line = reader.readLine()) != null) {
				users.add(line);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any lines read before the failure are dropped, and the result becomes an empty list.
			users = new ArrayList<String>();
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		
		return users;
	}
	
	public static void setHistoryUsers(Context con, List<String> users) {
		BufferedWriter writer = null;
		try {
			File file = new File(con.getFilesDir(), "history.txt");
			// FileWriter opened without append truncates the file, so each call replaces the whole
			// history. An empty list leaves an empty file.
			writer = new BufferedWriter(new FileWriter(file));
			int size = users.size();
			// 最多保存6条记录
			for (int i = 0; i < 6; i++) {
				if (i < size) {
					writer.write(users.get(i) + "\r\n");
				} else {
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
}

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
		List<String> set = null;
		BufferedReader reader = null;
		try {
			File file = new File(con.getFilesDir(), "history.txt");
			if (!file.exists()) {//文件不存在
				set = new ArrayList<String>();
				return set;
			}
			
			set = new ArrayList<String>();
			reader = new BufferedReader(new FileReader(file));
			String des = null;
			while ((des = reader.readLine()) != null) {
				set.add(des);
			}
		} catch (Exception e) {
			e.printStackTrace();
			set = new ArrayList<String>();
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		
		return set;
	}
	
	public static void setHistoryUsers(Context con, List<String> set) {
		BufferedWriter writer = null;
		try {
			File file = new File(con.getFilesDir(), "history.txt");
			writer = new BufferedWriter(new FileWriter(file));
			int size = set.size();
			// 最多保存6条记录
			for (int i = 0; i < 6; i++) {
				if (i < size) {
					String key = set.get(i);
					String ind = key + "\r\n";
					writer.write(ind);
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

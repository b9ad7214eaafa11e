package com.elvalia.mechat;

import com.ralrevik.playe.PlayeApp;

import java.util.ArrayList;

/**
 * playState here is a boolean meaning already played, not ChatMessage's int state.
 */
public class VoiceRecord {

	public int fileId = 0;
	public long createdTime; // 创建时间
	public long duration; // 总的音频时间
	public int count = 0; // 播放次数
	public String name = ""; // name
	public String userId = ""; // user ID
	public String avatarUrl = ""; // 用户头像
	public String filePath; // 文件的本地地址
	public String content; // 语音文字
	public boolean playState; // 是否已经播放过
	public String messageId;
	public String extra = "";
	public Object tag; // 标记
	public int flag = 0; // 标志

	/**
	 * These helpers keep no state; each one forwards to PlayeApp.instance, and indexes refer to
	 * that store's list.
	 */
	public static int indexOf(VoiceRecord record) {
		return PlayeApp.instance.indexOfRecord(record);
	}

	public static void remove(int index) {
		PlayeApp.instance.removeRecord(index);
	}

	public static void setValue(int index, String propertyName) {
		PlayeApp.instance.updateRecordValue(index, propertyName);
	}

	public static ArrayList<VoiceRecord> loadAll() {
		return PlayeApp.instance.getVoiceRecords();
	}

	public static boolean hasRecord(int id) {
		return PlayeApp.instance.hasRecordAt(id);
	}
}

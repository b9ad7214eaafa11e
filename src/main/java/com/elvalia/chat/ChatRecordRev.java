package com.elvalia.chat;

/**
 * A received chat record: a message or file that came from the server, kept until it is stored
 * and its file is fetched.
 */
public class ChatRecordRev {
	public String id;
	public int messageId;
	public long sessionId;
	public String sid;
	public String groupId;
	public int type;
	public int fileMode;
	public String content;
	public String sender;
	public String senderName;
	public String receiver;
	public String send;
	public String rev;
	public String url;
	public String httpUrl;
	public String socketUrl;
	public long time;
	public long date;
	public int times;
	public int big;
	public boolean show;
	public boolean ready;
	public int retryCount;
}

package com.elvalia.chat;

/**
 * A received chat record: a message or file that came from the server, kept until it is stored
 * and its file is fetched.
 */
public class ChatRecordRev {
	public String id;
	/** The stored message a fetched large picture belongs to. */
	public int messageId;
	public String groupId;
	public int type;
	/** 1 fetches a picture's large copy for an existing message. */
	public int fileMode;
	/** The file's name on the server, or a sticker's pack folder. */
	public String content;
	public String sender;
	public String senderName;
	public String receiver;
	public String url;
	public long time;
	public int retryCount;
	public boolean show;
}

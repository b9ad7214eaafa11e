package com.elvalia.chat;

/**
 * One row of the recent chats list: the chat, its last message and how many are unread.
 */
public class ChatRecent {
	public long id;
	public long chatId;
	public String chatName;
	public String name;
	public String number;
	public String content;
	public String lastMessage;
	public long date;
	public long time;
	public long timestamp;
	public int unread;
	public int unreadCount;
}

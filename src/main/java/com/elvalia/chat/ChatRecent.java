package com.elvalia.chat;

/**
 * One row of the recent chats list: the chat, its last message and how many are unread. The
 * notifier takes it as the friend the chat is with.
 */
public class ChatRecent extends ChatFriend {
	public long id;
	public long chatId;
	public String number;
	public String content;
	public String lastMessage;
	public long date;
	public long time;
	public long timestamp;
	public int unread;
}

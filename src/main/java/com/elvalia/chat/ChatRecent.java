package com.elvalia.chat;

/**
 * One row of the recent chats list: the chat, its last message and when it came, and how many
 * are unread. The notifier takes it as the friend the chat is with.
 */
public class ChatRecent extends ChatFriend {
	public long chatId;
	public String content;
	public long date;
}

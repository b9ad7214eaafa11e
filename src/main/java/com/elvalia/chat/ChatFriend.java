package com.elvalia.chat;

/**
 * The person a chat notification is about, and how many of their messages are unread.
 */
public class ChatFriend {
	public String name;
	public int unreadCount;
}

package com.elvalia.chat;

/**
 * One chat message as the chat screens, the connection and the local store use it: what it
 * holds, who sent it, and how far its sending, download and playback have got.
 */
public class ChatMessage {
	public int id;
	public int messageId;
	public long chatId;
	public long sessionId;
	public String sid;
	public int type;
	public int data;
	public String content;
	public String extra;
	public String translation;
	public String tran;
	public int tranState;
	public String stickerId;
	public String sender;
	public String senderName;
	public int from;
	public int direction;
	public int side;
	public long time;
	public long date;
	public boolean hasShowTime;
	public int status;
	public int state;
	public int sendState;
	public int sendPercent;
	public int downloadState;
	public int mediaState;
	public int progress;
	public int duration;
	public int playState;
	public int playPosition;
	public String url;
	public String httpUrl;
	public String socketUrl;
	public String largePic;
	public String fileName;
	public String filePath;
	public String localPath;
}

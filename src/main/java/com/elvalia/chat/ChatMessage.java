package com.elvalia.chat;

/**
 * One chat message as the chat screens, the connection and the local store use it: what it
 * holds, who sent it, and how far its sending, download and playback have got.
 */
public class ChatMessage {
	/** The message's row id in the chat's table of the local store. */
	public int messageId;
	/** The id of the chat session it belongs to. */
	public long chatId;
	public String sid;
	/** 1 picture, 2 voice, 4 contact, 8 sticker, 13 and 30 system texts; anything else is text. */
	public int type;
	/** The text; the file path of a picture or voice; the pack folder of a sticker. */
	public String content;
	public String translation;
	public int tranState;
	public String sender;
	public String senderName;
	/** 0 received (drawn on the left), otherwise sent. */
	public int direction;
	public long time;
	public boolean hasShowTime;
	/** 0 sending, 1 sent, 2 delivered, 3 failed, 4 sent by SMS, 5 not in the group, 6 not supported. */
	public int sendState;
	/** Upload or download progress in percent. */
	public int progress;
	/** Of a received picture's large copy: 0 not fetched, 1 fetching, 2 fetched. */
	public int downloadState;
	public int duration;
	/** Voice playback: 1 playing, 2 paused, otherwise stopped. */
	public int playState;
	public int playPosition;
	/** The file's http url; the sticker's file name for a sticker. */
	public String url;
	/** The file's name on the chat server. */
	public String fileName;
	/** The local path of a picture's large copy. */
	public String largePic;
}

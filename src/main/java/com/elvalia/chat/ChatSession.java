/*
 * Keeps one chat's messages and media folders in step with the app-wide chat store and message
 * cache. The constructor fixes the id and name and derives the store key "C_"+name. It then has
 * the store prepare that table and, when a chat contact is set, creates the media folders and can
 * load stored messages into the shared cache. Every message method forwards to the store under
 * that key; addMessage, updateMessage and updateStatus also change the shared cache.
 */
package com.elvalia.chat;

import com.ralrevik.playe.PlayeApp;
import com.ralrevik.storage.ExternalStorageFile;
import com.ralrevik.storage.PlayeDirectory;
import com.ralrevik.user.UserProfile2;

import java.util.ArrayList;

public class ChatSession{
	
	/**
	 * Root of this account's media, <playe dir>/zippi/<accountID>. It and the three folders below
	 * are set only by initFolders and stay null until it runs on writable storage.
	 */
	private String folderZippi;
	private String pictureFolder;//所有的聊客共用的图片文件夹
	private String imageFolder;
	private String audioFolder;
	
	private ChatSessionInfo info;
	private String chatKey;

	public static class ChatSessionInfo{
		public String name;
		public long id;
	}
	public ChatSessionInfo getInfo() {
		return info;
	}
	
	public long getId() {
		return info.id;
	}
	
	public String getName() {
		return info.name;
	}
	
	public ChatSession(long id,String name,boolean loadMessage){
		
		UserProfile2 profile=PlayeApp.instance.getProfile();
		if(profile!=null && profile.phoneNumber!=null){
			// test profiles take the chat name from the text after the "testCustome" prefix
			if(profile.firstName.startsWith("testCustome")){
				String mappingKey=profile.firstName.substring("testCustome".length());
				name=mappingKey;
			}
		}
		
		info=new ChatSessionInfo();
		info.id=id;
		info.name=name;
		
		// Built after any test-profile override, so the key follows the final name: "alice" gives
		// "C_alice". Sessions with the same name share one table whatever their ids.
		chatKey="C_"+info.name;
		
		registerChat(chatKey);
		
			ChatContact chatContact = PlayeApp.instance.getChatContact();
			// Without a current chat contact no folders are made and nothing is loaded, so the
			// folder getters return null.
			if(chatContact!=null){
				initFolders(chatContact.number,name);
				
				if(loadMessage){
					ArrayList<ChatMessage> messageCache = PlayeApp.instance.getMessageCache();
					
					
					ArrayList<ChatMessage> msgs = PlayeApp.instance.getChatStore().loadMessages(info.id,chatKey);
					if(msgs!=null){
						// Stored messages are appended without clearing or de-duplicating the
						// shared cache.
						messageCache.addAll(msgs);
					}
				}
				
			}
		
	}
	
	private void registerChat(String chat){
		PlayeApp.instance.getChatStore().ensureChatTable(chat);
		
	}
	
	public int addMessage(ChatMessage chatMessage){
		// The store returns -1 when the insert fails. Only a successful insert reaches the cache,
		// and the id goes back to the caller either way.
		int id = PlayeApp.instance.getChatStore().insertMessage(chatMessage,chatKey);
		if(id!=-1){
			ArrayList<ChatMessage> messageCache = PlayeApp.instance.getMessageCache();
			messageCache.add(chatMessage);
		}
		return id;
	}
	
	public ArrayList<ChatMessage> getMessages(){
		ArrayList<ChatMessage> messages = PlayeApp.instance.getChatStore().loadMessages(info.id,chatKey);
		if(messages==null){
			messages=new ArrayList<ChatMessage>();
		}
		return messages;
	}
	public void updateMessage(int type,String content,int messageId){
		ArrayList<ChatMessage> messageCache = PlayeApp.instance.getMessageCache();
		// Scans from the newest end and stops at the first match; the store is updated even when
		// no cached message has that id.
		for(int i=messageCache.size()-1;i>=0;i--){
			ChatMessage chatMessage= messageCache.get(i);
			if(messageId==chatMessage.messageId){
				chatMessage.downloadState=type;
				chatMessage.largePic=content;
				break;
			}
		}
		PlayeApp.instance.getChatStore().updateDownloadState(type, content, messageId,chatKey);
	}
	public void updateStatus(int status, int messageId){
		ArrayList<ChatMessage> messageCache = PlayeApp.instance.getMessageCache();
		for(int i=messageCache.size()-1;i>=0;i--){
			ChatMessage chatMessage= messageCache.get(i);
			if(messageId==chatMessage.messageId){
				// status 2 is kept once reached
				if(chatMessage.sendState!=2){
					chatMessage.sendState=status;
				}
				break;
			}
		}
		// The store gets the new status even when the cached copy kept state 2, so the two can
		// then differ.
		PlayeApp.instance.getChatStore().updateSendState(status, messageId,this.chatKey);
	}
	
	// The second value is stored as the message's send percent (the store's send_percent).
	public void deleteMessage(int messageId, int readMessageId){
		PlayeApp.instance.getChatStore().updateSendPercent(messageId, readMessageId,this.chatKey);
	}
	public void saveMessage(String contacts,String name,int status){
		PlayeApp.instance.getChatStore().updateUrls(contacts,name,status,this.chatKey);
	}
	
	public void removeMessage(ChatMessage chatMessage){
		PlayeApp.instance.getChatStore().deleteMessage(chatMessage,this.chatKey);
	}

	public boolean hasMessage(String messageRawString){
		return PlayeApp.instance.getChatStore().hasMessages(messageRawString,this.chatKey);
	}
	
	public String getPictureFolder(){
		return this.pictureFolder;
	}
	
	public String getImageFolder(){//聊客自己专属的图片文件夹
		return this.imageFolder;
	}
	
	public String getAudioFolder(){
		return this.audioFolder;
	}
	
	/**
	 * Returns false, leaving every folder field unchanged, when external storage is not writable;
	 * otherwise it returns true whether or not each mkdir worked.
	 */
	public boolean initFolders(String accountID,String strNodePath){
		boolean isMounted = true;
		if (!ExternalStorageFile.isStorageWritable()){
			isMounted=false;
		}
		else {
			String zippi_folder=PlayeDirectory.ensurePlayeDir() + "/zippi";
			ExternalStorageFile create=new ExternalStorageFile(zippi_folder,accountID,true);
			folderZippi=create.toString();
			if(!create.exists())create.mkdirs();
			
			create=new ExternalStorageFile(folderZippi, "zippi_picture", true);
			pictureFolder=create.toString();
			if(!create.exists())create.mkdirs();
			
			// Uses plain mkdir from here on, which works only because the account folder above
			// already exists. zippi_picture sits beside these per-chat folders and is shared by
			// every chat of the account.
			create=new ExternalStorageFile(this.folderZippi, strNodePath, true);
			if (!create.exists())
			{
				create.mkdir();
	        }
			
			String create_path=create.toString();

			create=new ExternalStorageFile(create_path, ".Image", true);
			imageFolder=create.toString();
			if (!create.exists()) {
				create.mkdir();
			}
	        create=new ExternalStorageFile(create_path, ".Audio", true);
	        audioFolder=create.toString();
			if (!create.exists()) {
				create.mkdir();
			}
		}
		
		return isMounted;
	}
	
}

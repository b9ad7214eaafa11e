/*
 * Stores the chat client's local state in two SQL databases reached through DatabaseHelper. The
 * first is a user database shared by all accounts, holding the version, user, config, server and
 * playeWallet tables. The second is a chat database kept per user, holding pending records, recent
 * chats, voice sends, one table per conversation, customer info and stickers. The constructor
 * opens the user database and upgrades it. initChatDb must then be called with a user before the
 * chat methods do anything, and most of them quietly return an empty list, null, -1 or false while
 * it is closed. SQL is mostly built as text in a builder obtained from PlayeApp, with string
 * values passed through escapeSql. Most errors are printed and swallowed rather than thrown.
 */
package com.elvalia.data;

import android.content.Context;
import android.database.Cursor;

import com.ralrevik.content.DatabaseHelper;
import com.ralrevik.playe.PlayeApp;
import com.elvalia.chat.ChatContact;
import com.elvalia.chat.ChatMessage;
import com.elvalia.chat.ChatRecent;
import com.elvalia.chat.ChatRecordRev;
import com.elvalia.chat.ChatSession;
import com.elvalia.mechat.ChatConnection;
import com.elvalia.mechat.VoiceRecord;
import com.elvalia.sticker.StickerManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LocalDatabase {

	/**
	 * Holds the version read from the stored table during initUserDb, or 1 when that table had to
	 * be created. It is static, so every instance sees the value from the latest opening. The
	 * stored row is rewritten to 3, so after a fresh install this field reads 1 while the table
	 * says 3.
	 */
	public static int schemaVersion = 1;

	/**
	 * Per-user chat database, opened by initChatDb under a folder named by the user's number. It
	 * is null until then and again after closeChatDb.
	 */
	private DatabaseHelper chatDb;

	/**
	 * Database shared by every account on the device: DBUser.db in the app files directory.
	 */
	private DatabaseHelper userDb;

	/**
	 * Column names of ChatRecordRev. Several don't match the field they store: socket_url holds
	 * content, http_url holds url, big holds fileMode, times holds retryCount and session_id holds
	 * messageId. saveRecord and loadRecords must keep this mapping identical.
	 */
	private final String recordId = "id";
	private final String recordSend = "send";
	private final String recordRev = "rev";
	private final String recordHttpUrl = "http_url";
	private final String recordSocketUrl = "socket_url";
	private final String recordType = "type";
	private final String recordDate = "date";
	private final String recordBig = "big";
	private final String recordTimes = "times";
	private final String recordShow = "show";
	private final String recordSessionId = "session_id";

	/**
	 * Column names of ChatRecent. The id column carries chatId and the Number column carries
	 * ChatRecent.name.
	 */
	private final String recentId = "id";
	private final String recentContent = "content";
	private final String recentDate = "date";
	private final String recentNumber = "Number";
	private final String recentUnread = "unread";

	/**
	 * Column names of each conversation table made by ensureChatTable. socket_url stores
	 * ChatMessage.fileName, session_Id stores chatId and send_percent stores progress.
	 * insertMessage, loadMessages and the update methods all depend on these names.
	 */
	private final String sendId = "id";
	private final String sendSessionId = "session_Id";
	private final String sendSid = "sId";
	private final String sendType = "type";
	private final String sendFrom = "from";
	private final String sendState = "send_state";
	private final String sendDate = "date";
	private final String sendShowTime = "show_time";
	private final String sendContent = "content";
	private final String sendLargePic = "large_pic";
	private final String sendDuration = "duration";
	private final String sendTran = "tran";
	private final String sendTranState = "tran_state";
	private final String sendHttpUrl = "http_url";
	private final String sendSocketUrl = "socket_url";
	private final String sendDownloadState = "download_state";
	private final String sendPercent = "send_percent";

	/**
	 * Sender columns of the conversation tables. loadMessages reads sender only when the column
	 * exists and never reads senderName back.
	 */
	private final String sendSender = "sender";
	private final String sendSenderName = "senderName";

	/**
	 * Opens and upgrades the user database right away. The chat database stays closed until
	 * initChatDb is given a user.
	 */
	public LocalDatabase(Context inContext) {
		initUserDb(inContext);
	}

	/**
	 * Nulling the handle after closing lets initUserDb reopen it later, because that method only
	 * acts when the handle is null or closed.
	 */
	public void closeUserDb() {
		if (userDb != null && userDb.isOpen()) {
			userDb.close();
		}
		userDb = null;
	}

	/**
	 * Does nothing while the user database is open. Otherwise it opens the file, reconciles the
	 * stored version and creates whichever tables are missing. Tables that already exist are never
	 * altered here, so a new column on an existing table needs separate handling.
	 */
	private void initUserDb(Context inContext) {
		if (userDb == null || !userDb.isOpen()) {
			boolean needCleanUser = false;
			userDb = new DatabaseHelper(inContext.getFilesDir().toString(), "DBUser.db", true);
			// Fresh file: the version table is created and stamped with 3 through
			// resetVersionTable, while schemaVersion is set to 1.
			if (!userDb.hasTable("version")) {
				HashMap<Object, Object> fieldMap = new HashMap<>();
				fieldMap.put("ID", "INTEGER");
				userDb.createTable("version", fieldMap, null, false);
				resetVersionTable();
				schemaVersion = 1;
			} else {
				// Trace: a stored 2 sets needCleanUser and rewrites the row to 3. A stored 3
				// changes nothing. A stored 5 is rewritten to 3 without clearing users. A missing
				// or unreadable row reads as 1 and so counts as old.
				schemaVersion = readVersion();
				if (schemaVersion < 3)
					needCleanUser = true;
				if (schemaVersion != 3) {
					resetVersionTable();
				}
			}

			if (!userDb.hasTable("user")) {
				HashMap<Object, Object> fieldMap = new HashMap<>();
				fieldMap.put("name", "CHAR");
				fieldMap.put("number", "CHAR");
				fieldMap.put("password", "CHAR");
				fieldMap.put("icon", "CHAR");
				fieldMap.put("code", "CHAR");
				fieldMap.put("sign", "CHAR");
				fieldMap.put("banner", "CHAR");
				fieldMap.put("update_time", "INTEGER");
				fieldMap.put("token", "CHAR");
				userDb.createTable("user", fieldMap, null, false);
			} else {
				// Users are wiped only from an existing user table on a version below 3; a user
				// table created just now has nothing to clear.
				if (needCleanUser) {
					clearUsers();
				}
			}
			if (!userDb.hasTable("config")) {
				HashMap<Object, Object> fieldMap = new HashMap<>();
				fieldMap.put("name", "CHAR");
				fieldMap.put("value", "CHAR");
				userDb.createTable("config", fieldMap, null, false);
			}
			if (!userDb.hasTable("server")) {
				HashMap<Object, Object> fieldMap = new HashMap<>();
				fieldMap.put("im", "CHAR");
				fieldMap.put("api", "CHAR");
				fieldMap.put("webapi", "CHAR");
				userDb.createTable("server", fieldMap, null, false);
			}
			// Wallet ids carry a debug or release suffix, added by saveWallet and hasWallet alike.
			if (!userDb.hasTable("playeWallet")) {
				HashMap<Object, Object> fieldMap = new HashMap<>();
				fieldMap.put("id", "CHAR");
				userDb.createTable("playeWallet", fieldMap, "id", false);
			}
		}
	}

	/**
	 * Keeps the server table at one row: every row is deleted before the new hosts are inserted. A
	 * null server or a null user database leaves the stored hosts untouched.
	 */
	public void saveServer(ChatConnection.ServerHost server) {
		if (server == null || userDb == null) {
			return;
		}

		StringBuilder sql = PlayeApp.instance.obtainStringBuilder();
		sql.append("delete from ").append("server");
		userDb.database.execSql(sql.toString());

		ArrayList<HashMap<String, Object>> valueList = new ArrayList<>();
		HashMap<String, Object> valueMap = new HashMap<>();
		valueMap.put("im", server.imHost);
		valueMap.put("api", server.apiHost);
		valueMap.put("webapi", server.webApiHost);
		valueList.add(valueMap);

		userDb.insert("server", valueList);
	}

	/**
	 * Reads im, api and webapi from the first server row. Returns null when the table is empty,
	 * and also when the query throws before the object is built.
	 */
	public ChatConnection.ServerHost loadServer() {
		Cursor cursor = null;
		ChatConnection.ServerHost result = null;
		try {
			StringBuilder sql = PlayeApp.instance.obtainStringBuilder();
			sql.append("select * From ").append("server");
			cursor = userDb.rawQuery(sql.toString(), null);
			if (cursor == null || cursor.getCount() < 1)
				return null;
			cursor.moveToFirst();
			int imIx = cursor.getColumnIndex("im");
			int apiIx = cursor.getColumnIndex("api");
			int webapiIx = cursor.getColumnIndex("webapi");
			result = new ChatConnection.ServerHost();
			result.imHost = cursor.getString(imIx);
			result.apiHost = cursor.getString(apiIx);
			result.webApiHost = cursor.getString(webapiIx);
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return result;
	}

	/**
	 * Replaces whatever the version table holds with a single row whose ID is 3, the value
	 * initUserDb compares against. Errors are printed and swallowed, so a failed reset keeps the
	 * old row and the next start repeats the check.
	 */
	public void resetVersionTable() {
		try {
			if (userDb.database != null) {
				userDb.database.execSql("delete from version");
				HashMap<String, Object> valueMap = new HashMap<>();
				valueMap.put("ID", 3);
				ArrayList<HashMap<String, Object>> valueList = new ArrayList<>();
				valueList.add(valueMap);
				userDb.replace("version", valueList);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the ID of the first version row. It defaults to 1 when the table is empty or the
	 * read fails, which initUserDb then treats as a version below 3.
	 */
	private int readVersion() {
		int result = 1;
		Cursor cursor = null;
		try {
			cursor = userDb.rawQuery("select * from version", null);
			if (cursor == null || cursor.getCount() < 1)
				return result;
			cursor.moveToFirst();
			result = cursor.getInt(cursor.getColumnIndex("ID"));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return result;
	}

	/**
	 * Keeps one row per phone number: rows with the same number are deleted first, then the new
	 * row is written with replace. A null or empty number saves nothing. The token column comes
	 * from the static ChatContact.getToken(), not from the user object.
	 */
	public void saveUser(ChatContact user) {
		try {
			if (userDb.database != null && user.number != null && user.number.length() >= 1) {
				//delete first
				StringBuilder sql = PlayeApp.instance.obtainStringBuilder();
				sql.append("delete from ").append("user")
						.append(" where ").append("number")
						.append("='").append(escapeSql(user.number))
						.append("'");
				userDb.database.execSql(sql.toString());

				HashMap<String, Object> valueMap = new HashMap<>();
				valueMap.put("name", user.name);
				valueMap.put("number", user.number);
				valueMap.put("token", ChatContact.getToken());
				// Null password, icon and countryCode are replaced on the caller's object as well as in
				// the stored row; countryCode defaults to "62".
				if (user.password == null) {
					user.password = "";
				}
				valueMap.put("password", user.password);
				if (user.icon == null) {
					user.icon = "";
				}
				valueMap.put("icon", user.icon);
				if (user.countryCode == null) {
					user.countryCode = "62";
				}
				valueMap.put("code", user.countryCode);
				valueMap.put("sign", user.signature);
				valueMap.put("update_time", user.updateTime);
				valueMap.put("banner", user.homeBanner);
				ArrayList<HashMap<String, Object>> valueList = new ArrayList<>();
				valueList.add(valueMap);
				userDb.replace("user", valueList);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a ChatContact from the stored row for this number, or returns null when there is
	 * none. It also marks the contact valid with status 4. It writes the stored token into the
	 * static ChatContact token, so loading a user changes global token state.
	 */
	public ChatContact loadUser(String number) {
		Cursor cursor = null;
		ChatContact result = null;
		try {
			StringBuilder sql = PlayeApp.instance.obtainStringBuilder();
			// Quotes are doubled. Only the first matching row is read.
			sql.append("select * From ").append("user")
					.append(" where ").append("number")
					.append("='").append(escapeSql(number)).append("'");
			cursor = userDb.rawQuery(sql.toString(), null);
			if (cursor == null || cursor.getCount() < 1)
				return null;
			cursor.moveToFirst();
			int nameIx = cursor.getColumnIndex("name");
			int numberIx = cursor.getColumnIndex("number");
			int passwordIx = cursor.getColumnIndex("password");
			int iconIx = cursor.getColumnIndex("icon");
			int codeIx = cursor.getColumnIndex("code");
			int signIx = cursor.getColumnIndex("sign");
			int updateTimeIx = cursor.getColumnIndex("update_time");
			int bannerIx = cursor.getColumnIndex("banner");
			int tokenIx = cursor.getColumnIndex("token");
			result = new ChatContact();
			result.name = cursor.getString(nameIx);
			result.number = cursor.getString(numberIx);
			result.password = cursor.getString(passwordIx);
			result.icon = cursor.getString(iconIx);
			result.status = 4;
			result.valid = true;
			result.countryCode = cursor.getString(codeIx);
			result.signature = cursor.getString(signIx);
			result.updateTime = cursor.getLong(updateTimeIx);
			result.homeBanner = cursor.getString(bannerIx);
			ChatContact.setToken(cursor.getString(tokenIx));
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return result;
	}

	/**
	 * Deletes every stored user; initUserDb calls this when upgrading from a version below 3.
	 */
	public void clearUsers() {
		try {
			StringBuilder sql = PlayeApp.instance.obtainStringBuilder();
			sql.append("delete from ").append("user");
			userDb.database.execSql(sql.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * As with closeUserDb, the null reset is what lets initChatDb open a database again, for this
	 * or another user.
	 */
	public void closeChatDb() {
		if (chatDb != null && chatDb.isOpen()) {
			chatDb.close();
		}
		chatDb = null;
	}

	/**
	 * Opens the chat database for the given user and creates any missing tables. A null user, or a
	 * database that is already open, makes this a no-op. Each user has a separate folder named by
	 * their number, so switching users needs closeChatDb first; otherwise the previous user's
	 * database stays in use.
	 */
	public void initChatDb(Context inContext, ChatContact user) {
		if (user != null) {
			if (chatDb == null || !chatDb.isOpen()) {
				File pathFile = new File(inContext.getFilesDir().toString(), user.number);
				pathFile.mkdirs();
				chatDb = new DatabaseHelper(pathFile.toString(), "Zippi.db", true);
				if (!chatDb.hasTable("ChatRecordRev")) {
					HashMap<Object, Object> fieldMap = new HashMap<>();
					fieldMap.put(recordId, "CHAR");
					fieldMap.put(recordSend, "CHAR");
					fieldMap.put(recordRev, "CHAR");
					fieldMap.put(recordHttpUrl, "CHAR");
					fieldMap.put(recordSocketUrl, "CHAR");
					fieldMap.put(recordType, "INTEGER");
					fieldMap.put(recordDate, "INTEGER");
					fieldMap.put(recordBig, "INTEGER");
					fieldMap.put(recordTimes, "INTEGER");
					fieldMap.put(recordShow, "INTEGER");
					fieldMap.put(recordSessionId, "INTEGER");
					chatDb.createTable("ChatRecordRev", fieldMap, null, false);
				}

				if (!chatDb.hasTable("ChatRecent")) {
					HashMap<Object, Object> fieldMap = new HashMap<>();
					fieldMap.put(recentId, "INTEGER");
					fieldMap.put(recentContent, "CHAR");
					fieldMap.put(recentDate, "INTEGER");
					fieldMap.put(recentNumber, "CHAR");
					fieldMap.put(recentUnread, "INTEGER");
					chatDb.createTable("ChatRecent", fieldMap, recentId, false);
				}

				// The send table is created with id as its key argument and the final flag true,
				// unlike the fixed tables above. insertSend leaves id out and reads back
				// last_insert_rowid() instead.
				if (!chatDb.hasTable("send")) {
					HashMap<Object, Object> fieldMap = new HashMap<>();
					fieldMap.put("id", "INTEGER");
					fieldMap.put("chat_id", "INTEGER");
					fieldMap.put("ground_id", "CHAR");
					fieldMap.put("sID", "CHAR");
					fieldMap.put("type", "INTEGER");
					fieldMap.put("content", "CHAR");
					fieldMap.put("sender", "CHAR");
					fieldMap.put("name", "CHAR");
					fieldMap.put("receiver", "CHAR");
					fieldMap.put("date", "INTEGER");
					fieldMap.put("resend", "INTEGER");
					fieldMap.put("url", "CHAR");
					fieldMap.put("session_id", "INTEGER");
					chatDb.createTable("send", fieldMap, "id", true);
				}

				if (!chatDb.hasTable("customer")) {
					HashMap<Object, Object> fieldMap = new HashMap<>();
					fieldMap.put("CustomerId", "CHAR");
					fieldMap.put("CustomerSession", "INTEGER");
					chatDb.createTable("customer", fieldMap, null, false);
				}

				// The sticker table is seeded with the defaults only when it is first created. An
				// existing table, even an empty one, is left as it is.
				if (!chatDb.hasTable("sticker3")) {
					HashMap<Object, Object> fieldMap = new HashMap<>();
					fieldMap.put("name", "CHAR");
					fieldMap.put("folder", "CHAR");
					chatDb.createTable("sticker3", fieldMap, null, false);

					resetDefaultStickers();
				}
			}
		}
	}

	/**
	 * Writes one recent-chat row with replace, on a table created with id as its key argument, and
	 * uses chatId as that id. Nothing is written while the chat database is closed.
	 */
	public void saveRecent(ChatRecent chatRecent) {
		if (chatRecent == null || chatDb == null || !chatDb.isOpen())
			return;

		ArrayList<HashMap<String, Object>> valueList = new ArrayList<>();
		HashMap<String, Object> valueMap = new HashMap<>();
		valueMap.put(recentId, chatRecent.chatId);
		valueMap.put(recentContent, chatRecent.content);
		valueMap.put(recentDate, chatRecent.date);
		valueMap.put(recentNumber, chatRecent.name);
		valueMap.put(recentUnread, chatRecent.unreadCount);
		valueList.add(valueMap);
		chatDb.replace("ChatRecent", valueList);
	}

	/**
	 * Returns every recent-chat row, newest date first. It returns an empty list when the database
	 * is closed or the table is empty. If reading fails part way, the list holds the rows read so
	 * far.
	 */
	public ArrayList<ChatRecent> loadRecents() { //sort date DESC
		ArrayList<ChatRecent> results = new ArrayList<>();
		if (chatDb == null || !chatDb.isOpen())
			return results;

		Cursor cursor = null;
		try {
			cursor = chatDb.database.query("select * from ChatRecent order by date desc");
			if (cursor == null || cursor.getCount() < 1)
				return results;
			cursor.moveToFirst();
			int idIx = cursor.getColumnIndex(recentId);
			int contentIx = cursor.getColumnIndex(recentContent);
			int dateIx = cursor.getColumnIndex(recentDate);
			int numberIx = cursor.getColumnIndex(recentNumber);
			int unreadIx = cursor.getColumnIndex(recentUnread);
			do {
				ChatRecent chatRecent = new ChatRecent();
				chatRecent.chatId = cursor.getLong(idIx);
				chatRecent.content = cursor.getString(contentIx);
				chatRecent.date = cursor.getLong(dateIx);
				chatRecent.name = cursor.getString(numberIx);
				chatRecent.unreadCount = cursor.getInt(unreadIx);
				results.add(chatRecent);
			} while (cursor.moveToNext());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return results;
	}

	/**
	 * Sets the times column to retryCount on every row with a matching id. The id is quoted and
	 * escaped because it is stored as text.
	 */
	public void updateRecordTimes(ChatRecordRev chatRecordRev) {
		try {
			if (chatRecordRev != null && chatDb != null && chatDb.isOpen()) {
				StringBuilder sql = PlayeApp.instance.obtainStringBuilder();
				sql.append("update ").append("ChatRecordRev")
						.append(" set ").append(recordTimes).append("=").append(chatRecordRev.retryCount)
						.append(" where ").append(recordId).append("='").append(escapeSql(chatRecordRev.id)).append("'");
				chatDb.database.execSql(sql.toString());
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds a record row mapped field by field as listed on the column names. It uses insert,
	 * whereas saveRecent uses replace.
	 */
	public void saveRecord(ChatRecordRev chatRecordRev) {
		if (chatRecordRev == null || chatDb == null || !chatDb.isOpen())
			return;

		ArrayList<HashMap<String, Object>> valueList = new ArrayList<>();
		HashMap<String, Object> valueMap = new HashMap<>();
		valueMap.put(recordId, chatRecordRev.id);
		valueMap.put(recordSend, chatRecordRev.sender);
		valueMap.put(recordRev, chatRecordRev.receiver);
		valueMap.put(recordHttpUrl, chatRecordRev.url);
		valueMap.put(recordSocketUrl, chatRecordRev.content);
		valueMap.put(recordType, chatRecordRev.type);
		valueMap.put(recordDate, chatRecordRev.time);
		valueMap.put(recordTimes, chatRecordRev.retryCount);
		valueMap.put(recordBig, chatRecordRev.fileMode);
		// show is stored as 1 or 0, and loadRecords turns only 1 back into true.
		valueMap.put(recordShow, chatRecordRev.show ? 1 : 0);
		valueMap.put(recordSessionId, chatRecordRev.messageId);
		valueList.add(valueMap);
		chatDb.insert("ChatRecordRev", valueList);
	}

	/**
	 * Returns all stored records in no set order, or an empty list when the database is closed or
	 * holds none.
	 */
	public ArrayList<ChatRecordRev> loadRecords() {
		ArrayList<ChatRecordRev> results = new ArrayList<>();
		Cursor cursor = null;
		try {
			if (chatDb == null || !chatDb.isOpen())
				return results;
			cursor = chatDb.database.query("select * from ChatRecordRev");
			if (cursor == null || cursor.getCount() < 1)
				return results;
			cursor.moveToFirst();
			int idIx = cursor.getColumnIndex(recordId);
			int sendIx = cursor.getColumnIndex(recordSend);
			int revIx = cursor.getColumnIndex(recordRev);
			int httpUrlIx = cursor.getColumnIndex(recordHttpUrl);
			int socketUrlIx = cursor.getColumnIndex(recordSocketUrl);
			int typeIx = cursor.getColumnIndex(recordType);
			int dateIx = cursor.getColumnIndex(recordDate);
			int bigIx = cursor.getColumnIndex(recordBig);
			int timesIx = cursor.getColumnIndex(recordTimes);
			int showIx = cursor.getColumnIndex(recordShow);
			int sessionIdIx = cursor.getColumnIndex(recordSessionId);
			do {
				ChatRecordRev chatRecordRev = new ChatRecordRev();
				chatRecordRev.id = cursor.getString(idIx);
				chatRecordRev.sender = cursor.getString(sendIx);
				chatRecordRev.receiver = cursor.getString(revIx);
				chatRecordRev.url = cursor.getString(httpUrlIx);
				chatRecordRev.content = cursor.getString(socketUrlIx);
				chatRecordRev.type = cursor.getInt(typeIx);
				chatRecordRev.time = cursor.getLong(dateIx);
				chatRecordRev.retryCount = cursor.getInt(timesIx);
				chatRecordRev.fileMode = cursor.getInt(bigIx);
				if (cursor.getInt(showIx) == 1)
					chatRecordRev.show = true;
				else chatRecordRev.show = false;
				chatRecordRev.messageId = cursor.getInt(sessionIdIx);
				results.add(chatRecordRev);
			} while (cursor.moveToNext());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return results;
	}

	/**
	 * Removes the records with the given id; the condition is built here with the id escaped and
	 * quoted.
	 */
	public void deleteRecord(String recordId) {
		try {
			if (chatDb != null && chatDb.isOpen()) {
				chatDb.delete("ChatRecordRev", " id='" + escapeSql(recordId) + "'");
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reports whether the send table has a row with this id whose type column is 10; insertSend
	 * fills type from VoiceRecord.count. The cursor is closed once the count is known, and nulling
	 * it keeps finally from closing it a second time.
	 */
	public boolean hasPendingVoice(int tId) {
		Cursor cursor = null;
		boolean pend = false;
		try {
			if (chatDb != null && chatDb.isOpen()) {
				StringBuilder sql = PlayeApp.instance.obtainStringBuilder();
				sql.append("select * from ").append("send")
						.append(" where ").append(sendId)
						.append("=").append(tId)
						.append(" and ").append(sendType)
						.append("=").append(10);
				cursor = chatDb.database.query(sql.toString());
				if (cursor != null) {
					int count = cursor.getCount();
					cursor.close();
					cursor = null;
					if (count > 0)
						pend = true;
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return pend;
	}

	/**
	 * Rebuilds VoiceRecord objects from the send table, where columns don't follow field names.
	 * ground_id goes to messageId, sID to content, chat_id to flag, type to count, sender to
	 * userId, receiver to avatarUrl, content to name, date to duration, name to filePath, url to
	 * extra and session_id to createdTime. insertSend writes the same mapping, so the two must
	 * change together.
	 */
	public ArrayList<VoiceRecord> loadSends() {
		ArrayList<VoiceRecord> records = new ArrayList<>();
		Cursor cursor = null;
		try {
			if (chatDb == null || !chatDb.isOpen())
				return records;
			cursor = chatDb.database.query("select * from send");
			if (cursor == null || cursor.getCount() < 1)
				return records;
			cursor.moveToFirst();
			int idIx = cursor.getColumnIndex("id");
			int groundIdIx = cursor.getColumnIndex("ground_id");
			int sIdIx = cursor.getColumnIndex("sID");
			int chatIdIx = cursor.getColumnIndex("chat_id");
			int typeIx = cursor.getColumnIndex("type");
			int senderIx = cursor.getColumnIndex("sender");
			int receiverIx = cursor.getColumnIndex("receiver");
			int contentIx = cursor.getColumnIndex("content");
			int dateIx = cursor.getColumnIndex("date");
			int nameIx = cursor.getColumnIndex("name");
			int resendIx = cursor.getColumnIndex("resend");
			int urlIx = cursor.getColumnIndex("url");
			int sessionIdIx = cursor.getColumnIndex("session_id");
			do {
				VoiceRecord voiceRecord = new VoiceRecord();
				voiceRecord.fileId = cursor.getInt(idIx);
				voiceRecord.messageId = cursor.getString(groundIdIx);
				voiceRecord.content = cursor.getString(sIdIx);
				voiceRecord.flag = cursor.getInt(chatIdIx);
				voiceRecord.count = cursor.getInt(typeIx);
				voiceRecord.userId = cursor.getString(senderIx);
				voiceRecord.avatarUrl = cursor.getString(receiverIx);
				voiceRecord.name = cursor.getString(contentIx);
				voiceRecord.duration = cursor.getLong(dateIx);
				voiceRecord.filePath = cursor.getString(nameIx);
				voiceRecord.extra = cursor.getString(urlIx);
				voiceRecord.createdTime = cursor.getLong(sessionIdIx);
				// resend 0 reads as false and any other value as true; insertSend writes only 0 or
				// 1.
				if (cursor.getInt(resendIx) == 0)
					voiceRecord.playState = false;
				else voiceRecord.playState = true;

				records.add(voiceRecord);
			} while (cursor.moveToNext());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return records;
	}

	/**
	 * Inserts a VoiceRecord and returns its new row id. It returns -1 when the record is null, the
	 * database is closed or the id can't be read.
	 */
	public int insertSend(VoiceRecord voiceRecord) {
		Cursor cursor = null;
		int result = -1;
		if (voiceRecord != null && chatDb != null && chatDb.isOpen()) {
			ArrayList<HashMap<String, Object>> valueList = new ArrayList<>();
			HashMap<String, Object> valueMap = new HashMap<>();
			valueMap.put("chat_id", voiceRecord.flag);
			valueMap.put("ground_id", voiceRecord.messageId);
			valueMap.put("sID", voiceRecord.content);
			valueMap.put("type", voiceRecord.count);
			valueMap.put("name", voiceRecord.filePath);
			valueMap.put("content", voiceRecord.name);
			valueMap.put("sender", voiceRecord.userId);
			valueMap.put("receiver", voiceRecord.avatarUrl);
			valueMap.put("date", voiceRecord.duration);
			valueMap.put("url", voiceRecord.extra);
			valueMap.put("resend", voiceRecord.playState ? 1 : 0);
			valueMap.put("session_id", voiceRecord.createdTime);
			valueList.add(valueMap);
			chatDb.insert("send", valueList);

			// In SQLite, last_insert_rowid() belongs to the connection, not the table. Selecting
			// it from send yields that value once per row, and the first is taken.
			try {
				cursor = chatDb.database.rawQuery("select last_insert_rowid() from send", null);
				if (cursor.moveToFirst())
					result = cursor.getInt(0);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return result;
	}

	/**
	 * Deletes the send row with this id; the id is an int, so it is appended without quotes.
	 */
	public void deleteSend(int tId) {
		try {
			if (chatDb != null && chatDb.isOpen()) {
				StringBuilder sql = PlayeApp.instance.obtainStringBuilder();
				sql.append("delete from ").append("send")
				.append(" where ").append("id")
						.append("=").append(tId);
				chatDb.database.execSql(sql.toString());
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes send rows with this chat_id whose receiver column matches. insertSend fills receiver
	 * from VoiceRecord.avatarUrl, so the sender argument is compared with that stored value.
	 */
	public void deleteSendsByChat(int chatId, String sender) {
		try {
			if (chatDb != null && chatDb.isOpen()) {
				StringBuilder sql = PlayeApp.instance.obtainStringBuilder();
				sql.append("delete from ").append("send")
						.append(" where ").append("chat_id")
						.append("=").append(chatId)
						.append(" and ").append("receiver")
						.append("='").append(escapeSql(sender)).append("'");
				chatDb.database.execSql(sql.toString());
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	//===================================================chat message table

	public void ensureChatTable(String chatTable) {
		// Each conversation has its own table, named by the caller. A closed chat database is
		// first reopened for the app's current user. The table is then created with id as its key
		// argument and the final flag true, but only when missing, so later column additions never
		// reach existing tables.
		if (chatDb == null || !chatDb.isOpen()) {
			initChatDb(PlayeApp.instance, PlayeApp.instance.getCurrentUser());
		}

		if (!chatDb.hasTable(chatTable)) {
			HashMap<Object, Object> fieldMap = new HashMap<>();
			fieldMap.put(sendId, "INTEGER");
			fieldMap.put(sendSessionId, "INTEGER");
			fieldMap.put(sendType, "INTEGER");
			fieldMap.put(sendSid, "CHAR");
			fieldMap.put(sendFrom, "INTEGER");
			fieldMap.put(sendState, "INTEGER");
			fieldMap.put(sendDate, "INTEGER");
			fieldMap.put(sendShowTime, "INTEGER");
			fieldMap.put(sendContent, "CHAR");
			fieldMap.put(sendLargePic, "CHAR");
			fieldMap.put(sendDuration, "CHAR");
			fieldMap.put(sendTran, "CHAR");
			fieldMap.put(sendTranState, "INTEGER");
			fieldMap.put(sendHttpUrl, "CHAR");
			fieldMap.put(sendDownloadState, "INTEGER");
			fieldMap.put(sendSocketUrl, "CHAR");
			fieldMap.put(sendSender, "CHAR");
			fieldMap.put(sendSenderName, "CHAR");
			fieldMap.put(sendPercent, "INTEGER");
			chatDb.createTable(chatTable, fieldMap, sendId, true);
		}
	}

	/**
	 * Inserts the message into the named table, which must already exist, and returns its row id
	 * through last_insert_rowid(). It returns -1 when the database is closed or the id can't be
	 * read. The message's own messageId isn't written; loadMessages fills it from the id column,
	 * and show_time is always stored as false.
	 */
	public int insertMessage(ChatMessage chatMessage, String chatTable) {
		int result = -1;
		Cursor cursor = null;
		if (chatDb != null && chatDb.isOpen()) {
			ArrayList<HashMap<String, Object>> valueList = new ArrayList<>();
			HashMap<String, Object> valueMap = new HashMap<>();
			valueMap.put(sendSid, chatMessage.sid);
			valueMap.put(sendSessionId, chatMessage.chatId);
			valueMap.put(sendType, chatMessage.type);
			valueMap.put(sendFrom, chatMessage.direction);
			valueMap.put(sendState, chatMessage.sendState);
			valueMap.put(sendDate, chatMessage.time);
			valueMap.put(sendShowTime, false);
			valueMap.put(sendContent, chatMessage.content);
			valueMap.put(sendLargePic, chatMessage.largePic);
			valueMap.put(sendDuration, chatMessage.duration);
			valueMap.put(sendTran, chatMessage.translation);
			valueMap.put(sendTranState, chatMessage.tranState);
			valueMap.put(sendHttpUrl, chatMessage.url);
			valueMap.put(sendDownloadState, chatMessage.downloadState);
			valueMap.put(sendSocketUrl, chatMessage.fileName);
			valueMap.put(sendPercent, chatMessage.progress);
			valueMap.put(sendSender, chatMessage.sender);
			valueMap.put(sendSenderName, chatMessage.senderName);
			valueList.add(valueMap);
			chatDb.insert(chatTable, valueList);

			try {
				cursor = chatDb.database.rawQuery("select last_insert_rowid() from " + chatTable, null);
				if (cursor.moveToFirst()) {
					result = cursor.getInt(0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return result;
	}

	/**
	 * Returns one session's messages in ascending date order. It returns null, not an empty list,
	 * when the database is closed or no row matches. If reading fails part way, the rows read so
	 * far are returned. hasShowTime always comes back false, and duration is read as an int from a
	 * CHAR column.
	 */
	public ArrayList<ChatMessage> loadMessages(long sessionId, String chatTable) {
		ArrayList<ChatMessage> records = null;
		if (chatDb != null && chatDb.isOpen()) {
			Cursor cursor = null;
			StringBuilder sql = PlayeApp.instance.obtainStringBuilder();
			sql.append("select * from ").append(chatTable)
					.append(" where ").append(sendSessionId)
					.append("=").append(sessionId)
					.append(" order by ").append(sendDate);
			try {
				cursor = chatDb.database.query(sql.toString());
				if (cursor == null || cursor.getCount() < 1)
					return records;
				cursor.moveToFirst();
				records = new ArrayList<>();
				int idIx = cursor.getColumnIndex(sendId);
				int sessionIdIx = cursor.getColumnIndex(sendSessionId);
				int sidIx = cursor.getColumnIndex(sendSid);
				int typeIx = cursor.getColumnIndex(sendType);
				int fromIx = cursor.getColumnIndex(sendFrom);
				int stateIx = cursor.getColumnIndex(sendState);
				int dateIx = cursor.getColumnIndex(sendDate);
				cursor.getColumnIndex(sendShowTime);
				int contentIx = cursor.getColumnIndex(sendContent);
				int largePicIx = cursor.getColumnIndex(sendLargePic);
				int durationIx = cursor.getColumnIndex(sendDuration);
				int tranIx = cursor.getColumnIndex(sendTran);
				int tranStateIx = cursor.getColumnIndex(sendTranState);
				int httpUrlIx = cursor.getColumnIndex(sendHttpUrl);
				int socketUrlIx = cursor.getColumnIndex(sendSocketUrl);
				int downloadStateIx = cursor.getColumnIndex(sendDownloadState);
				int percentIx = cursor.getColumnIndex(sendPercent);
				int senderIx = cursor.getColumnIndex(sendSender);
				do {
					ChatMessage chatMessage = new ChatMessage();
					chatMessage.messageId = cursor.getInt(idIx);
					chatMessage.sid = cursor.getString(sidIx);
					chatMessage.chatId = cursor.getLong(sessionIdIx);
					chatMessage.type = cursor.getInt(typeIx);
					chatMessage.direction = cursor.getInt(fromIx);
					chatMessage.sendState = cursor.getInt(stateIx);
					chatMessage.hasShowTime = false;
					chatMessage.time = cursor.getLong(dateIx);
					chatMessage.content = cursor.getString(contentIx);
					chatMessage.largePic = cursor.getString(largePicIx);
					chatMessage.duration = cursor.getInt(durationIx);
					chatMessage.translation = cursor.getString(tranIx);
					chatMessage.tranState = cursor.getInt(tranStateIx);
					chatMessage.downloadState = cursor.getInt(downloadStateIx);
					chatMessage.url = cursor.getString(httpUrlIx);
					chatMessage.fileName = cursor.getString(socketUrlIx);
					// getColumnIndex gives -1 for a missing column, so tables without sender skip
					// that field instead of failing.
					if (senderIx >= 0) {
						chatMessage.sender = cursor.getString(senderIx);
					}
					chatMessage.progress = cursor.getInt(percentIx);
					records.add(chatMessage);
				} while (cursor.moveToNext());
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return records;
	}

	/**
	 * With a null largePic only download_state changes. Otherwise large_pic is set to the escaped
	 * path in the same statement.
	 */
	public void updateDownloadState(int downloadState, String largePic, int tId, String chatTable) {
		if (chatDb != null && chatDb.isOpen()) {
			try {
				StringBuilder sql = PlayeApp.instance.obtainStringBuilder();
				if (largePic == null)
					sql.append("update ").append(chatTable)
							.append(" set ").append(sendDownloadState)
							.append("=").append(downloadState)
							.append(" where ").append(sendId)
							.append("=").append(tId);
				else
					sql.append("update ").append(chatTable)
							.append(" set ").append(sendDownloadState)
							.append("=").append(downloadState)
							.append(", ").append(sendLargePic)
							.append("='").append(escapeSql(largePic))
							.append("' where ").append(sendId)
							.append("=").append(tId);

				chatDb.database.execSql(sql.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Rows whose send_state is already 2 are left untouched. Example: updateSendState(1, 7, t)
	 * moves row 7 from 0 to 1, but a row 7 at 2 stays 2.
	 */
	public void updateSendState(int state, int tId, String chatTable) {
		try {
			if (chatDb != null && chatDb.isOpen()) {
				StringBuilder sql = PlayeApp.instance.obtainStringBuilder();
				sql.append("update ").append(chatTable)
						.append(" set ").append(sendState)
						.append("=").append(state)
						.append(" where ").append(sendId)
						.append("=").append(tId)
						.append(" and ").append(sendState)
						.append("!=").append(2);
				chatDb.database.execSql(sql.toString());
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the progress value for one message row; percent is written as given, with no range
	 * check.
	 */
	public void updateSendPercent(int tId, int percent, String chatTable) {
		try {
			if (chatDb != null && chatDb.isOpen()) {
				StringBuilder sql = PlayeApp.instance.obtainStringBuilder();
				sql.append("update ").append(chatTable)
						.append(" set ").append(sendPercent)
						.append("=").append(percent)
						.append(" where ").append(sendId)
						.append("=").append(tId);
				chatDb.database.execSql(sql.toString());
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets both file columns of one row in a single statement. socketUrl lands in the column that
	 * loadMessages reads back as fileName, and httpUrl in the one read back as url.
	 */
	public void updateUrls(String socketUrl, String httpUrl, int tId, String chatTable) {
		try {
			if (chatDb != null && chatDb.isOpen()) {
				StringBuilder sql = PlayeApp.instance.obtainStringBuilder();
				sql.append("update ").append(chatTable)
						.append(" set ").append(sendSocketUrl)
						.append("='").append(escapeSql(socketUrl)).append("',")
						.append(sendHttpUrl)
						.append("='").append(escapeSql(httpUrl))
						.append("' where ").append(sendId)
						.append("=").append(tId);
				chatDb.database.execSql(sql.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes by the message's messageId, which matches the id column that loadMessages reads it
	 * from.
	 */
	public void deleteMessage(ChatMessage chatMessage, String chatTable) {
		try {
			if (chatDb != null && chatDb.isOpen()) {
				StringBuilder sql = PlayeApp.instance.obtainStringBuilder();
				sql.append("delete from ").append(chatTable)
				.append(" where ").append("id")
						.append("=").append(chatMessage.messageId);
				chatDb.database.execSql(sql.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true when any row in the table has this sid. A null or empty sid returns false
	 * without a query. The limit of 50 only caps the rows fetched, since just a non-zero count
	 * matters.
	 */
	public boolean hasMessages(String sId, String chatTable) {
		boolean has = false;
		if (sId == null || sId.length() < 1)
			return has;
		if (chatDb != null && chatDb.isOpen()) {
			Cursor cursor = null;
			StringBuilder sql = PlayeApp.instance.obtainStringBuilder();
			sql.append("select * from ").append(chatTable)
					.append(" where ").append(sendSid)
					.append("='").append(escapeSql(sId)).append("'")
					.append(" order by id desc ")
					.append(" limit 50");
			try {
				cursor = chatDb.database.query(sql.toString());
				if (cursor != null && cursor.getCount() >= 1) {
					has = true;
					cursor.close();
					cursor = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return has;
	}

	//customer service table

	public void clearCustomer(ChatSession.ChatSessionInfo customerInfo) {
		// Empties the customer table; the argument is not used.
		try {
			if (chatDb != null && chatDb.isOpen()) {
				StringBuilder sql = PlayeApp.instance.obtainStringBuilder();
				sql.append("delete from ").append("customer");
				chatDb.database.execSql(sql.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps at most one customer row: the table is cleared, then name goes into CustomerId and id
	 * into CustomerSession.
	 */
	public void saveCustomer(ChatSession.ChatSessionInfo customerInfo) {
		try {
			if (chatDb != null && chatDb.isOpen()) {
				StringBuilder sql = PlayeApp.instance.obtainStringBuilder();
				sql.append("delete from ").append("customer");
				chatDb.database.execSql(sql.toString());

				ArrayList<HashMap<String, Object>> valueList = new ArrayList<>();
				HashMap<String, Object> valueMap = new HashMap<>();
				valueMap.put("CustomerId", customerInfo.name);
				valueMap.put("CustomerSession", customerInfo.id);
				valueList.add(valueMap);
				chatDb.insert("customer", valueList);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the first customer row back into a ChatSessionInfo, mirroring saveCustomer. Returns
	 * null when the database is closed, the table is empty or the read fails.
	 */
	public ChatSession.ChatSessionInfo loadCustomer() {
		Cursor cursor = null;
		ChatSession.ChatSessionInfo result = null;
		try {
			if (chatDb == null || !chatDb.isOpen())
				return result;
			StringBuilder sql = PlayeApp.instance.obtainStringBuilder();
			sql.append("select * From ").append("customer");
			cursor = chatDb.rawQuery(sql.toString(), null);
			if (cursor == null || cursor.getCount() < 1)
				return result;
			cursor.moveToFirst();
			int idIx = cursor.getColumnIndex("CustomerId");
			int sesIx = cursor.getColumnIndex("CustomerSession");
			result = new ChatSession.ChatSessionInfo();
			result.name = cursor.getString(idIx);
			result.id = cursor.getLong(sesIx);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return result;
	}

	/**
	 * The stored id is the number with debug or release appended, chosen by test; for example, num
	 * abc with test true is looked up as abcdebug. A null or empty number returns false, and query
	 * errors are ignored, which also gives false.
	 */
	public boolean hasWallet(String num, boolean test) {
		boolean has = false;
		if (num != null && num.length() != 0) {
			num = test ? (num + "debug") : (num + "release");
			Cursor cursor = null;
			try {
				String sql = "Select * From playeWallet where id='" + escapeSql(num) + "'";
				cursor = userDb.database.query(sql);
				if (cursor != null) {
					if (cursor.getCount() > 0)
						has = true;
					cursor.close();
					cursor = null;
				}
			} catch (Exception ignore) {
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return has;
	}

	/**
	 * Records a wallet under the same suffixed id that hasWallet checks, written with replace on
	 * the table created with id as its key argument.
	 */
	public void saveWallet(String num, boolean test) {
		if (num == null || num.length() == 0)
			return;
		num = test ? (num + "debug") : (num + "release");
		try {
			ArrayList<HashMap<String, Object>> valueList = new ArrayList<>();
			HashMap<String, Object> valueMap = new HashMap<>();
			valueMap.put("id", num);
			valueList.add(valueMap);
			userDb.replace("playeWallet", valueList);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	//sticker table

	public ArrayList<StickerManager> loadStickers() {
		// Returns every sticker row as a StickerManager built from name and folder. There is no
		// open check here, so a null chat database ends in the caught exception and an empty list.
		ArrayList<StickerManager> elements = new ArrayList<>();
		Cursor cursor = null;
		try {
			cursor = chatDb.database.query("Select * From sticker3");
			if (cursor == null || cursor.getCount() < 1)
				return elements;
			cursor.moveToFirst();
			int nameIx = cursor.getColumnIndex("name");
			int folderIx = cursor.getColumnIndex("folder");
			do {
				StickerManager stickerManager = new StickerManager(cursor.getString(nameIx), cursor.getString(folderIx));
				elements.add(stickerManager);
			} while (cursor.moveToNext());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return elements;
	}

	/**
	 * Replaces the stored sticker list: the table is cleared first, then all entries are inserted
	 * in one call. A null list leaves the table empty.
	 */
	public void saveStickers(List<StickerManager> list) {
		try {
			chatDb.clearTable("sticker3");
			if (list != null) {
				ArrayList<HashMap<String, Object>> valueList = new ArrayList<>();
				for (StickerManager sticker: list) {
					HashMap<String, Object> valueMap = new HashMap<>();
					valueMap.put("name", sticker.name);
					valueMap.put("folder", sticker.folder);
					valueList.add(valueMap);
				}
				chatDb.insert("sticker3", valueList);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Restores the default set of five stickers, each using the same string as name and folder.
	 * initChatDb calls this when the sticker table is first created.
	 */
	public void resetDefaultStickers() {
		try {
			String[] defaultSticker = {"1", "3", "4", "14", "15"};
			chatDb.clearTable("sticker3");
			if (defaultSticker != null) {
				ArrayList<HashMap<String, Object>> valueList = new ArrayList<>();
				for (String sticker: defaultSticker) {
					HashMap<String, Object> valueMap = new HashMap<>();
					valueMap.put("name", sticker);
					valueMap.put("folder", sticker);
					valueList.add(valueMap);
				}
				chatDb.insert("sticker3", valueList);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Doubles single quotes so a value can sit inside a quoted SQL literal; null stays null.
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}
}

/*
 * Shows a list of recent chats and, when one is tapped, that chat's messages in a second list on
 * the same screen, with showRecent switching between the two. Voice messages in the detail list
 * share one MediaPlayer. playingMessage names the message the player belongs to, and its playState
 * (1 playing, 2 paused, 0 after a reset) and playPosition drive that row's button icon, seek bar
 * and time text. A handler message that reschedules itself redraws the playing row.
 * bindSearchButton tears down the player, the redraw loop and the message state, and it runs on
 * completion, when switching messages and on destroy.
 */
package com.elvalia.mechat;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralrevik.user.UserProfile2;
import com.ralrevik.playe.BaseActivity;
import com.ralrevik.playe.PlayeApp;
import com.ralrevik.playe.R;
import com.elvalia.chat.ChatMessage;
import com.elvalia.chat.ChatMessageAdapter;
import com.elvalia.chat.ChatRecent;
import com.elvalia.chat.ChatSession;
import com.elvalia.chat.RecentAdapter;

import java.io.IOException;
import java.util.ArrayList;

public class RecentActivity extends BaseActivity {

	private ListView recentList;
	private ListView detailList;
	private RecentAdapter recentAdapter;
	/**
	 * Built from the tapped recent record; it is replaced on each tap and supplies the detail
	 * list's messages.
	 */
	private ChatSession selectedItem;
	private ChatMessageAdapter detailAdapter;
	/**
	 * Null whenever nothing is loaded; at most one player exists, because each new start releases
	 * the previous one.
	 */
	private MediaPlayer player;
	/**
	 * The one voice message the player and the refresh loop act on; null when no voice message is
	 * active.
	 */
	private ChatMessage playingMessage;
	// message 7 refreshes the playing item's progress every 100 ms
	private Handler progressHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			boolean bResult = true;
			switch (msg.what) {

			// The position is only read while audio is playing, but the row is redrawn on every
			// tick, so a paused item keeps its last position shown. The loop never stops by
			// itself; only removeMessages(7) in bindSearchButton ends it.
			case 7: {
				if (player != null && player.isPlaying()) {
					playingMessage.playPosition = player.getCurrentPosition();
				}
				updateItemProgress(playingMessage);
				// Dropping any queued 7 before re-posting keeps a single refresh chain running
				// even if several senders post it.
				progressHandler.removeMessages(7);
				progressHandler.sendEmptyMessageDelayed(7, 100);
			}
				break;

			default:
				bResult = false;
				break;
			}

			return bResult;
		}
	});
	private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mediaPlayer) {
			// prepareAsync in startPlayback is asynchronous, so playback and the refresh loop
			// begin only here, once preparation is done; state 1 is set after start.
			mediaPlayer.start();
			progressHandler.removeMessages(7);
			progressHandler.sendEmptyMessageDelayed(7, 100);
			playingMessage.playState = 1;
		}
	};
	private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mediaPlayer) {
			bindSearchButton();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (PlayeApp.instance.isShowDeals()) {
			setTheme(R.style.ThemeIdeals);
		} else {
			setTheme(R.style.ThemeDefault);
		}
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.mechat_recent);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.playe_nomal_title);
		setPageType(9);

		setBackClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		this.setTitleRes(R.string.STR_CLOSE_CHAT);

		detailList = (ListView) this.findViewById(R.id.lvDetail);
		recentList = (ListView) this.findViewById(R.id.lvRecent);
		showRecent(true);

		ArrayList<ChatRecent> recentArray = null;
		UserProfile2 userInfo = PlayeApp.instance.getProfile();
		// Recent chats are listed only when points is 1; otherwise the list stays empty. A null
		// list from the app also becomes empty.
		if (userInfo != null && userInfo.points == 1) {
			recentArray = PlayeApp.instance.getRecentList();
			if (recentArray == null) {
				recentArray = new ArrayList<ChatRecent>();
			}
			ChatSession currentSession = PlayeApp.instance.getCurrentSession();
			if (currentSession != null) {
				ArrayList<ChatRecent> temp = new ArrayList<ChatRecent>();
				for (int i = 0; i < recentArray.size(); i++) {
					ChatRecent r = recentArray.get(i);
					// Leaves out the chat currently open in the session, so the list shows only
					// other chats.
					if (r.chatId != currentSession.getId()) {
						temp.add(r);
					}
				}
				recentArray = temp;
			}
		} else {
			recentArray = new ArrayList<ChatRecent>();
		}
		recentAdapter = new RecentAdapter(this, recentArray);
		recentList.setAdapter(recentAdapter);
		recentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tapped record is wrapped in a fresh ChatSession whose messages replace the
				// detail adapter's contents; the list is then swapped in.
				selectedItem = null;
				ChatRecent record = recentAdapter.getRecord(position);
				selectedItem = new ChatSession(record.chatId, record.name, false);
				updateDetail(selectedItem.getMessages());
				showRecent(false);
			}
		});
	}

	public void showRecent(boolean showRecent) {
		if (showRecent) {
			recentList.setVisibility(View.VISIBLE);
			detailList.setVisibility(View.GONE);
		} else {
			detailList.setVisibility(View.VISIBLE);
			recentList.setVisibility(View.GONE);
		}
	}

	public void updateDetail(ArrayList<ChatMessage> messages) {
		// The adapter and its callback are created once; later selections only swap the message
		// list, so the callback keeps reading the current playingMessage field.
		if (detailAdapter == null) {
			detailAdapter = new ChatMessageAdapter(this, messages, new ChatMessageAdapter.ChatCallback() {
				@Override
				public void onDownloadClick(ChatMessage message) {
				}

				@Override
				public void onSeekChanged(ChatMessage message, int progress, boolean fromUser) {
					// Seeks only for the active message, for user drags and while playing; drags
					// on other rows or during a pause are ignored.
					if (message == playingMessage && fromUser && player != null && player.isPlaying()) {
						// The seek bar runs from 0 to 100, so progress is a percentage of the
						// duration; for example, a duration of 20000 and progress 25 give
						// 20000*25/100 = 5000.
						int pos = player.getDuration() * progress / 100;
						player.seekTo(pos);
					}
				}

				@Override
				public void onVoiceClick(ImageView imPlayButton, ChatMessage message) {
					// This runs before the state checks, so tapping a different message first
					// resets the old one and then enters the last branch with playState 0.
					setPlayingMessage(message);
					if (message.direction == 0) {
						// State 1 pauses, state 2 resumes, and any other state starts a new load;
						// the icon is set at once rather than waiting for preparation.
						if (message.playState == 1) {
							imPlayButton.setImageResource(R.drawable.btn_voiceplay_friend);
							pausePlayback();
						} else if (message.playState == 2) {
							imPlayButton.setImageResource(R.drawable.btn_voicestop_friend);
							playOrResume(message.content);
						} else {
							boolean sucess = startPlayback(message.content);
							if (sucess) {
								imPlayButton.setImageResource(R.drawable.btn_voicestop_friend);
							} else {
								imPlayButton.setImageResource(R.drawable.btn_voiceplay_friend);
							}
						}
					} else {
						if (message.playState == 1) {
							imPlayButton.setImageResource(R.drawable.btn_voiceplay_friend);
							pausePlayback();
						} else if (message.playState == 2) {
							imPlayButton.setImageResource(R.drawable.btn_voicestop_friend);
							playOrResume(message.content);
						} else {
							boolean sucess = startPlayback(message.content);
							if (sucess) {
								imPlayButton.setImageResource(R.drawable.btn_voicestop_friend);
							} else {
								imPlayButton.setImageResource(R.drawable.btn_voiceplay_friend);
							}
						}
					}
				}

				@Override
				public void onItemLongClick(View view, ChatMessage message) {
				}

				@Override
				public Bitmap getBitmap(String key) {
					return RecentActivity.this.getBitmap(key);
				}

				@Override
				public void cacheBitmap(String key, Bitmap bitmap) {
					RecentActivity.this.putBitmap(key, bitmap);
				}
			});
			detailList.setAdapter(detailAdapter);
		} else {
			detailAdapter.setMessages(messages);
		}
	}

	private void setPlayingMessage(ChatMessage voiceMessage) {
		// If the same message is tapped again, the player is kept so that pause and resume act on
		// it. A different message first stops and resets the old one.
		if (playingMessage == null) {
			bindSearchButton();
			playingMessage = voiceMessage;
		} else if (playingMessage != voiceMessage) {
			bindSearchButton();
			playingMessage = voiceMessage;
		}
	}

	/**
	 * Returns true once preparation has been queued, not once sound has started; start happens in
	 * preparedListener. Any earlier player is released first.
	 */
	private boolean startPlayback(String url) {
		boolean result = true;
		try {
			if (player != null) {
				player.release();
				player = null;
			}
			player = new MediaPlayer();
			player.setDataSource(url);
			player.setOnCompletionListener(completionListener);
			player.setOnPreparedListener(preparedListener);
			player.prepareAsync();
		} catch (IllegalArgumentException e) {
			if (player != null) {
				player.release();
			}
			player = null;
			e.printStackTrace();
			result = false;
		} catch (SecurityException e) {
			if (player != null) {
				player.release();
			}
			player = null;
			e.printStackTrace();
			result = false;
		} catch (IllegalStateException e) {
			if (player != null) {
				player.release();
			}
			player = null;
			e.printStackTrace();
			result = false;
		} catch (IOException e) {
			if (player != null) {
				player.release();
			}
			player = null;
			e.printStackTrace();
			result = false;
		}

		// On failure the active message goes back to state 0 at position 0, so its next tap tries
		// a fresh load.
		if (!result) {
			if (playingMessage != null) {
				playingMessage.playState = 0;
				playingMessage.playPosition = 0;
			}
		}

		return result;
	}

	private void pausePlayback() {
		if (player != null) {
			player.pause();
		}
		if (playingMessage != null) {
			playingMessage.playState = 2;
		}
	}

	private void playOrResume(String url) {
		if (player == null) {
			// With no player, for example after a failed load, resuming falls back to a fresh load
			// from the start.
			startPlayback(url);
		} else {
			player.start();
			if (playingMessage != null) {
				playingMessage.playState = 1;
			}
		}
	}

	/**
	 * Returns null when the message's row is off screen or no adapter exists yet.
	 */
	private View findItemView(int messageId) {
		View view = null;
		if (detailAdapter != null) {
			int first = detailList.getFirstVisiblePosition();
			int last = detailList.getLastVisiblePosition();
			int index = -1;
			// Only visible adapter positions are scanned. getChildAt takes an offset from the
			// first visible row, so a match at position 7 with first = 5 gives child 2.
			for (int i = first; i <= last; i++) {
				ChatMessage msg = detailAdapter.getMessage(i);
				if (msg.messageId == messageId) {
					index = i;
					break;
				}
			}
			if (index != -1) {
				view = detailList.getChildAt(index - first);
			}
		}

		return view;
	}

	private void updateItemProgress(ChatMessage message) {
		if (message != null) {
			View view = findItemView(message.messageId);
			if (view != null) {
				ImageView imPlayButton;
				SeekBar seekBar;
				TextView timeText;
				if (message.direction == 0) {
					imPlayButton = (ImageView) view.findViewById(R.id.imgvRecordPlayLeft);
					seekBar = (SeekBar) view.findViewById(R.id.sbRecordLeft);
					timeText = (TextView) view.findViewById(R.id.tvRecordTimeLeft);
					if (message.playState == 1) {
						imPlayButton.setImageResource(R.drawable.btn_voicestop_friend);
					} else {
						imPlayButton.setImageResource(R.drawable.btn_voiceplay_friend);
					}
				} else {
					imPlayButton = (ImageView) view.findViewById(R.id.imgvRecordPlayRight);
					seekBar = (SeekBar) view.findViewById(R.id.sbRecordRight);
					timeText = (TextView) view.findViewById(R.id.tvRecordTimeRight);
					if (message.playState == 1) {
						imPlayButton.setImageResource(R.drawable.btn_voicestop_friend);
					} else {
						imPlayButton.setImageResource(R.drawable.btn_voiceplay_friend);
					}
				}

				// Position 0 means not started or reset, so the total length is shown; otherwise
				// the elapsed time is shown.
				if (message.playPosition == 0) {
					timeText.setText(CommonUtils.formatTime(message.duration));
				} else {
					timeText.setText(CommonUtils.formatTime(message.playPosition));
				}

				// Skipped for a zero duration to avoid dividing by zero; a position of 3000 with a
				// duration of 12000 gives 3000*100/12000 = 25.
				if (message.duration != 0) {
					int progress = (int) (message.playPosition * 100 / message.duration);
					seekBar.setProgress(progress);
				}

				// Forces the row to redraw after its views were changed in place.
				view.invalidate();
			}
		}
	}

	public void bindSearchButton() {
		// The queued refresh is cancelled first, so no tick runs against the released player.
		if (progressHandler != null) {
			progressHandler.removeMessages(7);
		}
		if (player != null) {
			player.stop();
			player.release();
		}
		player = null;
		if (playingMessage != null) {
			playingMessage.playState = 0;
			playingMessage.playPosition = 0;
			// The row is redrawn with state 0 before playingMessage is cleared; after that, the
			// refresh loop can no longer reach it.
			updateItemProgress(playingMessage);
		}
		playingMessage = null;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		boolean bResult = true;

		// While the detail list is showing, Back returns to the recent list and reports the key as
		// handled instead of closing the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && detailList.getVisibility() == View.VISIBLE) {
			this.showRecent(true);
		} else {
			bResult = super.onKeyUp(keyCode, event);
		}
		return bResult;
	}

	@Override
	protected void onDestroy() {
		// Releases the player and stops the refresh loop before the activity goes away, so no
		// delayed message 7 runs after destruction.
		bindSearchButton();
		super.onDestroy();
	}
}

/*
 * Turns chat messages into rows for an Android list. For each row it picks a layout from the
 * message's type and direction, inflates it once and caches its child views in a ViewHolder. On
 * every bind it then sets the send or download state, the media or text content and a date header.
 * The adapter is also the click and long-click listener for the row's views, and each view carries
 * its ChatMessage as its tag, which the handlers read back. Decoded pictures and stickers go
 * through the ChatCallback's getBitmap/cacheBitmap pair, and downloads, voice taps, seeks and long
 * presses are handed to the same callback.
 */
package com.elvalia.chat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralrevik.customview.recycleCbImageView;
import com.ralrevik.playe.PlayeApp;
import com.ralrevik.playe.R;
import com.ralrevik.storage.ExternalStorageFile;
import com.elvalia.costom.LongClickSeekBar;
import com.elvalia.costom.RoundProgressBar;
import com.elvalia.mechat.CommonUtils;
import com.elvalia.mechat.PreviewActivity;
import com.elvalia.sticker.StickerManager;

import java.util.ArrayList;

public class ChatMessageAdapter extends BaseAdapter implements View.OnClickListener,View.OnLongClickListener {
	@Override
	public Object getItem(int position) {
		return getMessage(position);
	}
	
	/**
	 * View-type ids returned by getItemViewType; they must stay between 0 and getViewTypeCount()
	 * minus one, so adding a type means raising that count. Left means direction 0, right means
	 * any other direction.
	 */
	private final int viewTypeTextLeft = 0;
	private final int viewTypeTextRight = 1;
	private final int viewTypeVoiceLeft = 2;
	private final int viewTypeVoiceRight = 3;
	private final int viewTypePicLeft = 4;
	private final int viewTypePicRight = 5;
	private final int viewTypeSystemText = 6;
	private final int viewTypeSystemNotice = 7;
	private final int viewTypeStickerLeft = 8;
	private final int viewTypeStickerRight = 9;
	private final int viewTypeUnused = 10;

	/**
	 * Held by reference and not copied; may be null, in which case getCount reports 0.
	 */
	public ArrayList<ChatMessage> messages = null;
	private LayoutInflater inflater;
	private Context context;
	/**
	 * Target thumbnail size for picture decoding, read once from the application instance in the
	 * constructor.
	 */
	private int thumbWidth = 0;
	private int thumbHeight = 0;
	private ChatCallback callback;
	/**
	 * PlayeApp.instance must already exist when this runs, since the thumbnail size is read from
	 * it here.
	 */
	public ChatMessageAdapter(Context context, ArrayList<ChatMessage> messages,ChatCallback callback) {
		this.callback = callback;
		this.context = context;
		this.messages = messages;
		inflater = LayoutInflater.from(this.context);
		thumbWidth = PlayeApp.instance.thumbWidth;
		thumbHeight = PlayeApp.instance.thumbHeight;
	}

	/**
	 * Replaces the list reference and redraws; later changes made to the same list need their own
	 * notifyDataSetChanged call.
	 */
	public void setMessages(ArrayList<ChatMessage> messages) {
		this.messages = messages;
		this.notifyDataSetChanged();
	}

	public ArrayList<ChatMessage> getMessages() {
		return messages;
	}

	@Override
	public int getCount() {
		if (this.messages != null) {
			return messages.size();
		} else {
			return 0;
		}

	}

	/**
	 * No bounds or null check, so this is valid only for positions below getCount.
	 */
	public ChatMessage getMessage(int position) {
		return messages.get(position);
	}

	/**
	 * Ids equal positions, so they shift when messages are inserted above a row.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Ten types cover the ids 0 to 9 that getItemViewType hands out.
	 */
	@Override
	public int getViewTypeCount() {
		return 10;
	}

	/**
	 * Must mirror the inflation switch in getView, because a recycled convertView is only offered
	 * for the same type and its ViewHolder has fields only for that layout. Example: type 2 with
	 * direction 1 gives viewTypeVoiceRight (3); any type not listed, such as 0, falls to the text
	 * layouts.
	 */
	@Override
	public int getItemViewType(int position) {
		ChatMessage message = messages.get(position);
		int type;
		switch (message.type) {
		case 1:// 图片
			if (message.direction == 0) {
				type = viewTypePicLeft;
			} else {
				type = viewTypePicRight;
			}
			break;
		case 2:// 语音
			if (message.direction == 0) {
				type = viewTypeVoiceLeft;
			} else {
				type = viewTypeVoiceRight;
			}
			break;
		case 8:// 表情
			if (message.direction == 0) {
				type = viewTypeStickerLeft;
			} else {
				type = viewTypeStickerRight;
			}
			break;
		// Types 13 and 30 share one layout but keep separate view types, so they never recycle
		// each other's rows; neither looks at direction.
		case 13:
			type = viewTypeSystemText;
			break;
		case 30:
			type = viewTypeSystemNotice;
			break;
		default:// 文字
			if (message.direction == 0) {
				type = viewTypeTextLeft;
			} else {
				type = viewTypeTextRight;
			}
			break;
		}
		return type;
	}

	/**
	 * Fields that a layout lacks stay null. Each bind branch touches only the fields its inflation
	 * branch filled: for example, downloadButton exists only for incoming pictures, and
	 * smsTipsText only for outgoing rows.
	 */
	public class ViewHolder {
		public TextView dateText;
		public View contentLayout;

		public LongClickSeekBar voiceSeekBar;
		public TextView durationText;
		public ImageView playButton;
		public ProgressBar voiceLoading;

		public Button downloadButton;
		public recycleCbImageView pictureView;
		public RoundProgressBar pictureProgress;

		public TextView translationText;
		public TextView contentText;
		public ImageView stateIcon;
		public ImageView failIcon;
		
		public TextView smsTipsText;
	}

	/**
	 * Binding runs in three stages: inflate and fill the holder when no view is recycled, then set
	 * the per-type state and content, then show or hide the date header based on the gap to the
	 * previous message.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		ChatMessage  message = messages.get(position);
		
		// A fresh row is inflated with attachToRoot false so that the list itself adds it.
		if (convertView == null) {
			View itemView = null;
			switch (message.type) {
			case 1:
				if (message.direction == 0) {
					itemView = inflater.inflate(
							R.layout.mechat_chat_pic_item_left_new, parent, false);
				} else {
					itemView = inflater.inflate(
							R.layout.mechat_chat_pic_item_right_new, parent, false);
				}
				break;
			case 2:
				if (message.direction == 0) {
					itemView = inflater.inflate(
							R.layout.mechat_char_record_item_left_new, parent, false);
				} else {
					itemView = inflater.inflate(
							R.layout.mechat_char_record_item_right_new, parent, false);
				}
				break;
			case 8:
				if (message.direction == 0) {
					itemView = inflater.inflate(R.layout.mechat_chat_sticker_item_left_new,
							parent, false);
				} else {
					itemView = inflater.inflate(R.layout.mechat_chat_sticker_item_right_new,
							parent, false);
				}
				break;
			case 13:
			case 30:
				itemView = inflater.inflate(
						R.layout.mechat_chat_system_text_item, parent, false);
				break;
			default:
				if (message.direction == 0) {
					itemView = inflater.inflate(
							R.layout.mechat_chat_text_item_left_new, parent, false);
				} else {
					itemView = inflater.inflate(
							R.layout.mechat_chat_text_item_right_new, parent, false);
				}
			}
			holder = new ViewHolder();
			switch (message.type) {
			case 1:
				if (message.direction == 0) {
					holder.dateText = (TextView) itemView
							.findViewById(R.id.tvPicDateLeft);
					holder.pictureView = (recycleCbImageView) itemView
							.findViewById(R.id.imgvPicLeft);
					holder.downloadButton = (Button) itemView
							.findViewById(R.id.btnPicDownload);
					holder.pictureProgress = (RoundProgressBar) itemView
							.findViewById(R.id.rpbPicLeft);
					holder.contentLayout = (View) itemView
							.findViewById(R.id.lyStickerLeft);
				} else {
					holder.dateText = (TextView) itemView
							.findViewById(R.id.tvPicDateRight);
					holder.pictureView = (recycleCbImageView) itemView
							.findViewById(R.id.imgvPicRight);
					holder.pictureProgress = (RoundProgressBar) itemView
							.findViewById(R.id.pbPicRight);
					holder.stateIcon = (ImageView) itemView
							.findViewById(R.id.imgvPicState);
					holder.failIcon = (ImageView) itemView
							.findViewById(R.id.imgvPicRightFail);
					holder.contentLayout = (View) itemView
							.findViewById(R.id.lyStickerRight);
					holder.smsTipsText = (TextView) itemView.findViewById(R.id.tvPicSmsTips);
				}
				break;
			case 2:
				if (message.direction == 0) {

					holder.dateText = (TextView) itemView
							.findViewById(R.id.tvRecordDateLeft);
					holder.playButton = (ImageView) itemView
							.findViewById(R.id.imgvRecordPlayLeft);
					holder.voiceSeekBar = (LongClickSeekBar) itemView
							.findViewById(R.id.sbRecordLeft);
					holder.durationText = (TextView) itemView
							.findViewById(R.id.tvRecordTimeLeft);
					holder.contentLayout = (View) itemView
							.findViewById(R.id.lyRecordLeft);
				} else {
					holder.dateText = (TextView) itemView
							.findViewById(R.id.tvRecordDateRight);
					holder.playButton = (ImageView) itemView
							.findViewById(R.id.imgvRecordPlayRight);
					holder.voiceSeekBar = (LongClickSeekBar) itemView
							.findViewById(R.id.sbRecordRight);
					holder.durationText = (TextView) itemView
							.findViewById(R.id.tvRecordTimeRight);
					holder.failIcon = (ImageView) itemView
							.findViewById(R.id.imgvRecordRightFail);
					holder.contentLayout = (View) itemView
							.findViewById(R.id.lyRecordRight);
					holder.voiceLoading = (ProgressBar) itemView
							.findViewById(R.id.pbRecordLoading);
					holder.stateIcon = (ImageView) itemView
							.findViewById(R.id.imgvRecordState);
					holder.smsTipsText = (TextView) itemView.findViewById(R.id.tvRecordSmsTips);
				}
				break;
			// Sticker layouts reuse the picture ids (tvPicDateLeft, imgvPicLeft and so on), so the
			// same lookups serve both.
			case 8:
				if (message.direction == 0) {
					holder.dateText = (TextView) itemView
							.findViewById(R.id.tvPicDateLeft);
					holder.pictureView = (recycleCbImageView) itemView
							.findViewById(R.id.imgvPicLeft);
					holder.contentLayout = (View) itemView
							.findViewById(R.id.lyStickerLeft);
				} else {
					holder.dateText = (TextView) itemView
							.findViewById(R.id.tvPicDateRight);
					holder.pictureView = (recycleCbImageView) itemView
							.findViewById(R.id.imgvPicRight);
					holder.stateIcon = (ImageView) itemView
							.findViewById(R.id.imgvPicState);
					holder.failIcon = (ImageView) itemView
							.findViewById(R.id.imgvPicRightFail);
					// The sticker fail icon gets this listener only when the row is first
					// inflated; later binds only refresh its tag.
					holder.failIcon.setTag(message);
					holder.failIcon.setOnClickListener(this);
					holder.contentLayout = (View) itemView
							.findViewById(R.id.lyStickerRight);
					holder.smsTipsText = (TextView) itemView.findViewById(R.id.tvPicSmsTips);
				}
				break;
			case 30:
				holder.dateText = (TextView) itemView
						.findViewById(R.id.tvTextDateLeft);
				holder.contentText = (TextView) itemView.findViewById(R.id.tvTextContent);

				break;
			case 13:
				holder.dateText = (TextView) itemView
						.findViewById(R.id.tvTextDateLeft);
				holder.contentText = (TextView) itemView.findViewById(R.id.tvTextContent);
				break;
			default:
				if (message.direction == 0) {
					holder.dateText = (TextView) itemView
							.findViewById(R.id.tvTextDateLeft);
					holder.contentText = (TextView) itemView
							.findViewById(R.id.tvContentLeft);
					holder.translationText = (TextView) itemView.findViewById(R.id.tvTransLeft);
					holder.contentLayout = (View) itemView
							.findViewById(R.id.lyLeftTextContent);
				} else {
					holder.dateText = (TextView) itemView
							.findViewById(R.id.tvTextDateRight);
					holder.contentText = (TextView) itemView
							.findViewById(R.id.tvContentRight);
					holder.failIcon = (ImageView) itemView
							.findViewById(R.id.imgvTextRightFail);
					holder.stateIcon = (ImageView) itemView
							.findViewById(R.id.imgvTextState);
					holder.contentLayout = (View) itemView
							.findViewById(R.id.lyRightTextContent);
					holder.smsTipsText = (TextView) itemView.findViewById(R.id.tvTextSmsTips);
				}
			}

			// Storing the holder on the row view lets later calls with this convertView skip all
			// the findViewById lookups.
			itemView.setTag(holder);
			convertView = itemView;
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Every bind re-tags the bubble with the current message, so a long press on a recycled
		// row reports the message now shown.
		if (holder.contentLayout != null) {
			holder.contentLayout.setTag(message);
			holder.contentLayout.setOnLongClickListener(this);
		}
		switch (message.type) {
		case 1:
			if (message.direction == 0) {
				holder.downloadButton.setOnClickListener(this);
				holder.downloadButton.setOnLongClickListener(this);
				holder.downloadButton.setTag(message);
				// downloadState 1 shows the progress ring with message.progress, 2 hides both the
				// ring and the button, and any other value shows the download button.
				if (message.downloadState == 1) {
					holder.downloadButton.setVisibility(View.GONE);
					holder.pictureProgress.setVisibility(View.VISIBLE);
					holder.pictureProgress.setProgress(message.progress);
				} else if (message.downloadState == 2) {
					holder.downloadButton.setVisibility(View.GONE);
					holder.pictureProgress.setVisibility(View.GONE);
				} else {
					holder.downloadButton.setVisibility(View.VISIBLE);
					holder.pictureProgress.setVisibility(View.GONE);
				}
			} else {
				// The tip line is hidden first, and only the sendState 4, 5 and 6 branches show it
				// again, so a recycled row does not keep an earlier tip.
				holder.smsTipsText.setVisibility(View.GONE);
				// sendState picks the indicators: 0 shows the progress ring; 2 and 4 show
				// icon_tick2; 3, 5 and 6 show the fail icon; any other value shows icon_tick.
				// States 4, 5 and 6 also add a tip text.
				if (message.sendState == 0) {
					holder.pictureProgress.setProgress(message.progress);// 设置百分比
					holder.pictureProgress.setVisibility(View.VISIBLE);
					holder.stateIcon.setVisibility(View.GONE);
					holder.failIcon.setVisibility(View.GONE);
				} else if (message.sendState == 3) {
					holder.pictureProgress.setVisibility(View.GONE);
					holder.stateIcon.setVisibility(View.GONE);
					holder.failIcon.setVisibility(View.VISIBLE);
				} else if (message.sendState == 2) {
					holder.pictureProgress.setVisibility(View.GONE);
					holder.stateIcon.setVisibility(View.VISIBLE);
					holder.failIcon.setVisibility(View.GONE);
					holder.stateIcon.setImageResource(R.drawable.icon_tick2);
				} else if(message.sendState == 4){
					holder.pictureProgress.setVisibility(View.GONE);
					holder.stateIcon.setVisibility(View.VISIBLE);
					holder.failIcon.setVisibility(View.GONE);
					holder.stateIcon.setImageResource(R.drawable.icon_tick2);
					holder.smsTipsText.setVisibility(View.VISIBLE);
					holder.smsTipsText.setText(context.getText(R.string.STR_SEND_BY_SMS_TIPS));
				} else if(message.sendState == 6){
					holder.pictureProgress.setVisibility(View.GONE);
					holder.stateIcon.setVisibility(View.GONE);
					holder.failIcon.setVisibility(View.VISIBLE);
					holder.smsTipsText.setVisibility(View.VISIBLE);
					holder.smsTipsText.setText(context.getText(R.string.STR_FRIENDS_NO_SUPPORT_TIPS));
				} else if(message.sendState == 5){
					holder.pictureProgress.setVisibility(View.GONE);
					holder.stateIcon.setVisibility(View.GONE);
					holder.failIcon.setVisibility(View.VISIBLE);
					holder.smsTipsText.setVisibility(View.VISIBLE);
					holder.smsTipsText.setText(context.getText(R.string.STR_NO_IN_THE_GROUP));
					holder.smsTipsText.setTextColor(context.getResources().getColor(R.color.COLOR_DARK_GRAY));
				}else{
					holder.pictureProgress.setVisibility(View.GONE);
					holder.stateIcon.setVisibility(View.VISIBLE);
					holder.failIcon.setVisibility(View.GONE);
					holder.stateIcon.setImageResource(R.drawable.icon_tick);
				}
				// Tapping the fail icon goes to onClick, which treats it as a long press on this
				// message.
				holder.failIcon.setTag(message);
				holder.failIcon.setOnClickListener(this);
			}
			// Without a callback there is no cache, so the default picture is shown and nothing is
			// decoded.
			if(callback == null){
				holder.pictureView.setImageResource(R.drawable.mechat_chat_pic_defalut);
			}else{
				try {
					// content holds the picture's local path. The cache key is "zippi_" plus the
					// file name that CommonUtils takes from it, so rows pointing at the same file
					// share one decoded bitmap.
					if (message.content != null && message.content.length() >= 1) {
						String id = CommonUtils.getFileName(message.content);
						Bitmap bitmap = callback.getBitmap("zippi_"+id);
						// On a cache miss the file is decoded toward thumbHeight by thumbWidth. If
						// decoding yields a bitmap, it is stored back in the cache so the next
						// bind skips the disk.
						if (bitmap == null) {
							ExternalStorageFile file = new ExternalStorageFile(message.content,true);
							if(file.exists()){
								if (message.direction == 0) {
									bitmap = CommonUtils.decodeSampledBitmap(file, thumbHeight, thumbWidth, true);
								} else {
									bitmap = CommonUtils.decodeSampledBitmap(file, thumbHeight, thumbWidth, true);
								}
								if (bitmap == null) {
									holder.pictureView.setImageResource(R.drawable.mechat_chat_pic_defalut);
								} else {
									holder.pictureView.setImageBitmap(bitmap);
									callback.cacheBitmap("zippi_"+id, bitmap);
								}
							}else{
								holder.pictureView.setImageResource(R.drawable.mechat_chat_pic_defalut);
							}
						} else {
							holder.pictureView.setImageBitmap(bitmap);
						}
					} else {
						holder.pictureView.setImageResource(R.drawable.mechat_chat_pic_defalut);
					}
				} catch (Exception e) {
					// Any exception while looking up, opening or decoding falls back to the
					// default picture instead of breaking the row.
					holder.pictureView.setImageResource(R.drawable.mechat_chat_pic_defalut);
				}
			}
			// Re-tagged on each bind so that onClick opens the preview or the download for the
			// message now shown.
			holder.pictureView.setTag(message);
			holder.pictureView.setOnClickListener(this);
			holder.pictureView.setOnLongClickListener(this);
			break;
		case 2:
			if (message.direction == 0) {
				// playState 1 shows the stop drawable and any other value shows the play drawable;
				// both directions use the same pair.
				if (message.playState == 1) {

					holder.playButton
							.setImageResource(R.drawable.btn_voicestop_friend);

				} else {
					holder.playButton
							.setImageResource(R.drawable.btn_voiceplay_friend);
				}
			} else {
				if (message.playState == 1) {
					holder.playButton
							.setImageResource(R.drawable.btn_voicestop_friend);
				} else {
					holder.playButton
							.setImageResource(R.drawable.btn_voiceplay_friend);
				}
				holder.smsTipsText.setVisibility(View.GONE);
				if (message.sendState == 0) {
					holder.voiceLoading.setVisibility(View.VISIBLE);
					holder.stateIcon.setVisibility(View.GONE);
					holder.failIcon.setVisibility(View.GONE);

				} else if (message.sendState == 3) {
					holder.voiceLoading.setVisibility(View.GONE);
					holder.stateIcon.setVisibility(View.GONE);
					holder.failIcon.setVisibility(View.VISIBLE);
				} else if (message.sendState == 2) {
					holder.voiceLoading.setVisibility(View.GONE);
					holder.stateIcon.setVisibility(View.VISIBLE);
					holder.failIcon.setVisibility(View.GONE);
					holder.stateIcon.setImageResource(R.drawable.icon_tick2);
				}else if (message.sendState == 6) {
					holder.voiceLoading.setVisibility(View.GONE);
					holder.stateIcon.setVisibility(View.GONE);
					holder.failIcon.setVisibility(View.VISIBLE);
					holder.smsTipsText.setVisibility(View.VISIBLE);
					holder.smsTipsText.setText(context.getText(R.string.STR_FRIENDS_NO_SUPPORT_TIPS));
				}else if (message.sendState == 4) {
					holder.voiceLoading.setVisibility(View.GONE);
					holder.stateIcon.setVisibility(View.VISIBLE);
					holder.failIcon.setVisibility(View.GONE);
					holder.stateIcon.setImageResource(R.drawable.icon_tick2);
					holder.smsTipsText.setVisibility(View.VISIBLE);
					holder.smsTipsText.setText(context.getText(R.string.STR_SEND_BY_SMS_TIPS));
				} else if(message.sendState == 5){
					holder.voiceLoading.setVisibility(View.GONE);
					holder.stateIcon.setVisibility(View.GONE);
					holder.failIcon.setVisibility(View.VISIBLE);
					holder.smsTipsText.setVisibility(View.VISIBLE);
					holder.smsTipsText.setText(context.getText(R.string.STR_NO_IN_THE_GROUP));
					holder.smsTipsText.setTextColor(context.getResources().getColor(R.color.COLOR_DARK_GRAY));
				} else {
					holder.voiceLoading.setVisibility(View.GONE);
					holder.stateIcon.setVisibility(View.VISIBLE);
					holder.failIcon.setVisibility(View.GONE);
					holder.stateIcon.setImageResource(R.drawable.icon_tick);
				}
				holder.failIcon
						.setOnClickListener(ChatMessageAdapter.this);
				holder.failIcon
						.setTag(message);
			}
			// The seek bar's tag is what seekChangeListener and onLongClick read, so it is
			// refreshed here on every bind.
			holder.voiceSeekBar.setOnSeekBarChange(this.seekChangeListener);
			holder.voiceSeekBar.setOnLongSeekBarClick(this.longClickListener);
			holder.voiceSeekBar.setTag(message);
			
			// A nonzero playPosition shows the elapsed time and the matching percentage; otherwise
			// the row shows the full duration with an empty bar.
			if (message.playPosition != 0) {
				holder.durationText
						.setText(CommonUtils.formatTime(message.playPosition));
				// Worked example: playPosition 15000 and duration 60000 give 15000*100/60000 = 25,
				// so the bar is a quarter filled.
				holder.voiceSeekBar.setProgress((int)(message.playPosition * 100 / message.duration));
			} else {
				holder.durationText.setText(CommonUtils
						.formatTime(message.duration));
				holder.voiceSeekBar.setProgress(0);
			}
			
			holder.playButton.setOnClickListener(this);
			holder.playButton.setOnLongClickListener(this);
			holder.playButton.setTag(message);
			break;
		case 8:
            // Only outgoing stickers have state views; incoming sticker rows go straight to the
            // image.
            if (message.direction != 0) {
                holder.smsTipsText.setVisibility(View.GONE);
                if (message.sendState == 0) {
                    holder.stateIcon.setVisibility(View.GONE);
                    holder.failIcon.setVisibility(View.GONE);
                } else if (message.sendState == 3) {
                    holder.stateIcon.setVisibility(View.GONE);
                    holder.failIcon.setVisibility(View.VISIBLE);
                } else if (message.sendState == 2) {
                    holder.stateIcon.setVisibility(View.VISIBLE);
                    holder.failIcon.setVisibility(View.GONE);
                    holder.stateIcon.setImageResource(R.drawable.icon_tick2);
                } else if(message.sendState == 4){
                    holder.stateIcon.setVisibility(View.VISIBLE);
                    holder.failIcon.setVisibility(View.GONE);
                    holder.stateIcon.setImageResource(R.drawable.icon_tick2);
                    holder.smsTipsText.setVisibility(View.VISIBLE);
                    holder.smsTipsText.setText(context.getText(R.string.STR_SEND_BY_SMS_TIPS));
                } else if(message.sendState == 6){
                    holder.stateIcon.setVisibility(View.GONE);
                    holder.failIcon.setVisibility(View.VISIBLE);
                    holder.smsTipsText.setVisibility(View.VISIBLE);
                    holder.smsTipsText.setText(context.getText(R.string.STR_FRIENDS_NO_SUPPORT_TIPS));
                }else if(message.sendState == 5){
                    holder.stateIcon.setVisibility(View.GONE);
                    holder.failIcon.setVisibility(View.VISIBLE);
                    holder.smsTipsText.setVisibility(View.VISIBLE);
                    holder.smsTipsText.setText(context.getText(R.string.STR_NO_IN_THE_GROUP));
                    holder.smsTipsText.setTextColor(context.getResources().getColor(R.color.COLOR_DARK_GRAY));
                }else{
                    holder.stateIcon.setVisibility(View.VISIBLE);
                    holder.failIcon.setVisibility(View.GONE);
                    holder.stateIcon.setImageResource(R.drawable.icon_tick);
                }
                holder.stateIcon.setVisibility(View.GONE);
                holder.failIcon.setTag(message);
            }
			// Sticker bitmaps are cached under "sticker" plus the url. On a miss they are loaded
			// by StickerManager from content and url, and any exception along the way ends with
			// the default picture.
			try {
                String tag = "sticker"+message.url;
                Bitmap bitmap = callback.getBitmap(tag);
                if (bitmap == null) {
                    bitmap = StickerManager.loadBitmap(message.content, message.url);
                    if (bitmap != null) {
                        callback.cacheBitmap(tag,bitmap);
                        holder.pictureView.setImageBitmap(bitmap);
                    } else {
                        holder.pictureView.setImageResource(R.drawable.mechat_chat_pic_defalut);
                    }
                } else {
                    holder.pictureView.setImageBitmap(bitmap);
                }
			} catch (Exception e) {
                holder.pictureView.setImageResource(R.drawable.mechat_chat_pic_defalut);
			}
			
			// The sticker bubble gets a click listener in addition to the long-click one set
			// above.
			holder.contentLayout.setOnClickListener(this);
			break;
			
		// System rows only show the content text; they have no sender, state or translation views.
		case 30:
		case 13:
			holder.contentText.setVisibility(View.GONE);
			holder.contentText.setText(message.content);
			holder.contentText.setVisibility(View.VISIBLE);
			break;
		default:
			
			// Incoming text shows the translation line only when it has non-blank text; for
			// example, a translation of "  " hides it.
			if (message.direction == 0) {
				if(message.translation != null && message.translation.trim().length() > 0){
					holder.translationText.setText(message.translation);
					holder.translationText.setVisibility(View.VISIBLE);
				}else{
					holder.translationText.setVisibility(View.GONE);
				}
				// The sender label is not cached in the ViewHolder, so it is looked up again on
				// each bind.
				TextView sender = (TextView)convertView.findViewById(R.id.tvSender);
				sender.setText(message.senderName);
			}else{
				holder.smsTipsText.setVisibility(View.GONE);
				// Text rows map states differently from media rows: sendState 1 shows icon_tick,
				// and any value not listed, such as 3, shows the fail icon.
				if (message.sendState == 0) {
                    holder.stateIcon.setVisibility(View.GONE);
                    holder.failIcon.setVisibility(View.GONE);
				} else if (message.sendState == 1) {
                    holder.stateIcon.setImageResource(R.drawable.icon_tick);
                    holder.failIcon.setVisibility(View.GONE);
                    holder.stateIcon.setVisibility(View.VISIBLE);
                }  else if (message.sendState == 2) {
                    holder.stateIcon.setImageResource(R.drawable.icon_tick2);
                    holder.failIcon.setVisibility(View.GONE);
                    holder.stateIcon.setVisibility(View.VISIBLE);
                } else if(message.sendState == 4){
                    holder.stateIcon.setImageResource(R.drawable.icon_tick2);
                    holder.failIcon.setVisibility(View.GONE);
                    holder.stateIcon.setVisibility(View.VISIBLE);
                    holder.smsTipsText.setVisibility(View.VISIBLE);
                    holder.smsTipsText.setText(context.getText(R.string.STR_SEND_BY_SMS_TIPS));
                } else if(message.sendState == 6){
                    holder.stateIcon.setVisibility(View.GONE);
                    holder.failIcon.setVisibility(View.VISIBLE);
                    holder.smsTipsText.setVisibility(View.VISIBLE);
                    holder.smsTipsText.setText(context.getText(R.string.STR_FRIENDS_NO_SUPPORT_TIPS));
                }else if(message.sendState == 5){
                    holder.stateIcon.setVisibility(View.GONE);
                    holder.failIcon.setVisibility(View.VISIBLE);
                    holder.smsTipsText.setVisibility(View.VISIBLE);
                    holder.smsTipsText.setText(context.getText(R.string.STR_NO_IN_THE_GROUP));
                    holder.smsTipsText.setTextColor(context.getResources().getColor(R.color.COLOR_DARK_GRAY));
                } else {
                    holder.failIcon.setVisibility(View.VISIBLE);
                    holder.stateIcon.setVisibility(View.GONE);
                }
			}
            // The plain text is set first, then EmojiAdapter fills the same view with emoji and
            // links using linkListener, and the view is shown only after both steps.
            holder.contentText.setVisibility(View.GONE);
			holder.contentText.setText(message.content);
            // 设置带表情和链接的文本
            EmojiAdapter.setEmojiText(context, message.content, holder.contentText,linkListener);
			holder.contentText.setTag(message);
			holder.contentText.setOnLongClickListener(this);
			holder.contentText.setVisibility(View.VISIBLE);
			break;
		}
		// A date header shows for the first row, and wherever the gap to the previous row's time
		// is over 120000. The gap is taken as an absolute value, so a row older than the one above
		// it is measured the same way.
		long dif = 0;
		boolean isShowDate ;
		if (position == 0) {
			isShowDate = true;
		} else {
			ChatMessage tmpMessage = messages.get(position - 1);
			// Example: a previous time of 1000000 and a current time of 1090000 give dif 90000, so
			// there is no header; a current time of 1130000 gives 130000 and the header appears.
			if (message.time > tmpMessage.time) {
				dif = message.time - tmpMessage.time;
			} else {
				dif = tmpMessage.time - message.time;
			}
			// 间隔超过两分钟才显示时间
			if (dif > 120000L) {
				isShowDate = true;
			} else {
				isShowDate = false;
			}
		}
		
		
		if (isShowDate) {
			// The header text comes from the app-wide time formatter held by PlayeApp.instance.
			String time = PlayeApp.instance.getTimeFormatter().formatChatTime(message.time);
			holder.dateText.setText(time);
			holder.dateText.setVisibility(View.VISIBLE);
		}else{
			holder.dateText.setVisibility(View.GONE);
		}
		return convertView;
	}

    /**
     * Routes a seek bar long press through onLongClick and always reports it as handled, even when
     * onLongClick found no message or callback.
     */
    private LongClickSeekBar.OnLongClickListener longClickListener = new LongClickSeekBar.OnLongClickListener() {
        @Override
        public boolean onSeekBarLongClick(View v) {
            onLongClick(v);
            return true;
        }
    };

    /**
     * Overrides no method; it is passed to EmojiAdapter.setEmojiText for every text row.
     */
    private EmojiAdapter.EmojiCallback linkListener = new EmojiAdapter.EmojiCallback() {
    };

    /**
     * Only progress changes are forwarded; the start and end of tracking are ignored.
     */
    private LongClickSeekBar.OnSeekBarChangeListener seekChangeListener = new LongClickSeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(LongClickSeekBar seekBar) {


        }

        @Override
        public void onStopTrackingTouch(LongClickSeekBar seekBar) {

        }

        @Override
        public void onProgressChanged(LongClickSeekBar seekBar, int progress, boolean fromUser) {
            // The message comes from the seek bar's tag set in getView, so each change arrives
            // with the message the bar currently shows; without a callback the change is dropped.
            if(callback != null){
                ChatMessage message = (ChatMessage) seekBar.getTag();
                callback.onSeekChanged(message, progress, fromUser);
            }
        }
    };

	/**
	 * Dispatches on the tapped view's id; every branch reads the ChatMessage from the tag that
	 * getView put on that view.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// A tap on either fail icon is handled exactly like a long press on its message.
		case R.id.imgvRecordRightFail:
		case R.id.imgvPicRightFail: {
			this.onLongClick(v);
		}
			break;
		// The ImageView itself is passed along so that the callback can change its icon.
		case R.id.imgvRecordPlayLeft:
		case R.id.imgvRecordPlayRight: {
			ImageView playimage = (ImageView)v;
			ChatMessage message = (ChatMessage) v.getTag();
			if(callback != null){
				callback.onVoiceClick(playimage, message);
			}
		}
			break;
		case R.id.imgvPicLeft:
		case R.id.imgvPicRight: {

			ChatMessage message = (ChatMessage) v.getTag();
			// For incoming pictures, downloadState 0 asks the callback to download, 2 opens
			// PreviewActivity with the file name, and 1 does nothing. Outgoing pictures always
			// open the preview.
			if (message.direction == 0) {
				if (message.downloadState == 0) {
					if(callback != null){
						callback.onDownloadClick(message);
					}

				} else if (message.downloadState == 2) {
					Intent itent = new Intent(context, PreviewActivity.class);
					itent.putExtra("name", message.fileName);
					context.startActivity(itent);
				}
			} else {
				Intent itent = new Intent(context, PreviewActivity.class);
				itent.putExtra("name", message.fileName);
				context.startActivity(itent);
			}
		}
			break;
		// The download button exists only on incoming picture rows; its tag is the message to
		// fetch.
		case R.id.btnPicDownload: {
			if(callback != null){
				ChatMessage message = (ChatMessage) v.getTag();
				callback.onDownloadClick(message);
			}
		}
			break;
		// Views not matched above land here, and messages of type 4 or 8 leave at once.
		default:
			ChatMessage tmpMsg = null;
			Object obj = v.getTag();
			if(obj != null && obj instanceof ChatMessage){
				tmpMsg = (ChatMessage) obj;
				if(tmpMsg.type == 4 ||
						tmpMsg.type == 8){
					break;
				}
				if(callback != null){
				}
			}
			break;
		}
	}

	/**
	 * Finds the message either directly in the view's tag, or one level down when the tag is
	 * itself a View tagged with a message.
	 */
	@Override
	public boolean onLongClick(View v) {
		ChatMessage tmpMsg = null;
		if (v.getTag() instanceof View){
			View tmpV = (View) v.getTag();
			if(tmpV.getTag() instanceof ChatMessage){
				tmpMsg = (ChatMessage) tmpV.getTag();
			}
		}else{
			Object obj = v.getTag();
			if(obj instanceof ChatMessage){
				tmpMsg = (ChatMessage) obj;
			}
		}
		// Returning false when no message or no callback is found lets the system treat the press
		// as unhandled.
		if(tmpMsg == null){
			return false;
		}
		if(callback != null){
			callback.onItemLongClick(v, tmpMsg);
			return true;
		}
		return false;
	}
	/**
	 * Implemented by the owner of the list. getBitmap returns a cached bitmap or null for a key,
	 * cacheBitmap stores one, and the remaining methods receive downloads, voice taps, seeks and
	 * long presses together with the message involved.
	 */
	public interface ChatCallback{
		public Bitmap getBitmap(String key);
		public void cacheBitmap(String key,Bitmap bitmap);
		public void onDownloadClick(ChatMessage message);
		public void onVoiceClick(ImageView imageview,ChatMessage message);
		public void onSeekChanged(ChatMessage message,int progress, boolean fromUser);
		public void onItemLongClick(View v,ChatMessage message);
	}
}

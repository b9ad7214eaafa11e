/*
 * Runs the refer-a-friend screen: a list header with the user's referral code and share buttons, a
 * list of referred friends, and a panel showing point and bonus balances. After creation a polling
 * task waits for the service, then requests orders and coupons. Results come back through
 * msgCallback by message id, and each id fills a different part of the screen. ReferralInfo
 * arrives with id 1300 and gates the rest: until then the share buttons do nothing and balance
 * tips are set but kept hidden, and the friend list stays hidden.
 */
package com.ralrevik.activity;

import CalleLin.ReferFriendAdapter;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;

import com.ralrevik.customview.FontRegularButton;
import com.ralrevik.customview.FontRegularTextView;
import com.ralrevik.customview.GcBarView;
import com.ralrevik.playe.BaseFrameActivity;
import com.ralrevik.playe.PlayeApp;
import com.ralrevik.playe.R;
import com.ralrevik.user.UserProfile2;

import java.util.ArrayList;
import java.util.HashMap;

public class ReferFriendActivity extends BaseFrameActivity implements View.OnClickListener {
	private ListView friendList;
	private ReferFriendAdapter friendAdapter;
	private FontRegularTextView declareText;
	private FontRegularTextView referCodeText;
	private GcBarView referralPanel;
	private Handler pollHandler = new Handler();

	/**
	 * One referred friend's entry, as handed to the list adapter in message 1301.
	 */
	public static class ReferralItem {
		public int status;
		public int friendId;
		public String nickname;
		public int points;
		public int bonusCount;
		public int invitedCount;
		public int completedCount;
		public int pendingCount;
		public int joinDays;
		public int rewards;
		public int level;
		// the invite's own ids, as the service reads them
		public int referralId;
		public int referrerId;
		public int activityId;
		public int rlId;
		public int rrId;
		public int storeId;
		public int type;
		public int websiteId;
		public int customerId;
	}

	/**
	 * Screen settings from message 1300: flags for showing the balance and point tips, the
	 * declaration text and the text for each sharing channel.
	 */
	public static class ReferralInfo {
		public boolean showBalance;
		public boolean showPoints;
		public String declareMessage;
		public String emailBody;
		public String smsBody;
		public String shareText;
	}
	
	/**
	 * Stays null until message 1300 succeeds. onClick and the tip visibility both check it.
	 */
	private ReferralInfo referralInfo = null;
	// waits for the service, then requests the referral data
	private Runnable pollTask = new Runnable() {
		@Override
		public void run() {
			// Re-posts itself every 100 ms until the service is set. Both requests are sent only
			// once, after any binding that sendOption(0) calls for.
			if (playeService != null) {
				if (playeService.sendOption(0)) {
					PlayeApp.instance.bindActivity(ReferFriendActivity.this);
				}
				playeService.requestOrders();
				playeService.requestCoupons();
			} else {
				pollHandler.postDelayed(this, 100);
			}
		}
	};
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Page type 28 is set here and again in onDestroy.
        setPageType(28);

    	requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    	initDrawers(R.layout.playe_refer_friend);
    	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.layout_title_bar);
        setupTitleBar(R.string.STR_REFER_A_FRIEND);

    	friendList = (ListView)findViewById(R.id.lvFriend);

		initListHeader();

        ArrayList<ReferralItem> referralList = new ArrayList<ReferralItem>();
		friendAdapter = new ReferFriendAdapter(this, referralList);
		friendList.setAdapter(friendAdapter);
		// The list starts empty and hidden; only a ReferralInfo result in message 1300 makes it
		// visible.
		friendList.setVisibility(View.GONE);

		referralPanel = new GcBarView(this, false);
		referralPanel.refresh(this);

		// The first poll runs 100 ms after creation.
		pollHandler.postDelayed(pollTask, 100);
	}

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        setPageType(28);
        // Stops the polling loop so it does not outlive the activity.
        pollHandler.removeCallbacks(pollTask);

        super.onDestroy();
    }
    
	private void setupTitleBar(int titleResId) {
		setTitleRes(titleResId);

		ImageView menuButton = (ImageView)findViewById(R.id.title_bar_menu_btn);
		menuButton.setBackgroundResource(R.drawable.hbtn_back);
		menuButton.setOnClickListener(this);
	}

	private void initListHeader() {
		final LayoutInflater inflater = LayoutInflater.from(this);
        // The header is inflated without a parent and then added to the list. The code, tips and
        // button views are looked up after it is added.
        final View headView = inflater.inflate(R.layout.playe_refer_friend_head, null);
        friendList.setHeaderDividersEnabled(false);
        friendList.addHeaderView(headView);

        final FontRegularTextView shareView = (FontRegularTextView)findViewById(R.id.tvReferShare);
		shareView.setOnClickListener(this);

		declareText = (FontRegularTextView)findViewById(R.id.tvDeclare);
		referCodeText = (FontRegularTextView)findViewById(R.id.tvReferCode);
		FontRegularTextView codeTipsText = (FontRegularTextView)findViewById(R.id.tvReferCodeTips);

		UserProfile2 profile = PlayeApp.instance.getProfile();
		// The referral code shown is profile.referralCode. The code and its tips are hidden when it is
		// null or empty.
		if (profile == null || profile.referralCode == null || profile.referralCode.length() < 1) {
			referCodeText.setVisibility(View.GONE);
			codeTipsText.setVisibility(View.GONE);
		} else {
			referCodeText.setText(profile.referralCode);
			referCodeText.setVisibility(View.VISIBLE);
			codeTipsText.setVisibility(View.VISIBLE);
		}

		FontRegularButton emailButton = (FontRegularButton)findViewById(R.id.btnReferEmail);
		emailButton.setOnClickListener(this);
		FontRegularButton smsButton = (FontRegularButton)findViewById(R.id.btnReferSMS);
		smsButton.setOnClickListener(this);
	}

    @Override
    public boolean msgCallback(int msg_id, int opr_result, Object opr_object) {
    	// The base class sees every message first. This method always returns false.
    	super.msgCallback(msg_id, opr_result, opr_object);

    	switch(msg_id) {
    	case 1301: {
    		// The list is replaced only on success with an ArrayList payload. The cast is
    		// unchecked, so the payload must hold ReferralItem objects.
    		if (opr_object != null && opr_object instanceof ArrayList<?> && opr_result == 1) {
    			friendAdapter.setFriends((ArrayList<ReferralItem>)opr_object);
    		}
    		break;
    	}
    	case 1302: {
    		if (opr_result == 1) {
    			if (opr_object != null) {
					HashMap<String, Object> results = (HashMap<String, Object>)opr_object;
					if (referralPanel != null) {
						if (results.containsKey("points")) {
							// The points tip is formatted from the map value. It stays hidden
							// while referralInfo is null, and otherwise follows showPoints.
							String tips = String.format(getString(R.string.STR_REWARD_POINT_BALANCE).toString(), results.get("points"));
							if (referralInfo == null) {
								referralPanel.setRewardTipsText(tips, false);
							} else {
								referralPanel.setRewardTipsText(tips, referralInfo.showPoints);
							}
						}
						if (results.containsKey("balance")) {
							// The bonus balance tip follows the same rule, gated by showBalance.
							String tips = String.format(getString(R.string.STR_REFERRAL_BONUS_BALANCE).toString(), results.get("balance"));
							if (referralInfo == null) {
								referralPanel.setTipsTextVisible(tips, false);
							} else {
								referralPanel.setTipsTextVisible(tips, referralInfo.showBalance);
							}
						}
					}
    			}
    		}
    		break;
    	}
    	case 305: {
    		if (opr_object != null && opr_object instanceof Integer && opr_result == 1) {
				Integer count = (Integer)opr_object;
				if (referralPanel != null) {
					// A bare point count fills the same points tip as the "points" key in message
					// 1302.
					String tips = String.format(getString(R.string.STR_REWARD_POINT_BALANCE).toString(), count.intValue());
					if (referralInfo == null) {
						referralPanel.setRewardTipsText(tips, false);
					} else {
						referralPanel.setRewardTipsText(tips, referralInfo.showPoints);
					}
				}
    		}
    		break;
    	}
    	case 108:
            if (referralPanel != null) {
            	referralPanel.refresh(this);
            }
    	    break;

    	case 1300: {
    		// A 0 result carries a store string instead of referral settings, and the list stays
    		// hidden. Any other result carries a ReferralInfo.
    		PlayeApp.instance.clearPendingRequest();
    		if (opr_object != null) {
    			if (opr_result == 0) {
    				String result = ((String)opr_object);
    				PlayeApp.instance.setSelectedStore(result);
    				friendList.setVisibility(View.GONE);
    			} else {
        			referralInfo = ((ReferralInfo)opr_object);
        			if (referralInfo.declareMessage == null || referralInfo.declareMessage.length() < 1) {
        				declareText.setVisibility(View.GONE);
        			} else {
        				declareText.setText(referralInfo.declareMessage);
        				declareText.setVisibility(View.VISIBLE);
        			}
        			if (referralInfo.showBalance) {
        				// Tips set earlier, while referralInfo was still null, were hidden with
        				// false. For example, points arriving before the settings get shown here
        				// if showPoints is true.
        				referralPanel.showTipsIfSet();
        			}
        			if (referralInfo.showPoints) {
        				referralPanel.showRewardTipsIfSet();
        			}
    				friendList.setVisibility(View.VISIBLE);
    			}
    		}
    		break;
    	}
    	}
    	
        return false;
    }
 
    @Override
    public void onClick(View view) {
		// Until ReferralInfo arrives, every button except back is ignored, because the share texts
		// come from it.
		if (referralInfo == null && view.getId() != R.id.title_bar_menu_btn) {
			return;
		}
		switch(view.getId()) {
			case R.id.title_bar_menu_btn: {
				finish();
				break;
			}
			case R.id.btnReferEmail: {
				Intent emailintent = new Intent(android.content.Intent.ACTION_SEND);
				// The email chooser is started with request code 1001 and the SMS screen with
				// 1002.
				emailintent.setType("plain/text");
				emailintent.putExtra(android.content.Intent.EXTRA_SUBJECT, 
						getString(R.string.STR_EMAIL_SHARE_TITLE).toString());
				emailintent.putExtra(android.content.Intent.EXTRA_TEXT, referralInfo.emailBody);

				emailintent = Intent.createChooser(emailintent,
						getString(R.string.STR_SHARE));
				startActivityForResult(emailintent, 1001);
				break;
			}
			case R.id.btnReferSMS: {
				// The "smsto:" URI with an sms_body extra opens an SMS composer prefilled with the
				// referral text.
				Uri uri = Uri.parse("smsto:");
				Intent sms = new Intent(Intent.ACTION_VIEW, uri);
				sms.putExtra("sms_body", referralInfo.smsBody);
				sms.setType("vnd.android-dir/mms-sms");
				startActivityForResult(sms, 1002);	
				break;
			}
			case R.id.tvReferShare: {
				Intent share = new Intent();
				share.setAction(Intent.ACTION_SEND);
				share.putExtra(Intent.EXTRA_TEXT, referralInfo.shareText);
				share.setType("text/plain");
				startActivity(Intent.createChooser(share, getString(R.string.STR_SHARE)));
			}

		}
    }

}

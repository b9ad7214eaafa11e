/*
 * Holds one user's profile as public fields that other code fills and reads, plus a few helpers.
 * touch and getLastTouchTime record when the object was last used, measured on the
 * SystemClock.uptimeMillis clock. getAvatar turns the avatar named by avatarUrl into a bitmap: it
 * decodes a file under the Playe directory in ".user", scales it to the DEFAULT_AVATAR_SIZE
 * dimension and, by default, crops it to a circle.
 */
package com.ralrevik.user;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;

import com.ralrevik.customview.CircleImageView;
import com.ralrevik.playe.PlayeUtils;
import com.ralrevik.playe.R;
import com.ralrevik.storage.ExternalStorageFile;
import com.ralrevik.storage.PlayeDirectory;
import com.elvalia.mechat.CommonUtils;

public class UserProfile2 {
	public String accountCreditCard;// 帐号信用卡
	public String password;// 账号密码
	public String registerSource;// 注册来源
	public String registerTime;// 注册时间
	public String info;
	public String firstName;
	public String lastName;
	public String note;
	public String remark;
	public String schoolId;// 学校id
	public String avatar;// 头像
	public String level;// 等级
	public int points;// 积分
	public String address;// 地址
	public String city;// 城市
	public String country;// 国家
	public String introduction;// 简介
	public String phoneNumber;// 手机号
	public String hobbyPostTime;// 发布爱好时间
	public String sportPostTime;// 发布运动时间
	public String paymentTime;// 支付时间
	public boolean activated;// 是否已经激活
	public String avatarUrl;// 头像地址
	public String newbieTaskId, newbieTaskIntroType, systemTime;
	public int badgeCount;// 徽章数
	public String subscriberMessages;// 订阅者私信
	public String subscriberNotices;// 订阅者通知
	public boolean hasMultipleTags;// 喜欢或发起活动的标签数大于一个
	public String levelDescription;// 级别说明
	public String money;// 金钱
	public String studentCardImage;// 学生证图片
	public String eduEmail;// 教育邮箱
	public String graduationTime;// 毕业时间
	public String currency;// 货币
	public String label;
	public String detail;
	public String extra;
	public String summary;
	public String memo;
	public String text;
	public boolean flag;
	public int count;
	public int total;
	public String tag;
	public String value;
	public String comment;
	public boolean marked;
	public boolean checked;
	public long serial;
	public int state = 0;
	/**
	 * This stays zero until touch is first called.
	 */
	private long lastTouchTime = 0;
	public boolean selected;
	// Fields read and written by the service, the local database and the screens
	public String title, middleName, nickname, newNickname, prefix, token, sessionId, deviceId;
	public long createdAt;
	public String region, company, school, hobbies, status, statusMessage, signature, coverUrl,
			thumbnailUrl, inviteCode, lastLoginIp, userId, username, email, displayName, familyName,
			customerId, locale, timezone, language, birthday, bio, zipCode, occupation, website;
	public boolean loggedIn, online, subscribed, verified, notificationsEnabled, bound, hidden,
			needRegisterWallet, codEnabled;
	public int loginType;
	public String account, mobile, phone, avatarPath, oldPassword, newPassword, dateOfBirth,
			nationality, referralCode;
	// customer details as the server names them
	public String storeId, chosenStoreId, websiteId, platform, gender, suffix, taxvat, created_at,
			updated_at, groupId, entityTypeId, created_in, disable_auto_group_change, password_hash,
			confirmation, entity_id, rewardPoints, achievements, defaultBilling, defaultShipping,
			countyName, increment, attributeSetId;
	public boolean isSmsVerified, dobIsFormatted;
	public int parentId;
	
	public long getLastTouchTime(){
		return lastTouchTime;
	}
	
	public void touch(){
		// uptimeMillis counts from boot and stops during deep sleep, so this value can only be
		// compared with other uptime readings from the same boot.
		lastTouchTime = SystemClock.uptimeMillis();
	}
	
	public String getFullName(){
		// A missing name appears as the text "null": a firstName of "A" with a null lastName gives
		// "A null".
		return firstName+" "+lastName;
	}
	
	public int getDefaultAvatarResId(){
		return R.drawable.icon_profile;
	}
	
	public Bitmap getAvatar(Context ctx) {
		// Passing true means callers get the circular form whenever it can be made.
		return getAvatar(ctx, true);
	}

	public Bitmap getAvatar(Context context, boolean makeCircleBitmap) {
		Bitmap avatar = null;
		String avatarPath;
		// An absent or empty avatarUrl returns null without touching storage.
		if (avatarUrl == null || (avatarPath = avatarUrl).length() == 0)
			return null;
		String name = CommonUtils.getFileName(avatarPath);
		String avatarDir = PlayeDirectory.ensurePlayeDir() + "/.user";
		// The dimension is read in pixels and serves as both the width and the height target for
		// the decode.
		int defaultAvatarSize = context.getResources().getDimensionPixelOffset(R.dimen.DEFAULT_AVATAR_SIZE);
		try {
			// Any decode failure is printed and leaves avatar null, in which case the method
			// returns null.
			avatar = PlayeUtils.decodeScaledBitmap(new ExternalStorageFile(avatarDir, name, true),defaultAvatarSize, defaultAvatarSize);
			if (avatar != null)
				PlayeUtils.logError("avatar image size = " + PlayeUtils.getBitmapSize(avatar));
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (makeCircleBitmap && avatar != null) {
			Bitmap circleAvatar = CircleImageView.createDefaultCircleBitmap(context, avatar);
			if (circleAvatar != null) {
				// Once the circle copy exists, the square source is recycled, so the caller owns
				// only the returned bitmap. If the circle step gives null, the square bitmap is
				// returned instead.
				if (avatar != null && !avatar.isRecycled())
					avatar.recycle();
				return circleAvatar;
			}
		}
		return avatar;
	}



}

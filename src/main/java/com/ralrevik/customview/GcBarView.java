/*
 * Binds the views inside the activity's llGcBar layout and fills them from the app's profile and
 * from callers. The constructor empties the texts and hides the tips, reward tips and price. These
 * stay hidden until a setter or a showTipsIfSet or showRewardTipsIfSet call shows them.
 */
package com.ralrevik.customview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrevik.playe.PlayeApp;
import com.ralrevik.playe.R;
import com.ralrevik.user.UserProfile2;

public class GcBarView
{
	LinearLayout bar;
	LinearLayout countLayout;
	TextView countView;
	TextView nameView;
	TextView tipsView;
	TextView rewardTipsView;
	ImageView avatarView;
	TextView priceView;
	
	public GcBarView(Activity activity)
	{
		bar = (LinearLayout) activity.findViewById(R.id.llGcBar);
		countView = (TextView)bar.findViewById(R.id.tvGcBarCount);
		nameView = (TextView)bar.findViewById(R.id.tvGCBarName);
		tipsView = (TextView)bar.findViewById(R.id.tvCGBarTips);
		rewardTipsView = (TextView)bar.findViewById(R.id.tvCGRewardTips);
		avatarView = (ImageView)bar.findViewById(R.id.imgvCGbarAvatar);
		priceView = (TextView)bar.findViewById(R.id.tvCGPrice);
		
		nameView.setText("");
		tipsView.setText("");
		tipsView.setVisibility(View.GONE);
		rewardTipsView.setText("");
		rewardTipsView.setVisibility(View.GONE);
		countView.setText("0");
		priceView.setVisibility(View.GONE);
	}
	
	/**
	 * Also finds llGcCount in the activity rather than inside the bar, and shows or hides it by
	 * the flag; the one-argument constructor leaves it as the layout has it.
	 */
	public GcBarView(Activity activity, boolean countLayoutShow)
	{
		this(activity);
		countLayout = (LinearLayout) activity.findViewById(R.id.llGcCount);
		if (countLayoutShow)
		{
			countLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			countLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Does nothing when no profile is loaded. Without a cached avatar it shows the profile's
	 * default image and broadcasts a download request, and it does not wait for that request.
	 */
	public void refresh(Activity activity)
	{
		UserProfile2 profile = PlayeApp.instance.getProfile();
		if (profile != null)
		{
			nameView.setText(profile.getFullName());
			Bitmap bmp = profile.getAvatar(activity);
			if (bmp != null)
			{
				avatarView.setImageBitmap(bmp);	
			}
			else
			{
				avatarView.setImageResource(profile.getDefaultAvatarResId());
				activity.sendBroadcast(new Intent("com.ralrevik.playe.download.avatar"));
			}
		}
	}
	
	public void setTipsText(String text)
	{
		setTipsTextVisible(text, true);
	}
	
	/**
	 * Sets the text and then shows or hides the tips by the flag; setTipsText always passes true.
	 */
	public void setTipsTextVisible(String text, boolean visible)
	{
		if (tipsView != null)
		{
			tipsView.setText(text);
		}
		if (visible)
		{
			tipsView.setVisibility(View.VISIBLE);
		}
		else
		{
			tipsView.setVisibility(View.GONE);
		}
	}
	
	public void setTipsRes(int id)
	{
		setTipsResVisible(id, true);
	}
	
	public void setTipsResVisible(int id, boolean visible)
	{
		if (tipsView != null)
		{
			tipsView.setText(id);
		}
		if (visible)
		{
			tipsView.setVisibility(View.VISIBLE);
		}
		else
		{
			tipsView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * An empty text leaves the tips' current visibility unchanged, so a bar without tips stays
	 * hidden.
	 */
	public void showTipsIfSet()
	{
		if (tipsView.getText().length() > 0)
		{
			tipsView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Visibility follows wrapContent. The switch selector is the constant 0, so only the default
	 * branch runs and the price is always right-aligned.
	 */
	public void setPriceText(String text, boolean wrapContent)
	{
		if (priceView != null)
		{
			priceView.setText(text);
		}
		if (wrapContent)
		{
			priceView.setVisibility(View.VISIBLE);
		}
		else
		{
			priceView.setVisibility(View.GONE);
		}
		switch (0)
		{
			case 1:
			case 2:
			case 3:
			case 4:
				priceView.setGravity(Gravity.LEFT);
				break;
			default:
				priceView.setGravity(Gravity.RIGHT);
				break;
		}
	}
	
	/**
	 * Works like setTipsTextVisible but for the reward line, which the constructor starts hidden
	 * and empty.
	 */
	public void setRewardTipsText(String text, boolean visible)
	{
		if (rewardTipsView != null)
		{
			rewardTipsView.setText(text);
		}
		if (visible)
		{
			rewardTipsView.setVisibility(View.VISIBLE);
		}
		else
		{
			rewardTipsView.setVisibility(View.GONE);
		}
	}
	
	public void showRewardTipsIfSet()
	{
		if (rewardTipsView.getText().length() > 0)
		{
			rewardTipsView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Replaces the 0 set by the constructor with the number as text.
	 */
	public void setCount(int count)
	{
		if (countView != null)
		{
			countView.setText(""+count);
		}
	}
	
}

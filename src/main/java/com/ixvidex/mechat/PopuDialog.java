/*
 * A themed confirmation dialog built from a layout with a title, an optional icon, message text, a
 * tip checkbox and two buttons. The constructors inflate the view, size it to the screen width,
 * cache the child views and register the dialog as the click listener for both buttons. Setters
 * show or hide each part: -1 hides the text or a button, 0 hides the icon and null hides the
 * drawable. Either button reports true or false through OnPopuClick and then dismisses the dialog,
 * while every key event is passed on to OnKeyListen.
 */
package com.ixvidex.mechat;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.LayerDrawable;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrevik.playe.R;

public class PopuDialog extends Dialog implements View.OnClickListener {
	/** popu图标类型 感叹号 代表开心 */
	public static final int POPU_TYPE_HAPPY = 0;
	/** popu图标类型 圈圈 表示情绪 */
	public static final int POPU_TYPE_MOODY = 1;
	/** popu图标类型 耳机 表示教学 */
	public static final int POPU_TYPE_TEACHING = 2;
	/** popu图标类型 问号 表示流程帮助 */
	public static final int POPU_TYPE_QUESTION = 3;
	/** popu图标类型 怒表 表示愤怒 */
	public static final int POPU_TYPE_ANGRY = 4;

	private Object oTag;
	private TextView tvPopuTitle;
	private ImageView imgvPopuIcon;
	private TextView tvPopoText;
	private CheckBox cbTips;
	private Button btnPopuOk;
	private Button btnPopuCancel;

	private OnPopuClick onPopuClick;
	private OnKeyListen onKeyListen;
	/**
	 * Only stored and returned by getActionId; nothing in this class reads it.
	 */
	private int iActionId;

	/**
	 * 设置Action识别码
	 * 
	 * @param nActionId
	 */
	public void setActionId(int nActionId) {
		this.iActionId = nActionId;
	}

	/**
	 * 返回识别码
	 * 
	 * @return
	 */
	public int getActionId() {
		return iActionId;
	}

	public interface OnPopuClick {
		/**
		 * bOK is true for the OK button and false for the cancel button.
		 */
		public void onClick(boolean bOK);
	}

	public interface OnKeyListen {
		/**
		 * Called for each key event the dialog receives; it cannot consume the event, because the
		 * wrapper always returns false.
		 */
		public void onKey(int keyCode, KeyEvent event);
	}

	/**
	 * 设置保存附带的对象,类型自定义
	 * 
	 * @param oTag
	 */
	public void setTag(Object oTag) {
		this.oTag = oTag;
	}

	/**
	 * 获取附带的对象,类型自定义
	 * 
	 * @return
	 */
	public Object getTag() {
		return oTag;
	}

	/**
	 * 设置Tips是否可见
	 * 
	 * @param isVisible
	 */
	public void setCheckTipVisible(boolean isVisible) {
		// GONE rather than INVISIBLE, so the hidden checkbox takes up no layout space.
		if (isVisible)
			cbTips.setVisibility(View.VISIBLE);
		else
			cbTips.setVisibility(View.GONE);
	}

	/**
	 * 查看Tips是否被选中
	 * 
	 * @return
	 */
	public boolean IsCheck() {
		return cbTips.isChecked();
	}

	/**
	 * 设置主标题
	 * 
	 * @param resourceid
	 */
	public void setPopuTitle(int resourceid) {
		this.tvPopuTitle.setText(resourceid);
	}

	/**
	 * 设置内容区域文字对齐方式
	 * 
	 * @param Gravity
	 */
	public void setGravity(int Gravity) {
		this.tvPopoText.setGravity(Gravity);
	}

	/**
	 * 设置内容区域文字提醒,resourceid为-1时,设置为不显示
	 * 
	 * @param resourceid
	 */
	public void setPopuText(int resourceid) {
		// -1 is the hide sentinel; any other value is passed to setText as a string resource id.
		if (resourceid == -1)
			tvPopoText.setVisibility(View.GONE);
		else {
			tvPopoText.setText(resourceid);
			tvPopoText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 设置内容区域文字提醒
	 * 
	 * @param str
	 */
	public void setPopuText(String str) {
		// Unlike the resource overload, this has no hide case and always makes the text visible.
		tvPopoText.setText(str);
		tvPopoText.setVisibility(View.VISIBLE);
	}

	/**
	 * 设置内容区域左方图标,resourceid为0时,设置为不显示
	 * 
	 * @param resourceid
	 */
	public void setPopuIcon(int resourceid) {

		// 0 hides the icon; any other value is loaded as a drawable resource.
		if (resourceid != 0) {
			imgvPopuIcon.setImageResource(resourceid);
			// FIT_XY stretches the image to the view bounds without keeping its aspect ratio; only
			// this resource path sets it.
			imgvPopuIcon.setScaleType(ImageView.ScaleType.FIT_XY);
			imgvPopuIcon.setVisibility(View.VISIBLE);
		} else
			this.imgvPopuIcon.setVisibility(View.GONE);
	}

	/**
	 * 隐藏内容区域图标,iconType未使用
	 * 
	 * @param iconType
	 */
	public void setPopuIconType(int iconType) {
		this.imgvPopuIcon.setVisibility(View.GONE);
	}

	/**
	 * 设置图标Drawable对象,为null时不显示图标
	 * 
	 * @param drawable
	 */
	public void setPopuIconLayerDrawable(LayerDrawable drawable) {
		if (drawable == null) {
			this.imgvPopuIcon.setVisibility(View.GONE);
		} else {
			this.imgvPopuIcon.setImageDrawable(drawable);
			this.imgvPopuIcon.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * 设置左右按钮说明,resourceid为-1时,设置为不显示
	 * 
	 * @param nOk
	 * @param nCancel
	 */
	public void setPopuButton(int nOk, int nCancel) {
		// Each button is handled on its own, so passing -1 for both leaves the dialog with no
		// buttons.
		if (nOk == -1) {
			btnPopuOk.setVisibility(View.GONE);
		} else {
			btnPopuOk.setVisibility(View.VISIBLE);
			btnPopuOk.setText(nOk);
		}

		if (nCancel == -1) {
			btnPopuCancel.setVisibility(View.GONE);
		} else {
			btnPopuCancel.setVisibility(View.VISIBLE);
			btnPopuCancel.setText(nCancel);
		}
	}

	public PopuDialog(Context context) {
		// The empty title fails the length check below, so the layout's default title text stays.
		this(context, R.style.CustomPopuDialog, "");
	}

	public PopuDialog(Context context, String strTitle) {
		this(context, R.style.CustomPopuDialog, strTitle);
	}

	public PopuDialog(Context context, int theme, String strTitle) {
		super(context, theme);

		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		float fScale = dm.density;
		View view = LayoutInflater.from(context).inflate(
				R.layout.mechat_reg_veri_popu, null);
		// 宽度为屏幕宽度减去两侧各20dp
		int nWidth = (int) (dm.widthPixels - 40 * fScale);
		// For example, at 1080 px and density 3.0 the width is 1080 - 40*3 = 960 px, while the
		// height wraps the content.
		setContentView(view, new ViewGroup.LayoutParams(nWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
		// findViewById finds these views only because setContentView has already run.
		tvPopuTitle = (TextView) findViewById(R.id.tvRightTitle);
		if (strTitle != null && strTitle.length() > 0)
			tvPopuTitle.setText(strTitle);
		imgvPopuIcon = (ImageView) findViewById(R.id.imgvPopuIcon);
		tvPopoText = (TextView) findViewById(R.id.tvPopoText);
		btnPopuOk = (Button) findViewById(R.id.btnPopuOk);
		// Both buttons share this listener; onClick tells them apart by view id.
		btnPopuOk.setOnClickListener(PopuDialog.this);
		btnPopuCancel = (Button) findViewById(R.id.btnPopuCancel);
		btnPopuCancel.setOnClickListener(PopuDialog.this);
		cbTips = (CheckBox) findViewById(R.id.cbTips);
		setOnKeyListener(new Dialog.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (onKeyListen != null)
					onKeyListen.onKey(keyCode, event);
				// Returning false leaves default handling in place, so the back key still works as
				// usual.
				return false;
			}
		});
	}

	@Override
	public void onClick(View view) {
		int nId = view.getId();
		switch (nId) {
		case R.id.btnPopuOk:
			if (onPopuClick != null)
				onPopuClick.onClick(true);
			// The callback runs before dismiss, so it can still read IsCheck or getTag.
			this.dismiss();
			break;
		case R.id.btnPopuCancel:
			if (onPopuClick != null)
				onPopuClick.onClick(false);
			this.dismiss();
			break;
		default:
			break;
		}
	}

	/**
	 * 设置popu点击监听
	 * 
	 * @param onPopuClick
	 */
	public void setOnPopuClickListen(OnPopuClick onPopuClick) {
		// Passing null removes the callback; the buttons still dismiss the dialog.
		this.onPopuClick = onPopuClick;
	}

	/**
	 * 设置Key监听
	 * 
	 * @param onKeyListen
	 */
	public void setOnKeyListen(OnKeyListen onKeyListen) {
		this.onKeyListen = onKeyListen;
	}
}

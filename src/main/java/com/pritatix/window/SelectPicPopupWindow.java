/*
 * Builds a bottom share popup over an activity that shows a QR-code image and one row per share
 * target, and forwards taps on those rows to the activity. The constructor inflates the layout,
 * reveals and wires only the rows whose flag is set, and configures the window. onClick then
 * dismisses the popup and calls the matching ShareSelectPicPopupWindowListener method. The
 * listener is taken from the activity itself, so sharing works only when that activity implements
 * the interface.
 */
package com.pritatix.window;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pritatix.R;

public class SelectPicPopupWindow extends PopupWindow implements View.OnClickListener {
	/**
	 * Null when the activity does not implement the interface; every click case checks it, so taps
	 * then neither dismiss the popup nor share.
	 */
	private ShareSelectPicPopupWindowListener listener;
	private View mMenuView;
	/**
	 * Flags indexed 0 to 6, each enabling one group of share rows; the array must hold at least
	 * seven entries or the constructor throws ArrayIndexOutOfBoundsException.
	 */
	private boolean[] isAppInstalled;
	private Bitmap bitmap;

	private static final String EXTRA_BITMAP = "com.pritatix.extra.bitmap";

	@SuppressWarnings("deprecation")
	public SelectPicPopupWindow(Activity context, Parcelable bit,
			boolean[] isRequiredAppInstalled) {
		super(context);
		if (context instanceof ShareSelectPicPopupWindowListener) {
			this.listener = (ShareSelectPicPopupWindowListener) context;
		}
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.activity_select_pic_popup_window,
				null);
		// The parcelable goes into a Bundle under EXTRA_BITMAP, and bitmap is read back from it
		// under the same key before being shown as the QR code image.
		Bundle args = new Bundle();
		args.putParcelable(EXTRA_BITMAP, bit);
		this.isAppInstalled = isRequiredAppInstalled;

		bitmap = args.getParcelable(SelectPicPopupWindow.EXTRA_BITMAP);

		TextView tv = (TextView) mMenuView.findViewById(R.id.title);
		TextPaint tp = tv.getPaint();
		// Fake bold makes the title text look bold without needing a bold typeface.
		tp.setFakeBoldText(true);

		// Rows become visible and clickable only when their flag is true; otherwise they keep the
		// layout's own visibility and get no click listener. Index 0 controls two rows,
		// share_on_wechat and share_on_friend.
		if (isAppInstalled[0]) {
			LinearLayout wechatContainer = (LinearLayout) mMenuView
					.findViewById(R.id.share_on_wechat);
			wechatContainer.setVisibility(View.VISIBLE);
			wechatContainer.setOnClickListener(this);
			LinearLayout friendCircleContainer = (LinearLayout) mMenuView
					.findViewById(R.id.share_on_friend);
			friendCircleContainer.setVisibility(View.VISIBLE);
			friendCircleContainer.setOnClickListener(this);
		}

		if (isAppInstalled[1]) {
			LinearLayout weiboContainer = (LinearLayout) mMenuView
					.findViewById(R.id.share_on_weibo);
			weiboContainer.setVisibility(View.VISIBLE);
			weiboContainer.setOnClickListener(this);
		}

		if (isAppInstalled[2]) {
			LinearLayout whatsappContainer = (LinearLayout) mMenuView
					.findViewById(R.id.share_on_whatsapp);
			whatsappContainer.setVisibility(View.VISIBLE);
			whatsappContainer.setOnClickListener(this);
		}

		if (isAppInstalled[3]) {
			LinearLayout instagramContainer = (LinearLayout) mMenuView
					.findViewById(R.id.share_on_instagram);
			instagramContainer.setVisibility(View.VISIBLE);
			instagramContainer.setOnClickListener(this);
		}

		if (isAppInstalled[4]) {
			LinearLayout lineContainer = (LinearLayout) mMenuView
					.findViewById(R.id.share_on_line);
			lineContainer.setVisibility(View.VISIBLE);
			lineContainer.setOnClickListener(this);
		}

		if (isAppInstalled[5]) {
			LinearLayout facebookContainer = (LinearLayout) mMenuView
					.findViewById(R.id.share_on_facebook);
			facebookContainer.setVisibility(View.VISIBLE);
			facebookContainer.setOnClickListener(this);
		}

		if (isAppInstalled[6]) {
			LinearLayout twitterContainer = (LinearLayout) mMenuView
					.findViewById(R.id.share_on_twitter);
			twitterContainer.setVisibility(View.VISIBLE);
			twitterContainer.setOnClickListener(this);
		}

		// The share_on_sms row is wired unconditionally, so it does not depend on any flag.
		mMenuView.findViewById(R.id.share_on_sms).setOnClickListener(this);

		ImageView qrCodeView = (ImageView) mMenuView.findViewById(R.id.qr_code);

		BitmapDrawable resultDrawable = new BitmapDrawable(
				context.getResources(), bitmap);
		qrCodeView.setImageDrawable(resultDrawable);

		this.setContentView(mMenuView);
		// Full width with height fitted to the content; focusable lets the window take key and
		// touch focus while it is shown.
		this.setWidth(LayoutParams.MATCH_PARENT);
		this.setHeight(LayoutParams.WRAP_CONTENT);
		this.setFocusable(true);
		this.setAnimationStyle(R.style.AnimBottom);
		// Black at alpha 0xb0, which is 176 of 255, drawn behind the content.
		ColorDrawable dw = new ColorDrawable(0xb0000000);
		this.setBackgroundDrawable(dw);
		// Dismiss when the touch is released above the popup content
		mMenuView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// For example, if pop_layout's top is 400 and the finger lifts at y 250, the popup
				// dismisses; lifting at y 600 does not. Returning true claims every touch that
				// reaches this listener.
				int height = mMenuView.findViewById(R.id.pop_layout).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismiss();
					}
				}
				return true;
			}
		});
	}

	@Override
	public void onClick(View view) {
		// Each case dismisses the popup before calling the listener, and does nothing when
		// listener is null; ids without a case fall to default and are ignored.
		switch (view.getId()) {
		case R.id.share_on_wechat:
			if (listener != null) {
				this.dismiss();
				listener.doShareOnWeChat();
			}
			break;
		case R.id.share_on_friend:
			if (listener != null) {
				this.dismiss();
				listener.doShareOnWeChatFri();
			}
			break;
		case R.id.share_on_whatsapp:
			if (listener != null) {
				this.dismiss();
				listener.doShareOnWhatsapp();
			}
			break;
		case R.id.share_on_weibo:
			if (listener != null) {
				this.dismiss();
				listener.doShareOnWeibo();
			}
			break;
		case R.id.share_on_sms:
			if (listener != null) {
				this.dismiss();
				listener.doSearchPhoneContacts();
			}
			break;
		case R.id.share_on_instagram:
			if (listener != null) {
				this.dismiss();
				listener.doShareOnInstagram();
			}
			break;
		case R.id.share_on_twitter:
			if (listener != null) {
				this.dismiss();
				listener.doShareOnTwitter();
			}
			break;
		case R.id.share_on_facebook:
			if (listener != null) {
				this.dismiss();
				listener.doShareOnFacebook();
			}
			break;
		case R.id.share_on_line:
			if (listener != null) {
				this.dismiss();
				listener.doShareOnLine();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Callbacks the hosting activity implements; each is called once per tap on its row, after the
	 * popup has been dismissed.
	 */
	public interface ShareSelectPicPopupWindowListener {
		void doShareOnWeChat();

		void doShareOnWeChatFri();

		void doShareOnWeibo();

		void doShareOnWhatsapp();

		void doShareOnInstagram();

		void doShareOnFacebook();

		void doShareOnTwitter();

		void doShareOnLine();

		void doSearchPhoneContacts();
	}
}

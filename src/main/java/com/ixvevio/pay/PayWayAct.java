/*
 * Builds the payment-method selection screen entirely in code, using raw pixel sizes. It shows the
 * total for the PayInfo currently held by XMXPayManager, then offers three buttons that share one
 * PayWayClickListener. Picking a method is handled by the listener, while the cancel button and
 * the back key both go through cancelAndFinish, which cancels the pending payment before closing.
 */
package com.ixvevio.pay;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 支付方式选择页面
 */
public class PayWayAct extends Activity {
	private TextView priceView;

	/**
	 * Package-private so PayWayClickListener can tell which button was clicked by comparing
	 * references.
	 */
	Button alipayButton = null;
	Button wechatButton = null;
	Button cancelButton = null;

	/**
	 * Created by the field initializer before onCreate, and it keeps a reference to this activity.
	 */
	private View.OnClickListener clickListener = new PayWayClickListener(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 主线Layout
		LinearLayout mainLayout = new LinearLayout(this);
		mainLayout.setBackgroundColor(Color.WHITE);
		mainLayout.setOrientation(LinearLayout.VERTICAL);

		// 顶部标题
		TextView title = new TextView(this);
		// COMPLEX_UNIT_PX makes this and every later size an absolute pixel count that is not
		// scaled for screen density.
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, 46);
		title.setBackgroundColor(0xFFEFEFEF);
		title.setGravity(Gravity.CENTER);
		title.setText("选择支付方式");
		title.setTextColor(0xFF757575);
		mainLayout.addView(title, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 120));

		// 显示价格
		priceView = new TextView(this);
		priceView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 90);
		priceView.setGravity(Gravity.CENTER);

		// When no PayInfo is pending, the price view stays blank; otherwise the total is price
		// times quantity, so a price of 6 with a quantity of 3 shows 18 followed by 元.
		PayInfo info = XMXPayManager.getInstance(getApplicationContext())
				.getCallbackInfo();
		if (info != null) {
			priceView.setText("支付金额:   " + (info.getPrice() * info.getQuantity())
					+ "元");
		}
		priceView.setTextColor(0xFF4C4C4C);
		priceView.getPaint().setFakeBoldText(true);
		LinearLayout.LayoutParams priceParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		priceParams.gravity = Gravity.CENTER_HORIZONTAL;
		priceParams.topMargin = 96;
		mainLayout.addView(priceView, priceParams);

		// 注释
		TextView tView = new TextView(this);
		tView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30);
		tView.setGravity(Gravity.CENTER);
		// Holds only two spaces, so this view just takes up vertical room between the price and
		// the logo.
		tView.setText("  ");
		tView.setTextColor(0xFFBABABA);
		LinearLayout.LayoutParams tViewParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		tViewParams.gravity = Gravity.CENTER_HORIZONTAL;
		tViewParams.topMargin = 42;
		mainLayout.addView(tView, tViewParams);

		// 图标
		ImageView logo = new ImageView(this);
		logo.setScaleType(ImageView.ScaleType.FIT_XY);
		// Looks up a drawable named "logo" in the app's own package at run time; a result of 0
		// means there is none, and the image is then left empty.
		int logoResId = getResources().getIdentifier("logo", "drawable",
				getPackageName());
		if (logoResId > 0) {
			logo.setImageResource(logoResId);
		}
		LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(
				540, 90);
		logoParams.gravity = Gravity.CENTER_HORIZONTAL;
		logoParams.topMargin = 90;
		mainLayout.addView(logo, logoParams);

		// 分割线
		ImageView splitView = new ImageView(this);
		splitView.setBackgroundColor(0xFFBABABA);
		LinearLayout.LayoutParams splitViewParams = new LinearLayout.LayoutParams(
				1200, 2);
		splitViewParams.gravity = Gravity.CENTER_HORIZONTAL;
		splitViewParams.topMargin = 86;
		mainLayout.addView(splitView, splitViewParams);

		// 按钮布局
		LinearLayout buttonsLayout = new LinearLayout(this);
		buttonsLayout.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams buttonsLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		buttonsLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		buttonsLayoutParams.topMargin = 106;
		mainLayout.addView(buttonsLayout, buttonsLayoutParams);

		// 按钮
		// 按钮1
		alipayButton = new Button(this);
		alipayButton.setOnClickListener(clickListener);
		alipayButton.setText("选择支付宝");
		alipayButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 48);
		alipayButton.setTextColor(Color.WHITE);
		LinearLayout.LayoutParams alipayButtonParams = new LinearLayout.LayoutParams(
				370, 116);
		alipayButton.setGravity(Gravity.CENTER);
		// The first button gets no left margin, and the next two are each placed 66 pixels after
		// the one before.
		buttonsLayout.addView(alipayButton, alipayButtonParams);

		// 按钮2
		wechatButton = new Button(this);
		wechatButton.setOnClickListener(clickListener);
		wechatButton.setText("选择微信");
		wechatButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 48);
		wechatButton.setTextColor(Color.WHITE);
		LinearLayout.LayoutParams wechatButtonParams = new LinearLayout.LayoutParams(
				370, 116);
		wechatButtonParams.leftMargin = 66;
		wechatButton.setGravity(Gravity.CENTER);
		buttonsLayout.addView(wechatButton, wechatButtonParams);

		// 按钮3
		cancelButton = new Button(this);
		cancelButton.setOnClickListener(clickListener);
		cancelButton.setText("取消");
		cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 48);
		cancelButton.setTextColor(Color.WHITE);
		LinearLayout.LayoutParams cancelButtonParams = new LinearLayout.LayoutParams(
				370, 116);
		cancelButtonParams.leftMargin = 66;
		cancelButton.setGravity(Gravity.CENTER);
		buttonsLayout.addView(cancelButton, cancelButtonParams);

		// init is called before instance is used, and the styling is applied to the whole tree
		// before it becomes the content view.
		ActivityStyler.init(this);
		ActivityStyler.instance.apply(mainLayout);

		setContentView(mainLayout);

		// Gives the first button the initial focus.
		if (alipayButton != null)
			alipayButton.requestFocus();
	}

	/**
	 * Back is treated exactly like the cancel button.
	 */
	@Override
	public void onBackPressed() {
		cancelAndFinish();
	}

	/**
	 * Package-private so the click listener can use it too; the manager instance is asked to
	 * cancel before the static clear runs, and the screen closes last.
	 */
	final void cancelAndFinish() {
		XMXPayManager.getInstance(getApplicationContext()).cancelPay();
		XMXPayManager.clear();
		finish();
	}
}

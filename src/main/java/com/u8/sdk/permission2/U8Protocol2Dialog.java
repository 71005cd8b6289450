/*
 * Shows a blocking consent dialog for the user and privacy protocols. showDialog creates the
 * instance, fills in the URL, orientation, description and listener fields, then calls doShow.
 * doShow displays an internally built AlertDialog, sizes it to the screen and passes its window to
 * initViews, which wires the buttons and the linked description text. Agreeing closes that
 * AlertDialog and calls the listener's onAgreed; declining finishes the activity and exits the
 * process. Tapping either highlighted protocol name opens U8ProtocolWebDialog with the matching
 * URL.
 */
package com.u8.sdk.permission2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.u8.sdk.log.Log;
import com.u8.sdk.permission.IProtocolListener;
import com.u8.sdk.utils.ResourceHelper;

/**
 * The window of the Dialog superclass is never shown here; all visible content lives in
 * alertDialog, and dismiss is overridden to close that instead.
 */
public class U8Protocol2Dialog extends Dialog {

	private Activity context;
	private String protocolUrl;

	private String userUrl;
	private String privateUrl;

	private String orientation;
	private IProtocolListener listener;

	/**
	 * Built in the constructor as non-cancelable, so back presses and outside taps cannot close it
	 * and only the two buttons end it.
	 */
	private AlertDialog alertDialog;

	private String customProtocolDesc;

	public U8Protocol2Dialog(Activity context, int theme) {
		super(context, theme);
		this.context = context;
		alertDialog = new AlertDialog.Builder(this.context).create();
		alertDialog.setCancelable(false);
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION);
	}

	private void doRequestPermission() {
		this.dismiss();
		if (listener != null) {
			listener.onAgreed();
		}
	}

	private void doShow() {
		alertDialog.show();
		// The dialog is shown before its attributes and content view are set, so the sizing and
		// layout below apply to a window that is already on screen.
		WindowManager.LayoutParams params = alertDialog.getWindow().getAttributes();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics display = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(display);
		// Width is a share of the screen width, 90% normally and 60% in landscape; for example, a
		// landscape screen 2340 px wide gives (int)(2340 * 0.6) = 1404 px.
		float percent = 0.9f;
		if("landscape".equalsIgnoreCase(orientation)) {
			percent = 0.6f;
		}
		params.width = (int) (display.widthPixels * percent);
		alertDialog.getWindow().setAttributes(params);

		Window window = alertDialog.getWindow();
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setContentView(
				ResourceHelper.getIdentifier(context, "R.layout.u8_protocol2_dialog_layout"));

		initViews(window);
	}

	@SuppressLint("NewApi")
	private void initViews(Window window) {

		Button confirmBtn = (Button) ResourceHelper.getViewByWindow(window,
				"R.id.u8_protocol_ok");
		confirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doRequestPermission();
			}
		});

		Button cancelBtn = (Button) ResourceHelper.getViewByWindow(window,
				"R.id.u8_protocol_cancel");
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Declining ends the activity and the whole process, so no further SDK or game
				// code runs.
				context.finish();
				System.exit(0);
			}
		});

		// protocolUrl is comma-separated: "a,b" sets userUrl to a and privateUrl to b, and any
		// extra entries are ignored; a single entry sets only privateUrl and leaves userUrl null.
		String[] urls = protocolUrl.split(",");
		if(urls.length >= 2) {
			userUrl = urls[0];
			privateUrl = urls[1];
		}
		else if(urls.length == 1) {
			privateUrl = urls[0];
		}

		TextView desc = (TextView) ResourceHelper.getViewByWindow(window, "R.id.u8_protocol_desc");

		SpannableStringBuilder spannable = new SpannableStringBuilder();

		spannable.append(ResourceHelper.getString(window.getContext(), "R.string.u8_protocol_desc"));

		Log.d("U8SDK", "the custom protocol desc is :" + this.customProtocolDesc);

		// A non-empty custom description replaces the default trailing resource text; null or
		// empty falls back to that resource.
		if(!TextUtils.isEmpty(this.customProtocolDesc)) {
			spannable.append(this.customProtocolDesc);
		}else {
			spannable.append(ResourceHelper.getString(window.getContext(), "R.string.u8_protocol_desc_custom"));
		}

		// fixed offsets of the user and privacy protocol names inside the description text
		ClickableSpan userProtocolSpan = new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				U8ProtocolWebDialog.showDialog(context,
						ResourceHelper.getString(context, "R.string.u8_protocol_user_simple"), userUrl, orientation);
			}
		};
		spannable.setSpan(userProtocolSpan, 25, 31, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		ClickableSpan privacyProtocolSpan = new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				U8ProtocolWebDialog.showDialog(context,
						ResourceHelper.getString(context, "R.string.u8_protocol_private_simple"), privateUrl, orientation);
			}
		};
		spannable.setSpan(privacyProtocolSpan, 34, 40, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		desc.setText(spannable);

		// The colour spans reuse the same ranges as the click spans, so changing one pair of
		// offsets means changing both.
		spannable.setSpan(new ForegroundColorSpan(
				ResourceHelper.getColor(context, "R.color.u8_title_blue")), 25, 31,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		spannable.setSpan(new ForegroundColorSpan(
				ResourceHelper.getColor(context, "R.color.u8_title_blue")), 34, 40,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		// Without LinkMovementMethod the TextView would not route taps to the ClickableSpans.
		desc.setMovementMethod(LinkMovementMethod.getInstance());

		// The text is set again after the colour spans are added so the view receives the builder
		// carrying all four spans.
		desc.setText(spannable);

	}

	public static void showDialog(Activity context, String protocolUrl, String orientation, String customProtocolDesc, IProtocolListener listener) {

		Log.d("U8SDK", "show permission dialog. the protocol url is :" + protocolUrl + ";customProtocolDesc is:" + customProtocolDesc);
		int style = ResourceHelper.getIdentifier(context, "R.style.u8_permission_dialog");
		U8Protocol2Dialog pd = new U8Protocol2Dialog(context, style);
		pd.listener = listener;
		pd.protocolUrl = protocolUrl;
		pd.orientation = orientation;
		pd.customProtocolDesc = customProtocolDesc;
		// With no listener the instance is built but never shown, so no consent can be reported.
		if (listener == null){
			return;
		}
		pd.doShow();
	}

	@Override
	public void dismiss() {
		if (this.alertDialog == null) {
			return;
		}
		try {
			alertDialog.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

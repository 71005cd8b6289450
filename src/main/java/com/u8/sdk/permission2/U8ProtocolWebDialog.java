/*
 * Displays one protocol document in a dialog that hosts a shared WebView. showDialog builds the
 * instance and sets the context, URL, title and orientation, then calls doShow. doShow shows the
 * dialog, sizes it by orientation and inflates the layout. It then wires the back row to dismiss
 * and loads the URL into the WebView obtained from WebViewHelper.
 */
package com.u8.sdk.permission2;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.u8.sdk.base.web.WebViewHelper;
import com.u8.sdk.utils.ResourceHelper;

public class U8ProtocolWebDialog {

	private Context context;
	private String url;
	private String title;
	private WebView webview;
	private Dialog dialog;
	private String orientation;
	
	/**
	 * The dialog is made non-cancelable, so the back row in the layout is the only way to close
	 * it.
	 */
	public U8ProtocolWebDialog(Context context, int theme) {
		this.context = context;
		dialog = new Dialog(context, theme);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));		

	}
	
	private void doShow(){
		dialog.show();
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics display = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(display);
		// Same sizing as the consent dialog: 90% of screen width, or 60% in landscape; for
		// example, a portrait screen 1080 px wide gives 972 px.
		float percent = 0.9f;
		if("landscape".equalsIgnoreCase(orientation)) {
			percent = 0.6f;
		}
		params.width = (int) (display.widthPixels * percent);
		dialog.getWindow().setAttributes(params);
		
		Window window = dialog.getWindow();
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setContentView(
				ResourceHelper.getIdentifier(context, "R.layout.u8_protocol_dialog_view"));
		
		LinearLayout backBtn = (LinearLayout) ResourceHelper.getViewByWindow(window, "R.id.u8_protocol_detail_back");
		backBtn.setClickable(true);
		backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		TextView titleView = (TextView) ResourceHelper.getViewByWindow(window, "R.id.u8_protocol_detail_title");
		titleView.setText(title);
				
		// The WebView comes from WebViewHelper and may already sit in another layout, so it is
		// detached first, because a view that has a parent cannot be added again. If none is
		// returned, the dialog shows only the title and back row.
		webview = WebViewHelper.getInstance().getWebView(context);
		if(webview != null) {
			ResourceHelper.removeSelfFromParent(webview);
			LinearLayout wrapper = (LinearLayout) ResourceHelper.getViewByWindow(window, "R.id.u8_webview_wrapper");
			wrapper.addView(webview);
			webview.loadUrl(url);
		}
	}

	public static void showDialog(Context context, String title, String url, String orientation){
		int style = ResourceHelper.getIdentifier(context, "R.style.u8_permission_dialog");
		U8ProtocolWebDialog pd = new U8ProtocolWebDialog(context, style);
		// The fields are filled before doShow because it reads url, title and orientation.
		pd.context = context;
		pd.url = url;
		pd.title = title;
		pd.orientation = orientation;

		pd.doShow();
	}

	public void dismiss(){
		if(this.dialog != null){
			try{
				dialog.dismiss();
			}catch(Exception e){
				e.printStackTrace();
			}			
		}
	}
}

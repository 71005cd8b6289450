/*
 * Shows a permission explanation in an AlertDialog held inside this Dialog subclass, not in the
 * Dialog's own window. showDialog builds the instance, stores the text and then calls doShow.
 * doShow must call show() before it sets the layout and looks up views, because the content view
 * goes on the shown AlertDialog's window. Both the OK button and dismiss() close only the inner
 * AlertDialog.
 */
package com.u8.sdk.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.u8.sdk.utils.ResourceHelper;

import java.util.HashMap;
import java.util.Map;

public class U8PermissionDetailDialog extends Dialog {

    private AlertDialog alertDialog;
    private Activity context;

    private String desc;


    private Map<String,String> defaultDesc = new HashMap<>();


    public U8PermissionDetailDialog(Activity context, int theme) {
        super(context, theme);
        this.context = context;
        // The inner AlertDialog cannot be closed by the back key or by touches outside it, so the
        // OK button is the only way to close it.
        alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);

        Window window = alertDialog.getWindow();
        window.setType(WindowManager.LayoutParams.TYPE_APPLICATION);
    }

    private void doShow(){
        alertDialog.show();
        Window window = alertDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The layout is attached after show() and replaces the AlertDialog's default content.
        // Layout and view names are resolved at runtime through ResourceHelper.
        window.setContentView(ResourceHelper.getIdentifier(context, "R.layout.u8_permission_detail_layout"));
        Button btn = (Button) ResourceHelper.getViewByWindow(window, "R.id.u8_permission_ok");

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This goes through the overridden dismiss, so it closes the inner AlertDialog.
                U8PermissionDetailDialog.this.dismiss();
            }
        });

        TextView textView = (TextView) ResourceHelper.getViewByWindow(window, "R.id.u8_permission_desc");
        // desc must be set before doShow runs, as showDialog does. A null desc shows empty text.
        textView.setText(desc);
    }

    public static void showDialog(Activity context, String desc){
        int style = ResourceHelper.getIdentifier(context, "R.style.u8_permission_dialog");
        U8PermissionDetailDialog dialog = new U8PermissionDetailDialog(context, style);
        dialog.context = context;
        dialog.desc = desc;
        dialog.doShow();
    }

    @Override
    public void dismiss() {
        if(null != alertDialog) {
            // Any exception from dismissing is printed and swallowed, so dismiss never throws.
            try {
                alertDialog.dismiss();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}

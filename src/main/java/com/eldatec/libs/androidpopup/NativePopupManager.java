/*
 * Shows native Android alert dialogs over the current Unity activity and reports the pressed
 * button to one INativePopupResult callback as an integer code. Each Show method builds a fresh
 * themed AlertDialog and ties each button to a fixed code. It then makes the dialog
 * non-cancelable, so only the buttons or the back key close it. A key listener built by
 * KeyListener handles back the same way in every dialog and reports -1. The codes differ by
 * dialog: in ShowDialogPopup the negative button sends 1, while in ShowRatePopup the negative
 * sends 2 and the neutral "later" button sends 1.
 */
package com.eldatec.libs.androidpopup;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayer;

public class NativePopupManager {
    /**
     * Receives every button and back-key result. It is used without a null check.
     */
    INativePopupResult _popupResult;

    public  NativePopupManager(INativePopupResult popupResult)
    {
        _popupResult = popupResult;
    }

    public interface INativePopupResult
    {
        /**
         * The codes are 0 for positive, -1 for back, and 1 or 2 depending on the dialog and
         * button, as set in each Show method.
         */
        void OnPopupClicked(int button);
    }

    @SuppressLint("InlinedApi")
    private static int GetTheme ()
    {
        // Uses the Material light dialog theme on API 21 and above, and the Holo dialog theme
        // below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return android.R.style.Theme_Material_Light_Dialog;
        }

        return android.R.style.Theme_Holo_Dialog;
    }

    private DialogInterface.OnKeyListener KeyListener()
    {
        return new DialogInterface.OnKeyListener()
        {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Because setCancelable(false) blocks the default back handling, this listener
                // reports -1 and dismisses the dialog itself. Returning false leaves the key event
                // unconsumed.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    _popupResult.OnPopupClicked(-1);
                    dialog.dismiss();
                }
                return false;
            }
        };
    }

    public void ShowDialogPopup(String title, String message, String buttonYes, String buttonNo)
    {
        // Wrapping UnityPlayer.currentActivity in a ContextThemeWrapper applies the theme chosen
        // by GetTheme to the dialog.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(UnityPlayer.currentActivity, GetTheme()));

        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);

        // A button click dismisses the AlertDialog on its own, so these listeners only report the
        // code.
        alertDialogBuilder.setPositiveButton(buttonYes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                _popupResult.OnPopupClicked(0);
            }
        });

        alertDialogBuilder.setNegativeButton(buttonNo, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                _popupResult.OnPopupClicked(1);
            }
        });

        alertDialogBuilder.setOnKeyListener(KeyListener());

        // Back and outside taps cannot cancel the dialog, so every close goes through a button or
        // the key listener.
        alertDialogBuilder.setCancelable(false);

        alertDialogBuilder.show();
    }

    public void ShowRatePopup(String title, String message, String buttonYes, String buttonNo, String buttonLater)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(UnityPlayer.currentActivity, GetTheme()));

        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);

        alertDialogBuilder.setPositiveButton(buttonYes,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                _popupResult.OnPopupClicked(0);
            }
        });

        alertDialogBuilder.setNegativeButton(buttonNo ,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The negative button reports 2 here. In this dialog 1 belongs to the neutral
                // "later" button.
                _popupResult.OnPopupClicked(2);
            }
        });

        alertDialogBuilder.setNeutralButton(buttonLater, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                _popupResult.OnPopupClicked(1);
            }
        });

        alertDialogBuilder.setOnKeyListener(KeyListener());

        alertDialogBuilder.setCancelable(false);

        alertDialogBuilder.show();
    }

    /**
     * Has a single button, so the callback only ever receives 0 or -1.
     */
    public void ShowMessagePopup(String title, String message, String buttonYes)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(UnityPlayer.currentActivity, GetTheme()));

        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);

        alertDialogBuilder.setPositiveButton(buttonYes,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                _popupResult.OnPopupClicked(0);
            }
        });

        alertDialogBuilder.setOnKeyListener(KeyListener());

        alertDialogBuilder.setCancelable(false);

        alertDialogBuilder.show();
    }
}

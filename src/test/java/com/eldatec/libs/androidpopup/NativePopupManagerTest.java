/*
 * Checks that NativePopupManager reports each pressed dialog button through the callback it was
 * built with, by recording every reported code in a list. Each test shows a popup on a freshly
 * set-up activity stored in UnityPlayer.currentActivity. It then presses a button or sends Back on
 * the latest dialog and compares the recorded codes.
 */
package com.eldatec.libs.androidpopup;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import com.unity3d.player.UnityPlayer;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NativePopupManagerTest {
    /**
     * Filled by the manager's callback in the order buttons are pressed. JUnit builds a new test
     * instance per test method, so each test starts with an empty list.
     */
    private final List<Integer> codes = new ArrayList<>();
    private final NativePopupManager manager = new NativePopupManager(codes::add);

    @Before
    public void showOnUnityActivity() {
        // Set before every test because the manager shows its dialogs on this activity.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void click(int button) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        // Idles the main looper after the click so a callback posted there reaches codes before
        // the assertion.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void buttonsReportTheirCodes() {
        manager.ShowDialogPopup("t", "m", "yes", "no");
        click(DialogInterface.BUTTON_POSITIVE);
        manager.ShowDialogPopup("t", "m", "yes", "no");
        click(DialogInterface.BUTTON_NEGATIVE);
        manager.ShowRatePopup("t", "m", "yes", "no", "later");
        click(DialogInterface.BUTTON_NEGATIVE);
        manager.ShowRatePopup("t", "m", "yes", "no", "later");
        click(DialogInterface.BUTTON_NEUTRAL);
        manager.ShowMessagePopup("t", "m", "ok");
        click(DialogInterface.BUTTON_POSITIVE);
        // Dialog popup: positive 0, negative 1; rate popup: negative 2, neutral 1; message popup's
        // only button 0.
        assertEquals(List.of(0, 1, 2, 1, 0), codes);
    }

    @Test
    public void backReportsMinusOneAndDismisses() {
        manager.ShowMessagePopup("t", "m", "ok");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Back must both report -1 and close the dialog.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(List.of(-1), codes);
        assertFalse(dialog.isShowing());
    }
}

/*
 * Runs U8UnityWrapper inside a Robolectric U8UnityActivity the way Unity would, and checks what
 * reaches a recording listener. Each test builds and resumes the activity, takes its wrapper and
 * installs a Rec. Wrapper results are posted, so tests run the main looper with idle() before
 * reading Rec. Some SDK results are fed straight into the listener the wrapper registered with
 * U8Platform, to cover result codes. The UI tests find dialog views by resource name and click
 * them.
 */
package com.beltatia.integrations.u8sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.u8.sdk.PayParams;
import com.u8.sdk.ProductQueryResult;
import com.u8.sdk.U8Order;
import com.u8.sdk.base.web.SimpleWVClient;
import com.u8.sdk.permission.U8PermissionDetailDialog;
import com.u8.sdk.platform.U8InitListener;
import com.u8.sdk.platform.U8Platform;
import com.u8.sdk.verify.URealNameInfo;
import com.u8.sdk.verify.UToken;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class U8UnityWrapperTest {
    /**
     * Records callbacks in arrival order, keeping result objects as they are and other calls as a
     * name plus their int. Tests can then compare the whole list or only the newest entry.
     */
    static class Rec implements U8UnityListener {
        final List<Object> got = new ArrayList<>();
        public void onAccountOperation(U8UnityAccountOperationResult r) { got.add(r); }
        public void onDestroy() { got.add("destroy"); }
        public void onInitResult(int code, String message) { got.add("init " + code); }
        public void onLogout() { got.add("logout"); }
        public void onPayResult(U8UnityPayResult r) { got.add(r); }
        public void onProductQueryResult(List<ProductQueryResult> list) { got.add(list); }
        public void onRealnameResult(URealNameInfo info) { got.add(info); }
        public void onResult(int code, String message) { got.add("result " + code); }
        public void onResume(int loginProgress) { got.add("resume " + loginProgress); }
        public void onSinglePayResult(int code, U8Order order) { got.add("single " + code); }
        Object last() { return got.get(got.size() - 1); }
        /**
         * Keeps only the resume entries, whose number and progress value the tests check.
         */
        List<Object> resumes() { return got.stream().filter(o -> o.toString().startsWith("resume")).collect(Collectors.toList()); }
    }

    private final Rec rec = new Rec();
    private ActivityController<U8UnityActivity> ctl;
    private U8UnityActivity act;
    private U8UnityWrapper w;

    @Before
    public void start() {
        // setup() runs create, start and resume before the listener is installed, so that first
        // resume is over before Rec exists.
        ctl = Robolectric.buildActivity(U8UnityActivity.class).setup();
        act = ctl.get();
        w = act.getU8Wrapper();
        w.setup(rec);
    }

    /**
     * Runs everything posted to the main looper, where the wrapper delivers its results.
     */
    private static void idle() { ShadowLooper.idleMainLooper(); }
    /**
     * Calling this listener feeds a result into the wrapper by the same path the SDK uses.
     */
    private static U8InitListener sdk() { return U8Platform.getInstance().getInitListener(); }
    /**
     * Returns the messages logged under one tag, in order. The wrapper and tracker are checked
     * through these logs.
     */
    private static List<String> logs(String tag) { return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList()); }
    /**
     * Resolves a view id by its name at run time, giving 0 for an unknown name.
     */
    private int id(String name) { return act.getResources().getIdentifier(name, "id", act.getPackageName()); }
    /**
     * Finishes init by letting the posted success callback run.
     */
    private void initDone() throws Exception { w.init(); idle(); }

    @Test
    public void bridgeDrivenLikeUnity() throws Exception {
        // Activity lifecycle steps reach the U8 side during setup, before the wrapper itself has
        // been called.
        assertTrue(logs("U8SDK").containsAll(List.of("attachBaseContext", "onStart", "onResume")));
        w.init();
        // The status is 1 right after init and becomes 2 only after idle() delivers the success.
        assertEquals(1, w.getInitializerStatus());
        idle();
        assertEquals(2, w.getInitializerStatus());
        assertEquals("init 1", rec.last());

        assertTrue(w.login());
        idle();
        U8UnityAccountOperationResult login = (U8UnityAccountOperationResult) rec.last();
        assertTrue(login.success && !login.switchAccount && login.data != null);
        // Two pause and resume cycles after login still give exactly one resume callback, with
        // progress 2.
        ctl.pause().resume();
        ctl.pause().resume();
        assertEquals(List.of("resume 2"), rec.resumes());

        // Paying with a default PayParams returns that same object in the result, with code 33 and
        // no success.
        PayParams params = new PayParams();
        w.pay(params);
        idle();
        U8UnityPayResult pay = (U8UnityPayResult) rec.last();
        assertEquals(33, pay.code);
        assertFalse(pay.success);
        assertSame(params, pay.data);

        assertTrue(w.logout());
        idle();
        assertEquals("logout", rec.last());
        // These calls only report acceptance. The dialog from exitWithDialog closes on its
        // positive button without finishing the activity.
        assertTrue(w.showAccountCenter());
        assertTrue(w.exit());
        assertTrue(w.exitWithDialog());
        idle();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(exit.isShowing());
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(exit.isShowing());
        assertFalse(act.isFinishing());
    }

    @Test
    public void trackerEventsCarryTheirKeys() {
        U8UATracker t = w.getUaTracker();
        U8UATracker.RoleAction role = new U8UATracker.RoleAction();
        role.success = true;
        role.serverID = "s1";
        role.roleID = "r1";
        role.roleLevel = "3";
        t.init();
        sent("init");
        t.createRole(role);
        sent("createRole {isSuccess=true, serverID=s1, serverName=null, roleID=r1, roleName=null, roleLevel=3}");
        t.enterGame(role);
        sent("enterGame {isSuccess=true, serverID=s1");
        t.levelUp(role);
        sent("levelUp {isSuccess=true, serverID=s1");
        // success is never set here, so the logged false is what an unset flag gives.
        U8UATracker.LoginAction login = new U8UATracker.LoginAction();
        login.method = "guest";
        t.login(login);
        sent("login {isSuccess=false, method=guest}");
        U8UATracker.RegisterAction reg = new U8UATracker.RegisterAction();
        reg.success = true;
        reg.userID = "u1";
        t.registerUser(reg);
        sent("register {isSuccess=true, method=null, userID=u1}");
        U8UATracker.BuyAction buy = new U8UATracker.BuyAction();
        buy.roleID = "r1";
        buy.productID = "p1";
        buy.price = "6";
        t.buy(buy);
        sent("purchase {isSuccess=false, serverID=null, serverName=null, roleID=r1, roleName=null, roleLevel=null, "
                + "productType=null, productID=p1, productName=null, productCount=null, payType=null, currency=null, price=6, orderID=null}");
        U8UATracker.GameCurrencyBuyAction gc = new U8UATracker.GameCurrencyBuyAction();
        gc.isVCurrency = true;
        gc.amount = "5";
        t.buyWithGameCurrency(gc);
        sent("purchase {isSuccess=false, serverID=null, serverName=null, roleID=null, roleName=null, roleLevel=null, "
                + "buyType=null, targetID=null, targetName=null, targetCount=null, isVCurrency=true, currencyName=null, currency=null, amount=5}");
        U8UATracker.TaskAction task = new U8UATracker.TaskAction();
        task.taskID = "k1";
        t.taskComplete(task);
        sent("task {isSuccess=false, serverID=null, serverName=null, roleID=null, roleName=null, roleLevel=null, "
                + "taskType=null, taskID=k1, taskName=null, taskLevel=null, taskDesc=null, taskState=null}");
        // Putting the same key twice keeps only the last value.
        U8UATracker.CustomAction custom = new U8UATracker.CustomAction();
        custom.name = "evt";
        custom.put("a", "1");
        custom.put("a", "2");
        t.custom(custom);
        sent("customEvent evt {a=2}");
    }

    /**
     * Only the start of the newest U8Action line is compared, and it also serves as the failure
     * message, so a mismatch prints what was logged.
     */
    private static void sent(String start) {
        List<String> l = logs("U8Action");
        assertTrue(l.get(l.size() - 1), l.get(l.size() - 1).startsWith(start));
    }

    @Test
    public void protocolAgreeReachesListenerAndLinksOpenTheirUrls() {
        w.showProtocol();
        idle();
        AlertDialog ad = ShadowAlertDialog.getLatestAlertDialog();
        TextView desc = ad.findViewById(id("u8_protocol_desc"));
        Spanned text = (Spanned) desc.getText();
        String[][] links = {{"25", "31", "用户协议", "http://127.0.0.1/u8/user_protocol.html"},
                {"34", "40", "隐私政策", "http://127.0.0.1/u8/privacy_protocol.html"}};
        for (String[] link : links) {
            int from = Integer.parseInt(link[0]), to = Integer.parseInt(link[1]);
            assertEquals("《" + link[2] + "》", text.subSequence(from, to).toString());
            text.getSpans(from, to, ClickableSpan.class)[0].onClick(desc);
            Dialog web = ShadowDialog.getLatestDialog();
            assertEquals(link[2], ((TextView) web.findViewById(id("u8_protocol_detail_title"))).getText().toString());
            // The page view is the first child of the wrapper layout, and its client has the type
            // that WebViewHelper.getWebView installs.
            WebView view = (WebView) ((ViewGroup) web.findViewById(id("u8_webview_wrapper"))).getChildAt(0);
            assertEquals(link[3], shadowOf(view).getLastLoadedUrl());
            assertTrue(shadowOf(view).getWebViewClient() instanceof SimpleWVClient);
            web.findViewById(id("u8_protocol_detail_back")).performClick();
            assertFalse(web.isShowing());
        }
        assertFalse(logs("U8SDK").contains("protocol agreed"));
        ad.findViewById(id("u8_protocol_ok")).performClick();
        assertFalse(ad.isShowing());
        assertTrue(logs("U8SDK").contains("protocol agreed"));
    }

    @Test
    public void permissionDetailShowsDescAndOkDismisses() {
        U8PermissionDetailDialog.showDialog(act, "需要存储权限");
        AlertDialog ad = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("需要存储权限", ((TextView) ad.findViewById(id("u8_permission_desc"))).getText().toString());
        ad.findViewById(id("u8_permission_ok")).performClick();
        assertFalse(ad.isShowing());
    }

    @Test
    public void initNeedsSetupReachesSdkOnceAndRetriesAfterFailure() throws Exception {
        assertThrows(Exception.class, () -> new U8UnityWrapper(act).init());
        w.init();
        w.init();
        idle();
        w.init();
        idle();
        assertEquals(List.of("init 1"), rec.got);
        // A failure is delivered straight through the SDK listener after the first success.
        sdk().onInitResult(0, "failed");
        assertEquals(0, w.getInitializerStatus());
        initDone();
        assertEquals(List.of("init 1", "init 0", "init 1"), rec.got);
        assertEquals(2, w.getInitializerStatus());
    }

    @Test
    public void payCodesAndTips() throws Exception {
        initDone();
        PayParams params = new PayParams();
        w.pay(params);
        idle();
        // Codes and expected tips match by index. Only 10 counts as success, 99 has no tip, and
        // every result carries the PayParams of the pending pay.
        int[] codes = {10, 33, 34, 11, 99};
        String[] tips = {"支付成功", "支付取消", "支付失败,未知错误", "支付失败", null};
        for (int i = 0; i < codes.length; i++) {
            sdk().onPayResult(codes[i], "m");
            U8UnityPayResult r = (U8UnityPayResult) rec.last();
            assertEquals(codes[i], r.code);
            assertEquals(tips[i], r.tip);
            assertEquals(codes[i] == 10, r.success);
            assertSame(params, r.data);
        }
    }

    @Test
    public void accountCodesAndForwardedCallbacks() throws Exception {
        initDone();
        sdk().onSwitchAccount(null);
        account(5, false, true, "切换帐号失败，请重试");
        sdk().onSwitchAccount(new UToken("u2"));
        account(4, true, true, "");
        assertTrue(w.login());
        idle();
        sdk().onLoginResult(6, null);
        account(6, false, false, "登录失败");
        ctl.pause().resume();
        assertEquals(List.of("resume 3"), rec.resumes());

        // The realname info arrives as the same object, and result, single pay and destroy arrive
        // in call order.
        URealNameInfo info = new URealNameInfo(true, 20);
        sdk().onRealnameResult(info);
        assertSame(info, rec.last());
        sdk().onResult(7, "r");
        sdk().onSinglePayResult(10, new U8Order());
        sdk().onDestroy();
        assertEquals(List.of("result 7", "single 10", "destroy"), rec.got.subList(rec.got.size() - 3, rec.got.size()));
    }

    /**
     * Checks the newest recorded entry, which must be an account result.
     */
    private void account(int code, boolean success, boolean switched, String tip) {
        U8UnityAccountOperationResult r = (U8UnityAccountOperationResult) rec.last();
        assertEquals(code, r.code);
        assertEquals(success, r.success);
        assertEquals(switched, r.switchAccount);
        assertEquals(tip, r.tip);
    }
}

/*
 * Runs the account screens reached from the my tab. It covers login with wrong and right passwords
 * and the remembered account, and login and register refused by version fields. It covers register
 * and password reset with verification codes read back from the stub server, the profile screen's
 * display, edits and logout, and the card-key screen. Most helpers come from MyTabTest; those here
 * open login from the tab, fill and submit it, read the remember checkbox and press dialog
 * buttons. Tests pause the MainActivity controller before a child screen finishes and resume it
 * afterwards, then wait for the tab to show the new state.
 */
package com.pritatec.myapplication.account;

import static com.pritatec.myapplication.account.MyTabTest.launchMyTab;
import static com.pritatec.myapplication.account.MyTabTest.logIn;
import static com.pritatec.myapplication.account.MyTabTest.myTab;
import static com.pritatec.myapplication.account.MyTabTest.open;
import static com.pritatec.myapplication.account.MyTabTest.pref;
import static com.pritatec.myapplication.account.MyTabTest.started;
import static com.pritatec.myapplication.account.MyTabTest.text;
import static com.pritatec.myapplication.account.MyTabTest.type;
import static com.pritatec.myapplication.account.MyTabTest.waitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.pritatec.myapplication.AppTest;
import com.pritatec.myapplication.MainActivity;
import com.pritatec.myapplication.R;
import com.pritatec.myapplication.public_function.PrefsStorage;
import com.pritatec.myapplication.ui.UserProfile.UserProfileActivity;
import com.pritatec.myapplication.ui.kami.kami;
import com.pritatec.myapplication.ui.login.login;
import com.pritatec.myapplication.ui.register.register;
import com.pritatec.myapplication.ui.window_reset.ResetActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

/** Login, register, password reset, the profile screen and the card key. */
public class AccountTest extends AppTest {

    private static login loginFromMyTab(ActivityController<MainActivity> c) {
        // When logged out this view reads 点击登录 and opens login; open returns the started screen as
        // a login instance.
        myTab(c.get()).findViewById(R.id.textView20).performClick();
        return open(c.get(), login.class);
    }

    /**
     * Does not wait; callers wait for a toast or for the screen to finish.
     */
    private static void submitLogin(login screen, String account, String password) {
        type(screen, R.id.editTextAccount, account);
        type(screen, R.id.editTextPassword, password);
        screen.findViewById(R.id.buttonLogin).performClick();
    }

    private static boolean checked(Activity a) {
        return ((CheckBox) a.findViewById(R.id.checkBoxRemember)).isChecked();
    }

    /**
     * which is a DialogInterface.BUTTON_* constant; the idle runs what the click posted.
     */
    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loginStoresTokenReloadsMyTabAndRemembersAccount() {
        ActivityController<MainActivity> c = launchMyTab();
        login screen = loginFromMyTab(c);
        // A wrong password leaves the screen open and shows the server's error in a toast.
        submitLogin(screen, "test1", "wrong");
        waitToast("账号或密码错误: 账号或密码错误");
        assertFalse(screen.isFinishing());

        ((CheckBox) screen.findViewById(R.id.checkBoxRemember)).setChecked(true);
        // Pausing MainActivity before login finishes matches a real return to it, and the resume
        // below is when the tab is expected to show the user's name.
        c.pause();
        submitLogin(screen, "test1", "123456");
        waitUntil(screen::isFinishing);
        assertEquals("登录成功: 登录成功", ShadowToast.getTextOfLatestToast());
        // The stored token must be 32 characters long.
        assertEquals(32, pref("token").length());
        c.resume();
        waitUntil(() -> "测试用户".equals(text(myTab(c.get()), R.id.textView20)));

        // A fresh login screen comes prefilled with the remembered account and password and the
        // box checked; logging in with the box unchecked leaves the next screen empty and
        // unchecked.
        login next = Robolectric.buildActivity(login.class).setup().get();
        assertEquals("test1", text(next.getWindow().getDecorView(), R.id.editTextAccount));
        assertEquals("123456", text(next.getWindow().getDecorView(), R.id.editTextPassword));
        assertTrue(checked(next));
        ((CheckBox) next.findViewById(R.id.checkBoxRemember)).setChecked(false);
        next.findViewById(R.id.buttonLogin).performClick();
        waitUntil(next::isFinishing);
        login third = Robolectric.buildActivity(login.class).setup().get();
        assertEquals("", text(third.getWindow().getDecorView(), R.id.editTextAccount));
        assertFalse(checked(third));
    }

    @Test
    public void loginAndRegisterRefusedWhileVersionForbids() {
        // With both fields off on version 1.0, each refusal toast is already there right after the
        // click, with no wait.
        server.setVersionField("1.0", "can_login", "0");
        server.setVersionField("1.0", "can_register", "0");
        ActivityController<MainActivity> c = launchMyTab();
        login screen = loginFromMyTab(c);
        submitLogin(screen, "test1", "123456");
        assertEquals("此版本登录功能不可用", ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.textViewRegister).performClick();
        register reg = open(screen, register.class);
        type(reg, R.id.editTextAccount, "new@example.com");
        // Clearing the toasts makes each assertion see only the toast from the click that follows.
        ShadowToast.reset();
        reg.findViewById(R.id.sendcode).performClick();
        assertEquals("此版本注册功能不可用", ShadowToast.getTextOfLatestToast());
        type(reg, R.id.editTextPassword, "123456");
        type(reg, R.id.editTextConfirmPassword, "abc123");
        ShadowToast.reset();
        reg.findViewById(R.id.buttonRegister).performClick();
        assertEquals("此版本注册功能不可用", ShadowToast.getTextOfLatestToast());
        waitUntil(() -> true);
        assertFalse(screen.isFinishing() || reg.isFinishing());
        assertEquals("", pref("token"));
        // No register code was stored for the address, so the send was refused before reaching the
        // server.
        assertNull(server.verificationCode("new@example.com", "register"));
    }

    @Test
    public void registerFromLoginWithCodeSentToAccount() {
        ActivityController<MainActivity> c = launchMyTab();
        login screen = loginFromMyTab(c);
        screen.findViewById(R.id.textViewRegister).performClick();
        register reg = open(screen, register.class);
        type(reg, R.id.editTextAccount, "new@example.com");
        reg.findViewById(R.id.sendcode).performClick();
        waitToast("验证码已发送");
        // On this screen editTextPassword takes the emailed code and editTextConfirmPassword the
        // new password, as the later login with abc123 shows.
        type(reg, R.id.editTextPassword, server.verificationCode("new@example.com", "register"));
        type(reg, R.id.editTextConfirmPassword, "abc123");
        reg.findViewById(R.id.buttonRegister).performClick();
        waitUntil(reg::isFinishing);
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());

        // Back on the still-open login screen, the new account logs in.
        submitLogin(screen, "new@example.com", "abc123");
        waitUntil(screen::isFinishing);
    }

    @Test
    public void resetPasswordFromLoginRefusesWrongCode() {
        ActivityController<MainActivity> c = launchMyTab();
        login screen = loginFromMyTab(c);
        screen.findViewById(R.id.textViewForgotPassword).performClick();
        ResetActivity reset = open(screen, ResetActivity.class);
        type(reset, R.id.editTextAccount, "test1");
        reset.findViewById(R.id.sendcode).performClick();
        waitToast("验证码已发送");
        // "x" is a wrong code in the code field; the new password goes in the confirm field, as on
        // register.
        type(reset, R.id.editTextPassword, "x");
        type(reset, R.id.editTextConfirmPassword, "newpass");
        reset.findViewById(R.id.buttonRegister).performClick();
        waitToast("验证码错误");
        // With the real code the reset succeeds, and login then works with newpass.
        type(reset, R.id.editTextPassword, server.verificationCode("test1", "resetpassword"));
        reset.findViewById(R.id.buttonRegister).performClick();
        waitToast("密码重置成功");

        submitLogin(screen, "test1", "newpass");
        waitUntil(screen::isFinishing);
    }

    @Test
    public void profileShowsEveryFieldAndLogsOut() {
        ActivityController<MainActivity> c = launchMyTab();
        logIn(c, "test1", "123456");
        View tab = myTab(c.get());
        tab.findViewById(R.id.textView20).performClick();
        UserProfileActivity profile = open(c.get(), UserProfileActivity.class);
        List<String> shown = texts(profile.getWindow().getDecorView());
        for (String field : new String[] {"用户名：test1", "昵称：测试用户", "签名：这个人很懒", "邮箱：test1@example.com",
                "手机：13800000001", "角色：user", "会员到期：未开通", "积分：0", "开发者：否"}) {
            assertTrue(field + " in " + shown, shown.contains(field));
        }
        MyTabTest.waitForImage(profile.findViewById(R.id.imageViewAvatar), 0);

        // A token the server refuses makes the nickname edit fail with 请先登录 and open the login
        // screen.
        new PrefsStorage(app).putString("token", "expired");
        profile.findViewById(R.id.textViewEditNickname).performClick();
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        waitToast("请先登录");
        started(profile, login.class.getName());

        // Logout finishes the profile at once; after resume the tab shows 点击登录, hides cardView2
        // and imageView15, and textView21 opens login.
        c.pause();
        profile.findViewById(R.id.buttonLogout).performClick();
        assertTrue(profile.isFinishing());
        c.resume();
        waitUntil(() -> "点击登录".equals(text(tab, R.id.textView20)));
        assertEquals(View.GONE, tab.findViewById(R.id.cardView2).getVisibility());
        assertEquals(View.GONE, tab.findViewById(R.id.imageView15).getVisibility());
        tab.findViewById(R.id.textView21).performClick();
        started(c.get(), login.class.getName());
    }

    @Test
    public void profileEditsNicknameSignatureContactsPasswordAndAvatar() throws Exception {
        ActivityController<MainActivity> c = launchMyTab();
        logIn(c, "test1", "123456");
        myTab(c.get()).findViewById(R.id.imageView5).performClick();
        UserProfileActivity profile = open(c.get(), UserProfileActivity.class);

        // Each row holds the field, its new value and the line the profile should then show.
        String[][] edits = {{"nickname", "新昵称", "昵称：新昵称"}, {"signature", "新签名", "签名：新签名"}};
        for (String[] edit : edits) {
            profile.findViewById(edit[0].equals("nickname") ? R.id.textViewEditNickname : R.id.textViewEditSignature).performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.editTextInput)).setText(edit[1]);
            press(dialog, DialogInterface.BUTTON_POSITIVE);
            waitUntil(() -> texts(profile.getWindow().getDecorView()).contains(edit[2]));
        }

        // Columns: edit button, old-code field, new-value field, new-code field; email first, then
        // phone.
        int[][] contactIds = {
                {R.id.textViewEditEmail, R.id.editTextOldEmailCode, R.id.editTextNewEmail, R.id.editTextNewEmailCode},
                {R.id.textViewEditPhone, R.id.editTextOldPhoneCode, R.id.editTextNewPhone, R.id.editTextNewPhoneCode}};
        String[][] contacts = {{"test1@example.com", "t1@example.org", "邮箱："}, {"13800000001", "13900000009", "手机："}};
        for (int i = 0; i < 2; i++) {
            int[] ids = contactIds[i];
            String[] values = contacts[i];
            profile.findViewById(ids[0]).performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            dialog.findViewById(R.id.textViewGetOldCode).performClick();
            ((EditText) dialog.findViewById(ids[2])).setText(values[1]);
            dialog.findViewById(R.id.textViewGetNewCode).performClick();
            // The codes arrive through request threads, so both the old and the new contact's
            // change_contact codes are awaited before being read.
            waitUntil(() -> server.verificationCode(values[0], "change_contact") != null && server.verificationCode(values[1], "change_contact") != null);
            ((EditText) dialog.findViewById(ids[1])).setText(server.verificationCode(values[0], "change_contact"));
            ((EditText) dialog.findViewById(ids[3])).setText(server.verificationCode(values[1], "change_contact"));
            dialog.findViewById(R.id.buttonSubmit).performClick();
            waitUntil(() -> !dialog.isShowing());
            assertTrue(texts(profile.getWindow().getDecorView()).contains(values[2] + values[1]));
        }

        profile.findViewById(R.id.buttonChangePassword).performClick();
        AlertDialog password = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) password.findViewById(R.id.editTextCurrentPassword)).setText("bad");
        ((EditText) password.findViewById(R.id.editTextNewPassword)).setText("654321x");
        // A wrong current password gives 当前密码错误; the dialog is opened and fetched again for the
        // second try.
        press(password, DialogInterface.BUTTON_POSITIVE);
        waitToast("当前密码错误");
        profile.findViewById(R.id.buttonChangePassword).performClick();
        password = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) password.findViewById(R.id.editTextCurrentPassword)).setText("123456");
        ((EditText) password.findViewById(R.id.editTextNewPassword)).setText("654321x");
        press(password, DialogInterface.BUTTON_POSITIVE);
        waitToast("密码修改成功");

        // A 24×24 PNG in the cache folder serves as the picked image; the tab later waits for an
        // avatar of size 24.
        File picked = new File(app.getCacheDir(), "picked.png");
        ImageIO.write(new BufferedImage(24, 24, BufferedImage.TYPE_INT_RGB), "png", picked);
        profile.findViewById(R.id.textViewChangeAvatar).performClick();
        Intent pick = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Delivers the file as the result of the ACTION_PICK start.
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        waitToast("头像修改成功");

        c.pause();
        profile.finish();
        c.resume();
        MyTabTest.waitForImage((ImageView) myTab(c.get()).findViewById(R.id.imageView5), 24);
        assertEquals("新昵称", text(myTab(c.get()), R.id.textView20));
        // Logging in with the new email and new password shows both changes reached the server.
        login again = Robolectric.buildActivity(login.class).setup().get();
        submitLogin(again, "t1@example.org", "654321x");
        waitUntil(again::isFinishing);
    }

    @Test
    public void cardKeyRefusesShortKeyOnTheSpotAndServerRefusesAnyKey() {
        ActivityController<MainActivity> c = launchMyTab();
        logIn(c, "test1", "123456");
        myTab(c.get()).findViewById(R.id.button2).performClick();
        kami screen = open(c.get(), kami.class);
        type(screen, R.id.application_info, "0123456789abcdef");
        screen.findViewById(R.id.submit_button).performClick();
        // Sixteen characters are refused at once, with no wait for a server answer.
        assertEquals("请输入有效的32位卡密", ShadowToast.getTextOfLatestToast());
        // Thirty-two characters with spaces around them pass the screen's check, and the server
        // then refuses the key as 卡密无效.
        type(screen, R.id.application_info, " 0123456789abcdef0123456789abcdef ");
        screen.findViewById(R.id.submit_button).performClick();
        waitToast("卡密充值失败: 卡密无效");
    }
}

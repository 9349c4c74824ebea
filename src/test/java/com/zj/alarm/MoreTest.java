/*
 * Tests the More screen's sign-out and update check. Sign-out succeeds when the app holds the
 * auth_key stored during an update check, and afterwards MainActivity asks for a number again on
 * resume. The update check sends the push token to the server. For a newer release it offers a
 * download that ends in an install intent, or in no install when the package is too small or
 * cannot be written.
 */
package com.zj.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MoreTest extends StandIns {

    private static More openMore(String user) {
        return open(More.class, new Intent().putExtra("user_id", user));
    }

    private static void checkForUpdate(More more) throws Exception {
        click(more, R.id.ll_more_swupdate);
        assertEquals("正在获取最新版本信息....", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Marks external storage as mounted before the download starts, then waits for the upgrade
     * dialog whose title names the version.
     */
    private static void waitForUpgradeDialog(String version) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ("请升级APP至版本" + version).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
    }

    /** MainActivity starts as the user opens the app: the push service's register result comes with it. */
    private static ActivityController<MainActivity> start() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Waits until push registration has set the bound flag and stored a token, because the
        // update check reports that token.
        waitUntil(() -> Utils.is_xg_binded && Utils.queryData(app(), "xg_token").length() > 0);
        return main;
    }

    private static More openMore(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.action_more);
        return follow(main, More.class);
    }

    /**
     * Signing out needs a confirmation. The More screen then finishes, the stored user is empty,
     * and resuming MainActivity shows the number dialog again.
     */
    private static void signOut(ActivityController<MainActivity> main, More more) throws Exception {
        click(more, R.id.ll_more_uer);
        answerDialog(null, AlertDialog.BUTTON_POSITIVE);
        waitUntil(more::isFinishing);
        assertEquals("", Utils.queryData(app(), "user_id"));
        main.pause().resume();
        assertEquals("请输入手机号码", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void signingOutWithTheServersKeyReturnsToTheSignInAgainAndAgain() throws Exception {
        String user = signIn();
        ActivityController<MainActivity> main = start();
        More more = openMore(main.get());
        assertEquals(user, text(more, R.id.txt_user));
        checkForUpdate(more);
        // The update check is what leaves an auth_key stored, and sign-out is tried only once the
        // key is there.
        waitUntil(() -> Utils.queryData(app(), "auth_key").length() > 0);
        signOut(main, more);

        // Signing in again with the same number and signing out once more checks that the cycle
        // repeats.
        answerDialog(user, AlertDialog.BUTTON_POSITIVE);
        signOut(main, openMore(main.get()));
    }

    @Test
    public void signingOutWithoutTheServersKeyIsRefused() throws Exception {
        String user = signIn();
        // The server gets a token from elsewhere, and the app never ran an update check, so it
        // holds no key. Sign-out fails with a toast and the user stays signed in.
        assertTrue(call("regupdate.php?user_id=" + user + "&xg_a_token=other-phone").startsWith("zjok"));
        More more = openMore(user);
        click(more, R.id.ll_more_uer);
        answerDialog(null, AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> "删除失败，请重新尝试一次".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(user, Utils.queryData(app(), "user_id"));
        assertFalse(more.isFinishing());
    }

    @Test
    public void updateCheckSyncsThePushTokenThenDownloadsANewRelease() throws Exception {
        String user = signIn();
        // Release 1.0 counts as current, so a toast says so. The check still sends the push token,
        // as the env info shows.
        server.releaseVersion = "1.0";
        More more = openMore(start().get());
        checkForUpdate(more);
        waitUntil(() -> "恭喜您，当前已经是最新版本！".equals(ShadowToast.getTextOfLatestToast()));
        waitUntil(() -> Utils.queryData(app(), "auth_key").length() > 0);
        String token = Utils.queryData(app(), "xg_token");
        assertTrue(call("getenvinfo.php?user_id=" + user).contains("\"xg_a_token\":\"" + token + "\""));

        server.releaseVersion = "2.0";
        checkForUpdate(more);
        // Release 2.0 brings up the upgrade dialog. Accepting it downloads the package and starts
        // a view intent with the APK type.
        waitForUpgradeDialog("2.0");
        answerDialog(null, AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> shadowOf(more).peekNextStartedActivity() != null);
        Intent install = shadowOf(more).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The saved file has the default release size of 300000 bytes.
        assertEquals(300000, new File(Environment.getExternalStorageDirectory(), "Test.apk").length());
    }

    @Test
    public void aPackageTooSmallIsNotInstalled() throws Exception {
        server.releaseVersion = "2.0";
        // A 1000-byte package is downloaded behind a progress dialog that closes without any
        // install. The finally block puts back the default size for the other tests.
        server.releaseSize = 1000;
        try {
            More more = openMore(signIn());
            checkForUpdate(more);
            waitForUpgradeDialog("2.0");
            answerDialog(null, AlertDialog.BUTTON_POSITIVE);
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
            assertNull(shadowOf(more).getNextStartedActivity());
        } finally {
            server.releaseSize = 300000;
        }
    }

    @Test
    public void aDownloadThatCannotBeWrittenClosesTheProgressAndSaysSo() throws Exception {
        server.releaseVersion = "2.0";
        File apk = new File(Environment.getExternalStorageDirectory(), "Test.apk");
        // A directory at the package path keeps the download from being written there. The
        // expected result is the failure toast with the progress dialog closed. The directory is
        // deleted afterwards.
        assertTrue(apk.mkdirs());
        try {
            More more = openMore(signIn());
            checkForUpdate(more);
            waitForUpgradeDialog("2.0");
            answerDialog(null, AlertDialog.BUTTON_POSITIVE);
            waitUntil(() -> "下载失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertNull(shadowOf(more).getNextStartedActivity());
        } finally {
            apk.delete();
        }
    }
}

/*
 * Checks two groups of shared screen behaviour on the login activity. jumpOtherApp is checked in
 * each of its three forms against a package manager that knows only the components a test
 * registers, and getInputData is checked for its refusal rules and trimmed result. One test closes
 * a screen while its progress dialog is up. Each jumpOtherApp call is made once before
 * registration, expecting false, then once after, expecting true and a started intent.
 */
package com.fentator.ucenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.EditText;

import com.fentator.ucenter.ui.UCenterLoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** Opening other apps' screens (jumpOtherApp) and the input rules that every screen rests on (getInputData). */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
    /**
     * A fresh login screen per test, used only as a host for the base-activity methods.
     */
    private UCenterLoginActivity activity;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        activity = Robolectric.buildActivity(UCenterLoginActivity.class).setup().get();
        // With activity checks on, Robolectric refuses to start an intent that no registered
        // component resolves, which is what makes jumpOtherApp return false before the component
        // is added.
        shadowOf(activity.getApplication()).checkActivities(true);
    }

    @Test
    public void jumpOtherAppOpensAnInstalledScreenInEachForm() {
        ShadowActivity shadow = shadowOf(activity);
        Bundle extras = new Bundle();
        extras.putString("from", "ucenter");

        ComponentName other = new ComponentName("com.other.app", "com.other.app.Main");
        // The package and class form needs only the component itself to be registered.
        assertFalse(activity.jumpOtherApp("com.other.app", "com.other.app.Main", extras));
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(other);
        assertTrue(activity.jumpOtherApp("com.other.app", "com.other.app.Main", extras));
        Intent started = shadow.getNextStartedActivity();
        assertEquals(other, started.getComponent());
        assertEquals("ucenter", started.getStringExtra("from"));

        String action = "com.fentator.netdisk.EtonNetdisk";
        // The action form resolves by intent filter, so the component and a DEFAULT-category
        // filter for the action must both be registered.
        assertFalse(activity.jumpOtherApp(action, extras));
        ComponentName netdisk = new ComponentName("com.fentator.netdisk", "com.fentator.netdisk.Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(netdisk);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(netdisk, filter(action, Intent.CATEGORY_DEFAULT));
        assertTrue(activity.jumpOtherApp(action, extras));
        started = shadow.getNextStartedActivity();
        assertEquals(action, started.getAction());
        // The action form adds tab_index 2 to the intent beside the caller's extras.
        assertEquals(2, started.getIntExtra("tab_index", 0));

        // The flattened form "package/.Class" expands the leading dot against the package, giving
        // the component
        // com.android.fileexplorer/com.android.fileexplorer.activity.FileExplorerTabActivity.
        String explorer = "com.android.fileexplorer/.activity.FileExplorerTabActivity";
        ComponentName explorerName = ComponentName.unflattenFromString(explorer);
        assertFalse(activity.jumpOtherApp(explorer, false, extras));
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(explorerName);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(explorerName,
                filter(Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER));
        assertTrue(activity.jumpOtherApp(explorer, false, extras));
        started = shadow.getNextStartedActivity();
        assertEquals(explorerName, started.getComponent());
        // This form starts a launcher intent: MAIN with CATEGORY_LAUNCHER, the typeService
        // "netdisk" extra and FLAG_ACTIVITY_NEW_TASK.
        assertTrue(started.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals("netdisk", started.getStringExtra("typeService"));
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // An empty package, a null action and an empty component string are each refused with
        // false.
        assertFalse(activity.jumpOtherApp("", "com.other.app.Main", extras));
        assertFalse(activity.jumpOtherApp(null, extras));
        assertFalse(activity.jumpOtherApp("", true, extras));
    }

    @Test
    public void getInputDataRefusesEmptyPlusLongAndMismatchedInput() {
        EditText edit = new EditText(activity);
        // Accepts eleven digits starting 13x, 15x other than 154, or 18x; "13812345678" passes and
        // "15412345678" fails on its third digit.
        String phone = "^((13[0-9])|(15[^4,\\D])|(18[0-9]))\\d{8}$";

        edit.setText("   ");
        // Whitespace alone counts as empty, so the null message is set as the field's error and
        // null is returned; -1 stands for no wrong-format message when no pattern is checked.
        assertNull(activity.getInputData(edit, false, null, R.string.prompt_null_phone, -1));
        assertEquals(activity.getString(R.string.prompt_null_phone), edit.getError().toString());

        edit.setText("a+b");
        assertNull(activity.getInputData(edit, false, null, R.string.prompt_null_phone, -1));
        // A '+' anywhere in the input is refused with its own error.
        assertEquals(activity.getString(R.string.plus_char), edit.getError().toString());

        // Seventeen characters are refused and sixteen are accepted, so the limit is sixteen
        // characters whatever the script.
        edit.setText("一二三四五六七八九十一二三四五六七");
        assertNull(activity.getInputData(edit, false, null, R.string.prompt_null_phone, -1));
        assertEquals(activity.getString(R.string.max_length), edit.getError().toString());
        edit.setText("一二三四五六七八九十一二三四五六");
        assertEquals("一二三四五六七八九十一二三四五六", activity.getInputData(edit, false, null, R.string.prompt_null_phone, -1));

        edit.setText("15412345678");
        assertNull(activity.getInputData(edit, true, phone, R.string.prompt_null_phone, R.string.prompt_wrong_phone));
        assertEquals(activity.getString(R.string.prompt_wrong_phone), edit.getError().toString());

        edit.setText(" 13812345678 ");
        // Surrounding spaces are trimmed before the pattern check, and the trimmed text is what
        // comes back.
        assertEquals("13812345678", activity.getInputData(edit, true, phone, R.string.prompt_null_phone, R.string.prompt_wrong_phone));
    }

    @Test
    public void aScreenClosedDuringARequestDropsItsDialogAndTimeout() {
        // A second screen, separate from the one in setUp, so that destroying it does not affect
        // the other tests' activity.
        ActivityController<UCenterLoginActivity> screen = Robolectric.buildActivity(UCenterLoginActivity.class).setup();
        screen.get().showProgressDialog(R.string.logining);
        Dialog dialog = ShadowDialog.getLatestDialog();
        screen.pause().stop().destroy();
        assertFalse(dialog.isShowing());
        // Idling 31 seconds runs any delayed task posted for the request; a destroyed screen must
        // not raise the timeout toast.
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        assertNotEquals(activity.getString(R.string.timeout_prompt), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Builds a filter with one action and one category, as registered for the resolvable
     * components above.
     */
    private static IntentFilter filter(String action, String category) {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(category);
        return filter;
    }
}

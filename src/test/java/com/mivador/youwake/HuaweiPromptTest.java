/*
 * Checks the prompt that the list shows on start for one device maker. The prompt appears when
 * that maker's system manager activity is installed as a launcher entry, and its positive button
 * starts that activity. A second start shows no prompt. A different manufacturer gets no prompt at
 * all.
 */
package com.mivador.youwake;

import static com.mivador.youwake.TestSupport.idle;
import static com.mivador.youwake.TestSupport.start;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class HuaweiPromptTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private listAlarms startList() {
        return start(listAlarms.class, new Intent(app, listAlarms.class));
    }

    @Test
    public void huaweiPromptOpensTheSystemManagerOnlyOnce() {
        ShadowBuild.setManufacturer("HUAWEI");
        ComponentName manager = new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.MainActivity");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        // The manager is registered with the main action and the launcher category, so a lookup by
        // that filter can find it.
        packages.addActivityIfNotPresent(manager);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(manager, launcher);

        listAlarms list = startList();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the posted work ensures that the click's effects have happened before the
        // started activity is read.
        idle();
        assertEquals(manager, shadowOf(list).getNextStartedActivity().getComponent());

        // Clearing the recorded dialogs makes the null check below refer only to the second start.
        ShadowAlertDialog.reset();
        startList();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void otherMakersGetNoPrompt() {
        ShadowBuild.setManufacturer("Google");
        startList();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}

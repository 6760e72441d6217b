/*
 * Shows a dialog on devices whose manufacturer string matches a fixed name, asking the user to
 * open the vendor's system manager so that the app may keep running in the background.
 * checkProtectedApp picks one of two private variants by Android version. Both variants read and
 * write the same "protected" flag in the "ProtectedApps" preferences. Once the settings button has
 * been tapped, neither variant shows the dialog again.
 */
package com.mivador.youwake;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

public class checkAuthoBackground {

    private Context m_context;

    public checkAuthoBackground(Context context){
        this.m_context = context;
    }

    /**
     * Below API 24 (N), the settings screen is opened through an explicit component. From API 24
     * on, it is opened through the package's launch intent. The dialog text and the stored flag
     * are the same in both cases.
     */
    public void checkProtectedApp(){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            checkHuwaweiProtectedNougat();
        else
            checkHuwaweiProtectedHigherNougat();
    }
    private void checkHuwaweiProtectedNougat(){
        // This private preferences file is shared with the other variant. The flag defaults to
        // false, so a fresh install sees the dialog.
        SharedPreferences pref = m_context.getSharedPreferences("ProtectedApps", Context.MODE_PRIVATE);
        // The try covers only building and showing the dialog. The button handler runs later, on a
        // click, outside this try.
        try {
            if ("huawei".equalsIgnoreCase(android.os.Build.MANUFACTURER) && !pref.getBoolean("protected", false)) {
                new AlertDialog.Builder(m_context)
                        .setTitle(R.string.huawei_Dialheadline)
                        .setMessage(R.string.huawei_Dialtext)
                        .setPositiveButton(R.string.huawai_go_to_settings, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent();
                                intent.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));
                                m_context.startActivity(intent);
                                // The flag is stored only after the settings screen has been
                                // started, so closing the dialog any other way lets it appear
                                // again on the next call. commit writes synchronously.
                                pref.edit().putBoolean("protected", true).commit();
                            }
                        })
                        .create().show();
            }
        } catch (Exception e) {}
    }

    private void checkHuwaweiProtectedHigherNougat() {
        SharedPreferences pref = m_context.getSharedPreferences("ProtectedApps", Context.MODE_PRIVATE);
        try {
            if ("huawei".equalsIgnoreCase(android.os.Build.MANUFACTURER) && !pref.getBoolean("protected", false)) {
                new AlertDialog.Builder(m_context)
                        .setTitle(R.string.huawei_Dialheadline)
                        .setMessage(R.string.huawei_Dialtext)
                        .setPositiveButton(R.string.huawai_go_to_settings, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PackageManager manager = m_context.getPackageManager();
                                // This launches the package's main entry instead of a named
                                // screen.
                                Intent intent = manager.getLaunchIntentForPackage("com.huawei.systemmanager");
                                m_context.startActivity(intent);
                                pref.edit().putBoolean("protected", true).commit();
                            }
                        })
                        .create().show();
            }
        } catch (Exception e) {}
    }
}

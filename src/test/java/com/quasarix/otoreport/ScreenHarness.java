/*
 * Robolectric test helpers. login writes one member row and a regID preference, open builds
 * HapusAkunActivity through setup and blocks until the first dialog it shows closes, and waitFor
 * polls the main looper until a condition holds.
 */
package com.quasarix.otoreport;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.quasarix.otoreport.library.DatabaseHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

// Logs a member in as the app's login does, opens the screen and waits for its background work
class ScreenHarness {

    static void login(String idmem, String kunci) {
        SQLiteDatabase db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // Clearing first leaves only this row, which getUserDetails reads as the first.
        db.delete("user", null, null);
        ContentValues user = new ContentValues();
        user.put("id", 1);
        user.put("idmem", idmem);
        user.put("kunci", kunci);
        db.insert("user", null, user);
        // commit writes at once, before any screen is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("regID", "reg-" + idmem).commit();
    }

    static ActivityController<HapusAkunActivity> open() {
        // Counted before setup, so that this index points at the first dialog the new screen
        // shows.
        int shown = ShadowDialog.getShownDialogs().size();
        ActivityController<HapusAkunActivity> screen = Robolectric.buildActivity(HapusAkunActivity.class).setup();
        waitForLoading(shown);
        return screen;
    }

    // the loading dialog (the first one shown from here on) goes once the background task has handed on its answer
    static void waitForLoading(int shownBefore) {
        // Throws IndexOutOfBoundsException if the screen showed no new dialog.
        Dialog loading = ShadowDialog.getShownDialogs().get(shownBefore);
        waitFor(() -> !loading.isShowing());
    }

    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling runs the main-thread work the click posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier done) {
        // 400 tries with 25 ms sleeps give about 10 seconds, plus idle time, before the timeout.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                // Idles once more, so that work posted just as the condition became true also
                // runs.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError("timed out");
    }
}

package com.quasarix.otoreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import backend.BackendStub;

import com.otoreport.ekareload.R;
import com.quasarix.otoreport.library.DatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HapusAkunActivityTest {

    BackendStub backend;

    /**
     * Each test starts its own backend on the fixed port and stops it afterwards, so the next test
     * can bind that port.
     */
    @Before
    public void startBackend() throws Exception {
        backend = new BackendStub().start();
        // The key must match this member's kunci in the backend data; otherwise the screen opens
        // with the expired-session dialog.
        ScreenHarness.login("AG0001", "k3y-ag0001");
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * Fails when the latest alert dialog has already been dismissed.
     */
    static AlertDialog latestDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void opensWithTheMembersTermsAndStoresTheirBalance() throws Exception {
        // An apostrophe in the name has to survive being stored in the user table.
        backend.data.getJSONObject("members").getJSONObject("AG0001").put("nama", "Toko Jum'at");
        HapusAkunActivity screen = ScreenHarness.open().get();

        assertEquals("AG0001", ((TextView) screen.findViewById(R.id.infokodeagen)).getText().toString());
        TextView terms = screen.findViewById(R.id.keterangan);
        assertEquals(View.VISIBLE, terms.getVisibility());
        assertTrue(terms.getText().toString().startsWith("Syarat hapus akun"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnShowFormRequest).getVisibility());
        // The opening answer is written into the user table; 150000 is AG0001's balance in the
        // backend data.
        assertEquals("150000", DatabaseHelper.getInstance(screen).getUserDetails().get("saldo"));
        assertEquals("Toko Jum'at", DatabaseHelper.getInstance(screen).getUserDetails().get("nama"));
    }

    @Test
    public void outdatedAppOffersTheStorePage() throws Exception {
        // This is higher than the app's own version, so the backend answers with the update
        // dialog.
        backend.data.put("minversion", "10.23.0");
        HapusAkunActivity screen = ScreenHarness.open().get();

        AlertDialog dialog = latestDialog();
        assertEquals("Versi aplikasi", title(dialog));
        assertEquals("Perbarui", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        ScreenHarness.click(dialog, AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(screen).getNextStartedActivity();
        // The store page is opened for the app's package id.
        assertEquals("market://details?id=com.otoreport.ekareload", store.getDataString());
    }

    @Test
    public void refusedSessionLogsOutThroughMainActivity() {
        // This replaces the stored key, so the backend refuses the session.
        ScreenHarness.login("AG0001", "wrong-key");
        HapusAkunActivity screen = ScreenHarness.open().get();

        AlertDialog dialog = latestDialog();
        assertEquals("Sesi berakhir", title(dialog));
        ScreenHarness.click(dialog, AlertDialog.BUTTON_POSITIVE);
        Intent main = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // MainActivity deletes the user row when it gets this extra.
        assertTrue(main.getBooleanExtra("logout", false));
    }

    @Test
    public void noBackendSaysNoInternet() throws Exception {
        // With nothing listening on the port, the request fails and the screen gets a null answer.
        backend.stop();
        HapusAkunActivity screen = ScreenHarness.open().get();

        AlertDialog dialog = latestDialog();
        assertEquals(screen.getString(R.string.nointernet), message(dialog));
        ScreenHarness.click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Starts a fresh server so stopBackend has one to stop.
        backend = new BackendStub().start();
    }

    static HapusAkunActivity submit(String note) {
        HapusAkunActivity screen = ScreenHarness.open().get();
        screen.findViewById(R.id.btnShowFormRequest).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutform).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.layoutbutton).getVisibility());
        ((EditText) screen.findViewById(R.id.setketerangan)).setText(note);
        // Counted before the click, so the request's loading dialog can be found by index.
        int shown = ShadowDialog.getShownDialogs().size();
        screen.findViewById(R.id.btnSubmitForm).performClick();
        // An empty note shows no loading dialog, so waiting for one would fail with an index out
        // of bounds.
        if (!note.isEmpty()) {
            ScreenHarness.waitForLoading(shown);
        }
        return screen;
    }

    @Test
    public void deletionRequestIsRecordedAndLogsTheMemberOut() {
        HapusAkunActivity screen = submit("Pindah ke aplikasi lain");

        // The backend stores the note under the member id.
        assertEquals("Pindah ke aplikasi lain", backend.deletionRequests.get("AG0001"));
        AlertDialog dialog = latestDialog();
        assertEquals(screen.getString(R.string.berhasil), title(dialog));
        // The bold tags the backend puts around the id do not appear in the shown text.
        assertEquals("Permintaan hapus akun AG0001 diterima, diproses dalam 7 hari kerja", message(dialog));
        // Once the request has gone through, a pushed alert opens no dialog.
        assertIgnored(alert("Info", "Promo baru"));
        ScreenHarness.click(dialog, AlertDialog.BUTTON_POSITIVE);
        Intent main = shadowOf(screen).getNextStartedActivity();
        assertTrue(main.getBooleanExtra("logout", false));
        // Running MainActivity with the logout intent deletes the row.
        Robolectric.buildActivity(MainActivity.class, main).setup();
        assertTrue(DatabaseHelper.getInstance(screen).getUserDetails().isEmpty());
    }

    @Test
    public void pendingRequestIsRefusedWithTheBackendsReason() {
        // A request already on record makes the backend refuse the new one.
        backend.deletionRequests.put("AG0001", "Tidak dipakai lagi");
        HapusAkunActivity screen = submit("Pindah ke aplikasi lain");

        AlertDialog dialog = latestDialog();
        assertEquals(screen.getString(R.string.gagal), title(dialog));
        assertEquals("Permintaan hapus akun AG0001 sudah diajukan dan sedang diproses", message(dialog));
        // The earlier note is kept and the member stays logged in.
        assertEquals("Tidak dipakai lagi", backend.deletionRequests.get("AG0001"));
        assertEquals("AG0001", DatabaseHelper.getInstance(screen).getUserDetails().get("idmem"));
    }

    @Test
    public void emptyNoteSendsNothingAndCancelHidesTheForm() {
        HapusAkunActivity screen = submit("");

        // The empty note is caught on the screen with a toast.
        assertEquals(screen.getString(R.string.semuawajibdiisi), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowDialog.getShownDialogs().size()); // the opening's loading dialog only
        assertTrue(backend.deletionRequests.isEmpty());
        screen.findViewById(R.id.btnBatalForm).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.layoutform).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutbutton).getVisibility());
    }

    static Intent alert(String judul, String pesan) {
        // Alerts arrive as broadcasts with this action; the extras carry the title and the text.
        return new Intent("com.otoreport.ekareload.updsts").putExtra("act", "alert").putExtra("judul", judul).putExtra("pesan", pesan);
    }

    static void push(Intent alert) {
        RuntimeEnvironment.getApplication().sendBroadcast(alert);
        // Idling delivers the broadcast and runs what it posts before the caller counts dialogs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void assertIgnored(Intent alert) {
        int shown = ShadowDialog.getShownDialogs().size();
        push(alert);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void plainAlertShowsUnlessAlertsAreOff() {
        ActivityController<HapusAkunActivity> first = ScreenHarness.open();
        push(alert("Info", "Server normal kembali"));
        assertEquals("Server normal kembali", message(latestDialog()));
        // The first screen is paused, so the next screen opened is the one in front.
        first.pause();

        // With this preference off, plain alerts show no dialog.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("pesanalertaktif", false).commit();
        ScreenHarness.open();
        int shown = ShadowDialog.getShownDialogs().size();
        push(alert("Info", "Promo baru"));
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void transactionAlertPrintsTheReceipt() {
        HapusAkunActivity screen = ScreenHarness.open().get();
        // An alert with idtrx gets a print-receipt button, which passes the id on as kodedata.
        push(alert("Transaksi", "Isi pulsa 10000 SUKSES").putExtra("idtrx", "4711"));

        AlertDialog dialog = latestDialog();
        assertEquals(screen.getString(R.string.cetakstruk), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        ScreenHarness.click(dialog, AlertDialog.BUTTON_NEGATIVE);
        Intent struk = shadowOf(screen).getNextStartedActivity();
        assertEquals("4711", struk.getStringExtra("kodedata"));
        StrukTransaksi receipt = Robolectric.buildActivity(StrukTransaksi.class, struk).setup().get();
        TextView text = (TextView) ((ViewGroup) receipt.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(text.getText().toString().endsWith("4711"));
    }

    @Test
    public void imageAlertLinksToTheWebView() {
        HapusAkunActivity screen = ScreenHarness.open().get();
        // Both URLs point at the local backend, whose GET serves files from stubs/.
        push(alert("Promo", "Diskon akhir pekan").putExtra("gbc", "http://127.0.0.1:" + BackendStub.PORT + "/promo.png")
                .putExtra("lbc", "http://127.0.0.1:" + BackendStub.PORT + "/promo").putExtra("tb1", "Lihat").putExtra("tb2", "Tutup").putExtra("trgbc", "1"));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Promo", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertEquals("Diskon akhir pekan", ((TextView) dialog.findViewById(R.id.keterangan)).getText().toString());
        assertEquals("Tutup", ((Button) dialog.findViewById(R.id.btn_ok)).getText().toString());
        Button link = dialog.findViewById(R.id.btn_link);
        assertEquals("Lihat", link.getText().toString());
        // The link button opens WebViewActivity with the lbc value as its target.
        link.performClick();
        Intent web = shadowOf(screen).getNextStartedActivity();
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
        WebView view = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://127.0.0.1:" + BackendStub.PORT + "/promo", shadowOf(view).getLastLoadedUrl());
    }

    static AlertDialog lockAndType(String password) {
        AlertDialog lock = latestDialog();
        ((EditText) lock.findViewById(R.id.password)).setText(password);
        return lock;
    }

    static ActivityController<HapusAkunActivity> openLocked() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("gunakanapplock", true).putString("setpassword", "1234").commit();
        return ScreenHarness.open();
    }

    @Test
    public void appLockRetriesUntilTheRightPassword() {
        ActivityController<HapusAkunActivity> screen = openLocked();
        // On the lock dialog the negative button confirms the password and the positive one exits.
        ScreenHarness.click(lockAndType("0000"), AlertDialog.BUTTON_NEGATIVE);

        AlertDialog error = latestDialog();
        assertEquals(screen.get().getString(R.string.passwordsalah), message(error));
        // Dismissing the error brings the lock dialog back.
        ScreenHarness.click(error, AlertDialog.BUTTON_NEGATIVE);
        AlertDialog lock = lockAndType("1234");
        ScreenHarness.click(lock, AlertDialog.BUTTON_NEGATIVE);
        // The right password closes the lock without showing another dialog.
        assertEquals(lock, ShadowDialog.getLatestDialog());
        assertFalse(lock.isShowing());
        int shown = ShadowDialog.getShownDialogs().size();
        // The lock is checked once per run, so resuming shows no new dialog.
        screen.pause().resume();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void exitOnTheAppLockClosesTheApp() {
        HapusAkunActivity screen = openLocked().get();
        ScreenHarness.click(lockAndType(""), AlertDialog.BUTTON_POSITIVE);

        assertTrue(screen.isFinishing());
        Intent main = shadowOf(screen).getNextStartedActivity();
        assertTrue(main.getBooleanExtra("keluar", false));
        // MainActivity finishes itself when it gets the keluar extra.
        assertTrue(Robolectric.buildActivity(MainActivity.class, main).setup().get().isFinishing());
    }

    @Test
    public void homeButtonGoesToMainAndTouchHidesTheKeyboard() {
        HapusAkunActivity screen = ScreenHarness.open().get();
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        // The toolbar's home button is its ImageButton child.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        InputMethodManager imm = (InputMethodManager) screen.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(screen.findViewById(R.id.setketerangan), 0);
        // A touch on the form's layout hides the soft keyboard.
        screen.findViewById(R.id.layoutFormRequest2).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }
}

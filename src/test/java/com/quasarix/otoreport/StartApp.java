package com.quasarix.otoreport;

import android.app.AlertDialog;
import android.widget.TextView;

import com.otoreport.ekareload.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import static org.robolectric.Shadows.shadowOf;
import org.robolectric.shadows.ShadowAlertDialog;

// Starts the screen in Robolectric as Android does, for member AG0001 of the backend stand-in, and prints what it shows.
// Run: mvn -q test -Dtest=StartApp (with the stand-in started as README says)
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        // -Didmem and -Dkunci pick another member; the defaults are the member the tests use.
        ScreenHarness.login(System.getProperty("idmem", "AG0001"), System.getProperty("kunci", "k3y-ag0001"));
        HapusAkunActivity screen = ScreenHarness.open().get();
        System.out.println("Kode agen: " + ((TextView) screen.findViewById(R.id.infokodeagen)).getText());
        System.out.println("Syarat:    " + ((TextView) screen.findViewById(R.id.keterangan)).getText());
        // Null when no alert dialog has been shown.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only a dialog still showing is printed; with no assertions, the run passes whatever the
        // screen shows.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:    " + shadowOf(dialog).getTitle() + " - " + shadowOf(dialog).getMessage());
        }
    }
}

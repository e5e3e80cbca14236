/*
 * Runs an account-deletion screen: on creation it loads account details from the server in the
 * background, caches some of them in the local user row, and shows the returned HTML text with a
 * button that opens a form for a note. Submitting a non-empty note sends a deletion request in a
 * second background task, and the reply decides which dialog appears. LoadInfoTask must run before
 * SendRequestTask, because it is the first code to assign dbHelper, which the send task reads.
 * While the screen is resumed it also listens for package-scoped status broadcasts and shows them
 * as alerts, and it runs an app-lock password check once until an exit path resets the shared
 * flag.
 */
package com.quasarix.otoreport;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.bumptech.glide.Glide;

import org.apache.commons.lang3.math.NumberUtils;

import com.quasarix.otoreport.library.AccountFunctions;
import com.quasarix.otoreport.library.CryptoHelper;
import com.quasarix.otoreport.library.DatabaseHelper;
import com.quasarix.otoreport.library.GlobalVariables;
import com.quasarix.otoreport.library.ServerRequest;
import com.quasarix.otoreport.library.TaskRunner;
import com.quasarix.otoreport.library.setting;
import com.otoreport.ekareload.R;

import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Each background task posts its result to the UI thread through its post*Response method. The
 * fields hold state shared across the callbacks and the broadcast receiver.
 */
public class HapusAkunActivity extends AppCompatActivity {

    /**
     * The application object, cast once in onCreate. It records the active activity and the
     * app-lock flag for the whole app.
     */
    GlobalVariables globals;
    public ScreenExtension screenExtension = null;
    /**
     * Raw map refilled from the database both in SendRequestTask and in the success path of
     * postInfoResponse.
     */
    HashMap userData;
    /**
     * First assigned inside LoadInfoTask. SendRequestTask calls it without assigning it, so it
     * depends on the load task having run first.
     */
    DatabaseHelper dbHelper;
    /**
     * Note text. The submit click writes it after validating it, and SendRequestTask reads the
     * field again just before sending.
     */
    String keterangan;
    /**
     * Set in onResume and reset to null after each unregister. Both onPause and onStop check it,
     * so only the first of them unregisters.
     */
    private BroadcastReceiver receiver;
    /**
     * Gates broadcast alerts. A "00" deletion reply sets it to false, which silences later alerts
     * on this instance, and a "01" reply sets it back to true.
     */
    boolean canShowAlert = true;
    /**
     * Read once in onCreate from "pesanalertaktif", defaulting to true. A change to the preference
     * takes effect only when the activity is created again.
     */
    boolean alertEnabled;
    setting settings;

    /**
     * Last response from either background task, overwritten by whichever finishes last. Because
     * it is static, it is shared by every instance of the activity.
     */
    static JSONObject lastResponse;

    // Sends the account deletion request with the member id, the note and the cell info
    class SendRequestTask implements Callable<JSONObject> {
        @Override
        public JSONObject call() {
            // Relies on dbHelper having been set by LoadInfoTask; otherwise this call fails with a
            // NullPointerException.
            userData = dbHelper.getUserDetails();
            String idmember = Objects.requireNonNull(userData.get("idmem")).toString();
            // Reads the note again from the field instead of trusting the earlier value, so the
            // text sent matches what the field holds when the task runs.
            keterangan = ((EditText) findViewById(R.id.setketerangan)).getText().toString();
            String regID = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("regID", null);

            AccountFunctions accountFunctions = new AccountFunctions();

            // Cell values default to empty strings and zeros. They are filled in only when both
            // permissions are granted, the phone is GSM, an operator code is present and a cell
            // location is returned.
            String lac, mnc, mcc, cellid = "";
            int intcellid = 0, intlac = 0;
            int location = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
            int phone = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE);
            mcc = "";
            mnc = "";
            if (location == PackageManager.PERMISSION_GRANTED && phone == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
                    String networkOperator = manager.getNetworkOperator();
                    if (networkOperator != null && !networkOperator.equals("")) {
                        GsmCellLocation loc = (GsmCellLocation) manager.getCellLocation();
                        if (loc != null) {
                            intcellid = loc.getCid();
                            // As an example, a LAC of -1, which GsmCellLocation reports when the
                            // value is unknown, becomes 65535 after the mask below.
                            intlac = loc.getLac();
                            // keep only the lower 16 bits of the LAC
                            intlac = intlac & 0xffff;

                            // The operator code is split into a three-character prefix and the
                            // rest. For example, "310260" gives mcc "310" and mnc "260". Shorter
                            // codes leave both values empty.
                            if (networkOperator.length() >= 3) {
                                mcc = networkOperator.substring(0, 3);
                                mnc = networkOperator.substring(3);
                            }
                        }
                    }
                }
            }
            // These are never empty: with no cell data they become "0". By contrast, mcc and mnc
            // stay empty in that case.
            cellid = Integer.toString(intcellid);
            lac = Integer.toString(intlac);

            // Unlike LoadInfoTask, this task passes the plain values to AccountFunctions and lets
            // that class build and send the request.
            lastResponse = accountFunctions.requestAccountDeletion(idmember, regID, keterangan, cellid, lac, mcc, mnc);
            return lastResponse;
        }
    }



    /**
     * Shows a loading dialog that the user cannot dismiss, then runs LoadInfoTask off the UI
     * thread. postInfoResponse closes the dialog when the result arrives.
     */
    private void loadAccountInfo() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setView(R.layout.dialog_loading);

        AlertDialog progress = builder.create();
        // Posted through runOnUiThread so that the dialog is shown on the UI thread.
        runOnUiThread(progress::show);

        new TaskRunner().executeAsync(new LoadInfoTask(), jsObj -> postInfoResponse(progress, jsObj));
    }

    // Loads the account info with encrypted member and cell parameters
    class LoadInfoTask implements Callable<JSONObject> {
        @Override
        public JSONObject call() {

            ServerRequest serverRequest = new ServerRequest();
            // Assigns the shared dbHelper field, which SendRequestTask later depends on.
            dbHelper = DatabaseHelper.getInstance(getApplicationContext());
            HashMap<String, String> user = dbHelper.getUserDetails();
            String idmember = user.get("idmem");
            // Per-user value used below as the key for the hash field, so Hashx changes when the
            // stored value changes even if the member id does not.
            String key = user.get("kunci");
            JSONObject json = null;

            HashMap<String, String> ds = new HashMap<>();
            CryptoHelper mycrypt = new CryptoHelper();

            String regID = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("regID", null);

            String lac, mnc, mcc, cellid = "";
            int intcellid = 0, intlac = 0;
            int location = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
            int phone = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE);
            mcc = "";
            mnc = "";
            if (location == PackageManager.PERMISSION_GRANTED && phone == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
                    String networkOperator = manager.getNetworkOperator();
                    if (networkOperator != null && !networkOperator.equals("")) {
                        GsmCellLocation loc = (GsmCellLocation) manager.getCellLocation();
                        if (loc != null) {
                            intcellid = loc.getCid();
                            intlac = loc.getLac();
                            // keep only the lower 16 bits of the LAC
                            intlac = intlac & 0xffff;

                            if (networkOperator.length() >= 3) {
                                mcc = networkOperator.substring(0, 3);
                                mnc = networkOperator.substring(3);
                            }
                        }
                    }
                }
            }
            cellid = Integer.toString(intcellid);
            lac = Integer.toString(intlac);

            // If any encrypt or encode step below throws, the catch only prints it. The request is
            // still posted with these fields left empty and any cell values not yet encrypted left
            // in plain text.
            String idmemx = "";
            String Hashx = "";
            String regx = "";
            try {
                idmemx = CryptoHelper.encode(mycrypt.encrypt(idmember, ""));
                Hashx = CryptoHelper.encode(mycrypt.encrypt(idmember, key));
                regx = CryptoHelper.encode(mycrypt.encrypt(regID, ""));

                // cellid and lac are at least "0" here, so these two checks always pass. Only mcc
                // and mnc can skip encryption, and they are then sent as empty strings.
                if (!cellid.equals("")) {
                    cellid = CryptoHelper.encode(mycrypt.encrypt(cellid, ""));
                }
                if (!lac.equals("")) {
                    lac = CryptoHelper.encode(mycrypt.encrypt(lac, ""));
                }
                if (!mcc.equals("")) {
                    mcc = CryptoHelper.encode(mycrypt.encrypt(mcc, ""));
                }
                if (!mnc.equals("")) {
                    mnc = CryptoHelper.encode(mycrypt.encrypt(mnc, ""));
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            // Fixed keys and constant values go in alongside the encrypted fields and three values
            // taken from setting. The whole map is posted to setting.serverUrl.
            ds.put("G0001", "G1001");
            ds.put("act", "txthpsakn");
            ds.put("1001", idmemx);
            ds.put("1011", Hashx);
            ds.put("1111", regx);
            ds.put("2020", cellid);
            ds.put("2121", lac);
            ds.put("2222", mcc);
            ds.put("1212", mnc);
            ds.put("K0101", setting.valueK0101);
            ds.put("N0101", setting.valueN0101);
            ds.put("N0111", setting.valueN0111);
            ds.put("V1001", "10");
            ds.put("V1002","22");
            ds.put("V1003","1");

            json = serverRequest.post(setting.serverUrl, ds);
            // Also stored in the static field, so the most recent reply from this task or from
            // SendRequestTask is kept there.
            lastResponse = json;
            return json;
        }
    }

    /**
     * Uses the API suited to the running SDK. Android N and later get FROM_HTML_MODE_LEGACY, and
     * older releases use the single-argument form.
     */
    public static Spanned fromHtml(String html) {
        Spanned result;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(html);
        }
        return result;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_request_hapus_akun);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // Installs the toolbar as the action bar before its navigation icon and click handler are
        // set.
        setSupportActionBar(toolbar);
        globals = ((GlobalVariables) getApplicationContext());
        // Marks this activity as active so that app-lock dialogs built from
        // GlobalVariables.getActiveActivity() attach to it.
        globals.setActiveActivity(this);

        settings = new setting(this);

        toolbar.setNavigationIcon(R.mipmap.ic_home_white);
        // Starts MainActivity without finishing this screen, so this screen remains on the back
        // stack.
        toolbar.setNavigationOnClickListener(v -> {
            Intent myIntent = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(myIntent);
        });

        alertEnabled= PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pesanalertaktif", true);

        Button btnShowForm = findViewById(R.id.btnShowFormRequest);
        // Swaps the button area for the form. The cancel button below does the reverse.
        btnShowForm.setOnClickListener(v -> {
            LinearLayout llbutton = findViewById(R.id.layoutbutton);
            llbutton.setVisibility(View.GONE);
            LinearLayout llform = findViewById(R.id.layoutform);
            llform.setVisibility(View.VISIBLE);
        });

        Button btnBatalForm = findViewById(R.id.btnBatalForm);
        btnBatalForm.setOnClickListener(v -> {
            LinearLayout llbutton = findViewById(R.id.layoutbutton);
            llbutton.setVisibility(View.VISIBLE);
            LinearLayout llform = findViewById(R.id.layoutform);
            llform.setVisibility(View.GONE);
        });

        Button btnSubmitForm = findViewById(R.id.btnSubmitForm);
        btnSubmitForm.setOnClickListener(v -> {
            EditText setKeterangan = findViewById(R.id.setketerangan);

            keterangan = setKeterangan.getText().toString();

            // Only an exactly empty note is rejected with a toast. A note made only of spaces
            // passes and is sent.
            if(!keterangan.equals(""))
            {
                sendRequest();
            }else{
                Toast.makeText(getApplicationContext(), R.string.semuawajibdiisi, Toast.LENGTH_SHORT).show();
            }
        });
        View mainLayout = findViewById(R.id.layoutFormRequest);

        // hide the keyboard when the form background is touched
        mainLayout.setOnTouchListener((v, event) -> {
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            View view = getWindow().getDecorView().getRootView();
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            return false;
        });

        View mainLayout2 = findViewById(R.id.layoutFormRequest2);

        mainLayout2.setOnTouchListener((v, event) -> {
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            View view = getWindow().getDecorView().getRootView();
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            return false;
        });
        // Called last so that all views and listeners exist before the response handler updates
        // them.
        loadAccountInfo();
    }

    /**
     * Runs on the UI thread and always dismisses the loading dialog first. A reply that contains
     * "desc" counts as success. Otherwise the handler picks one of three dialogs depending on
     * which encrypted fields are present.
     */
    private void postInfoResponse(AlertDialog progress, JSONObject json) {
        runOnUiThread(() -> {
            progress.dismiss();

            CryptoHelper mycrypt = new CryptoHelper();
            String judul = "";
            String pesan = "";
            String textBtn = "";

            try {
                // isNull is true both for a missing key and for a JSON null, so either one sends
                // the reply down the non-success path.
                if (json == null || json.isNull("desc")) {

                    // All three encrypted fields are present: their decrypted values become the
                    // title, the message and the button label. The button opens this app's store
                    // page.
                    if (json != null && !json.isNull("0101") && !json.isNull("0102") && !json.isNull("0103")) {
                        judul = new String(mycrypt.decrypt(json.getString("0101"), ""));
                        pesan = new String(mycrypt.decrypt(json.getString("0102"), ""));
                        textBtn = new String(mycrypt.decrypt(json.getString("0103"), ""));

                        new AlertDialog.Builder(this)
                                .setTitle(judul)
                                .setMessage(pesan)
                                .setPositiveButton(textBtn, (dialog, which) -> {
                                    dialog.cancel();
                                    String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                                    try {
                                        // The market: scheme is tried first. If no activity
                                        // handles it, ActivityNotFoundException triggers the web
                                        // store URL with the same package name.
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                    } catch (android.content.ActivityNotFoundException anfe) {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                    }
                                })
                                .show();
                    } else if (json != null && !json.isNull("0001") && !json.isNull("0101") && !json.isNull("0102")) {
                        String code = json.getString("0001");
                        // Only code "04" produces a dialog, and its OK button sends MainActivity a
                        // logout extra. Any other code returns silently and leaves the screen as
                        // it is.
                        if (!code.equals("04")) {
                            return;
                        }

                        judul = new String(mycrypt.decrypt(json.getString("0101"), ""));
                        pesan = new String(mycrypt.decrypt(json.getString("0102"), ""));

                        new AlertDialog.Builder(this)
                                .setTitle(judul)
                                .setMessage(pesan)
                                .setPositiveButton(R.string.ok, (dialog, which) -> {
                                    dialog.cancel();
                                    Intent loginIntent = new Intent(getApplicationContext(), MainActivity.class);
                                    loginIntent.putExtra("logout", true);
                                    startActivity(loginIntent);
                                })
                                .show();
                    } else {
                        // Reached for a null reply too. It shows the no-internet error, and the
                        // back button opens MainActivity.
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.error)
                                .setMessage(R.string.nointernet)
                                .setPositiveButton(R.string.kembali, (dialog, which) -> {
                                    dialog.cancel();
                                    Intent myIntent = new Intent(getApplicationContext(), MainActivity.class);
                                    startActivity(myIntent);
                                })
                                .show();
                    }

                } else {
                    dbHelper = DatabaseHelper.getInstance(getApplicationContext());
                    // Each getString throws JSONException if its key is missing. For example, a
                    // reply without "komisi" throws before the update, so neither the database nor
                    // any view changes, and the catch only prints the exception.
                    String saldo = json.getString("saldo");
                    String komisi = json.getString("komisi");
                    String poin = json.getString("poin");
                    String nama = json.getString("nama");
                    String newsflash = json.getString("flashnews");
                    // Writes the five values into the user row selected by "1", in the same order
                    // as the placeholders.
                    dbHelper.update("user", "saldo=?, komisi=?, poin=?, nama=?, flashnews=?", "1", saldo, komisi, poin, nama, newsflash);

                    String ketHapus = json.getString("desc");
                    // An empty "desc" leaves the text view and the form button in whatever state
                    // the layout gave them.
                    if(!ketHapus.equals("")) {
                        TextView tvKeterangan = findViewById(R.id.keterangan);
                        tvKeterangan.setText(fromHtml(ketHapus));
                        tvKeterangan.setVisibility(View.VISIBLE);
                        findViewById(R.id.btnShowFormRequest).setVisibility(View.VISIBLE);
                    }

                    // The agent code shown comes from the stored user row, not from the reply.
                    userData = dbHelper.getUserDetails();
                    ((TextView)findViewById(R.id.infokodeagen)).setText(Objects.requireNonNull(userData.get("idmem")).toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Same loading-dialog pattern as loadAccountInfo, but runs SendRequestTask and hands its
     * result to postSendResponse.
     */
    private void sendRequest() {
        AlertDialog.Builder dialogLoadingBuilder = new AlertDialog.Builder(this);
        dialogLoadingBuilder.setCancelable(false);
        dialogLoadingBuilder.setView(R.layout.dialog_loading);

        AlertDialog progress = dialogLoadingBuilder.create();
        runOnUiThread(progress::show);

        TaskRunner asyncTaskRunner = new TaskRunner();
        asyncTaskRunner.executeAsync(new SendRequestTask(), jsObj -> postSendResponse(progress, jsObj));
    }

    /**
     * Runs on the UI thread and dismisses the loading dialog. Field "0001" selects the outcome:
     * "00" shows success and logs out, "01" shows the failure message, and any other code shows
     * nothing.
     */
    private void postSendResponse(AlertDialog progress, JSONObject json) {
        runOnUiThread(() -> {
            progress.dismiss();

            CryptoHelper mycrypt = new CryptoHelper();
            String judul = "";
            String pesan = "";
            String textBtn = "";

            try {
                if (json == null || json.isNull("0001")) {

                    // When the reply is null or lacks these three fields, dismissing the loading
                    // dialog is the only visible effect.
                    if (json != null && !json.isNull("0101") && !json.isNull("0102") && !json.isNull("0103")) {
                        judul = new String(mycrypt.decrypt(json.getString("0101"), ""));
                        pesan = new String(mycrypt.decrypt(json.getString("0102"), ""));
                        textBtn = new String(mycrypt.decrypt(json.getString("0103"), ""));

                        new AlertDialog.Builder(this)
                                .setTitle(judul)
                                .setMessage(pesan)
                                .setPositiveButton(textBtn, (dialog, which) -> {
                                    dialog.cancel();
                                    String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                                    try {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                    } catch (android.content.ActivityNotFoundException anfe) {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                    }
                                })
                                .show();
                    } else if (json != null && !json.isNull("0001") && !json.isNull("0101") && !json.isNull("0102")) {
                        String code = json.getString("0001");
                        if (!code.equals("04")) {
                            return;
                        }

                        judul = new String(mycrypt.decrypt(json.getString("0101"), ""));
                        pesan = new String(mycrypt.decrypt(json.getString("0102"), ""));

                        new AlertDialog.Builder(this)
                                .setTitle(judul)
                                .setMessage(pesan)
                                .setPositiveButton(R.string.ok, (dialog, which) -> {
                                    dialog.cancel();
                                    Intent loginIntent = new Intent(getApplicationContext(), MainActivity.class);
                                    loginIntent.putExtra("logout", true);
                                    startActivity(loginIntent);
                                })
                                .show();
                    }
                } else {
                    // Success path. Broadcast alerts are turned off for this instance before the
                    // success dialog appears, so no incoming alert covers it.
                    if (json.getString("0001").equals("00")) {
                        canShowAlert=false;
                        pesan = null;
                        try {
                            // If getString fails, pesan stays null. If only decryption fails,
                            // pesan keeps the raw encrypted string.
                            pesan = json.getString("0101");
                            pesan = new String(mycrypt.decrypt(pesan,""));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        new AlertDialog.Builder(this)
                                .setTitle(getApplicationContext().getString(R.string.berhasil))
                                .setMessage(fromHtml(pesan))
                                .setPositiveButton("OK", (dialog, which) -> {
                                    dialog.cancel();
                                    // The logout extra goes to MainActivity, which decides what
                                    // happens after the deletion succeeds.
                                    Intent loginIntent = new Intent(getApplicationContext(), MainActivity.class);
                                    loginIntent.putExtra("logout", true);
                                    startActivity(loginIntent);
                                })
                                .show();
                    } else if (json.getString("0001").equals("01")) {
                        // Turns broadcast alerts back on so that later status messages can appear
                        // after a failed request.
                        canShowAlert=true;
                        pesan = null;
                        try {
                            pesan = json.getString("0101");
                            pesan = new String(mycrypt.decrypt(pesan,""));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        new AlertDialog.Builder(this)
                                .setTitle(getApplicationContext().getString(R.string.gagal))
                                .setMessage(pesan)
                                .setPositiveButton("OK", (dialog, which) -> dialog.cancel())
                                .show();
                        // Resets the jumlah field to "0" after the failure dialog is shown.
                        EditText jumlah = findViewById(R.id.jumlah);
                        jumlah.setText("0");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The null check, together with the reset below, lets onPause and onStop share the same
        // unregister code without unregistering twice.
        if(receiver!=null) {
            unregisterReceiver(receiver);
            receiver=null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The flag is set to true before the dialog is shown, so later resumes skip the prompt
        // until an exit path sets it back to false. The prompt appears only when the lock
        // preference is on and a non-empty password is stored.
        if (!globals.isAppLockChecked()) {
            globals.setAppLockChecked(Boolean.TRUE);
            SharedPreferences ps = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            boolean lock = ps.getBoolean("gunakanapplock", false);
            String old = ps.getString("setpassword", null);
            if (lock && old != null && !old.equals("")) {
                showAppLockDialog();
            }
        }
        // Marks this activity as active again, in case another screen took that role while this
        // one was paused.
        globals.setActiveActivity(this);

        BroadcastReceiver mBroadcast;
        // A new receiver is created on each resume and dropped again in onPause or onStop, so
        // alerts are handled only while this screen is in the foreground.
        mBroadcast = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Ignores any intent whose action is not the package-scoped status action used in
                // the filter.
                if (!intent.getAction().equals(getPackageName() + ".updsts")) {
                    return;
                }

                String act = intent.getStringExtra("act");
                if (act.equals("alert")) {
                    // An alert needs both a title and a message, and it is dropped when either
                    // canShowAlert or the user's alert preference is off.
                    if (intent.getStringExtra("judul") == null || intent.getStringExtra("pesan") == null) {
                        return;
                    }

                    if(!canShowAlert || !alertEnabled) {
                        return;
                    }

                    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    // Clears notification id 0 so that the same message is not shown both as a
                    // notification and as a dialog.
                    mNotificationManager.cancel(0);
                    String pesan =intent.getStringExtra("pesan");

                    AlertDialog.Builder alertBuilder;
                    // Receipt case. idtrx must be numeric and not "0", and the lower-cased message
                    // must contain one of the three words. For example, idtrx "123" with message
                    // "Top up SUKSES" gives a dialog with a print-receipt button.
                    if(intent.getStringExtra("idtrx") != null && NumberUtils.isNumber(intent.getStringExtra("idtrx")) && !intent.getStringExtra("idtrx").equals("0") && (pesan.toLowerCase().contains("sukses") || pesan.toLowerCase().contains("berhasil") || pesan.toLowerCase().contains("success")))
                    {
                        alertBuilder = new AlertDialog.Builder(HapusAkunActivity.this)
                                .setTitle(intent.getStringExtra("judul"))
                                .setMessage(pesan)
                                .setPositiveButton("OK", (dialog, which) -> dialog.cancel())
                                .setNegativeButton(getApplicationContext().getString(R.string.cetakstruk), (dialog, which) -> {
                                    Intent cetakStruk = new Intent(getApplicationContext(), StrukTransaksi.class);
                                    // Passes the transaction id to StrukTransaksi under the
                                    // "kodedata" key.
                                    cetakStruk.putExtra("kodedata", intent.getStringExtra("idtrx"));
                                    startActivity(cetakStruk);
                                    dialog.cancel();
                                });
                    }else if(intent.getStringExtra("gbc") != null && !intent.getStringExtra("gbc").equals("")) {
                        String gbc = "";
                        if (intent.getStringExtra("gbc") != null) {
                            gbc = intent.getStringExtra("gbc");
                        }

                        String lbc = "";
                        if (intent.getStringExtra("lbc") != null) {
                            lbc = intent.getStringExtra("lbc");
                        }

                        String tb1 = "";
                        if (intent.getStringExtra("tb1") != null) {
                            tb1 = intent.getStringExtra("tb1");
                        }

                        String tb2 = "";
                        if (intent.getStringExtra("tb2") != null) {
                            tb2 = intent.getStringExtra("tb2");
                        }

                        // Defaults to "2" when the extra is absent. Only "1" sends links to
                        // WebViewActivity; every other value opens them with ACTION_VIEW.
                        String trgbc = "2";
                        if (intent.getStringExtra("trgbc") != null) {
                            trgbc = intent.getStringExtra("trgbc");
                        }

                        final Dialog mydialog = new Dialog(HapusAkunActivity.this);
                        mydialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        mydialog.setContentView(R.layout.dialog_image);
                        mydialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        // Not cancelable, so the dialog closes only through its OK button.
                        mydialog.setCancelable(false);

                        Button btn_ok = mydialog.findViewById(R.id.btn_ok);
                        Button btn_link = mydialog.findViewById(R.id.btn_link);
                        ImageView image = mydialog.findViewById(R.id.image);
                        TextView title = mydialog.findViewById(R.id.title);
                        // This local TextView shadows the activity's keterangan field. Setting its
                        // text does not change the note.
                        TextView keterangan = mydialog.findViewById(R.id.keterangan);
                        title.setText(intent.getStringExtra("judul"));
                        keterangan.setText(pesan);

                        image.setScaleType(ImageView.ScaleType.FIT_XY);
                        // Glide loads the image from the gbc value asynchronously and ties the
                        // request to this activity's lifecycle.
                        Glide.with(HapusAkunActivity.this).load(gbc).into(image);

                        // The image responds to clicks only when a link is present.
                        if (!lbc.equals("")) {
                            final String finallbc = lbc;
                            final String finaltrgbc = trgbc;
                            image.setOnClickListener(view -> {
                                Intent browserIntent;
                                if(finaltrgbc.equals("1")) {
                                    browserIntent = new Intent(getApplicationContext(), WebViewActivity.class);
                                    browserIntent.putExtra("target", finallbc);
                                }else{
                                    browserIntent = new Intent(Intent.ACTION_VIEW);
                                    browserIntent.setData(Uri.parse(finallbc));
                                }
                                startActivity(browserIntent);
                            });
                        }
                        // The link button needs both a label and a link. Without either one it
                        // stays hidden.
                        if (!tb1.equals("") && !lbc.equals("")) {
                            btn_link.setText(tb1);
                            btn_link.setVisibility(View.VISIBLE);
                            final String finallbc = lbc;
                            final String finaltrgbc = trgbc;
                            btn_link.setOnClickListener(view -> {
                                Intent browserIntent;
                                if(finaltrgbc.equals("1")) {
                                    browserIntent = new Intent(getApplicationContext(), WebViewActivity.class);
                                    browserIntent.putExtra("target", finallbc);
                                }else{
                                    browserIntent = new Intent(Intent.ACTION_VIEW);
                                    browserIntent.setData(Uri.parse(finallbc));
                                }
                                startActivity(browserIntent);
                            });
                        } else {
                            btn_link.setVisibility(View.GONE);
                        }
                        // An empty tb2 keeps the OK button's default label from the layout.
                        if (!tb2.equals("")) {
                            btn_ok.setText(tb2);
                        }
                        btn_ok.setOnClickListener(view -> mydialog.cancel());
                        mydialog.show();
                        // Returns here because this branch shows its own Dialog and leaves
                        // alertBuilder unassigned.
                        return;
                    }
                    else{
                        // Fallback: a plain dialog with only an OK button.
                        alertBuilder = new AlertDialog.Builder(HapusAkunActivity.this)
                                .setTitle(intent.getStringExtra("judul"))
                                .setMessage(pesan)
                                .setPositiveButton("OK", (dialog, which) -> dialog.cancel());
                    }
                    alertBuilder.show();
                }
            }
        };
        try {
            receiver=mBroadcast;
            // Registered with a broadcast permission, so only senders holding the package's UPDSTS
            // permission reach this receiver. Its null scheduler makes onReceive run on the main
            // thread.
            registerReceiver(mBroadcast, new IntentFilter(getPackageName() + ".updsts"), getPackageName() + ".permission.UPDSTS", null);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds the password prompt on whichever activity GlobalVariables reports as active. Neither
     * cancelling nor tapping outside closes it, so the user must press one of its two buttons.
     */
    public void showAppLockDialog() {
        LayoutInflater li = LayoutInflater.from(GlobalVariables.getActiveActivity());
        View promptsView = li.inflate(R.layout.applockpassword, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(GlobalVariables.getActiveActivity());

        alertDialogBuilder.setView(promptsView);

        final EditText password = promptsView.findViewById(R.id.password);

        // The negative button, labelled "masuk", checks the password. The positive button,
        // labelled "exit", leaves the app.
        alertDialogBuilder.setCancelable(false)
                .setNegativeButton(getApplicationContext().getString(R.string.masuk),
                        (dialog, id) -> checkPassword(password,dialog,id))
                .setPositiveButton(getApplicationContext().getString(R.string.exit),
                        (dialog, id) -> exitAppFromLock(dialog,id));

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * Resets the lock flag so that the password is asked for again next time. It then restarts
     * MainActivity as the root of a new task with the "keluar" extra and finishes this screen.
     */
    private void exitAppFromLock(DialogInterface dialog, int id) {
        dialog.dismiss();
        globals.setAppLockChecked(Boolean.FALSE);
        Intent mStartActivity = new Intent(getApplicationContext(), MainActivity.class);
        // makeRestartActivityTask yields an intent that clears the existing task. The flags added
        // below also keep the restarted activity out of history.
        Intent mainActivity = Intent.makeRestartActivityTask(mStartActivity.getComponent());
        mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mainActivity.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        mainActivity.putExtra("keluar", true);
        startActivity(mainActivity);
        HapusAkunActivity.this.finish();
    }

    /**
     * Compares the input with the stored password exactly. For example, stored "1234" and entered
     * "1234 " do not match. On a match nothing more happens, because pressing the button already
     * dismissed the prompt.
     */
    private void checkPassword(EditText password, DialogInterface dialog, int id) {
        String input = password.getText().toString();
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String old = sPref.getString("setpassword", null);
        // A missing or empty stored password counts as a mismatch, so no input can pass in that
        // state.
        if(old==null || old.equals("") || !input.equals(old)){

            String message=getApplicationContext().getString(R.string.passwordsalah);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(GlobalVariables.getActiveActivity());
            alertDialogBuilder.setTitle("Error");
            alertDialogBuilder
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(getApplicationContext().getString(R.string.exit),
                            (dialogO,idO) -> exitApp(dialogO,idO))
                    .setNegativeButton(getApplicationContext().getString(R.string.ulangi),
                            (dialogO,idO) -> retryLockPassword(dialogO,idO));
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.setCanceledOnTouchOutside(false);
            // show it
            alertDialog.show();
        }
    }

    /**
     * The dialog and the button id are ignored. A new prompt is built each time.
     */
    private void retryLockPassword(DialogInterface dialog, int id) {
        showAppLockDialog();
    }

    /**
     * Does the same work as exitAppFromLock: resets the lock flag, restarts MainActivity as a new
     * task with the "keluar" extra, and finishes this screen.
     */
    private void exitApp(DialogInterface dialog, int id) {
        dialog.dismiss();
        globals.setAppLockChecked(Boolean.FALSE);
        Intent mStartActivity = new Intent(getApplicationContext(), MainActivity.class);
        Intent mainActivity = Intent.makeRestartActivityTask(mStartActivity.getComponent());
        mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mainActivity.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        mainActivity.putExtra("keluar", true);
        startActivity(mainActivity);
        HapusAkunActivity.this.finish();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Shares the guarded unregister with onPause. Whichever of the two runs first unregisters
        // the receiver, and the other then finds null and does nothing.
        if(receiver!=null) {
            unregisterReceiver(receiver);
            receiver=null;
        }
    }
}

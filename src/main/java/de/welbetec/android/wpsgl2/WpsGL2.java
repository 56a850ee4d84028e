/*
 * Main activity, which runs in one of two modes. Started with the GETUUID action, it only returns
 * the stored UUID and key to its caller and finishes. Otherwise it shows a customer spinner, a
 * device spinner and a GanglView surface, and it starts Connect runnables on new threads with
 * request codes 200 to 203. Messages posted to mHandler carry the results, which fill the
 * spinners, draw the curve or show status text. Selection state lives in static fields, some of
 * which SettingsFragment reads. Each spinner update writes cur_cust or cur_device before the
 * spinner's listener fires, so the listener sees no change and does not start a second request.
 */
package de.welbetec.android.wpsgl2;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WpsGL2 extends AppCompatActivity {
    private static final boolean LOG = false;
    private static final String TAG = "WPSGL2";

    /**
     * These are the message codes handled by mHandler; UPDATE_CUSTOMER is also the request and
     * result code of the UUID exchange between apps.
     */
    public static final int UPDATE_CUSTOMER = 100;
    public static final int UPDATE_DEVICE = 101;
    public static final int UPDATE_CURVE = 102;
    public static final int SHOW_ERROR = 103;
    public static final int SHOW_SUCCESS = 104;
    public static final int SHOW_WAIT = 105;
    public static final int MSGVIEWOK = 400;
    public static final int MSGSWEEP = 401;
    /**
     * ndays and txtsize are parsed from the preferences on each onResume; 30 matches the
     * preference default.
     */
    public static int ndays = 30;
    public static int txtsize;

    /**
     * The handler is created on the thread that constructs the activity, so handleMessage runs on
     * that thread and may touch views; it is also handed to the surface view as hdl.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WpsGL2.SHOW_ERROR:
                    // The status text is drawn by the surface view itself; nothing happens if the
                    // layout has no such view.
                    GanglView gw = findViewById(R.id.surface);
                    if (gw != null) {
                        gw.set_message(getString(R.string.errmsg, msg.obj.toString()));
                        gw.invalidate();
                    }
                    break;

                case WpsGL2.SHOW_SUCCESS:
                    gw = findViewById(R.id.surface);
                    if (gw != null) {
                        gw.set_message(getString(R.string.applsent));
                        gw.invalidate();
                    }
                    break;

                case WpsGL2.SHOW_WAIT:
                    gw = findViewById(R.id.surface);
                    if (gw != null) {
                        int tick = (Integer) msg.obj;
                        String str = getString(R.string.waitmsg);
                        // Appends tick mod 5 dots, so tick 7 shows the wait text followed by two
                        // dots, and the dot count cycles from zero to four.
                        for (tick %= 5; tick-- > 0; )
                            str += ".";
                        gw.set_message(str);
                        gw.invalidate();
                    }
                    break;

                case WpsGL2.UPDATE_CUSTOMER:
                    update_customer((JSONArray) msg.obj);
                    break;

                case WpsGL2.UPDATE_DEVICE:
                    update_device((JSONArray) msg.obj);
                    break;

                case WpsGL2.UPDATE_CURVE:
                    update_curve((JSONObject) msg.obj);
                    break;

                // arg1 carries the step that sweep_device moves the selection by.
                case WpsGL2.MSGSWEEP:
                    sweep_device(msg.arg1);
                    break;

                default:
                    super.handleMessage(msg);
            }
        }
    };
    public static final int CCMS_APPID_WPS = 0x00010200;
    public static final String URL = "server.example";
    public static final int PORT = 9505;
    public static final int TIMEOUT = 30000;
    /**
     * running is true from onResume until onPause.
     */
    public static Boolean running = false;
    public static Boolean askapp = false;

    public static Boolean showtemp = true;
    public static Context context;

    public static String cur_cust = "";
    public static String cur_device = "";
    /**
     * These are names requested through intent extras; update_customer and update_device preselect
     * the matching entry, or index 0 when nothing matches or the request is null.
     */
    String req_cust;
    String req_device;

    /**
     * Replaces the customer spinner's entries with the received array; if an entry fails to read,
     * the list keeps the entries read before it.
     */
    private void update_customer(JSONArray customers) {
        ArrayList<String> list = new ArrayList<String>();
        int cur_sel = 0;
        try {
            for (int i = 0, sz = customers.length(); i < sz; i++) {
                String str = new String(customers.getString(i).getBytes("UTF-8"));
                list.add(str);
                // If names repeat, the last match wins.
                if (str.equals(req_cust))
                    cur_sel = i;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Spinner spinner = findViewById(R.id.IDC_KUNDE);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(WpsGL2.context,
                R.layout.spinner, list);
        dataAdapter
                .setDropDownViewResource(R.layout.spinner_dropdown);
        spinner.setAdapter(dataAdapter);
        spinner.setSelection(cur_sel);
        String str = list.isEmpty() ? "" : list.get(cur_sel);
        // cur_cust is set before the spinner's listener runs, so KundeSelect sees no change and
        // only this branch requests data for the new customer.
        if (!str.equals(cur_cust)) {
            cur_cust = str;
            new Thread(new Connect(WpsGL2.this, 201)).start();
        }
    }

    /**
     * Selects index val, or keeps the current selection when val is negative, and requests device
     * data only when the selected name differs from cur_device.
     */
    private void set_new_device(int val) {
        String str = "";
        try {
            Spinner spinner = findViewById(R.id.IDC_GERAET);
            if (val >= 0)
                spinner.setSelection(val);
            // With an empty adapter getSelectedItem returns null, and the exception this causes
            // leaves str empty.
            str = spinner.getSelectedItem().toString();
        } catch (Exception e) {
            str = "";
        }
        if (!str.equals(cur_device)) {
            cur_device = str;
            // With no device selected, null is passed to the view instead of starting a request.
            if (str.isEmpty())
                update_curve(null);
            else
                new Thread(new Connect(WpsGL2.this, 202)).start();
        }
    }

    private void update_device(JSONArray devices) {
        ArrayList<String> list = new ArrayList<String>();
        int cur_sel = 0;
        try {
            for (int i = 0, sz = devices.length(); i < sz; i++) {
                String str = devices.getString(i);
                list.add(str);
                if (str.equals(req_device))
                    cur_sel = i;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Spinner spinner = findViewById(R.id.IDC_GERAET);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(WpsGL2.context,
                R.layout.spinner, list);
        dataAdapter
                .setDropDownViewResource(R.layout.spinner_dropdown);
        spinner.setAdapter(dataAdapter);
        // Passing the preselected index makes set_new_device fetch that device at once; the later
        // GeraetSelect callback then finds cur_device unchanged.
        set_new_device(cur_sel);
    }

    /**
     * Moves the device selection by val positions; with item 4 of 5 selected and val 1, the target
     * 5 is out of range, so the view's sweep is reset instead.
     */
    private void sweep_device(int val) {
        Spinner spinner = findViewById(R.id.IDC_GERAET);
        int cur_sel = spinner.getSelectedItemPosition();
        int vals = spinner.getCount();
        cur_sel += val;
        if (cur_sel >= 0 && cur_sel < vals)
            set_new_device(cur_sel);
        else
        {
            GanglView gw = findViewById(R.id.surface);
            gw.sweep_reset();
        }
    }

    /**
     * A JSON error from set_data is printed, and the view is then not redrawn.
     */
    private void update_curve(JSONObject obj) {
        GanglView gw = findViewById(R.id.surface);
        if (gw != null) {
            try {
                gw.set_data(obj);
                gw.invalidate();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears both selections so the next responses count as changes, then starts request 200.
     */
    class LowButton implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            cur_cust = "";
            cur_device = "";
            new Thread(new Connect(WpsGL2.this, 200)).start();
        }
    }

    class KundeSelect implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // The comparison with cur_cust drops callbacks that update_customer's own setSelection
            // causes.
            String str = parent.getItemAtPosition(pos).toString();
            if (!str.equals(cur_cust)) {
                cur_cust = str;
                new Thread(new Connect(WpsGL2.this, 201)).start();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
            cur_cust = "";
        }
    }

    class GeraetSelect implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            set_new_device(-1);
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
            cur_device = "";
        }
    }

    /**
     * Asks for company, name and e-mail in a dialog and starts request 203 with them; if any field
     * is empty, the dialog closes and nothing is sent.
     */
    void apply_for_usage() {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View viewNM = layoutInflater.inflate(R.layout.edit_namemail, null);
        final EditText comp = viewNM.findViewById(R.id.comptext);
        final EditText name = viewNM.findViewById(R.id.nametext);
        final EditText mail = viewNM.findViewById(R.id.mailtext);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                WpsGL2.this);
        alertDialogBuilder.setView(viewNM);
        alertDialogBuilder.setPositiveButton(getString(R.string.send),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Connect myconn = new Connect(WpsGL2.this, 203);
                        myconn.comp = comp.getText().toString();
                        myconn.name = name.getText().toString();
                        myconn.email = mail.getText().toString();
                        if (!myconn.comp.equals("") && !myconn.name.equals("")
                                && !myconn.email.equals("")) {
                            new Thread(myconn).start();
                        }
                    }
                });
        alertDialogBuilder.setNegativeButton(getString(R.string.cancel), null);
        alertDialogBuilder.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // This is the same reset as LowButton.
            case R.id.IRES_RESTART:
                cur_cust = "";
                cur_device = "";
                new Thread(new Connect(WpsGL2.this, 200)).start();
                return true;

            case R.id.IRES_SETTINGS:
                startActivity(new Intent(this, Settings.class));
                return true;

            case R.id.IRES_CONNECT:
                apply_for_usage();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_wps_gl2, menu);
        return true;
    }

    /**
     * Answers a GETUUID request from another app. Only when a UUID is stored does it return that
     * UUID and the RSAKEY preference, decoded from hex, under result code UPDATE_CUSTOMER and
     * finish; otherwise it does nothing.
     */
    void send_uuid() {
        /* get settings */
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(this);
        String uuid = settings.getString("UUID", CryptConnect.null_uuid);
        String str = settings.getString("RSAKEY", "");
        if (!uuid.equals(CryptConnect.null_uuid)) {
            /* send validated values */
            byte[] key = CryptConnect.hexToBytes(str);
            Intent intent = new Intent();
            intent.putExtra("UUID", uuid);
            intent.putExtra("KEY", key);
            setResult(UPDATE_CUSTOMER, intent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent.getAction().equals("com.example.android.wpsgl2.GETUUID"))
            send_uuid();
        else {
            // These statics outlive any single activity instance, so they are reset for each new
            // one.
            cur_cust = "";
            cur_device = "";
            req_cust = "";
            req_device = "";
            // Lets the first onResume after onCreate ask another app for the UUID if none is
            // stored; onResume clears it again at the end.
            askapp = true;
            /* Startwerte setzen */
            context = getApplicationContext();
            setContentView(R.layout.activity_wps_gl2);

            /* Error button */
            findViewById(R.id.IDC_ERROR).setOnClickListener(new LowButton());
            // The error button starts hidden.
            findViewById(R.id.IDC_ERROR).setVisibility(View.GONE);

            ((Spinner) findViewById(R.id.IDC_KUNDE))
                    .setOnItemSelectedListener(new KundeSelect());

            ((Spinner) findViewById(R.id.IDC_GERAET))
                    .setOnItemSelectedListener(new GeraetSelect());

            ((GanglView) findViewById(R.id.surface)).hdl = mHandler;

        }
    }

    @Override
    protected void onResume() {
        running = true;
        super.onResume();
        String str;
        /* get settings */
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // Settings are read again on every resume, so changes made on the settings screen take
        // effect on return.
        str = settings.getString("UUID", CryptConnect.null_uuid);
        showtemp = settings.getBoolean("pf_showtemp", true);
        ndays = Integer.valueOf(settings.getString("pf_nodays", "30"));
        txtsize = Integer.valueOf(settings.getString("pf_txtsize", "12"));

        // With no stored UUID, on the first resume, the UUID and key are requested from another
        // app and the reply arrives in onActivityResult; if no app handles the intent, the error
        // is shown on the surface.
        if (askapp && str.equals(CryptConnect.null_uuid)) {
            /* Not initialised, ask the WpsMO2 app for the UUID */
            try {
                Intent intent = new Intent();
                intent.setAction("com.example.android.wpsmo2.GETUUID");
                intent.setType("wpsgl/*");
                startActivityForResult(intent, UPDATE_CUSTOMER);
            } catch (ActivityNotFoundException activityNotFoundException) {
                mHandler.obtainMessage(SHOW_ERROR, activityNotFoundException.getMessage()).sendToTarget();
            }
        } else {
            String geraet = null;
            String kunde = null;
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                geraet = extras.getString("geraet");
                kunde = extras.getString("kunde");
            }
            // Extras that name both a device and a customer become the preselection targets only
            // when they differ from the current pair; otherwise both targets are cleared.
            if (geraet != null && kunde != null) {
                if (!cur_device.equals(geraet) || !cur_cust.equals(kunde)) {
                    req_device = geraet;
                    req_cust = kunde;
                } else {
                    req_cust = req_device = null;
                }
            } else {
                req_cust = req_device = null;
            }

            // Request 200 starts the chain; the customer and device responses then start requests
            // 201 and 202 through update_customer and set_new_device.
            new Thread(new Connect(WpsGL2.this, 200)).start();
        }
        askapp = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a reply that carries UPDATE_CUSTOMER as both request code and result code is used.
        // Its UUID and key are stored in CryptConnect and passed to key_store, and request 200 is
        // started.
        if (requestCode == WpsGL2.UPDATE_CUSTOMER
                && resultCode == WpsGL2.UPDATE_CUSTOMER) {
            CryptConnect.device_uuid = data.getStringExtra("UUID");
            CryptConnect.secret_key = data.getByteArrayExtra("KEY");
            CryptConnect.key_store(getApplicationContext());
            new Thread(new Connect(WpsGL2.this, 200)).start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // running stays false until the next onResume.
        running = false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Redraws the surface after a configuration change that this activity handles itself.
        GanglView gw = findViewById(R.id.surface);
        if (gw != null)
            gw.invalidate();
    }
}

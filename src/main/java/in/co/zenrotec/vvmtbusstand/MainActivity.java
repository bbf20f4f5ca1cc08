/*
 * Lets a bus stand record a departure: it rebuilds the route and bus lists LoginActivity saved in
 * preferences, offers them as autocomplete suggestions, and takes a start time that must lie
 * within five minutes of the current time. Tapping the date field sets today's date at once and
 * opens the time picker; submit then checks that the typed bus and route match list entries
 * exactly and that both date and time are set, and posts them with the stand id and device IPv4
 * address to "/insertBusTime.php". Each accepted record is prepended to a list view as
 * "route|bus|dd-MM-yy HH:mm" and the inputs are cleared. The fields fulldate, starttime,
 * chosenDate and time carry state between the pickers, onClick and the send callback.
 */
package in.co.zenrotec.vvmtbusstand;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {


    public AutoCompleteTextView tvbusno,tvrouteno;
    public static EditText DateEdit;
    String TAG="MainActivity";
    public Button btsubmit;
    String ip;
    String fulldate=null;
    String starttime=null;
    SharedPreferences prefs;
    String busstand;
    String busstandid;

    SharedPreferences.Editor editor;
    /**
     * Position of the next entry in data; it always equals data.size(), so each add appends.
     */
    int sentCount = 0;
    CharSequence strDate = null;
    /**
     * Shared by the time picker's distance check and the send callback's reformatting; each
     * overwrites it.
     */
    Date time=null;
    /**
     * Filled once in onCreate from the stored counts; onClick matches typed text against these
     * arrays.
     */
    private String[] ROUTES;
    private String[] BUS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        busstand=prefs.getString("busstand","");
        busstandid=prefs.getString("busstandid","");
        Log.v(TAG, busstand);
        setTitle(busstand);
        setContentView(R.layout.activity_main);
        ip=getLocalIpAddress();

        // Both counts default to 0, giving empty arrays and no suggestions if nothing was saved.
        int r=prefs.getInt("routeCount",0);
        int b=prefs.getInt("busCount",0);

        Log.v(TAG,"route count "+r);
        Log.v(TAG,"bus count "+b);

        ROUTES=new String[r];
        BUS=new String[b];

        for(int i=0;i<r;i++)
        {
            // An index with no stored key becomes an empty string rather than null.
            ROUTES[i]=prefs.getString("routes"+i,"");
            Log.v(TAG," "+ROUTES[i]);
        }
        for(int i=0;i<b;i++)
        {
            BUS[i]=prefs.getString("bus"+i,"");
        }

        final ArrayAdapter<String> routeadapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_dropdown_item_1line, ROUTES);
        final ArrayAdapter<String> busadapter= new ArrayAdapter<String>(this,
                android.R.layout.simple_dropdown_item_1line, BUS);


        tvbusno = (AutoCompleteTextView) findViewById(R.id.busno);
        tvrouteno = (AutoCompleteTextView) findViewById(R.id.routeno);
        tvbusno.setAdapter(busadapter);
        tvrouteno.setAdapter(routeadapter);
        btsubmit = (Button) findViewById(R.id.submit);
        btsubmit.setOnClickListener(this);
        textInputLayout = (TextInputLayout) findViewById(R.id.view3);
        DateEdit = (EditText) findViewById(R.id.datetime);
        DateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // The time picker dialog opens asynchronously, so the date call below finishes
                // first and fulldate is already set when the user picks a time.
                showTruitonTimePickerDialog(v);
                showTruitonDatePickerDialog(v);

            }
        });
        lv = (ListView) findViewById(R.id.listView);

        data=new ArrayList<String>();
        // The adapter is created without a backing list; entries reach it only through insert in
        // sendData.
        adapter=new ArrayAdapter<String>(this, R.layout.activity_listview);
        lv.setAdapter(adapter);
    }


    /**
     * Shows no dialog: it fixes the date to today, with chosenDate at midnight (Date counts years
     * from 1900, hence the subtraction), and fulldate as "yyyy-MM-dd".
     */
    public void showTruitonDatePickerDialog(View v)
    {
        final Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
        chosenDate = new Date(mYear - 1900, mMonth, mDay);
        strDate = DateFormat.format("yyyy-MM-dd", chosenDate);
        fulldate=strDate.toString();
        Log.v(TAG,fulldate);
    }

    public TextInputLayout textInputLayout;
    List<String> data;
    ListView lv;
    ArrayAdapter<String> adapter;

    private int mYear;
    private int mMonth;
    private int mDay;
    private int mHour;
    private int mMinute;
    String h;
    String m;
    String day;
    String month;
    Date chosenDate ;
    private static final String[] COUNTRIES = new String[] {
            "Belgium", "France", "Italy", "Germany", "Spain" };

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.submit) {
            String selectedBusNo=String.valueOf(tvbusno.getText());
            String selectedRouteNo=String.valueOf(tvrouteno.getText());
            Boolean bus=false;
            Boolean route=false;
            // equals is exact and case-sensitive, so text differing from a suggestion by one
            // character leaves bus false and shows the toast.
            for(int i=0;i<BUS.length;i++)
            {
                if(selectedBusNo.equals(BUS[i]))
                {
                    bus=true;
                }
            }
            for(int i=0;i<ROUTES.length;i++)
            {
                if(selectedRouteNo.equals(ROUTES[i]))
                {
                    route=true;
                }
            }
            if(bus&&route&&fulldate!=null&&starttime!=null)
            {

                Log.v(TAG,fulldate);
                Log.v(TAG,starttime);


                // Gives "yyyy-MM-dd H:m:00", the dateTime value sent to the server.
                String date=fulldate.concat(" "+starttime);
                Log.v(TAG,date);

                sendData(busstandid,tvbusno.getText().toString(), tvrouteno.getText().toString(), date,ip);
                // Disabled while the request is in flight; onPostExecute re-enables it on both
                // outcomes so a second tap cannot send the same record twice.
                btsubmit.setEnabled(false);

            }
            else
            {
                Toast.makeText(this,"Please enter all detail properly",Toast.LENGTH_LONG).show();

            }

        }
    }

    /**
     * Calendar c is captured when the dialog opens, so the check below measures distance from that
     * moment; each re-prompt takes a fresh Calendar.
     */
    public void showTruitonTimePickerDialog(final View v) {

        final Calendar c = Calendar.getInstance();
        mHour = c.get(Calendar.HOUR_OF_DAY);
        mMinute = c.get(Calendar.MINUTE);
            TimePickerDialog timePickerDialog1 = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
                @TargetApi(Build.VERSION_CODES.N)
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    // Hour and minute are not zero-padded: 9:05 gives "9:5:00".
                    starttime = hourOfDay + ":" + minute + ":"+"00";
                    Log.v(TAG, starttime);






                    Date d=c.getTime();
                    long mills;

                    int  min ;


                    SimpleDateFormat dateFormat = new SimpleDateFormat(
                            "yyyy-MM-dd HH:mm:ss");
                    try {
                        // Builds a Date for the chosen time on the same day as c, so the
                        // difference below is at most one day either way.
                        time = dateFormat.parse(DateFormat.format("yyyy-MM-dd", d) + " " + starttime);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }


                    mills = d.getTime() - time.getTime();
                    Log.v(TAG," Mills : "+mills);



                    // Java's % keeps the sign, hence abs after it; values over 720 are folded so
                    // the distance is taken across midnight. At 00:01 with 23:58 chosen, mills is
                    // −1437 minutes, abs gives 1437, folded to 3, which is accepted; choosing
                    // 13:50 at 14:00 gives 10 and re-prompts.
                    min = Math.abs((int) (mills/(1000*60) % (24*60)));
                    if(min>12*60)
                    {
                        min=24*60-min;
                    }
                    Log.v(TAG," "+min);

                    // Ask again while the chosen time is more than five minutes off
                    if(min>5)

                    {
                        showTruitonTimePickerDialog(v);

                    }
                    else{
                        DateEdit.setText(starttime);
                    }

                }
            }, mHour, mMinute, false);
        timePickerDialog1.setTitle("Start Time");
        timePickerDialog1.show();
    }


    private void sendData(final String stop, final String busno, final String routeno, final String date, final String ip) {


        new AsyncTask<Void, Void, String>() {


            @Override
            protected String doInBackground(Void... params) {

                String s = null;

                try {
                    myJSON request = new myJSON();
                    // The argument order stop, routeno, busno matches CreateJSON's busStand,
                    // routeId, busName parameters.
                    HttpResponse httpResponse = request.SendJSON("/insertBusTime.php", request.CreateJSON(stop, routeno, busno, date,ip));
                    try {


                        JSONObject jobj=request.GetJson(httpResponse);
                        // Only a "data" field equal to "true" in any case counts as success; any
                        // other value leaves s null, and a missing field throws JSONException,
                        // also leaving null.
                        if(jobj.getString("data").equalsIgnoreCase("true"))
                        {
                            s="true";
                        }

                        return s;
                    } catch (NullPointerException e) {
                        Log.v(TAG, e.toString());
                    }

                } catch (UnsupportedEncodingException | JSONException e) {
                    Log.v(TAG, e.toString());
                }
                return s;
            }

            @Override
            protected void onPostExecute(String response) {

                if (response == null) {
                    Toast.makeText(getBaseContext(), "Data not sent", Toast.LENGTH_LONG).show();
                    btsubmit.setEnabled(true);
                } else {
                    Toast.makeText(getBaseContext(), "Data sent", Toast.LENGTH_LONG).show();
                    // chosenDate is still the date set when the field was tapped; fulldate and
                    // chosenDate are not cleared after a send, so that date is reused until the
                    // field is tapped again.
                    String oldstring = DateFormat.format("dd-MM-yy", chosenDate).toString();


                    SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
                    try {
                        // Parsing "H:m:00" with "HH:mm" stops after the minutes, and formatting
                        // pads them: "9:5:00" becomes "09:05".
                        time = dateFormat.parse(starttime);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    starttime= dateFormat.format(time);

                    oldstring=oldstring.concat(" "+starttime);


                    data.add(sentCount,routeno + "|" + busno+ "|"+oldstring);
                    Log.v(TAG, data.get(sentCount));
                    // Inserting at position 0 shows the newest record first, while data keeps send
                    // order.
                    adapter.insert(data.get(sentCount),0);
                    sentCount++;

                    tvbusno.setText("");
                    tvrouteno.setText("");
                    DateEdit.setText("");
                    // Clearing starttime makes the next submit fail the check until a new time is
                    // picked.
                    starttime=null;
                    btsubmit.setEnabled(true);

                }

            }
        }.execute(null, null, null);

    }



    /**
     * Returns the first non-loopback IPv4 address in interface enumeration order, or null when
     * there is none or the lookup throws SocketException.
     */
    public String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {

                        String hostAddress = inetAddress.getHostAddress();
                        Log.i(TAG, "***** IP="+ hostAddress);
                        return hostAddress;
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e(TAG, ex.toString());
        }
        return null;
    }
    @Override
    public void onBackPressed()
    {
        // Only the Yes button calls the default back handling; No has no listener and just closes
        // the dialog.
        new AlertDialog.Builder(this)
                .setTitle("Confirm Exit?")
                .setMessage("Are you sure you want to exit?")
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        MainActivity.super.onBackPressed();
                    }
                }).create().show();
    }
}

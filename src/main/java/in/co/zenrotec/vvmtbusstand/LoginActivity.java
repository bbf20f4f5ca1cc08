/*
 * Collects a username and password, posts them as JSON to the "/getStandData.php" endpoint on a
 * background thread, and on success saves the returned stand and its route and bus lists into the
 * default shared preferences before opening MainActivity. The lists are stored under indexed keys
 * ("routes0", "routes1", … and "bus0", …) with the counts "routeCount" and "busCount", which
 * MainActivity reads back to rebuild its suggestions. A response missing any expected field ends
 * in the JSONException handler, which shows an error toast instead of moving on.
 */
package in.co.zenrotec.vvmtbusstand;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {


    AutoCompleteTextView etUsername;
    private EditText etPassword;
    /**
     * Filled in onClick and read later by the background task, so they must be set before getLogin
     * runs.
     */
    String username;
    String password;
    String TAG="Login";
    private View mProgressView;
    private View mLoginFormView;
    SharedPreferences prefs;
    /**
     * Created once in onCreate and committed only after every key of a login response has been
     * put.
     */
    SharedPreferences.Editor editor;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        editor=prefs.edit();
        etUsername = (AutoCompleteTextView) findViewById(R.id.email);
        etPassword = (EditText) findViewById(R.id.password);
        Button btLogin = (Button) findViewById(R.id.email_sign_in_button);
        btLogin.setOnClickListener(this);
    }



    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.email_sign_in_button) {

            username = etUsername.getText().toString();
            password = etPassword.getText().toString();
            // Rejects usernames longer than ten characters or passwords shorter than four:
            // "driver01" with "abcd" passes, while a three-character password shows the toast.
            if (username.length()>10||password.length()<4) {
                Toast.makeText(getBaseContext(), "Please enter a valid username and password", Toast.LENGTH_SHORT).show();
            } else {
                getLogin();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the menu has no items.
        return true;
    }




    private void getLogin() {

        new AsyncTask<Void, Void, JSONObject>() {
            ProgressDialog dialog;

            @Override
            protected void onPreExecute() {
                // Shown on the UI thread before the request starts and dismissed on both the
                // success and the failure path of onPostExecute.
                dialog = ProgressDialog.show(LoginActivity.this, "Loading", "Please wait");

            }



            @Override
            protected JSONObject doInBackground(Void... params) {
                JSONObject json;



                try {
                    myJSON request = new myJSON();
                    String loginJson = request.CreateJSON2(username, password);
                    HttpResponse httpResponse = request.SendJSON("/getStandData.php", loginJson);
                    // SendJSON returns null when the request fails with an IOException, and
                    // GetJson then throws NullPointerException on that null response, which this
                    // catch turns into the empty-object result.
                    try {
                        json = request.GetJson(httpResponse);
                        Log.v(TAG, "JSON3 COMPLETED= " + json);
                        return json;
                    } catch (NullPointerException e2) {
                        Log.v(TAG, e2.toString());
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // An empty object makes onPostExecute report a failed login
                return new JSONObject();
            }

            @Override
            protected void onPostExecute(JSONObject response) {
                try {
                    // Expects
                    // {"datastring":{"standname","standid"},"data":{"routes":[{"fldi_route_no"}],"bus":[{"fldv_cab_name"}]}};
                    // getJSONObject throws JSONException on the empty object, which is how a
                    // failed request reaches the error toast.
                    JSONObject data = response.getJSONObject("datastring");

                    String standname = data.getString("standname");
                    String standnameid = data.getString("standid");
                    editor.putString("busstand", standname);
                    editor.putString("busstandid", standnameid);


                    JSONObject dataOBJ = response.getJSONObject("data");
                    Log.v(TAG,dataOBJ.toString());
                    JSONArray routes=dataOBJ.getJSONArray("routes");
                    JSONArray buses=dataOBJ.getJSONArray("bus");
                    // The counts are reset first so that an empty array stores 0 rather than
                    // keeping a previous login's count; a three-route array then ends with
                    // routeCount 3.
                    editor.putInt("routeCount",0);
                    editor.putInt("busCount",0);
                    for(int i=0;i<routes.length();i++)
                    {
                        JSONObject route1 = routes.getJSONObject(i);
                        editor.putString("routes"+i,route1.getString("fldi_route_no"));
                        editor.putInt("routeCount",i+1);
                    }

                    for(int i=0;i<buses.length();i++)
                    {
                        JSONObject bus1 = buses.getJSONObject(i);
                        editor.putString("bus"+i,bus1.getString("fldv_cab_name"));
                        editor.putInt("busCount",i+1);
                    }
                    // commit writes synchronously, so the values are on disk before MainActivity
                    // is started and reads them in its onCreate.
                    editor.commit();




                    dialog.dismiss();
                    Intent i = new Intent(getBaseContext(), MainActivity.class);
                    startActivity(i);
                    Log.v(TAG, "LOGGED IN");
                } catch (JSONException ex) {
                    dialog.dismiss();
                    Log.v(TAG, ex.getMessage().toString());
                    Toast.makeText(getBaseContext(), "ERROR: inccorrect username or password", Toast.LENGTH_LONG).show();
                }
            }

        }.execute(null, null, null);
    }


    @Override
    public void onBackPressed()
    {
        // Finishing before the default handling closes this screen even when it is not the task's
        // only activity.
        finish();
        super.onBackPressed();
    }

}

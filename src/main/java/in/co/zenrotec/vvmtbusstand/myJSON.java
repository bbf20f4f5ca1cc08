/*
 * Builds JSON request bodies, POSTs them with Apache DefaultHttpClient to a base URL taken from
 * the "webservice" system property (with a fixed default) followed by a path, and parses the reply
 * body into a JSONObject. Callers create an instance per request, call one Create method, pass its
 * string to SendJSON, then pass the response to GetJson. Every Create method puts keys into the
 * same jsonobj field rather than into the instance itself, so calls on one instance add up into
 * one body.
 */
package in.co.zenrotec.vvmtbusstand;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

public class myJSON extends JSONObject {
    /**
     * Keys put by earlier Create calls on this instance stay in it and appear in every later body.
     */
    JSONObject jsonobj = new JSONObject();


    public String CreateJSON(String data) {
        try {
                Log.v("the data= ", data);
                    jsonobj.put("id", data);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        finally {
           // A return in finally discards any pending exception, so the string holding whatever
           // keys were put before a failure is still returned.
           return jsonobj.toString();
        }
    }

    public String CreateJSON(String busStand,String routeId,String busName,String dateTime,String ip)
    {
        try {
            Log.v("the data = ", busStand);
            jsonobj.put("busStand", busStand);
            jsonobj.put("routeId", routeId);
            jsonobj.put("busName", busName);
            jsonobj.put("dateTime", dateTime);
            // org.json's put with a null value removes the key, so a null ip from MainActivity
            // leaves "ip" out of the body.
            jsonobj.put("ip",ip);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        finally {
            return jsonobj.toString();
        }
    }

    public String CreateJSON(String[] data)
{
    try {
            for(int i=0;i<data.length;i++) {


                Log.v("the data= ", data[i]);
                // Keys are numbered by position: {"a","b"} gives {"id0":"a","id1":"b"}.
                jsonobj.put("id" + i, data[i]);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        finally {
            return jsonobj.toString();
        }

}

    public String CreateJSON2(String user, String password) {
        try {
            Log.v("the data= ", user);
            jsonobj.put("user", user);
            jsonobj.put("password", password);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        finally {
            return jsonobj.toString();
        }
    }


    public String CreatepickupDrop(String rfid, String school, String pickup_lat, String pickup_long, String drop_lat, String drop_long) {
        try {
            jsonobj.put("rfid", rfid);
            jsonobj.put("school", school);
            jsonobj.put("pickup_lat", pickup_lat);
            jsonobj.put("pickup_long", pickup_long);
            jsonobj.put("drop_lat", drop_lat);
            jsonobj.put("drop_long", drop_long);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        finally {
            return jsonobj.toString();
        }
    }



    public HttpResponse SendJSON(String url,String jsonobj) throws UnsupportedEncodingException {
        DefaultHttpClient httpclient = new DefaultHttpClient();


        Log.v("url 1",url);
        // The path is appended as given, so it must start with "/", as both callers' paths do.
        url=System.getProperty("webservice", "http://203.0.113.10/depot_ops/webservice")+url;
        Log.v("url 2",url);

        HttpPost httppostreq = new HttpPost(url);

        // The body is encoded as UTF-8 and labelled application/json; the constructor can throw
        // UnsupportedEncodingException, which is passed to the caller.
        StringEntity se = new StringEntity(jsonobj, "UTF-8");
        se.setContentType("application/json;charset=UTF-8");
        se.setContentEncoding(new BasicHeader("Content-Type", "application/json;charset=UTF-8"));

        httppostreq.setEntity(se);

        HttpResponse httpresponse=null;
        try {
            // An IOException is only printed and the method returns null; GetJson then throws
            // NullPointerException, which both activities catch.
            httpresponse = httpclient.execute(httppostreq);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return httpresponse;
    }

    /**
     * Same as the method above but sends a POST with no body.
     */
    public HttpResponse SendJSON(String url) throws UnsupportedEncodingException {
        DefaultHttpClient httpclient = new DefaultHttpClient();


        Log.v("url 1",url);
        url=System.getProperty("webservice", "http://203.0.113.10/depot_ops/webservice")+url;
        Log.v("url 2",url);

        HttpPost httppostreq = new HttpPost(url);

        HttpResponse httpresponse=null;
        try {
            httpresponse = httpclient.execute(httppostreq);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return httpresponse;
    }

    public JSONObject GetJson(HttpResponse httpresponse) throws JSONException {

        HttpEntity resultentity = httpresponse.getEntity();

        InputStream inputstream = null;
        try {
            inputstream = resultentity.getContent();
        } catch (IOException e) {
                e.printStackTrace();
            Log.v("JERROR","ERROR: "+e.getMessage().toString());
            }
        httpresponse.getFirstHeader("Content-Encoding");

        String resultstring = convertStreamToString(inputstream);
        Log.v("json", resultstring);


        // Throws JSONException when the body is not a JSON object; an empty body "" fails here
        // too.
        JSONObject recvdjson = new JSONObject(resultstring);


        return recvdjson;
    }

    private String convertStreamToString(InputStream is) {


        StringBuilder total = new StringBuilder();
        // The reader uses the default charset, not the charset in the response headers.
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));
        String line;
        try {
            while ((line = rd.readLine()) != null) {
                // Lines are joined with no separator, which leaves JSON structure intact; a read
                // error stops the loop and returns what was read so far.
                total.append(line);
            }
        } catch (Exception e) {
        }


       return total.toString();
    }
}

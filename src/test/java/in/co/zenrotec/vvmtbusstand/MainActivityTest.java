package in.co.zenrotec.vvmtbusstand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends DepotTestBase {

    /** MainActivity as a sign-in leaves it: the stand, its routes and buses in the default preferences. */
    private MainActivity start(String standId) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("busstand", "Central Bus Stand").putString("busstandid", standId)
                .putString("routes0", "101").putString("routes1", "215").putInt("routeCount", 2)
                .putString("bus0", "MH12AB1234").putString("bus1", "MH12CD5678").putInt("busCount", 2)
                .commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Taps the start time and sets the time picker to now plus the given minutes; returns that time. */
    private Calendar pickTime(int minutes) {
        MainActivity.DateEdit.performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals("Start Time", shadowOf(picker).getTitle());
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, shadowOf(picker).getHourOfDay());
        time.set(Calendar.MINUTE, shadowOf(picker).getMinute() + minutes);
        picker.updateTime(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return time;
    }

    private static String format(String pattern, Calendar time) {
        return new SimpleDateFormat(pattern).format(time.getTime());
    }

    private void send(MainActivity activity, String bus, String route) {
        activity.tvbusno.setText(bus);
        activity.tvrouteno.setText(route);
        activity.btsubmit.performClick();
        finishBackgroundWork();
    }

    @Test
    public void showsTheStandAndSuggestsItsRoutesAndBuses() {
        MainActivity activity = start("7");

        assertEquals("Central Bus Stand", activity.getTitle().toString());
        ListAdapter buses = activity.tvbusno.getAdapter();
        ListAdapter routes = activity.tvrouteno.getAdapter();
        assertEquals(2, buses.getCount());
        assertEquals("MH12CD5678", buses.getItem(1));
        assertEquals(2, routes.getCount());
        assertEquals("215", routes.getItem(1));
    }

    @Test
    public void timePickerShowsAnAcceptedTimeAndAsksAgainOtherwise() {
        MainActivity activity = start("7");

        pickTime(-7);
        assertEquals("", MainActivity.DateEdit.getText().toString());
        assertEquals("the picker opened again", 2, ShadowDialog.getShownDialogs().size());

        Calendar now = pickTime(0);
        assertEquals(3, ShadowDialog.getShownDialogs().size());
        assertEquals(format("H:m:00", now), MainActivity.DateEdit.getText().toString());
    }

    @Test
    public void departuresAreSentAndListedNewestFirst() throws Exception {
        MainActivity activity = start("7");
        Calendar first = pickTime(0);
        send(activity, "MH12AB1234", "101");

        assertEquals("Data sent", ShadowToast.getTextOfLatestToast());
        String departure = depot.departures().get(0);
        assertTrue(departure.startsWith("7|101|MH12AB1234|" + format("yyyy-MM-dd H:m:00|", first)));
        String ip = departure.substring(departure.lastIndexOf('|') + 1);
        assertNotNull("an address of this machine: " + ip, NetworkInterface.getByInetAddress(InetAddress.getByName(ip)));
        assertEquals("", activity.tvbusno.getText().toString());
        assertEquals("", activity.tvrouteno.getText().toString());
        assertEquals("", MainActivity.DateEdit.getText().toString());
        assertTrue(activity.btsubmit.isEnabled());
        send(activity, "MH12CD5678", "215");
        assertEquals("the sent start time is not used again", "Please enter all detail properly", ShadowToast.getTextOfLatestToast());

        Calendar second = pickTime(0);
        send(activity, "MH12CD5678", "215");
        ListAdapter list = ((ListView) activity.findViewById(R.id.listView)).getAdapter();
        assertEquals(2, list.getCount());
        assertEquals("215|MH12CD5678|" + format("dd-MM-yy HH:mm", second), list.getItem(0));
        assertEquals("101|MH12AB1234|" + format("dd-MM-yy HH:mm", first), list.getItem(1));
        assertEquals(2, depot.departures().size());
    }

    @Test
    public void refusedDepartureIsNotSent() {
        MainActivity activity = start("99");
        pickTime(0);
        send(activity, "MH12AB1234", "101");

        assertEquals("Data not sent", ShadowToast.getTextOfLatestToast());
        assertTrue("submit can be tried again", activity.btsubmit.isEnabled());
        assertEquals(0, ((ListView) activity.findViewById(R.id.listView)).getAdapter().getCount());
        assertTrue(depot.departures().isEmpty());
    }

    @Test
    public void incompleteInputIsNotSent() {
        MainActivity activity = start("7");
        send(activity, "MH12AB1234", "101");
        assertEquals("Please enter all detail properly", ShadowToast.getTextOfLatestToast());

        pickTime(0);
        ShadowToast.reset();
        send(activity, "MH99ZZ0000", "101");
        assertEquals("Please enter all detail properly", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.btsubmit.isEnabled());
        assertTrue(depot.departures().isEmpty());
    }

    @Test
    public void backAsksBeforeExit() {
        MainActivity activity = start("7");
        activity.onBackPressed();

        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Confirm Exit?", shadowOf(confirm).getTitle());
        assertFalse(activity.isFinishing());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}

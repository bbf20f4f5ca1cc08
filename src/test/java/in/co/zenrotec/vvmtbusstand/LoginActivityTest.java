package in.co.zenrotec.vvmtbusstand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends DepotTestBase {

    /** The activity that the manifest's MAIN/LAUNCHER intent starts. */
    private Activity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, launch).setup().get();
    }

    private Activity signIn(String user, String password) throws Exception {
        Activity activity = launch();
        ((EditText) activity.findViewById(R.id.email)).setText(user);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.email_sign_in_button).performClick();
        finishBackgroundWork();
        return activity;
    }

    @Test
    public void launcherOpensSignInAndBackFinishesIt() throws Exception {
        Activity activity = launch();
        assertEquals(LoginActivity.class, activity.getClass());
        assertTrue(activity.findViewById(R.id.email).isShown());
        assertTrue(activity.findViewById(R.id.password).isShown());
        assertTrue(activity.findViewById(R.id.email_sign_in_button).isShown());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void signInStoresTheStandAndOpensMain() throws Exception {
        Activity activity = signIn("operator", "secret1");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals("Central Bus Stand", prefs.getString("busstand", null));
        assertEquals("7", prefs.getString("busstandid", null));
        assertEquals(3, prefs.getInt("routeCount", 0));
        assertEquals("215", prefs.getString("routes2", null));
        assertEquals(3, prefs.getInt("busCount", 0));
        assertEquals("MH12AB1234", prefs.getString("bus0", null));
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        Activity activity = signIn("operator", "wrong-one");

        assertEquals("ERROR: inccorrect username or password", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(PreferenceManager.getDefaultSharedPreferences(activity).getString("busstand", null));
    }

    @Test
    public void invalidInputSendsNothing() throws Exception {
        Activity activity = signIn("operator", "abc");

        assertEquals("Please enter a valid username and password", ShadowToast.getTextOfLatestToast());
        assertNull("no request was started", ShadowDialog.getLatestDialog());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}

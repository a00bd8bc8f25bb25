/*
 * Drives the registration screen under Robolectric: it fills the form, answers the phone-number
 * permission request, clicks Register, reads the SMS code back from the log and submits it, then
 * checks what reached Auto_Rikshas. setUp clears that path, grants location and phone-number
 * permissions and gives the device a last GPS fix and a SIM number. Each helper idles the main
 * looper after a click, so posted verification callbacks and database writes have finished before
 * the asserts run.
 */
package com.dordaria.auxi.Activity;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.READ_PHONE_NUMBERS;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dordaria.auxi.R;

import com.google.firebase.database.DataSnapshot;

import core.base.app.model.Auto;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    /**
     * Already in the plus-and-digits form the phone verification accepts, so the field filled from
     * the SIM passes unedited.
     */
    private static final String SIM_NUMBER = "+919812345678";

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Writing null deletes the path, so every test starts with no autos.
        TestDatabase.put("Auto_Rikshas", null);
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, READ_PHONE_NUMBERS);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(26.9124);
        location.setLongitude(75.7873);
        location.setTime(new Date().getTime());
        // The new auto's latitude and longitude are expected to come from this fix.
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number(SIM_NUMBER);
    }

    @Test
    public void registersAutosUnderANewKeyWithTheSimNumberAndLastLocation() throws Exception {
        Auto earlier = new Auto();
        earlier.name = "Mohan";
        TestDatabase.put("Auto_Rikshas/1", earlier); // the auto under 0 was deleted
        RegisterActivity activity = openAndFill("Ravi", "Ravi's auto", "RJ14 1234");
        assertEquals(SIM_NUMBER, text(activity, R.id.phonenumEdtTxt));
        clickRegister(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.otp_register_Linear).getVisibility());
        submitCode(activity, sentCode());

        assertEquals("Registration successful!", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // The entry already under key 1 must survive, so registration has to add a child, not
        // overwrite the list.
        assertEquals("Mohan", TestDatabase.read("Auto_Rikshas/1").getValue(Auto.class).name);
        List<Auto> autos = new ArrayList<>();
        for (DataSnapshot child : TestDatabase.read("Auto_Rikshas").getChildren()) {
            autos.add(child.getValue(Auto.class));
        }
        // Children come back ordered by key with integer-like keys first, so the new entry sorts
        // after key 1 whether its key is 2 or non-numeric, and lands at index 1.
        assertEquals(2, autos.size());
        // Reading again by the auto's own key field also checks that the field matches the child
        // it was written under.
        Auto auto = TestDatabase.read("Auto_Rikshas/" + autos.get(1).key).getValue(Auto.class);
        assertEquals("Ravi", auto.name);
        assertEquals("Ravi's auto", auto.autoName);
        assertEquals("RJ14 1234", auto.autoNumber);
        assertEquals(SIM_NUMBER, auto.phone);
        assertEquals("26.9124", auto.latitude);
        assertEquals("75.7873", auto.longitude);
        // Two spaces between date and time and a 12-hour clock with AM/PM; parse throws if the
        // stored time uses another pattern.
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy  hh:mm a");
        // The stamp keeps only minutes, so two minutes of slack covers dropped seconds and a
        // minute boundary crossed during the test.
        assertTrue(Math.abs(new Date().getTime() - format.parse(auto.time).getTime()) < 120_000);
        // A new auto starts with empty status and device id, the free state the search screen
        // lists.
        assertEquals("", auto.liveStatus.status);
        assertEquals("", auto.liveStatus.deviceId);
    }

    @Test
    public void anEmptyOrRefusedNumberIsRefusedAndAnEmptyFieldCanBeFilledInAfterTheCode() {
        RegisterActivity activity = openAndFill("Ravi", "Ravi's auto", "RJ14 1234");
        EditText phone = activity.findViewById(R.id.phonenumEdtTxt);
        // An empty number must be caught by the form itself, since the phone verification throws
        // on an empty number.
        phone.setText("");
        clickRegister(activity);
        assertEquals("Enter phone number", phone.getError());
        // A space and no leading plus make verification fail, which should show a toast and keep
        // the code panel hidden.
        phone.setText("98123 45678");
        clickRegister(activity);
        assertEquals("Verification failed! try again.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.otp_register_Linear).getVisibility());

        // With a valid number but an empty name the code is still sent and accepted; the form
        // refuses to save only after sign-in.
        phone.setText(SIM_NUMBER);
        ((EditText) activity.findViewById(R.id.nameEdtTxt)).setText("");
        clickRegister(activity);
        submitCode(activity, sentCode());
        assertEquals("Enter all fields", ShadowToast.getTextOfLatestToast());
        assertFalse(TestDatabase.read("Auto_Rikshas").exists());
        // The main form stays visible so the missing field can be filled and Register pressed
        // again for a fresh code.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.registerMainPage).getVisibility());
        ((EditText) activity.findViewById(R.id.nameEdtTxt)).setText("Ravi");
        clickRegister(activity);
        submitCode(activity, sentCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aWrongOrShortCodeIsRefused() {
        RegisterActivity activity = openAndFill("Ravi", "Ravi's auto", "RJ14 1234");
        clickRegister(activity);
        String code = sentCode();
        // Picks a code certain to differ from the one sent: 000000, or 111111 when 000000 was
        // sent.
        submitCode(activity, code.equals("000000") ? "111111" : "000000");
        assertEquals("Verification failed, please try again!", ShadowToast.getTextOfLatestToast());
        // A rejected code is expected to clear the field.
        assertEquals("", text(activity, R.id.verificationEdtTxt));

        // Five digits get an error on the field rather than the failure toast.
        submitCode(activity, code.substring(0, 5));
        assertEquals("Enter valid OTP", ((EditText) activity.findViewById(R.id.verificationEdtTxt)).getError());
        assertFalse(TestDatabase.read("Auto_Rikshas").exists());
    }

    // starts the screen as the launcher does, answers its phone-number request as the system does, and types the rest
    private static RegisterActivity openAndFill(String name, String autoName, String autoNumber) {
        // setup() runs create, start, resume and visible, so the screen has already made its
        // permission request.
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(842, request.requestCode);
        // Robolectric records a permission request but never answers it, so the granted result is
        // delivered by hand.
        activity.onRequestPermissionsResult(842, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        ((EditText) activity.findViewById(R.id.nameEdtTxt)).setText(name);
        ((EditText) activity.findViewById(R.id.autonameEdtTxt)).setText(autoName);
        ((EditText) activity.findViewById(R.id.autonumberEdtTxt)).setText(autoNumber);
        return activity;
    }

    private static void clickRegister(RegisterActivity activity) {
        activity.findViewById(R.id.registerBtn).performClick();
        // Idling runs the callbacks the click posted to the main thread, such as onCodeSent,
        // before the test inspects the screen.
        shadowOf(getMainLooper()).idle();
    }

    private static void submitCode(RegisterActivity activity, String code) {
        ((EditText) activity.findViewById(R.id.verificationEdtTxt)).setText(code);
        Button submit = activity.findViewById(R.id.verificationSubmitBtn);
        // Fails the test if the submit button is still disabled when the code is typed.
        assertTrue(submit.isEnabled());
        submit.performClick();
        shadowOf(getMainLooper()).idle();
    }

    // the code as the SMS carries it: the sign-in stand-in writes it to the log
    private static String sentCode() {
        List<ShadowLog.LogItem> sms = ShadowLog.getLogsForTag("PhoneAuthProvider");
        // Takes the newest message, since each Register click logs another code.
        String message = sms.get(sms.size() - 1).msg;
        // The code is zero-padded to six digits, so a message ending "code is 004213" yields
        // 004213.
        return message.substring(message.length() - 6);
    }

    private static String text(RegisterActivity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }
}

/*
 * Drives the rider's search screen under Robolectric against the database: putAuto writes autos at
 * chosen distances, ages and ride statuses, search clicks Search and reads the names off the
 * laid-out rows, and the popup helpers request auto 0 and follow its live_status. setUp clears
 * both database paths, gives the device a GPS fix at the rider's position and an Android id, and
 * grants location. Tests then change live_status as the driver's side would and check the popup's
 * text, buttons and what the screen wrote back. Every helper idles the main looper so posted
 * listeners and tasks finish before asserting.
 */
package com.dordaria.auxi.Activity;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CALL_PHONE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dordaria.auxi.R;
import com.google.firebase.database.DataSnapshot;

import core.base.app.model.Auto;
import core.base.app.model.LiveStatus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    // the rider stands in Connaught Place, New Delhi
    private static final double MY_LATITUDE = 28.6315;
    private static final double MY_LONGITUDE = 77.2167;
    /**
     * One minute in milliseconds, for the ages of auto timestamps.
     */
    private static final long MINUTE = 60_000;

    private Application app;
    /**
     * Kept so a test can pause, stop and destroy the screen it opened.
     */
    private ActivityController<SearchActivity> controller;
    private SearchActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The database instance is shared across tests, so both paths are cleared to keep autos
        // and reports from leaking into the next test.
        TestDatabase.put("Auto_Rikshas", null);
        TestDatabase.put("Auto_Riksha_Reports", null);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(MY_LATITUDE);
        location.setLongitude(MY_LONGITUDE);
        location.setTime(new Date().getTime());
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        // The screen is expected to write this id as the requesting device.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "rider-phone");
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
    }

    @Test
    public void searchListsOnlyNearFreeAndFreshAutos() {
        // Offsets are degrees of latitude, about 111 km each, so 0.015 is about 1.7 km, 0.9 about
        // 100 km and 0.01 about 1.1 km.
        putAuto("0", "Near", 0.015, "", 0);
        putAuto("1", "Far", 0.9, "", 0);
        // Within range but already accepted, so it must be left out.
        putAuto("2", "Busy", 0.01, "accepted", 0);
        // Near and free but last seen 20 minutes ago, old enough to be dropped.
        putAuto("3", "Stale", 0.01, "", 20 * MINUTE);
        open();

        // Only the near, free, fresh auto remains; the starting 2 km radius admits about 1.7 km.
        assertEquals(Arrays.asList("Near"), search());
        // Whatever dialog the screen showed last must be closed once results are listed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // About 1.7 km is expected to read "1 km", so whole kilometres are shown without rounding
        // up.
        assertEquals("1 km", rowText(R.id.autoDistanceTxt));
        // The number is "RJ14 " plus the key, confirming this row is key 0.
        assertEquals("RJ14 0", rowText(R.id.autoNumberTxt));
    }

    @Test
    public void searchKeepsCompletedRidesDropsStoppedAndYesterdaysAutosAndSortsByDistance() {
        // A completed ride frees the auto again, so it is listed at about 1.7 km.
        putAuto("0", "Further", 0.015, "completed", 0);
        putAuto("1", "Nearer", 0.004, "", 0);
        // A "stop" status removes the auto even at about 1 km.
        putAuto("2", "Stopped", 0.009, "stop", 0);
        // Exactly a day ago has the same clock time as now, so only the date can exclude this
        // auto.
        putAuto("3", "Yesterday", 0.009, "", 24 * 60 * MINUTE);
        open();
        // Nearest first: about 0.4 km before about 1.7 km.
        assertEquals(Arrays.asList("Nearer", "Further"), search());

        // Deleting every auto while the screen is open must switch it to the empty message, so the
        // screen keeps listening to the path after a search.
        TestDatabase.put("Auto_Rikshas", null);
        assertEquals(View.VISIBLE, activity.emptyListText.getVisibility());
        assertEquals("No auto near you!", activity.emptyListText.getText().toString());
        assertEquals(View.GONE, activity.autosList.getVisibility());
    }

    @Test
    public void plusAndMinusChangeTheSearchRadius() {
        open();
        TextView distance = activity.findViewById(R.id.distanceTxt);
        // The radius starts at 2 km and each button moves it by 1 km: 2, up to 3, down twice to 1.
        assertEquals("2 km", distance.getText().toString());
        activity.findViewById(R.id.distancePlusBtn).performClick();
        assertEquals("3 km", distance.getText().toString());
        activity.findViewById(R.id.distanceMinusBtn).performClick();
        activity.findViewById(R.id.distanceMinusBtn).performClick();
        assertEquals("1 km", distance.getText().toString());
        // searchRadius holds the same whole-kilometre value the label shows.
        assertEquals(1, activity.searchRadius);
    }

    @Test
    public void aRequestNeedsBothPlacesAndWritesTheLiveStatus() {
        View popup = openRequestPopup();
        // Each empty place gets its own field error and no request is written.
        request(popup, "", "India Gate");
        assertEquals("Enter pickup location", ((EditText) popup.findViewById(R.id.my_locationEdtTxt)).getError());
        request(popup, "Palika Bazaar", "");
        assertEquals("Enter destination", ((EditText) popup.findViewById(R.id.to_locationEdtTxt)).getError());
        // The status is still empty after both refused tries, so neither reached the database.
        assertEquals("", liveStatus().status);

        request(popup, "Palika Bazaar", "India Gate");
        LiveStatus written = liveStatus();
        assertEquals("requesting", written.status);
        assertEquals("rider-phone", written.deviceId);
        assertEquals("Palika Bazaar", written.pickupLocation);
        assertEquals("India Gate", written.destination);
        // Only the first 10 characters, the dd-MM-yyyy date, are compared, so the clock time
        // cannot make this fail.
        assertEquals(new SimpleDateFormat("dd-MM-yyyy").format(new Date()), written.time.substring(0, 10));
        // After requesting, the popup shows the raw status on its main button beside both places.
        assertEquals("requesting", statusText(R.id.acceptBtn));
        assertEquals("Palika Bazaar", statusText(R.id.fromTxt));
        assertEquals("India Gate", statusText(R.id.toTxt));
    }

    @Test
    public void theStatusPopupFollowsTheDriverAndCallsHim() throws InterruptedException {
        // Calling the driver needs CALL_PHONE, granted before the call button is clicked.
        shadowOf(app).grantPermissions(CALL_PHONE);
        request(openRequestPopup(), "Palika Bazaar", "India Gate");

        // The screen's live_status listener is expected to show "accepted" as Running and reveal
        // the call row.
        TestDatabase.put("Auto_Rikshas/0/live_status/status", "accepted");
        assertEquals("Running", statusText(R.id.acceptBtn));
        assertEquals(View.VISIBLE, statusView(R.id.callDriverLinear).getVisibility());
        Thread.sleep(1000); // the screen takes no call in its first second
        statusView(R.id.callDriverBtn).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // Auto 0's phone is "+91980000000" plus its key, which is the number dialled.
        assertEquals("tel:+919800000000", call.getData().toString());

        TestDatabase.put("Auto_Rikshas/0/live_status/status", "canceled");
        assertEquals("Canceled", statusText(R.id.acceptBtn));
        // A canceled ride leaves the main button disabled.
        assertFalse(statusView(R.id.acceptBtn).isEnabled());

        TestDatabase.put("Auto_Rikshas/0/live_status/status", "completed");
        assertEquals("Completed", statusText(R.id.acceptBtn));
        assertEquals(View.VISIBLE, statusView(R.id.feedbackBtn).getVisibility());
        // On a completed ride the main button ends it: status and device id go back to empty and
        // the popup closes.
        statusView(R.id.acceptBtn).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("", liveStatus().status);
        assertEquals("", liveStatus().deviceId);
        assertFalse(activity.popupWindow.isShowing());
        TestDatabase.put("Auto_Rikshas/0/live_status/status", "requesting"); // another rider's request
        // A later status change on the same auto must not reopen the popup once this rider's ride
        // has ended.
        assertFalse(activity.popupWindow.isShowing());
    }

    @Test
    public void feedbackIsAddedBesideEarlierReports() {
        // A report already under key 1 must be kept, so feedback has to be added as a new child.
        TestDatabase.put("Auto_Riksha_Reports/1", "Earlier report");
        request(openRequestPopup(), "Palika Bazaar", "India Gate");
        TestDatabase.put("Auto_Rikshas/0/live_status/status", "completed");

        statusView(R.id.feedbackBtn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // AlertDialog puts the view given to setView inside this frame, whose first child is
        // expected to be the feedback box.
        ViewGroup custom = dialog.findViewById(android.support.v7.appcompat.R.id.custom);
        ((EditText) custom.getChildAt(0)).setText("Safe driver, fair fare");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();

        List<String> reports = new ArrayList<>();
        for (DataSnapshot report : TestDatabase.read("Auto_Riksha_Reports").getChildren()) {
            reports.add(report.getValue(String.class));
        }
        // Key 1 sorts first, so the earlier report precedes the new one.
        assertEquals(Arrays.asList("Earlier report", "Safe driver, fair fare"), reports);
    }

    @Test
    public void theLastLocationIsTakenOnceLocationIsAllowedAndTheCallPermissionIsAskedForNext() {
        // With location denied, the screen must ask for it under code 99 and leave the rider's
        // position at zero.
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION);
        open();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(99, request.requestCode);
        assertEquals(ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        assertEquals(0, activity.myLatitude, 0);
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        // Robolectric never answers requests, so the granted result is delivered by hand; the
        // screen must then ask for its next permission under code 1.
        activity.onRequestPermissionsResult(99, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION);
        // A second screen opened with location denied again also asks under code 99.
        open();
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, CALL_PHONE); // the call permission was given before
        // Reuses the first request's permissions, which name the same location permission.
        activity.onRequestPermissionsResult(99, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // Idling runs the listeners of the last-location lookup so the position is stored.
        shadowOf(getMainLooper()).idle();
        // The stored position must equal setUp's GPS fix to within 1e-9 degrees.
        assertEquals(MY_LATITUDE, activity.myLatitude, 1e-9);
        assertEquals(MY_LONGITUDE, activity.myLongitude, 1e-9);
    }

    @Test
    public void aClosedScreenHearsNoMoreOfItsSearchesAndRequests() {
        View popup = openRequestPopup();
        search();
        request(popup, "Palika Bazaar", "India Gate");
        request(popup, "Palika Bazaar", "India Gate");
        RecyclerView.Adapter<?> list = activity.autosList.getAdapter();
        PopupWindow status = activity.popupWindow;
        // Destroying the screen must detach its listeners: later writes to the auto list and to
        // live_status must not replace the adapter or the popup.
        controller.pause().stop().destroy();

        putAuto("1", "Later", 0.004, "", 0);
        TestDatabase.put("Auto_Rikshas/0/live_status/status", "accepted");
        // assertSame compares identity, so a new adapter set by a late listener fails here.
        assertSame(list, activity.autosList.getAdapter());
        assertSame(status, activity.popupWindow);
    }

    // an auto as a driver's registration leaves it, latitudeOffset degrees north of the rider, last seen age ms ago
    private static void putAuto(String key, String name, double latitudeOffset, String status, long age) {
        Auto auto = new Auto();
        auto.key = key;
        auto.name = name;
        auto.autoName = name + "'s auto";
        auto.autoNumber = "RJ14 " + key;
        // The phone is "+91980000000" followed by the key, so key 0 gives +919800000000.
        auto.phone = "+91980000000" + key;
        auto.latitude = String.valueOf(MY_LATITUDE + latitudeOffset);
        auto.longitude = String.valueOf(MY_LONGITUDE);
        // Same two-space 12-hour pattern registration writes; age moves the stamp into the past.
        auto.time = new SimpleDateFormat("dd-MM-yyyy  hh:mm a").format(new Date(new Date().getTime() - age));
        auto.liveStatus = new LiveStatus();
        auto.liveStatus.status = status;
        // The other live_status fields are empty strings, not null, as a new registration leaves
        // them.
        auto.liveStatus.deviceId = auto.liveStatus.time = "";
        auto.liveStatus.pickupLocation = auto.liveStatus.destination = "";
        TestDatabase.put("Auto_Rikshas/" + key, auto);
    }

    private void open() {
        controller = Robolectric.buildActivity(SearchActivity.class).setup();
        activity = controller.get();
    }

    // clicks Search and reads the drivers' names off the list's rows
    private List<String> search() {
        activity.findViewById(R.id.searchBtn).performClick();
        // Idling lets the search's database read and list update finish.
        shadowOf(getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        // An empty result hides the list, so no rows are read and the returned list is empty.
        if (activity.autosList.getVisibility() == View.VISIBLE) {
            // Rows exist only once the RecyclerView is measured and laid out; 480 by 2000 pixels
            // leaves room for several rows.
            activity.autosList.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            activity.autosList.layout(0, 0, 480, 2000);
            // Children are in screen order, so names come back in the list's sort order.
            for (int i = 0; i < activity.autosList.getChildCount(); i++) {
                names.add(((TextView) activity.autosList.getChildAt(i).findViewById(R.id.driverNameTxt)).getText().toString());
            }
        }
        return names;
    }

    private String rowText(int id) {
        // Reads from the first row only.
        return ((TextView) activity.autosList.getChildAt(0).findViewById(id)).getText().toString();
    }

    // a near, free auto under key 0, found by Search, and its row's Request button clicked
    private View openRequestPopup() {
        putAuto("0", "Near", 0.015, "", 0);
        open();
        search();
        // Clicking the row's Request button is expected to open the popup with pickup and
        // destination fields.
        activity.autosList.getChildAt(0).findViewById(R.id.requestAutoBtn).performClick();
        return activity.popupWindow.getContentView();
    }

    private static void request(View popup, String pickup, String destination) {
        ((EditText) popup.findViewById(R.id.my_locationEdtTxt)).setText(pickup);
        ((EditText) popup.findViewById(R.id.to_locationEdtTxt)).setText(destination);
        popup.findViewById(R.id.requestBtn).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private View statusView(int id) {
        // Every status read first checks that the popup is still showing.
        assertTrue(activity.popupWindow.isShowing());
        return activity.popupWindow.getContentView().findViewById(id);
    }

    private String statusText(int id) {
        return ((TextView) statusView(id)).getText().toString();
    }

    private static LiveStatus liveStatus() {
        // Reads live_status of the auto under key 0, the one openRequestPopup writes.
        return TestDatabase.read("Auto_Rikshas/0/live_status").getValue(LiveStatus.class);
    }
}

/*
 * Lets the user find autos near the device's last known location and send one of them a ride
 * request through the Firebase Auto_Rikshas node. A search attaches a live listener to
 * Auto_Rikshas; each snapshot is filtered by radius, status and how recently each auto's timestamp
 * was written, sorted by whole-kilometre distance and shown through AutosAdapter.
 * showLocationPopup collects pickup and destination, sendRequest writes a "requesting" live
 * status, and listenForStatus redraws a status popup on every change to it. From that popup the
 * user can call the auto's phone, reset the status, or push feedback to Auto_Riksha_Reports.
 */
package com.dordaria.auxi.Activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dordaria.auxi.CustomClass.GPSTracker;
import com.dordaria.auxi.R;

import core.base.app.adapter.AutosAdapter;
import core.base.app.model.Auto;
import core.base.app.model.LiveStatus;
import core.base.app.util.NetworkHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SearchActivity extends AppCompatActivity implements LocationListener
{

    RecyclerView autosList;
    TextView emptyListText;
    Button searchButton;

    FirebaseDatabase database;
    DatabaseReference autosRef;
    DatabaseReference reportsRef;
    GPSTracker gpsTracker;
    ValueEventListener statusListener;
    ValueEventListener searchListener;
    ValueEventListener reportsListener;
    AutosAdapter autosAdapter ;

    /**
     * Key of the auto currently requested; removeStatusListener and resetLiveStatus both address
     * this key's live_status child, so it must still hold the old key when the old listener is
     * removed.
     */
    String requestKey = "";
    /**
     * Count of reports as a string, refreshed by reportsListener and incremented locally by
     * sendReport, which parses it as an int.
     */
    String reportCounter = "0";
    /**
     * Prefilled into the pickup field of showLocationPopup.
     */
    String pickupLocation= "";

    /**
     * Last known coordinates, 0 until fetchLastLocation succeeds; filterAutos measures every
     * distance from these, so a search before a fix measures from latitude 0, longitude 0.
     */
    double myLatitude = 0;
    double myLongitude = 0;
    /**
     * Radius in kilometres; the plus and minus buttons change it by one per tap, and an auto
     * counts only if its distance is strictly below it.
     */
    int searchRadius = 2;
    ArrayList<Auto> autoList = new ArrayList<>();
    /**
     * ANDROID_ID of this device, written into each request so the auto's live status identifies
     * who asked.
     */
    String deviceId ="";

    /**
     * Starts at creation time, so callDriver ignores calls in the first second after the activity
     * is created as well as within a second of the previous call.
     */
    long lastCallTime = System.currentTimeMillis();


    /**
     * Replaced by a new dialog on each search and dismissed by the search listener's callbacks.
     */
    ProgressDialog progressDialog;

    //popup
    PopupWindow popupWindow;

    //location client
    FusedLocationProviderClient locationClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_search);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getSupportActionBar().hide();
        }

        Button distancePlusButton = findViewById(R.id.distancePlusBtn);
        Button distanceMinusButton = findViewById(R.id.distanceMinusBtn);
        autosList = findViewById(R.id.autosRecyclerView);
        emptyListText = findViewById(R.id.listEmptyTxt);
        TextView distanceText = findViewById(R.id.distanceTxt);
        searchButton = findViewById(R.id.searchBtn);

        distanceText.setText(searchRadius + " km");
        distancePlusButton.setOnClickListener(v -> {
            searchRadius++;
            distanceText.setText(searchRadius + " km");
        });
        distanceMinusButton.setOnClickListener(v -> {
            searchRadius--;
            distanceText.setText(searchRadius + " km");
        });

        database = FirebaseDatabase.getInstance();
        autosRef = database.getReference("Auto_Rikshas");
        reportsRef = database.getReference("Auto_Riksha_Reports");

        deviceId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);

        locationClient = LocationServices.getFusedLocationProviderClient(this);

        // The request is asynchronous, so the check below still sees the state before the user
        // answers; on a first run the toast shows and the location is fetched later from
        // onRequestPermissionsResult.
        requestLocationPermission();

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        gpsTracker = new GPSTracker(this);

        if (ContextCompat.checkSelfPermission(SearchActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(SearchActivity.this, "Can't search without location access!", Toast.LENGTH_LONG).show();
        } else {
            // The location is fetched only when the network helper reports a connection.
            if(NetworkHelper.isNetworkAvailable(this)){
                fetchLastLocation();
            } else {
                Toast.makeText(SearchActivity.this, "No internet!", Toast.LENGTH_SHORT).show();
            }

        }

        autosList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        searchButton.setOnClickListener(v->{

            // Searching requires fine location specifically, although fetchLastLocation itself
            // accepts coarse access.
            if (ContextCompat.checkSelfPermission(SearchActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(SearchActivity.this, "Can't search without location access!", Toast.LENGTH_LONG).show();
                return;
            }

            searchAutos();
        });

        // Keeps reportCounter equal to the number of report children; when the node is absent the
        // previous value is kept.
        reportsListener = reportsRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if(dataSnapshot.exists()){
                    reportCounter = String.valueOf(dataSnapshot.getChildrenCount());
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

    }

    public void requestLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SearchActivity.this);
                builder.setTitle("Allow permission");
                builder.setMessage("Please allow location access for finding exact location");
                builder.setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(SearchActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                99);
                    }
                });
                builder.create().show();

            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        99);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // On a grant, Android 6+ also asks for CALL_PHONE with request code 1 before the
            // location is fetched.
            case 99: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // location granted, ask for the call permission next
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE);
                        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 1);
                        }
                    }
                    fetchLastLocation();

                }
                return;
            }
            case 1: {
                // Fetches the location again after the call-permission answer, whether or not it
                // was granted; callDriver checks CALL_PHONE itself.
                fetchLastLocation();
                return;
            }

        }
    }

    @SuppressLint("MissingPermission")
    private void fetchLastLocation() {
        // Returns only when both fine and coarse access are missing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {

            return;
        }
        Task<Location> task = locationClient.getLastLocation();

        // Bound to the activity so the success callback is dropped when the activity stops; a null
        // location means the device has no cached fix.
        task.addOnSuccessListener(this, location -> {
            if (location != null) {
                myLatitude = location.getLatitude();
                myLongitude = location.getLongitude();
            } else {
                Toast.makeText(this, "Location not found!. Please turn on your GPS", Toast.LENGTH_LONG).show();

            }

        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Toast.makeText(SearchActivity.this, "Location not found", Toast.LENGTH_SHORT).show();

            }
        });


    }



    /**
     * Shows a blocking progress dialog and attaches a live listener that turns each Auto_Rikshas
     * snapshot into a list for filterAutos.
     */
    private void searchAutos() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.searching_near_autos));
        progressDialog.setCancelable(false);
        progressDialog.show();
        Log.e("dialog", "dialog");

        // Removing the previous listener keeps a single live search; without it each press would
        // add another listener and filterAutos would run once per listener on every change.
        if (searchListener != null) {
            autosRef.removeEventListener(searchListener);
        }
        // addValueEventListener delivers the current contents and then every later change, so the
        // list is rebuilt whenever any auto record changes; dismissing the dialog again on later
        // callbacks has no visible effect.
        searchListener = autosRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                progressDialog.dismiss();

                // A local list, separate from the autoList field; every child is deserialized into
                // an Auto.
                ArrayList<Auto> autoList = new ArrayList<>();

                for (DataSnapshot autoDataSnapshot : dataSnapshot.getChildren()) {
                    Auto auto= autoDataSnapshot.getValue(Auto.class);
                    autoList.add(auto);
                }

                //Callback to refresh list
                filterAutos(autoList);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Closes the popup and detaches the status listener before writing, so the cleared status does
     * not redraw a popup, then writes a blank LiveStatus to the requested auto's live_status; it
     * relies on popupWindow and requestKey set by an earlier request.
     */
    private void resetLiveStatus() {
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        removeStatusListener();
        LiveStatus liveStatus = new LiveStatus();
        liveStatus.deviceId = "";
        liveStatus.status = "";
        liveStatus.time = "";
        autosRef.child(requestKey).child("live_status").setValue(liveStatus)
                .addOnSuccessListener(aVoid -> Log.e("request", "Live status reset"));
    }

    public void showLocationPopup(Auto auto) {


        LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View popupView = layoutInflater.inflate(R.layout.location_select_popup, null);

        // Focusable (last argument true) so the two edit texts receive keyboard input; the popup
        // fills the screen.
        popupWindow = new PopupWindow( popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setContentView(popupView);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
        popupWindow.setOutsideTouchable(false);

        EditText myLocationEditText = popupView.findViewById(R.id.my_locationEdtTxt);
        EditText toLocationEditText = popupView.findViewById(R.id.to_locationEdtTxt);
        ImageButton closeButton = popupView.findViewById(R.id.closeImgBtn);
        Button requestButton = popupView.findViewById(R.id.requestBtn);

        closeButton.setOnClickListener(v -> {
            if(popupWindow.isShowing()){ popupWindow.dismiss();}
        });

        myLocationEditText.setText(pickupLocation);

        requestButton.setOnClickListener(v->{
            // Both fields are required; sendRequest runs only when each is non-empty.
            if(myLocationEditText.getText().toString().equalsIgnoreCase("")){
                myLocationEditText.setError("Enter pickup location");
                return;
            }

            if(toLocationEditText.getText().toString().equalsIgnoreCase("")){
                toLocationEditText.setError("Enter destination");
                return;
            }

            sendRequest(auto,myLocationEditText.getText().toString(),toLocationEditText.getText().toString());
        });

    }

    public void sendRequest(Auto auto,String myLocation,String destination) {
        // Order matters: the old listener is removed while requestKey still points at the previous
        // auto, and only then is requestKey switched.
        removeStatusListener();
        requestKey = auto.key;
        Date date = Calendar.getInstance().getTime();
        SimpleDateFormat time = new SimpleDateFormat("dd-MM-yyyy  hh:mm a");
        String todayString = time.format(date);
        Log.e("today","todaytodaytoday :"+todayString);

        LiveStatus liveStatus = new LiveStatus();
        liveStatus.deviceId = deviceId;
        liveStatus.time= todayString;
        liveStatus.status="requesting";
        liveStatus.pickupLocation= myLocation;
        liveStatus.destination= destination;
        // Stored on the passed Auto as well, so showStatusPopup can read pickup and destination
        // from this same object.
        auto.liveStatus = liveStatus;

        // On success the location popup closes and listening starts; on failure the popup stays
        // open for another try.
        autosRef.child(auto.key).child("live_status").setValue(liveStatus).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                Log.e("request","Request sent");
                popupWindow.dismiss();
                listenForStatus(auto);
            } else {
                Toast.makeText(SearchActivity.this,"Request failed!",Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void sendReport(String report) {
        // Incremented locally ahead of reportsListener, for example "4" becomes "5"; the listener
        // later overwrites it with the real child count.
        reportCounter = String.valueOf((Integer.parseInt(reportCounter)+1));
        // push() stores the text as a new child under a unique key, so reports never overwrite
        // each other.
        reportsRef.push().setValue(report).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                Log.e("request","Request sent");
            } else {
                Toast.makeText(SearchActivity.this,"Request failed!",Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Keeps autos that are within the radius, free, and timestamped within the last ten minutes,
     * tags each with its distance, sorts them nearest first and installs a new adapter.
     */
    private void filterAutos(List<Auto> autoList) {
        Date date = Calendar.getInstance().getTime();
        SimpleDateFormat time = new SimpleDateFormat("dd-MM-yyyy  hh:mm a");
        String todayString = time.format(date);


        List<Auto> checkedList = new ArrayList<>();

        for(int i =0 ; i<autoList.size();i++){
            double latitude = Double.parseDouble(autoList.get(i).latitude);
            double longitude = Double.parseDouble(autoList.get(i).longitude);
            // Strictly below the radius: with a radius of 2, an auto 1.5 km away passes and one
            // exactly 2.0 km away does not.
            boolean locationCheck = distanceInKm(myLatitude,myLongitude,latitude,longitude)<searchRadius ;

            // inside the radius, not stopped, free, and last updated today
            if (locationCheck
                    && !autoList.get(i).liveStatus.status.equalsIgnoreCase("stop")
                    && (autoList.get(i).liveStatus.status.equalsIgnoreCase("")
                        || autoList.get(i).liveStatus.status.equalsIgnoreCase("completed"))
                    && todayString.substring(0,11).equalsIgnoreCase(autoList.get(i).time.substring(0,11))){
                // The first eleven characters of "dd-MM-yyyy  hh:mm a" are the date plus one
                // space, so the condition above passes only autos timestamped on today's date; the
                // minute check below narrows this further.
                String mtime = autoList.get(i).time;
                long different = 0;

                @SuppressLint("SimpleDateFormat") SimpleDateFormat format =
                        new SimpleDateFormat("dd-MM-yyyy  hh:mm a");
                // If either string fails to parse, the difference stays 0 and the auto passes the
                // ten-minute check.
                try {
                    Date date1 = format.parse(todayString);
                    Date date2 = format.parse(mtime);


                    // Both times have minute resolution: an auto stamped 10:00 AM seen at 10:09 AM
                    // gives 540000 ms, 540 s, and is kept; at 10:10 AM it gives 600 s and is
                    // dropped.
                    different = date1.getTime() - date2.getTime();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // only autos updated within the last ten minutes
                if(TimeUnit.MILLISECONDS.toSeconds(different)<600){
                    checkedList.add(autoList.get(i));
                }


            }
        }

        // Shows either the empty message or the list, never both.
        if(checkedList.isEmpty()){
            emptyListText.setVisibility(View.VISIBLE);
            emptyListText.setText("No auto near you!");
            autosList.setVisibility(View.GONE);
        } else {
            emptyListText.setVisibility(View.GONE);
            autosList.setVisibility(View.VISIBLE);
        }

        for(int i =0 ; i<checkedList.size();i++){

            double latitude = Double.parseDouble(checkedList.get(i).latitude);
            double longitude = Double.parseDouble(checkedList.get(i).longitude);
            Double distance = distanceInKm(myLatitude,myLongitude,latitude,longitude);
            // Truncated to whole kilometres, so 1.9 km is stored as "1"; the string is what the
            // sort and the adapter read.
            checkedList.get(i).distance = String.valueOf(distance.intValue());
        }

        // Ascending by the truncated value; autos in the same whole kilometre keep their incoming
        // order because Collections.sort is stable.
        Collections.sort(checkedList, new Comparator<Auto>() {
            @Override
            public int compare(Auto o1, Auto o2) {
                int r1 = Integer.parseInt(o1.distance);
                int r2 = Integer.parseInt(o2.distance);

                return Integer.compare(r1, r2);

            }
        });

        //Setup list of autos
        autosAdapter = new AutosAdapter(SearchActivity.this, checkedList, myLatitude, myLongitude);
        // A new adapter replaces the old one on every snapshot.
        autosList.setAdapter(autosAdapter);

    }

    /**
     * Location.distanceTo returns metres as a float, divided here by 1000, so 1500 m becomes 1.5
     * km; the provider names only label the two points.
     */
    private Double distanceInKm(double startLatitude,
                              double startLongitude,
                              double endLatitude,
                              double endLongitude) {

        Location startPoint = new Location("myLocation");
        startPoint.setLatitude(startLatitude);
        startPoint.setLongitude(startLongitude);

        Location endPoint = new Location("autoLocation");
        endPoint.setLatitude(endLatitude);
        endPoint.setLongitude(endLongitude);

        return ((double) startPoint.distanceTo(endPoint)) / 1000;
    }

    /**
     * The listener is kept in a field so removeStatusListener can detach it; every change to the
     * auto's live_status redraws the status popup.
     */
    private void listenForStatus(Auto auto) {
        statusListener = new ValueEventListener(){
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }

            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // An absent live_status node produces no popup.
                if(dataSnapshot.exists()){

                    final String status = dataSnapshot.getValue(LiveStatus.class).status;

                    showStatusPopup(SearchActivity.this, status, auto);

                }
            }
        };

        autosRef.child(auto.key).child("live_status").addValueEventListener(statusListener);
    }

    /**
     * Detaches from the path under the current requestKey, so it has to run before requestKey
     * changes.
     */
    private void removeStatusListener() {
        if (statusListener != null) {
            autosRef.child(requestKey).child("live_status").removeEventListener(statusListener);
        }
    }

    /**
     * Static but works on the passed activity: it replaces any showing popup, the location popup
     * included, with a non-focusable full-screen status popup. "requesting" shows a disabled
     * label, "accepted" shows the running label and the call row, "completed" enables the button
     * and shows feedback, "canceled" shows a disabled label, and any other value, including an
     * empty one, dismisses the popup at once.
     */
    private static void showStatusPopup(SearchActivity context,String status,Auto auto) {

        if(context.popupWindow!=null && context.popupWindow.isShowing()){
            context.popupWindow.dismiss();
        }


        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View popupView = layoutInflater.inflate(R.layout.request_popup_layout, null);

        // Not focusable (last argument false), unlike the location popup, since this one has no
        // text input.
        context.popupWindow = new PopupWindow( popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
        context.popupWindow.setContentView(popupView);
        context.popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        context.popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        context.popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
        context.popupWindow.setOutsideTouchable(false);

        Button acceptButton = popupView.findViewById(R.id.acceptBtn);
        Button feedbackButton = popupView.findViewById(R.id.feedbackBtn);
        LinearLayout callDriverLayout = popupView.findViewById(R.id.callDriverLinear);
        ImageButton callDriverButton = popupView.findViewById(R.id.callDriverBtn);
        TextView fromTxt = popupView.findViewById(R.id.fromTxt);
        TextView toTxt = popupView.findViewById(R.id.toTxt);

        // Read from the Auto filled in by sendRequest, not from the snapshot that triggered this
        // redraw.
        fromTxt.setText(auto.liveStatus.pickupLocation);
        toTxt.setText(auto.liveStatus.destination);

        acceptButton.setEnabled(false);

        Log.e("msg", "msg" + status);

        if(status.equalsIgnoreCase("requesting")){

            acceptButton.setText("requesting");

        } else if(status.equalsIgnoreCase("accepted")){

            acceptButton.setText(R.string.running);
            callDriverLayout.setVisibility(View.VISIBLE);

        } else if(status.equalsIgnoreCase("completed")) {

            acceptButton.setEnabled(true);
            acceptButton.setText(R.string.completed);
            feedbackButton.setVisibility(View.VISIBLE);

        } else if (status.equalsIgnoreCase("canceled")){
            acceptButton.setEnabled(false);
            acceptButton.setText(R.string.canceled);

        } else {
            // Unknown status: the popup just built is dismissed immediately.
            Log.e("msg", "msgmsgmsg" + status);
            context.popupWindow.dismiss();
        }

        callDriverButton.setOnClickListener( view -> {
            context.callDriver(auto.phone);
        });


        // Enabled only in the "completed" state; a tap clears the live status through
        // resetLiveStatus.
        acceptButton.setOnClickListener(v->{
            context.resetLiveStatus();
        });

        feedbackButton.setOnClickListener(v->{
            EditText feedbackEditText = new EditText(context);
            // The typed text is sent as a report only when the user taps Send.
            new AlertDialog.Builder(context)
                    .setTitle("Feedback")
                    .setView(feedbackEditText)
                    .setPositiveButton("Send", (dialog, which) -> context.sendReport(feedbackEditText.getText().toString()))
                    .show();
        });


    }

    /**
     * Places a direct call with ACTION_CALL, which needs CALL_PHONE; without it the tap is
     * ignored.
     */
    private void callDriver(String phoneNumber) {

        // Debounce: a tap 400 ms after the previous call, or after creation, returns here.
        if((System.currentTimeMillis() - lastCallTime) < 1000) {
            return;
        }

        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+phoneNumber));

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // Updated only when a call actually starts, so ignored taps do not extend the wait.
        lastCallTime = System.currentTimeMillis();
        startActivity(callIntent);

    }

    @Override
    protected void onDestroy() {
        // Detaches the reports listener, the live search and the status listener so none fire
        // after the activity is gone.
        reportsRef.removeEventListener(reportsListener);
        if (searchListener != null) {
            autosRef.removeEventListener(searchListener);
        }
        removeStatusListener();
        super.onDestroy();
    }

    /**
     * The LocationListener callbacks do nothing; coordinates come only from fetchLastLocation.
     */
    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onLocationChanged(Location location) {

    }
}

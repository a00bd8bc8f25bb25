/*
 * Registers an auto (owner name, auto name, auto number, phone) by first proving the phone number
 * through Firebase phone authentication and then writing an Auto record under the Auto_Rikshas
 * node. onCreate wires the form, starts a location fetch and keeps a freshly generated push key
 * ready. The register button starts verification; the callbacks either sign in directly or swap to
 * the OTP layout, where the submit button builds a credential from the typed code. Only after a
 * successful sign-in does registerAuto validate the form, write the record stamped with the cached
 * coordinates, key and current time, and close the activity.
 */
package com.dordaria.auxi.Activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dordaria.auxi.R;

import core.base.app.model.Auto;
import core.base.app.model.LiveStatus;
import core.base.app.util.RequestHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class RegisterActivity extends AppCompatActivity {


    private Button registerButton, verifySubmitButton;
    private EditText nameEditText, autoNameEditText, phoneEditText, otpEditText,autoNumberEditText;
    private LinearLayout mainLayout,otpLayout;
    private RelativeLayout progressLayout;


    /**
     * Starts as "0" and is replaced by a newly generated push key each time Auto_Rikshas reports
     * data; registerAuto uses whatever value is current as the record's child key.
     */
    private String userKey = "0";
    /**
     * Cached by fetchLastLocation; if no location ever arrives these stay 0, so registerAuto
     * stores "0.0" for both coordinates.
     */
    private double latitude = 0;
    private double longitude = 0;

    private FusedLocationProviderClient locationClient;
    private FirebaseDatabase database;
    private DatabaseReference autosRef;
    /**
     * Kept so onDestroy can detach exactly this listener from autosRef.
     */
    private ValueEventListener autosListener;
    private RequestHelper requestHelper;

    private FirebaseAuth firebaseAuth;

    /**
     * Set in onCodeSent and paired with the typed OTP in verifyCode; the OTP layout only becomes
     * visible in onCodeSent, so the submit button can't be reached before this is set.
     */
    private String verificationId;
    private boolean isVerifying;
    private PhoneAuthProvider.ForceResendingToken resendToken;
    private PhoneAuthProvider.ForceResendingToken lastResendToken;
    /**
     * Assigned at the end of onCreate; the register button reads it only when clicked, which
     * happens after onCreate has returned, so it is set by then.
     */
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks verificationCallbacks;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_register);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getSupportActionBar().hide();
        }

        registerButton = findViewById(R.id.registerBtn);
        nameEditText = findViewById(R.id.nameEdtTxt);
        autoNameEditText = findViewById(R.id.autonameEdtTxt);
        phoneEditText = findViewById(R.id.phonenumEdtTxt);
        TextView locationTextView = findViewById(R.id.locationTxt);
        verifySubmitButton = findViewById(R.id.verificationSubmitBtn);
        otpEditText = findViewById(R.id.verificationEdtTxt);
        autoNumberEditText = findViewById(R.id.autonumberEdtTxt);
        mainLayout = findViewById(R.id.registerMainPage);
        otpLayout = findViewById(R.id.otp_register_Linear);
        progressLayout = findViewById(R.id.progressRelative);


        locationClient = LocationServices.getFusedLocationProviderClient(this);
        database = FirebaseDatabase.getInstance();
        requestHelper = new RequestHelper(this);

        firebaseAuth = FirebaseAuth.getInstance();

        mainLayout.setVisibility(View.VISIBLE);
        otpLayout.setVisibility(View.GONE);

        autosRef = database.getReference("Auto_Rikshas");
        // push().getKey() generates a key on the client without writing anything, so every
        // snapshot of Auto_Rikshas, including the first one after attaching, yields a new unused
        // key.
        autosListener = autosRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                userKey = autosRef.push().getKey();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        requestLocationPermission();

        // If permission is still missing this returns at once; onRequestPermissionsResult calls it
        // again after the user grants access.
        fetchLastLocation();



        registerButton.setOnClickListener(v -> {
            // Only the phone number is checked here; the other fields are checked in registerAuto
            // after sign-in, which sends the user back to this form if any is empty.
            if(phoneEditText.getText().toString().equalsIgnoreCase("")){
                phoneEditText.setError("Enter phone number");
                return;
            }
            progressLayout.setVisibility(View.VISIBLE);
            isVerifying = true;
            // The text goes to Firebase unchanged, so it must already be in a form Firebase
            // accepts; a rejected number ends in onVerificationFailed, which hides the progress
            // overlay.
            startPhoneVerification(phoneEditText.getText().toString());
        });

        verifySubmitButton.setOnClickListener(v -> {
            String otp = otpEditText.getText().toString();
            // Codes shorter than six characters are rejected before any Firebase call.
            if(otp.length()<6){
                otpEditText.setError("Enter valid OTP");
                return;
            }
            verifyCode(verificationId, otp);
        });

        otpEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Enables submit once the OTP reaches six characters; this watcher does not
                // disable it again if characters are deleted.
                if(s.toString().length()>5){
                    verifySubmitButton.setEnabled(true);
                }
            }
        });

        verificationCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            @Override
            public void onVerificationCompleted(PhoneAuthCredential phoneAuthCredential) {
                progressLayout.setVisibility(View.GONE);
                signUpWithPhoneNumber(phoneAuthCredential);
            }

            @Override
            public void onVerificationFailed(FirebaseException e) {
                progressLayout.setVisibility(View.GONE);
                verifySubmitButton.setEnabled(true);
                isVerifying = false;
                Toast.makeText(RegisterActivity.this, "Verification failed! try again.", Toast.LENGTH_SHORT).show();
                Log.e("verification", "verification failed: " + e.getMessage());
            }

            @Override
            public void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken resendingToken) {
                progressLayout.setVisibility(View.GONE);
                // Stores the id and the resend token, then swaps the main form for the OTP layout.
                RegisterActivity.this.verificationId = verificationId;
                resendToken = resendingToken;
                mainLayout.setVisibility(View.GONE);
                otpLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onCodeAutoRetrievalTimeOut(String s) {
                super.onCodeAutoRetrievalTimeOut(s);
                progressLayout.setVisibility(View.GONE);
                verifySubmitButton.setEnabled(true);
                isVerifying = false;
            }
        };

    }

    @Override
    protected void onDestroy() {
        // Detaches the key listener so it stops firing once the activity is gone.
        autosRef.removeEventListener(autosListener);
        super.onDestroy();
    }


    /**
     * When the user has denied before, a rationale dialog asks first; both paths request with code
     * 99, which onRequestPermissionsResult handles.
     */
    public void requestLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
                builder.setTitle("ALLOW PERMISSION");
                builder.setMessage("Location permission needed");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(RegisterActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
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
            case 99: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Re-checks before fetching, then reads the last known location now that
                    // access is granted.
                    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    fetchLastLocation();
                } else {
                    Toast.makeText(this, "please allow permission", Toast.LENGTH_LONG).show();
                }
                return;
            }
            case 842: {

                // Request code 842 fills the phone field with the line number the telephony
                // service reports, when it reports one.
                TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);

                if (tm != null && tm.getLine1Number() != null) {
                    phoneEditText.setText(tm.getLine1Number());
                }
            }

        }
    }

    private void fetchLastLocation() {
        // Returns only when both fine and coarse access are missing; either one is enough to read
        // the last location.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {

            return;
        }
        Task<Location> task = locationClient.getLastLocation();

        task.addOnSuccessListener(this, location -> {
            // getLastLocation yields null when the device has no cached fix, for example with
            // location services off.
            if (location != null) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
            } else {
                Toast.makeText(this, "Location not found!. Please turn on your GPS", Toast.LENGTH_LONG).show();

            }

        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Toast.makeText(RegisterActivity.this, "Location not found", Toast.LENGTH_SHORT).show();

            }
        });
    }

    private void startPhoneVerification(String phoneNumber) {
        Log.e("verification start", "number" + phoneNumber);
        // A 60-second timeout for automatic code retrieval; passing the activity ties the
        // callbacks to its lifecycle.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(phoneNumber, 60L, TimeUnit.SECONDS, this, verificationCallbacks);
    }

    private void signUpWithPhoneNumber(PhoneAuthCredential credential) {

        firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        // Re-enables submit and clears isVerifying whatever the outcome, so the
                        // user can retry.
                        verifySubmitButton.setEnabled(true);
                        isVerifying = false;
                        if (task.isSuccessful()) {

                            // Registration runs only after sign-in succeeds, whether the
                            // credential came from auto-verification or a typed code.
                            registerAuto();

                        } else {
                            Toast.makeText(RegisterActivity.this, "Verification failed, please try again!", Toast.LENGTH_SHORT).show();
                            // Clears the OTP so a new code can be typed; verificationId is kept,
                            // so the retry uses the same verification.
                            otpEditText.setText("");
                        }
                    }
                });
    }

    private void verifyCode(String verificationId, String code){
        // getCredential only builds the credential locally; whether the code matches is decided by
        // signInWithCredential.
        PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId,code);
        signUpWithPhoneNumber(credential);
    }


    private void registerAuto() {

        Date date = Calendar.getInstance().getTime();
        // Two spaces before the time; SearchActivity parses this same pattern and compares the
        // first eleven characters to match the day, so both patterns must stay identical.
        SimpleDateFormat time = new SimpleDateFormat("dd-MM-yyyy  hh:mm a");
        String todayString = time.format(date);

        // At this point the user is already signed in; an empty field returns to the main form,
        // and pressing register again restarts phone verification.
        if(nameEditText.getText().toString().equalsIgnoreCase("") ||
                autoNameEditText.getText().toString().equalsIgnoreCase("") ||
                phoneEditText.getText().toString().equalsIgnoreCase("") ||
                autoNumberEditText.getText().toString().equalsIgnoreCase("")){
            Toast.makeText(RegisterActivity.this,"Enter all fields",Toast.LENGTH_SHORT).show();
            mainLayout.setVisibility(View.VISIBLE);
            otpLayout.setVisibility(View.GONE);
            return;
        }


        Auto auto = new Auto();
        auto.name =nameEditText.getText().toString();
        auto.autoName =autoNameEditText.getText().toString();
        auto.autoNumber =autoNumberEditText.getText().toString();
        auto.phone=String.valueOf(phoneEditText.getText());
        // Coordinates are stored as strings; SearchActivity reads them back with
        // Double.parseDouble.
        auto.latitude= String.valueOf(latitude);
        auto.longitude= String.valueOf(longitude);
        auto.time=todayString;
        auto.key=userKey;

        // Blank fields mark the auto as free; SearchActivity lists only autos whose status is
        // empty or "completed".
        LiveStatus liveStatus = new LiveStatus();
        liveStatus.time = "";
        liveStatus.status = "";
        liveStatus.deviceId = "";
        liveStatus.pickupLocation = "";
        liveStatus.destination = "";

        auto.liveStatus = liveStatus;

        // Writes the whole record under the current userKey; success closes the activity, failure
        // leaves the form filled for another attempt.
        autosRef.child(auto.key).setValue(auto).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                Toast.makeText(RegisterActivity.this,"Registration successful!",Toast.LENGTH_SHORT).show();
                finish();
            } else {
                Toast.makeText(RegisterActivity.this,"Be sure about the data you inputted",Toast.LENGTH_SHORT).show();
                Toast.makeText(RegisterActivity.this,"Registration failed! please try again",Toast.LENGTH_SHORT).show();
            }
        });


    }
}

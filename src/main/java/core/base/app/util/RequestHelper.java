package core.base.app.util;

import android.Manifest;
import android.app.Activity;
import android.support.v4.app.ActivityCompat;

public class RequestHelper {

    // asks for the SIM's phone number: the activity's onRequestPermissionsResult answers code 842 by filling the phone field
    public RequestHelper(Activity activity) {
        // The request is sent at once; the answer comes later through onRequestPermissionsResult,
        // not here.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_NUMBERS}, 842);
    }
}

/*
 * Holds one registered auto as the database stores it; each field maps to a same-named child,
 * except liveStatus, read from live_status.
 */
package core.base.app.model;

import com.google.firebase.database.PropertyName;

public class Auto {

    public String key;
    public String name;
    public String autoName;
    public String autoNumber;
    public String phone;
    public String latitude;
    public String longitude;
    public String time;
    public String distance;

    @PropertyName("live_status")
    public LiveStatus liveStatus;
}

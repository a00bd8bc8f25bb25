/*
 * Holds an auto's current ride request, stored under live_status.
 */
package core.base.app.model;

public class LiveStatus {

    public String deviceId;
    public String time;
    public String status;
    public String pickupLocation;
    public String destination;
}

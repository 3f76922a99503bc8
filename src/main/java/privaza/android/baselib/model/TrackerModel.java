package privaza.android.baselib.model;

import com.google.android.gms.vision.e;

/**
 * The tracker type is a single-letter class from the vision library; this model only stores it
 * next to the tracking id.
 */
public class TrackerModel {

    private String type;
    private String  tracking_id;
    private e tracker;

    public String getTracking_id() {
        return tracking_id;
    }

    public void setTracking_id(String tracking_id) {
        this.tracking_id = tracking_id;
    }

    public e getTracker() {
        return tracker;
    }

    public void setTracker(e tracker) {
        this.tracker = tracker;
    }
}

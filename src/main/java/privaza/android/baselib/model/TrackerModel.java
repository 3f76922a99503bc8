package privaza.android.baselib.model;

import com.google.android.gms.vision.Tracker;

/**
 * The tracker type is the vision library's Tracker; this model only stores it
 * next to the tracking id.
 */
public class TrackerModel {

    private String type;
    private String  tracking_id;
    private Tracker<?> tracker;

    public String getTracking_id() {
        return tracking_id;
    }

    public void setTracking_id(String tracking_id) {
        this.tracking_id = tracking_id;
    }

    public Tracker<?> getTracker() {
        return tracker;
    }

    public void setTracker(Tracker<?> tracker) {
        this.tracker = tracker;
    }
}

/*
 * Holds one integration's settings as plain fields behind getters and setters, and is Serializable
 * so that an instance can be written whole by Java serialization. That writes every non-transient
 * field, including detailsObject and the observer list, so whatever they hold must itself be
 * serializable at that moment.
 */
package privaza.android.baselib.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One integration a screen shows (a web view, a recommendation list, local delivery, ...): its type,
 * its value (link or setting), where it goes and what it observes. detailsObject holds the
 * type's own details (JSON text or object).
 */
public class IntegrationsModel implements Serializable {

    private String integration_id;
    private String type;
    private String value;
    private String position;
    private String label;
    private String version;
    private String url;
    private String siteId;
    private boolean filterEnabled;
    /**
     * Starts as an empty string and this class offers no setter for it, so a new instance returns
     * "" rather than null from getExtra_details.
     */
    private String extra_details = "";
    /**
     * Typed as Object, so callers cast what they read back; a value that is not serializable makes
     * serializing the whole model fail with NotSerializableException.
     */
    private Object detailsObject;
    /**
     * Null until set; unlike extra_details it has no starting value, so getObserverModelArrayList
     * can return null.
     */
    private ArrayList<ObserverModel> observerModelArrayList;
    /** The order attribute it sets, the event it runs on, its default and its error text. */
    private String id;
    private String event;
    private String default_values;
    private String error_message;
    /**
     * Both flags start false; visited changes only through setVisited.
     */
    private boolean required;
    private boolean visited;

    public String getIntegration_id() { return integration_id; }
    public void setIntegration_id(String integration_id) { this.integration_id = integration_id; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
    public String getPosition() { return position; }
    public void setPosition(String position) { this.position = position; }
    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getSiteId() { return siteId; }
    public void setSiteId(String siteId) { this.siteId = siteId; }
    public boolean isFilterEnabled() { return filterEnabled; }
    public void setFilterEnabled(boolean filterEnabled) { this.filterEnabled = filterEnabled; }
    public String getExtra_details() { return extra_details; }
    public Object getDetailsObject() { return detailsObject; }
    public void setDetailsObject(Object detailsObject) { this.detailsObject = detailsObject; }
    public ArrayList<ObserverModel> getObserverModelArrayList() { return observerModelArrayList; }
    public void setObserverModelArrayList(ArrayList<ObserverModel> list) { this.observerModelArrayList = list; }
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getEvent() { return event; }
    public void setEvent(String event) { this.event = event; }
    public String getDefault_values() { return default_values; }
    public void setDefault_values(String default_values) { this.default_values = default_values; }
    public String getError_message() { return error_message; }
    public void setError_message(String error_message) { this.error_message = error_message; }
    public boolean isRequired() { return required; }
    public void setRequired(boolean required) { this.required = required; }
    public boolean isVisited() { return visited; }
    public void setVisited(boolean visited) { this.visited = visited; }
}

/*
 * Represents one object attached to a task, used for the target, route and other objects: its
 * style, address, attribute values and GeoJSON geometry. It can be bound by Jackson,
 * Java-serialized, or passed through an Android Parcel. The Parcel path writes fields in a fixed
 * order that the private Parcel constructor reads back in the same order, with the geometry
 * carried as a JSON string. The copy constructor and copyFrom clone the attribute values, and the
 * location-precised methods scan those values for one attribute key.
 */
package eu.rallanor.task.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableSet;

import eu.rallanor.attributes.data.Values;
import eu.rallanor.json.Json;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.geojson.GeoJsonObject;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TaskObject implements Serializable, Parcelable {

    private static final long serialVersionUID = -2958585904787822087L;

    public static final Set<Integer> IGNORED_OBJECT_TYPES = ImmutableSet.of(12);

    /**
     * Required by Parcelable. createFromParcel delegates to the private Parcel constructor, which
     * must read fields in the exact order writeToParcel wrote them.
     */
    public static final Parcelable.Creator<TaskObject> CREATOR = new Creator<TaskObject>() {
        @Override
        public TaskObject createFromParcel(Parcel source) {
            return new TaskObject(source);
        }

        @Override
        public TaskObject[] newArray(int size) {
            return new TaskObject[size];
        }
    };

    /**
     * Guava functions for use with collection transforms. ID_EXTRACTOR returns null for an object
     * without an ID.
     */
    public static final Function<TaskObject, Integer> ID_EXTRACTOR = new Function<TaskObject, Integer>() {
        @Override
        public Integer apply(TaskObject obj) {
            return obj.id;
        }
    };

    public static final Function<TaskObject, GeoJsonObject> GEO_JSON_OBJECT_EXTRACTOR = new Function<TaskObject, GeoJsonObject>() {
        @Override
        public GeoJsonObject apply(TaskObject input) {
            return input.GeoJSON;
        }
    };

    /**
     * Copies each element through the copy constructor, so the copy's geometry and values are
     * separate objects from the source's.
     */
    public static final Function<TaskObject, TaskObject> CLONER = new Function<TaskObject, TaskObject>() {
        @Override
        public TaskObject apply(TaskObject input) {
            return new TaskObject(input);
        }
    };

    @JsonProperty("ID")
    public Integer id;

    @JsonProperty("Name")
    public String name;

    @JsonProperty("TypeID")
    public int type;

    @JsonProperty("FillColorHex")
    public String fillColorHex;

    @JsonProperty("FillOpacity")
    public Float fillOpacity;

    @JsonProperty("LineColorHex")
    public String lineColorHex;

    @JsonProperty("LineOpacity")
    public Float lineOpacity;

    @JsonProperty("StrokeWidthPixels")
    public Integer strokeWidthPixels;

    @JsonProperty("Address")
    public String address;

    @JsonUnwrapped
    public Values values;

    @JsonProperty("GeoJSON_WGS")
    public GeoJsonObject GeoJSON;

    /**
     * Back link to the owning task. As a Jackson back reference it is left out when serializing.
     * It is also not written to the Parcel, so it is null after unparcelling.
     */
    @JsonBackReference
    public Task task;

    public TaskObject() {
        /* default */
    }

    /**
     * Copies the owning task by reference but rebuilds the geometry by writing it to JSON bytes
     * and reading it back, which gives a separate object. If that round trip throws, GeoJSON stays
     * null. Values are cloned only when present.
     */
    public TaskObject(TaskObject original) {
        this.task = original.task;
        this.fillColorHex = original.fillColorHex;
        this.fillOpacity = original.fillOpacity;
        this.id = original.id;
        this.lineColorHex = original.lineColorHex;
        this.lineOpacity = original.lineOpacity;
        this.name = original.name;
        this.strokeWidthPixels = original.strokeWidthPixels;
        this.type = original.type;
        try {
            GeoJSON = Json.reader(GeoJsonObject.class).readValue(Json.writer().writeValueAsBytes(original.GeoJSON));
        } catch (IOException e) {
            /* must ignore */
        }
        if (original.values != null) {
            this.values = (Values) original.values.clone();
        }
    }

    @JsonIgnore
    public GeoJsonObject getGeoJSON() {
        return GeoJSON;
    }

    /**
     * Exposes the geometry to Jackson under the name GeoJSONFeature.
     */
    @JsonGetter(value = "GeoJSONFeature")
    public GeoJsonObject getGeoJSONFeature() {
        return GeoJSON;
    }

    public Values getValues() {
        return values;
    }

    public void setValues(Values values) {
        this.values = values;
    }

    /**
     * Updates style, name, type, geometry and values in place but keeps this object's id and task.
     * Unlike the copy constructor, it shares the geometry by reference. Values are cloned, and
     * when other has none the current values stay. A null argument changes nothing.
     */
    public void copyFrom(TaskObject other) {
        if (other != null) {
            this.fillColorHex = other.fillColorHex;
            this.fillOpacity = other.fillOpacity;
            this.lineColorHex = other.lineColorHex;
            this.lineOpacity = other.lineOpacity;
            this.name = other.name;
            this.strokeWidthPixels = other.strokeWidthPixels;
            this.GeoJSON = other.GeoJSON;
            this.type = other.type;
            if (other.values != null) {
                this.values = (Values) other.values.clone();
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is fillColorHex, fillOpacity, id, lineColorHex, lineOpacity, name,
        // strokeWidthPixels, type, values, then geometry. Any change to it needs the same change
        // in the Parcel constructor.
        dest.writeValue(fillColorHex);
        dest.writeValue(fillOpacity);
        dest.writeValue(id);
        dest.writeValue(lineColorHex);
        dest.writeValue(lineOpacity);
        dest.writeValue(name);
        dest.writeValue(strokeWidthPixels);
        dest.writeValue(type);
        dest.writeParcelable(values, 0);
        try {
            // The geometry is stored as its JSON text and parsed again when read back.
            dest.writeValue(Json.writer().writeValueAsString(GeoJSON));
        } catch (JsonProcessingException e) {
            Log.e(TAG, "Error serializing GeoJson", e);
        }
    }

    private TaskObject(Parcel parcel) {
        this.fillColorHex = (String) parcel.readValue(TaskObject.class.getClassLoader());
        this.fillOpacity = (Float) parcel.readValue(TaskObject.class.getClassLoader());
        this.id = (Integer) parcel.readValue(TaskObject.class.getClassLoader());
        this.lineColorHex = (String) parcel.readValue(TaskObject.class.getClassLoader());
        this.lineOpacity = (Float) parcel.readValue(TaskObject.class.getClassLoader());
        this.name = (String) parcel.readValue(TaskObject.class.getClassLoader());
        this.strokeWidthPixels = (Integer) parcel.readValue(TaskObject.class.getClassLoader());
        this.type = (int) parcel.readValue(TaskObject.class.getClassLoader());
        this.values = (Values) parcel.readParcelable(TaskObject.class.getClassLoader());
        try {
            // Reads the string written last by writeToParcel and parses it back into a
            // GeoJsonObject; a parse failure is logged and leaves GeoJSON null.
            this.GeoJSON = Json.reader(GeoJsonObject.class).readValue(parcel.readValue(TaskObject.class.getClassLoader()).toString());
        } catch (IOException e) {
            Log.e(TAG, "Error deserializing GeoJson", e);
        }
    }

    private static final String TAG = "TaskObject";

    /**
     * Attribute key looked up in every column map; a first list entry of "0" marks the location as
     * not precised.
     */
    private static final String LOCATION_PRECISED_KEY = "1905";
    private static final String LOCATION_PRECISED = "1";
    private static final String LOCATION_NOT_PRECISED = "0";

    @JsonIgnore
    public boolean haveLocationPrecisedKey() {
        if (values != null) {
            for (String table : values.getTables()) {
                for (String row : values.getRows(table)) {
                    Values.ColumnGroupValueMap columnGroupValueMap = values.getColumnGroupValueMap(table, row);
                    for (String column : columnGroupValueMap.keySet()) {
                        Values.ColumnValueMap cvm = columnGroupValueMap.get(column);
                        if (cvm.containsKey(LOCATION_PRECISED_KEY)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns false only when the first non-empty location-precised attribute found is "0";
     * true when the attribute is absent.
     * 
     * @return location_precised attribute value
     */
    @JsonIgnore
    public boolean locationPrecised() {
        if (values != null) {
            for (String table : values.getTables()) {
                for (String row : values.getRows(table)) {
                    Values.ColumnGroupValueMap columnGroupValueMap = values.getColumnGroupValueMap(table, row);
                    for (String column : columnGroupValueMap.keySet()) {
                        Values.ColumnValueMap cvm = columnGroupValueMap.get(column);
                        if (cvm.containsKey(LOCATION_PRECISED_KEY)) {
                            // An entry whose list is empty is passed over and the search goes on,
                            // so a later entry can decide. For ["0"] the result is false; for
                            // ["1"] or ["x"] it is true.
                            if (!cvm.get(LOCATION_PRECISED_KEY).isEmpty()) {
                                return !LOCATION_NOT_PRECISED.equals(cvm.get(LOCATION_PRECISED_KEY).get(0));
                            }
                        }
                    }
                }
            }
        }
        // the attribute is missing, so the location counts as precised
        return true;
    }

    /**
     * Marks the first location-precised attribute found as precised, locally only.
     */
    @JsonIgnore
    public void setLocationPrecised() {
        if (values != null) {
            for (String table : values.getTables()) {
                for (String row : values.getRows(table)) {
                    Values.ColumnGroupValueMap columnGroupValueMap = values.getColumnGroupValueMap(table, row);
                    for (String column : columnGroupValueMap.keySet()) {
                        Values.ColumnValueMap cvm = columnGroupValueMap.get(column);
                        if (cvm.containsKey(LOCATION_PRECISED_KEY)) {
                            // Replaces the list with a fixed-size one-element list holding "1".
                            // Adding to that list later would throw UnsupportedOperationException,
                            // so callers must replace it instead. Only the first matching entry
                            // changes; later ones keep their value.
                            cvm.put(LOCATION_PRECISED_KEY, Arrays.asList(LOCATION_PRECISED));
                            return;
                        }
                    }
                }
            }
        }
    }
}

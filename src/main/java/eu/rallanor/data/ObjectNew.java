/*
 * Maps one object record from the JSON API, holding a point geometry in GeoJSON_WGS, style fields
 * and attribute values. convertToOldStruct turns it into a PointMapObject attached to a given
 * ObjectGroup, and setFeature wraps the geometry as a GeoJSON Feature. The Parcel constructor and
 * writeToParcel must handle the same fields in the same order. Only the first two coordinates and
 * the geometry type pass through a parcel, and the feature is rebuilt after reading.
 */
package eu.rallanor.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;

import eu.rallanor.attributes.data.Values;
import eu.rallanor.decorators.AddRemoveListDecorator;
import eu.rallanor.file.visitor.FileManagerVisitable;
import eu.rallanor.file.visitor.FileManagerVisitor;
import eu.rallanor.objects.data.MapObject;
import eu.rallanor.objects.data.PointMapObject;

import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ObjectNew implements FileManagerVisitable, Parcelable {

    @JsonProperty("ID")
    public Integer ID;
    @JsonProperty("ObjectType")
    public Integer ObjectType;
    @JsonProperty("OrganizationID")
    public Integer OrganizationID;
    @JsonProperty("Status")
    public Integer Status;
    @JsonProperty("GroupID")
    public Integer GroupID;
    @JsonProperty("Name")
    public String Name;
    @JsonProperty("LineColorHex")
    public String LineColorHex;
    @JsonProperty("FillColorHex")
    public String FillColorHex;
    @JsonProperty("StrokeWidthPixels")
    public Integer StrokeWidthPixels;
    @JsonProperty("LineOpacity")
    public Integer LineOpacity;
    @JsonProperty("FillOpacity")
    public Integer FillOpacity;
    @JsonProperty("UploadHash")
    public String UploadHash;
    @JsonProperty("TypeID")
    public Integer TypeID;
    @JsonProperty("Address")
    public String Address;
    @JsonProperty("ExternalID")
    public Integer ExternalID;
    @JsonProperty("CreateEmptyValues")
    public boolean CreateEmptyValues = false;
    /**
     * Not part of JSON but carried through parcels; the field initializer makes sure the Parcel
     * constructor has a list to read into.
     */
    @JsonIgnore
    AddRemoveListDecorator<String> m_bitmaps = new AddRemoveListDecorator<String>();
    @JsonProperty("GeoJSON_WGS")
    public ObjectNewGeom GeoJSON_WGS;
    /**
     * The properties of the Values object appear at the top level of this JSON object instead of
     * under a nested key.
     */
    @JsonUnwrapped
    public Values values;
    @JsonProperty("GeoJSONFeature")
    public ObjectNewFeature GeoJSONFeature;

    public ObjectNew() {
        super();

    }

    @JsonIgnore
    public AddRemoveListDecorator<String> getBitmaps() {
        return m_bitmaps;
    }

    @JsonIgnore
    public MapObject convertToOldStruct(ObjectGroup group) {
        MapObject object = new PointMapObject();
        // GeoJSON stores [longitude, latitude], but GeoPoint takes latitude first, so index 1
        // comes first. For example, coordinates [24.1, 56.9] give latitude 56.9 and longitude
        // 24.1. GeoJSON_WGS must hold at least two coordinates.
        GeoPoint point = new GeoPoint(GeoJSON_WGS.coordinates.get(1).doubleValue(),GeoJSON_WGS.coordinates.get(0).doubleValue());
        object.setPoint(point);
        object.name = Name;
        object.groupID = GroupID;
        // ID must be non-null here, or toString throws NullPointerException.
        object.id = ID.toString();
        // 1 is the value of ObjectGroupNew.EDITABLE.
        object.isEditable = 1;
        // Colors stay as hex strings and width and opacities stay as the Integer values read,
        // which may be null.
        object.styleSettings.put("line_color",LineColorHex);
        object.styleSettings.put("fill_color",FillColorHex);
        object.styleSettings.put("line_width",StrokeWidthPixels);
        object.styleSettings.put("fill_opacity",FillOpacity);
        object.styleSettings.put("line_opacity",LineOpacity);
        object.setGroup(group);
        return object;
    }

    public void setFeature() {
        // The feature shares the GeoJSON_WGS instance rather than a copy, so later changes to the
        // geometry show in both.
        ObjectNewFeature feature = new ObjectNewFeature();
        feature.type = "Feature";
        feature.geometry = GeoJSON_WGS;
        GeoJSONFeature = feature;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads must match the order of writeToParcel exactly; swapping two reads would cast a value
     * to the wrong type and throw ClassCastException.
     */
    private ObjectNew(Parcel in) {
        ClassLoader classLoader = ObjectNew.class.getClassLoader();
        ID = (Integer)in.readValue(classLoader);
        ObjectType = (Integer)in.readValue(classLoader);
        OrganizationID = (Integer)in.readValue(classLoader);
        Status = (Integer)in.readValue(classLoader);
        GroupID = (Integer)in.readValue(classLoader);
        Name = (String)in.readValue(classLoader);
        LineColorHex = (String)in.readValue(classLoader);
        FillColorHex = (String)in.readValue(classLoader);
        StrokeWidthPixels = (Integer)in.readValue(classLoader);
        LineOpacity = (Integer)in.readValue(classLoader);
        FillOpacity = (Integer)in.readValue(classLoader);
        UploadHash = (String)in.readValue(classLoader);
        TypeID = (Integer)in.readValue(classLoader);
        Address = (String)in.readValue(classLoader);
        ExternalID = (Integer)in.readValue(classLoader);
        // Unboxing would throw on null, but the written value comes from a primitive boolean and
        // so is never null.
        CreateEmptyValues = (Boolean)in.readValue(classLoader);
        // Index 0 was written first, so the first value read is the longitude.
        Double geomLon = (Double)in.readValue(classLoader);
        Double geomLat = (Double)in.readValue(classLoader);
        String geomType = (String)in.readValue(classLoader);
        GeoJSON_WGS = new ObjectNewGeom();
        GeoJSON_WGS.coordinates = new ArrayList<Double>();
        GeoJSON_WGS.coordinates.add(geomLon);
        GeoJSON_WGS.coordinates.add(geomLat);
        GeoJSON_WGS.type = geomType;
        // m_bitmaps already exists here because field initializers run before this constructor
        // body.
        in.readStringList(m_bitmaps);
        values = in.readParcelable(classLoader);
        // GeoJSONFeature is not parceled, so it is rebuilt around the new geometry.
        setFeature();
    }

    public static final Parcelable.Creator<ObjectNew> CREATOR = new Parcelable.Creator<ObjectNew>() {
        @Override
        public ObjectNew createFromParcel(Parcel in) {
            return new ObjectNew(in);
        }
        @Override
        public ObjectNew[] newArray(int size) {
            return new ObjectNew[size];
        }
    };

    /**
     * Creates an empty Values on first call, so this never returns null; direct reads of the field
     * can still see null.
     */
    public Values getValues() {
        if(values == null) {
            values = new Values();
        }
        return values;
    }

    public void setValues(Values aValues) {
        values = aValues;
    }

    @Override
    public void accept(FileManagerVisitor visitor) {
        // Passes this with static type ObjectNew, so the visitor's matching visit overload runs.
        visitor.visit(this);
    }

    public String getUploadHash() {
        return UploadHash;
    }

    public void setUploadHash(String hash) {
        UploadHash = hash;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue tags each value with its type, so null Integers and Strings survive the round
        // trip.
        dest.writeValue(ID);
        dest.writeValue(ObjectType);
        dest.writeValue(OrganizationID);
        dest.writeValue(Status);
        dest.writeValue(GroupID);
        dest.writeValue(Name);
        dest.writeValue(LineColorHex);
        dest.writeValue(FillColorHex);
        dest.writeValue(StrokeWidthPixels);
        dest.writeValue(LineOpacity);
        dest.writeValue(FillOpacity);
        dest.writeValue(UploadHash);
        dest.writeValue(TypeID);
        dest.writeValue(Address);
        dest.writeValue(ExternalID);
        dest.writeValue(CreateEmptyValues);
        // GeoJSON_WGS must be non-null and hold at least two coordinates; any further coordinates
        // are dropped.
        dest.writeValue(GeoJSON_WGS.coordinates.get(0));
        dest.writeValue(GeoJSON_WGS.coordinates.get(1));
        dest.writeValue(GeoJSON_WGS.type);
        dest.writeStringList(m_bitmaps);
        // values may be null, and readParcelable then returns null.
        dest.writeParcelable(values,flags);
    }

}

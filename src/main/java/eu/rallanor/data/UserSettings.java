/*
 * Holds one user's settings as groups of public fields that Jackson maps to and from a single flat
 * JSON object, with defaults that apply when the JSON lacks a key. Each group is unwrapped into
 * the parent, so all group properties share one namespace. Most values are plain ints, strings or
 * booleans bound by @JsonProperty. The RFID and organization-preference groups are carried as JSON
 * text inside a string value: their serializers build a tree and write its text, and their
 * deserializers read that string and parse it a second time. Map layers are also supplied as a
 * string, which the CustomWmsLayers setter parses into a list.
 */
package eu.rallanor.data;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Joiner;

import eu.rallanor.json.Json;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class UserSettings implements Serializable {

    private static final long serialVersionUID = -8657712023263391291L;

    /**
     * Groups are created at construction, so they start non-null and keep their defaults for any
     * key the JSON omits.
     */
    @JsonUnwrapped
    public TabSettings tabSettings = new TabSettings();
    @JsonUnwrapped
    public MenuSettings menuSettings = new MenuSettings();
    @JsonUnwrapped
    public ButtonSettings buttonSettings = new ButtonSettings();
    @JsonUnwrapped
    public UISettings uiSettings = new UISettings();
    @JsonUnwrapped
    public ProgramSettings programSettings = new ProgramSettings();
    @JsonUnwrapped
    public TaskSettings taskSettings = new TaskSettings();

    @JsonUnwrapped
    public MapSettings mapSettings = new MapSettings();

    /**
     * Tab flags are ints as they appear in the JSON, not booleans, and each defaults to 1.
     */
    public static class TabSettings implements Serializable {

        private static final long serialVersionUID = -4141993399754697499L;

        @JsonProperty("MapTab")
        public int mapTab = 1;

        @JsonProperty("MapTabAllowJS")
        public int mapTabAllowJS = 1;

        @JsonProperty("MapTabAllowGoogle")
        public int mapTabAllowGoogle = 1;

        @JsonProperty("MapTabAllowOSM")
        public int mapTabAllowOSM = 1;

        @JsonProperty("MessagingTab")
        public int messagingTab = 1;

        @JsonProperty("UserGroupsTab")
        public int userGroupsTab = 1;

        @JsonProperty("SettingsTab")
        public int settingsTab = 1;

        @JsonProperty("TaskListTab")
        public int taskTab = 1;

        @JsonProperty("PostserviceTaskListTab")
        public int postServiceTab = 1;

    }

    public static class UISettings implements Serializable {

        private static final long serialVersionUID = 9079077448765231843L;

        @JsonProperty("ShowUpperMenuLine")
        public int upperMenuLine = 1;

        public static final String TASK_CREATE = "create";
        public static final String TASK_EDIT = "edit";
        public static final String TASK_SHOW = "show";
        public static final String TASK_SORT = "sort";
        public static final String TASK_FILTER = "filter";
        public static final String TASK_DELETE = "delete";
        public static final String TASK_SEARCH = "search";

        /**
         * With the defaults this is the string "create,edit,show,sort,filter,delete,search", the
         * seven TASK_ constants in declaration order.
         */
        @JsonProperty("TaskButtons")
        public String taskButtons = Joiner.on(",").join(
                TASK_CREATE,
                TASK_EDIT,
                TASK_SHOW,
                TASK_SORT,
                TASK_FILTER,
                TASK_DELETE,
                TASK_SEARCH
        );

        public static final String TASK_SORT_CREATE_DATE = "create_date";
        public static final String TASK_SORT_NAME = "name";
        public static final String TASK_SORT_DATE_TO = "date_to";
        public static final String TASK_SORT_PRIORITY = "priority";
        public static final String TASK_SORT_ORDER_INDEX = "order_index";
        public static final String TASK_SORT_STATUS = "status";
        public static final String TASK_SORT_TARGET = "target";
        public static final String TASK_SORT_COMPLETE_DATE = "complete_date";
        public static final String TASK_SORT_VIP = "vip";

        /**
         * The default joins eight keys in order, giving
         * "create_date,name,date_to,priority,order_index,status,target,complete_date".
         * TASK_SORT_VIP is defined but is not in this default string.
         */
        @JsonProperty("TaskSort")
        public String taskSort = Joiner.on(",").join(
                TASK_SORT_CREATE_DATE,
                TASK_SORT_NAME,
                TASK_SORT_DATE_TO,
                TASK_SORT_PRIORITY,
                TASK_SORT_ORDER_INDEX,
                TASK_SORT_STATUS,
                TASK_SORT_TARGET,
                TASK_SORT_COMPLETE_DATE
        );

    }

    public static class MapSettings implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Ignored by Jackson as a property of its own. It is filled only through setLayers from
         * the CustomWmsLayers string and read back as text through getLayers.
         */
        @JsonIgnore
        public List<WmsSettings> wmsLayers = new ArrayList<>();

        @JsonProperty("RemoveLayers")
        public String removeWmsLayers = "";

        /**
         * Parses the string as a JSON array of WmsSettings objects and replaces the whole list. If
         * parsing throws an IOException, the error is logged and the list keeps its previous
         * contents.
         */
        @JsonSetter("CustomWmsLayers")
        public void setLayers(String string) {
            try {
                wmsLayers = Json.reader(new TypeReference<List<WmsSettings>>() { }).readValue(string);
            } catch (IOException ex) {
                Log.e(TAG, "Error", ex);
            }
        }

        /**
         * Returns the list as JSON array text. If writing fails it logs and returns "[]", so
         * callers still receive an array literal.
         */
        public String getLayers() {
            try {
                return Json.writer().writeValueAsString(wmsLayers);
            } catch (IOException ex) {
                Log.e(TAG, "Error", ex);
                return "[]";
            }
        }
    }

    /**
     * One map layer entry. expire is an Integer and stays null when the key is absent, while
     * isBaseLayer falls back to false.
     */
    public static class WmsSettings implements Serializable {

        private static final long serialVersionUID = 1L;

        @JsonProperty("expire")
        public Integer expire;

        @JsonProperty("isBaseLayer")
        public boolean isBaseLayer;

        @JsonProperty("name")
        public String name;

        @JsonProperty("type")
        public String type;

        @JsonProperty("url")
        public String url;

        @JsonProperty("urls")
        public List<String> urls;
    }

    /**
     * Menu visibility flags, stored as ints; every one defaults to 1.
     */
    public static class MenuSettings implements Serializable {

        private static final long serialVersionUID = -9134997212551644624L;

        @JsonProperty("MenuSettings")
        public int settingsMenu = 1;

        @JsonProperty("MenuObjectLog")
        public int objectLogMenu = 1;

        @JsonProperty("MenuLogOut")
        public int logOutMenu = 1;

        @JsonProperty("MenuUpdate")
        public int updateMenu = 1;

        @JsonProperty("MenuDownloadMap")
        public int downloadMapMenu = 1;

        @JsonProperty("MenuUpdateDev")
        public int updateDevMenu = 1;

        @JsonProperty("MenuUserProfile")
        public int userProfileMenu = 1;

        @JsonProperty("MenuLogOutWithPassword")
        public int logOutWithPasswordMenu = 1;

    }

    /**
     * Sixteen of these flags default to 1; the last two default to 0.
     */
    public static class ButtonSettings implements Serializable {

        private static final long serialVersionUID = -6977820552105378296L;

        @JsonProperty("ShowOthersBtn")
        public int showOthersBtn = 1;

        @JsonProperty("ShowOthersRefreshBtn")
        public int showOthersRefreshBtn = 1;

        @JsonProperty("UpperGpsInfoBtn")
        public int upperGpsInfoBtn = 1;

        @JsonProperty("UpperMenuBtn")
        public int upperMenuBtn = 1;

        @JsonProperty("MapMapBtn")
        public int mapMapBtn = 1;

        @JsonProperty("MapSatteliteBtn")
        public int mapSatteliteBtn = 1;

        @JsonProperty("MapTopoBtn")
        public int mapTopoBtn = 1;

        @JsonProperty("MapTrafficBtn")
        public int mapTrafficBtn = 1;

        @JsonProperty("DataGetRoutesBtn")
        public int dataGetRoutesBtn = 1;

        @JsonProperty("DataInvitesBtn")
        public int dataInvitesBtn = 1;

        @JsonProperty("DataGetObjGroupsBtn")
        public int dataGetObjGroupsBtn = 1;

        @JsonProperty("DataUserLocBtn")
        public int dataUserLocBtn = 1;

        @JsonProperty("DataUserTrackingBtn")
        public int dataUserTrackingBtn = 1;

        @JsonProperty("DataGlobalGeoSearchBtn")
        public int dataGlobalGeoSearchBtn = 1;

        @JsonProperty("MapZoomInBtn")
        public int mapZoomInBtn = 1;

        @JsonProperty("MapZoomOutBtn")
        public int mapZoomOutBtn = 1;

        /**
         * Unlike the flags above, this one and the next start at 0, so they are off unless the
         * JSON sets them.
         */
        @JsonProperty("DataReplanRouteBtn")
        public int replanRouteBtn = 0;

        @JsonProperty("AttributeViewPhotoButton")
        public int attributeViewPhotoButton = 0;
    }

    /**
     * Mixes scalar settings with two nested objects, rfid and orgPref, whose class-level
     * annotations make them travel as JSON strings rather than nested objects.
     */
    public static class ProgramSettings implements Serializable {

        private static final long serialVersionUID = 4083872914982860916L;

        @JsonProperty("DataAllowEditObjectInRadiusM")
        public int objectEditRadius = 50;

        @JsonProperty("ResizePictureBeforeUploadToWidthInPix")
        public int pictureWidth = 600;

        @JsonProperty("AllowOfflineTaskCreation")
        public int allowOfflineTaskCreate = 1;

        @JsonProperty("DefaultTaskTypeID")
        public int defaultTaskType = 1;

        @JsonProperty("DefaultObjectTypeID")
        public int defaultObjectType = 1;

        @JsonProperty("FirstSyncOffsetDays")
        public int firstSyncOffsetDays = 30;

        @JsonProperty("TaskHistoryCompletedDays")
        public int taskHistoryDays = 30;

        @JsonProperty("AllowGenerateInvoice")
        public int allowGenerateInvoice = 0;

        @JsonProperty("SyncObjects")
        public int syncObjects = 1;

        @JsonProperty("AllowMoveObjects")
        public int allowMoveObjects = 0;

        @JsonProperty("FollowUserTimeout")
        public int followUserTimeout = 0;

        @JsonProperty("NearObjectSoundVibrateNotificationEnabled")
        public boolean nearObjectSoundVibrateNotify = false;

        /**
         * UserTimeZone copies this id when settings load; the same id is also its own starting
         * default.
         */
        @JsonProperty("TimeZone")
        public String userTimeZone = "Europe/Riga";

        /**
         * Uses RfidSettingsSerializer and RfidSettingsDeserializer through the annotations on
         * RfidSettings, so the JSON value here is a string containing JSON.
         */
        @JsonProperty("RFID")
        public RfidSettings rfid = new RfidSettings();

        @JsonProperty("DefaultOrganizationPreferences")
        public OrganizationDefaultPreferences orgPref = new OrganizationDefaultPreferences();

        @JsonProperty("ShowNextTargets")
        public int showNextTargets = 1;

        @JsonProperty("NearTaskRadius")
        public int nearTaskRadius = 0;

        @JsonProperty("NearTaskTemplate")
        public String nearTaskTemplate = "";

        @JsonProperty("GrazRoadRestrictionMapObjectGroupId")
        public int grazRoadRestrictionMapObjectGroupId = 0;
    }

    /**
     * Switch-like values here are strings such as "0", not ints. The three template fields without
     * initializers stay null unless the JSON supplies them.
     */
    public static class TaskSettings implements Serializable {

        private static final long serialVersionUID = 1L;

        @JsonProperty("EnableTaskMove")
        public String enableTaskMove = "0";

        @JsonProperty("GroupingAttributes")
        public String groupingAttributes = "";

        @JsonProperty("TaskListItemTemplate")
        public String listItemTemplate = "default";

        @JsonProperty("TaskNameTemplate")
        public String nameTemplate;

        @JsonProperty("TaskMapNumberTemplate")
        public String mapNumberTemplate;

        @JsonProperty("TaskCustomIconTemplate")
        public String customIconTemplate;

        @JsonProperty("TaskCommentButtonAttributes")
        public String commentButtonAttributes = "";

        @JsonProperty("TaskForcePhotoOnComplete")
        public String forcePhotoOnComplete = "0";

        @JsonProperty("TaskAskForUnits")
        public String forceAskForUnits = "0";

        /**
         * The Integer fields default to 0, but a JSON null can still set them to null.
         */
        @JsonProperty("TaskPhoneNumberCallTimeAttribute")
        public Integer taskPhoneNumberCallTimeAttribute = 0;

        @JsonProperty("TaskPhoneNumberCallNumberAttribute")
        public Integer taskPhoneNumberCallNumberAttribute = 0;

        @JsonProperty("LockboxAdditionalInfoTemplate")
        public String lockboxTemplate;

        @JsonProperty("CheckHyperionAndWifiEnabled")
        public Integer taskCheckHyperionAndWifiEnabled = 0;

        @JsonProperty("LockBoxAdditionalFieldCode")
        public Integer taskLockBoxAdditionalFieldCode = 0;
    }

    /**
     * The field names below double as the JSON keys written and read by the custom serializer
     * pair.
     */
    @JsonDeserialize(using = OrganizationDefaultPreferencesDeserializer.class)
    @JsonSerialize(using = OrganizationDefaultPreferencesSerializer.class)
    public static class OrganizationDefaultPreferences implements Serializable {

        public boolean use_zoom = true;

        public boolean use_rotation = true;

        public boolean show_distance_to_target = true;

        public boolean use_follow_timeout = true;

        public boolean show_rfid_no_weight = true;

        public String language = "en";

        /**
         * The two timing values are kept as strings, for example "60" and "300", and are not
         * parsed here.
         */
        public String min_get_time = "60";
        public String min_send_time = "300";

    }

    /**
     * Read and written only through the custom serializer pair below. The keys used there differ
     * from the field names: expected becomes expected_attribute, and receivedSettings becomes
     * received_attributes.
     */
    @JsonDeserialize(using = RfidSettingsDeserializer.class)
    @JsonSerialize(using = RfidSettingsSerializer.class)
    public static class RfidSettings implements Serializable {
        public Integer expected = 0;
        public ReceivedSettings receivedSettings = new ReceivedSettings();
        public Map<String, String> directories = new HashMap<>();

        /**
         * Each scalar has a _parking twin. The two coordinate maps hold string keys and string
         * values copied from the JSON objects.
         */
        public static class ReceivedSettings implements Serializable {
            public Integer RFID = 0;
            public Integer RFID_parking = 0;
            public Integer time = 0;
            public Integer time_parking = 0;
            public Integer weight = 0;
            public Integer weight_parking = 0;
            public Integer file_name = 0;
            public Integer file_name_parking = 0;
            public Integer rfid_error = 0;
            public Integer rfid_error_parking = 0;
            public Map<String, String> coordinates = new HashMap<>();
            public Map<String, String> coordinates_parking = new HashMap<>();
        }
    }

    /**
     * Builds an ObjectNode tree from the settings and emits it as text.
     */
    public static class RfidSettingsSerializer extends JsonSerializer<RfidSettings> {

        @Override
        public void serialize(RfidSettings value, JsonGenerator gen, SerializerProvider provider) throws IOException {
            ObjectNode res = Json.mapper().getNodeFactory().objectNode();
            res.put("expected_attribute", value.expected);
            // Entries are copied one by one. An empty map still writes "directories":{}, and the
            // coordinate maps below behave the same way.
            ObjectNode directoriesNode = res.putObject("directories");
            for (Map.Entry<String, String> entry : value.directories.entrySet()) {
                directoriesNode.put(entry.getKey(), entry.getValue());
            }
            ObjectNode receivedAttributes = res.putObject("received_attributes");
            receivedAttributes.put("RFID", value.receivedSettings.RFID);
            receivedAttributes.put("time", value.receivedSettings.time);
            receivedAttributes.put("weight", value.receivedSettings.weight);
            receivedAttributes.put("file_name", value.receivedSettings.file_name);
            receivedAttributes.put("RFID_parking", value.receivedSettings.RFID_parking);
            receivedAttributes.put("time_parking", value.receivedSettings.time_parking);
            receivedAttributes.put("weight_parking", value.receivedSettings.weight_parking);
            receivedAttributes.put("file_name_parking", value.receivedSettings.file_name_parking);
            receivedAttributes.put("rfid_error", value.receivedSettings.rfid_error);
            receivedAttributes.put("rfid_error_parking", value.receivedSettings.rfid_error_parking);
            ObjectNode coordinates = receivedAttributes.putObject("coordinates");
            for (Map.Entry<String, String> entry : value.receivedSettings.coordinates.entrySet()) {
                coordinates.put(entry.getKey(), entry.getValue());
            }
            ObjectNode coordinatesParking = receivedAttributes.putObject("coordinates_parking");
            for (Map.Entry<String, String> entry : value.receivedSettings.coordinates_parking.entrySet()) {
                coordinatesParking.put(entry.getKey(), entry.getValue());
            }

            // Writes the tree's text as one JSON string value, not as a nested object. For
            // example, the parent gets "RFID":"{\"expected_attribute\":0,\"directories\":{},...}",
            // and the deserializer undoes this with a second parse.
            gen.writeString(res.toString());
        }

    }

    public static class RfidSettingsDeserializer extends JsonDeserializer<RfidSettings> {

        @Override
        public RfidSettings deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            RfidSettings ret = new RfidSettings();
            // Reads the current value as a tree and takes its text, which is the embedded JSON
            // string. That text is then parsed again into the settings tree.
            JsonNode jNode = p.getCodec().readTree(p);
            JsonNode rfidSettings = Json.reader(JsonNode.class).readValue(jNode.asText());
            // asInt(0) converts numbers and numeric text and uses 0 for text that is not a number.
            // For example, "7" gives 7 and "x" gives 0.
            ret.expected = rfidSettings.get("expected_attribute").asInt(0);
            fillDirectories(ret, rfidSettings);
            fillReceivedAttributes(ret, rfidSettings);
            return ret;
        }

        /**
         * Copies every field of the directories object as text, so a number 5 is stored as "5". If
         * the key is absent, the map stays empty.
         */
        private void fillDirectories(RfidSettings rfid, JsonNode root) {
            if (root.has("directories")) {
                JsonNode directories = root.get("directories");
                Iterator<String> it = directories.fieldNames();
                while (it.hasNext()) {
                    String key = it.next();
                    rfid.directories.put(key, directories.get(key).asText());
                }
            }
        }

        /**
         * Runs only when received_attributes exists; otherwise every received value keeps its
         * default of 0 and the maps stay empty.
         */
        private void fillReceivedAttributes(RfidSettings rfid, JsonNode root) {
            if (root.has("received_attributes")) {
                JsonNode received = root.get("received_attributes");
                rfid.receivedSettings.RFID = received.get("RFID").asInt(0);
                rfid.receivedSettings.time = received.get("time").asInt(0);
                rfid.receivedSettings.weight = received.get("weight").asInt(0);
                rfid.receivedSettings.file_name = received.get("file_name").asInt(0);
                rfid.receivedSettings.RFID_parking = received.get("RFID_parking").asInt(0);
                rfid.receivedSettings.time_parking = received.get("time_parking").asInt(0);
                rfid.receivedSettings.weight_parking = received.get("weight_parking").asInt(0);
                rfid.receivedSettings.file_name_parking = received.get("file_name_parking").asInt(0);
                rfid.receivedSettings.rfid_error = received.get("rfid_error").asInt(0);
                rfid.receivedSettings.rfid_error_parking = received.get("rfid_error_parking").asInt(0);
                
                JsonNode coordinates = received.get("coordinates");
                JsonNode coordinatesParking = received.get("coordinates_parking");

                Iterator<String> it = coordinates.fieldNames();
                // coordinates_parking is optional here. When it is missing, an empty iterator
                // leaves that map empty.
                Iterator<String> itp = coordinatesParking != null
                        ? coordinatesParking.fieldNames()
                        : Collections.<String>emptyIterator();
                while (it.hasNext()) {
                    String key = it.next();
                    rfid.receivedSettings.coordinates.put(key, coordinates.get(key).asText());
                }
                while (itp.hasNext()) {
                    String key = itp.next();
                    rfid.receivedSettings.coordinates_parking.put(key, coordinatesParking.get(key).asText());
                }
            }
        }

    }

    /**
     * Follows the same pattern as the RFID serializer: the eight preferences go into a tree, and
     * its text is written as a single string value.
     */
    public static class OrganizationDefaultPreferencesSerializer extends JsonSerializer<OrganizationDefaultPreferences> {

        @Override
        public void serialize(OrganizationDefaultPreferences value, JsonGenerator gen, SerializerProvider provider) throws IOException {
            ObjectNode res = Json.mapper().getNodeFactory().objectNode();
            res.put("use_zoom", value.use_zoom);
            res.put("use_rotation", value.use_rotation);
            res.put("show_distance_to_target", value.show_distance_to_target);
            res.put("use_follow_timeout", value.use_follow_timeout);
            res.put("show_rfid_no_weight", value.show_rfid_no_weight);
            res.put("language", value.language);
            res.put("min_get_time", value.min_get_time);
            res.put("min_send_time", value.min_send_time);
            gen.writeString(res.toString());
        }

    }

    public static class OrganizationDefaultPreferencesDeserializer extends JsonDeserializer<OrganizationDefaultPreferences> {

        @Override
        public OrganizationDefaultPreferences deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            OrganizationDefaultPreferences ret = new OrganizationDefaultPreferences();
            JsonNode jNode = p.getCodec().readTree(p);
            // Same double parse as the RFID deserializer: the incoming value is a string, and its
            // text is parsed into the preference tree.
            JsonNode rfidSettings = Json.reader(JsonNode.class).readValue(jNode.asText());
            // asBoolean(true) accepts true or false, the texts "true" and "false", and numbers
            // (non-zero means true). Anything else gives true, so "yes" gives true and 0 gives
            // false.
            ret.use_zoom = rfidSettings.get("use_zoom").asBoolean(true);
            ret.use_rotation = rfidSettings.get("use_rotation").asBoolean(true);
            ret.show_distance_to_target = rfidSettings.get("show_distance_to_target").asBoolean(true);
            ret.use_follow_timeout = rfidSettings.get("use_follow_timeout").asBoolean(true);
            ret.show_rfid_no_weight = rfidSettings.get("show_rfid_no_weight").asBoolean(true);
            // asText with a default returns the default only for a JSON null, and otherwise
            // returns the node's text. A number 120 for min_get_time therefore becomes "120".
            ret.language = rfidSettings.get("language").asText("en");
            ret.min_get_time = rfidSettings.get("min_get_time").asText("60");
            ret.min_send_time = rfidSettings.get("min_send_time").asText("300");
            return ret;
        }

    }

    /**
     * Log tag used by the MapSettings layer parsing and writing.
     */
    private static final String TAG = "UserSettings";

}

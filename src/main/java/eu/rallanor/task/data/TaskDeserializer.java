/*
 * Builds a Task from a JSON object by walking the token stream by hand instead of binding by
 * annotation. deserialize reads each field name, advances to its value and stores it in the
 * matching Task field. JSON null becomes null, or 0 for a few numeric fields, and the values of
 * unknown keys are skipped. Nested objects under Target, Route and OtherObject go through
 * getTaskObject, which keeps only each object's ID and Name and links it back to the task being
 * built. Every branch must leave the parser on the last token of its value so the outer loop
 * resumes at the next field name.
 */
package eu.rallanor.task.data;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import eu.rallanor.attributes.data.Values;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TaskDeserializer extends JsonDeserializer<Task> {

    private static final String TAG = "TaskDeserializer";

    /**
     * Expects the parser on the token that opens the object, or on a null value, and consumes
     * tokens up to and including the closing END_OBJECT. The caller's next nextToken therefore
     * moves past the object. The result is created only once a token inside the object is seen.
     * For {} the first nextToken is END_OBJECT and null is returned; a JSON null also returns null
     * without consuming a token.
     */
    private TaskObject getTaskObject(JsonParser parser, Task parent) throws JsonParseException, IOException {
        TaskObject to = null;
        JsonToken currentToken = null;

        if (parser.getCurrentToken() != JsonToken.VALUE_NULL) {
            // Also stopping at END_ARRAY or at end of input keeps the loop from running past a
            // truncated value.
            while ((currentToken = parser.nextToken()) != JsonToken.END_OBJECT && currentToken != JsonToken.END_ARRAY && currentToken != null) {
                if (to == null) {
                    to = new TaskObject();
                }
                // Only fields at this level are read; values of unlisted fields that are objects
                // or arrays are skipped whole.
                if (JsonToken.FIELD_NAME == currentToken) {
                    // Moves onto the field's value; getCurrentName still reports the field name
                    // for that value token.
                    JsonToken nextToken = parser.nextToken();

                    switch (parser.getCurrentName()) {
                    case "ID":
                        // getValueAsInt yields 0 for a value it cannot convert to a number, such
                        // as a non-numeric string.
                        to.id = nextToken == JsonToken.VALUE_NULL ? null : parser.getValueAsInt();
                        break;
                    case "Name":
                        to.name = nextToken == JsonToken.VALUE_NULL ? null : parser.getText();
                        break;
                    case "Attributes":
                    case "GeoJSONFeature":
                    case "GeoJSON_WGS":
                        // These values are read as a tree and dropped, which consumes the whole
                        // subtree so the loop resumes at the next field.
                        parser.readValueAsTree();
                        break;
                    default:
                        // For a scalar value this does nothing, since the value is already the
                        // current token; for an object or array it jumps to the matching end
                        // token.
                        parser.skipChildren();
                        break;
                    }
                }
            }
        }

        if (to != null) {
            // Each returned object refers to the task being built, even though some of that task's
            // fields may not have been read yet.
            to.task = parent;
        }

        // An object that has fields but no ID is printed to standard error and still returned.
        if (to != null && to.id == null) {
            System.err.println(to);
        }

        return to;
    }

    @Override
    public Task deserialize(JsonParser parser, DeserializationContext context)
            throws IOException, JsonProcessingException {
        Task t = new Task();

        JsonToken currentToken = null;

        // Ends at the task's closing END_OBJECT. Nested end tokens never reach this test because
        // every branch below consumes its value entirely.
        while ((currentToken = parser.nextToken()) != JsonToken.END_OBJECT && currentToken != null) {
            if (JsonToken.FIELD_NAME == currentToken) {
                // After this call the parser sits on the value, and each case reads it from there.
                // The VALUE_NULL checks apply to this token, not to the field name.
                JsonToken nextToken = parser.nextToken();

                switch (parser.getCurrentName()) {
                case "ID":
                    // Keys are matched exactly and case-sensitively. A key that differs in
                    // spelling or case falls to the default branch, and its value is skipped.
                    t.id = nextToken == JsonToken.VALUE_NULL ? null : parser.getValueAsInt();
                    break;
                case "Name":
                    t.name = nextToken == JsonToken.VALUE_NULL ? null : parser.getText();
                    break;
                case "ParentID":
                    t.parentId = nextToken == JsonToken.VALUE_NULL ? null : parser.getValueAsInt();
                    break;
                case "UserID":
                    t.userId = nextToken == JsonToken.VALUE_NULL ? null : parser.getValueAsInt();
                    break;
                case "Description":
                    t.description = nextToken == JsonToken.VALUE_NULL ? null : parser.getText();
                    break;
                case "TypeID":
                    t.typeId = nextToken == JsonToken.VALUE_NULL ? null : parser.getValueAsInt();
                    break;
                case "FromDate":
                    t.fromDate = nextToken == JsonToken.VALUE_NULL ? null : parser.getText();
                    break;
                case "ToDate":
                    t.toDate = nextToken == JsonToken.VALUE_NULL ? null : parser.getText();
                    break;
                case "CreatedDate":
                    t.createdDate = nextToken == JsonToken.VALUE_NULL ? null : parser.getText();
                    break;
                case "CreatedUserID":
                    t.createdUserId = nextToken == JsonToken.VALUE_NULL ? null : parser.getValueAsInt();
                    break;
                case "UpdatedDate":
                    t.updatedDate = nextToken == JsonToken.VALUE_NULL ? null : parser.getText();
                    break;
                case "UpdatedUserID":
                    t.updatedUserId = nextToken == JsonToken.VALUE_NULL ? null : parser.getValueAsInt();
                    break;
                case "StatusGroupID":
                    t.statusGroupId = nextToken == JsonToken.VALUE_NULL ? null : parser.getValueAsInt();
                    break;
                case "Priority":
                    t.priority = nextToken == JsonToken.VALUE_NULL ? null : parser.getValueAsInt();
                    break;
                case "PrognosedTimeSec":
                    t.prognosedTimeSec = nextToken == JsonToken.VALUE_NULL ? null : parser.getValueAsInt();
                    break;
                case "Status":
                    // JSON "Status" goes into state, "StatusID" below fills status, and "State"
                    // fills userStatus; the three keys are distinct.
                    t.state = nextToken == JsonToken.VALUE_NULL ? null : parser.getValueAsInt();
                    break;
                case "OrderIndex":
                    t.orderIndex = nextToken == JsonToken.VALUE_NULL ? null : parser.getValueAsInt();
                    break;
                case "Attributes":
                    {
                        Values attributes = new Values();
                        // readValueAs consumes the whole Attributes value, leaving the parser on
                        // its closing token as the loop requires.
                        attributes.setValues(parser.readValueAs(Values.TableValueMap.class));
                        t.values = attributes;
                    }
                    break;
                case "Target":
                    if (nextToken != JsonToken.VALUE_NULL) {
                        // Here the parser is on the object's START_OBJECT, and getTaskObject reads
                        // through its END_OBJECT. An empty object leaves target unset rather than
                        // setting an empty list.
                        TaskObject to = getTaskObject(parser, t);
                        if (to != null) {
                            t.target = Collections.singletonList(to);
                        }
                    }
                    break;
                case "Route":
                    {
                        if (nextToken != JsonToken.VALUE_NULL) {
                            // Steps from START_ARRAY to the first element, or straight to
                            // END_ARRAY for [], which gives an empty list.
                            JsonToken currentRouteToken = parser.nextToken();
                            List<TaskObject> route = new ArrayList<>();
                            while (currentRouteToken != JsonToken.END_ARRAY && currentRouteToken != null) {
                                // Each element is read through its closing token, then nextToken
                                // moves to the next element. A null or {} element adds null, so
                                // list positions match the JSON array.
                                route.add(getTaskObject(parser, t));
                                currentRouteToken = parser.nextToken();
                            }
                            t.routes = route;
                        }
                    }
                    break;
                case "RouteID":
                    if (nextToken != JsonToken.VALUE_NULL) {
                        List<String> ids = new ArrayList<>();
                        while ((nextToken = parser.nextToken()) != JsonToken.END_ARRAY && nextToken != null) {
                            // getText turns each scalar into a string, so [5, null, "a"] becomes
                            // "5", null, "a".
                            ids.add(nextToken == JsonToken.VALUE_NULL ? null : parser.getText());
                        }
                        t.routesId = ids;
                    }
                    break;
                case "OtherObject":
                    if (nextToken != JsonToken.VALUE_NULL) {
                        JsonToken currentObjToken = parser.nextToken();
                        List<TaskObject> objects = new ArrayList<>();
                        while (currentObjToken != JsonToken.END_ARRAY && currentObjToken != null) {
                            // As with Route, a null or empty element becomes a null entry.
                            objects.add(getTaskObject(parser, t));
                            currentObjToken = parser.nextToken();
                        }
                        t.objects = objects;
                    }
                    break;
                case "OtherObjectID":
                    if (nextToken != JsonToken.VALUE_NULL) {
                        List<String> ids = new ArrayList<>();
                        while ((nextToken = parser.nextToken()) != JsonToken.END_ARRAY && nextToken != null) {
                            // The same as RouteID; getCurrentToken here is the token just returned
                            // by nextToken.
                            ids.add(parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : parser.getText());
                        }
                        t.objectsId = ids;
                    }
                    break;
                case "UploadHash":
                    t.uploadHash = nextToken == JsonToken.VALUE_NULL ? null : parser.getText();
                    break;
                case "Comment":
                    t.comment = nextToken == JsonToken.VALUE_NULL ? null : parser.getText();
                    break;
                case "CompletedDate":
                    t.finishDate = nextToken == JsonToken.VALUE_NULL ? null : parser.getText();
                    break;
                case "WorkProcessingTime":
                    // A null elapsed time is stored as 0, not null. The same holds for
                    // UnitOfMeasurementID and AllowedStatusChangeRadius below.
                    t.elapsedTime = nextToken == JsonToken.VALUE_NULL ? 0 : parser.getValueAsLong();
                    break;
                case "State":
                    t.userStatus = nextToken == JsonToken.VALUE_NULL ? null : parser.getValueAsInt();
                    break;
                case "SubTaskCount":
                    t.subTaskCount = nextToken == JsonToken.VALUE_NULL ? null : parser.getValueAsInt();
                    break;
                case "TargetID":
                    t.targetId = nextToken == JsonToken.VALUE_NULL ? null : parser.getText();
                    break;
                case "UnitsRequired":
                    // getValueAsDouble(0d) falls back to 0.0 when the value cannot be read as a
                    // number, e.g. "abc".
                    t.unitsRequired = nextToken == JsonToken.VALUE_NULL ? null : parser.getValueAsDouble(0d);
                    break;
                case "UnitsTransported":
                    t.unitsTransported = nextToken == JsonToken.VALUE_NULL ? null : parser.getValueAsDouble(0d);
                    break;
                case "UnitOfMeasurementID":
                    t.measureUnit = nextToken == JsonToken.VALUE_NULL ? 0 : parser.getValueAsInt();
                    break;
                case "Username":
                    t.username = nextToken == JsonToken.VALUE_NULL ? null : parser.getText();
                    break;
                case "AutoStatusChange":
                    t.autoStatusChange = nextToken == JsonToken.VALUE_NULL ? null : parser.getText();
                    break;
                case "AutoStatusChangeRadiuss":
                    t.autoStatusChangeRadius = nextToken == JsonToken.VALUE_NULL ? null : parser.getValueAsInt();
                    break;
                case "AllowedStatusChangeRadius":
                    t.statusChangeRadius = nextToken == JsonToken.VALUE_NULL ? 0 : parser.getValueAsInt();
                    break;
                case "FirstWorkProcessingStart":
                    t.startedDate = nextToken == JsonToken.VALUE_NULL ? null : parser.getText();
                    break;
                case "Waybill":
                    t.waybill = nextToken == JsonToken.VALUE_NULL ? null : parser.getText();
                    break;
                case "SerialNumber":
                    t.serial = nextToken == JsonToken.VALUE_NULL ? null : parser.getText();
                    break;
                case "WaybillCodeScanned":
                    t.waybillScanned = nextToken == JsonToken.VALUE_NULL ? null : parser.getText();
                    break;
                case "AutoStartNextTask":
                    t.autoStartNextTask = nextToken == JsonToken.VALUE_NULL ? null : parser.getText();
                    break;
                case "TrackRoute":
                    t.tracking = nextToken == JsonToken.VALUE_NULL ? null : parser.getText();
                    break;
                case "StatusID":
                    t.status = nextToken == JsonToken.VALUE_NULL ? null : parser.getValueAsInt();
                    break;
                default:
                    // Unknown keys are ignored rather than rejected, so extra JSON fields do not
                    // break parsing.
                    parser.skipChildren();
                    break;
                }
            }
        }

        // Fields absent from the JSON keep whatever defaults Task gives them.
        return t;
    }

}

package stubs.server;

/*
 * Stands in for the app's own server (web.fieldtrack.example), its failiem.lv file host and the
 * records of its GPS tracker: the state they keep (users with bcrypt password hashes, devices and
 * push tokens, settings, object groups and objects, tasks with their status history, attribute
 * values, task types/units/status groups, messages, invites, profiles, uploaded files, tracker
 * records) and the answers to each call, computed from that state and the request, in the shapes
 * the app's code reads. The state is one JSON tree (stubs/server/state.json is the starting one;
 * a user there may give "password" in plain text, it is replaced by "passwordHash" on load).
 */

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.mindrot.jbcrypt.BCrypt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import stubs.server.StandInServer.Req;
import stubs.server.StandInServer.Resp;

public class AppState {

    static final ObjectMapper M = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final String SESSION_COOKIE = "PHPSESSID";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** The task keys the app's TaskDeserializer reads; nothing else may go out in a task. */
    static final List<String> TASK_KEYS = Arrays.asList("ID", "ParentID", "UserID", "TypeID", "CreatedUserID",
            "UpdatedUserID", "StatusGroupID", "Priority", "PrognosedTimeSec", "Status", "OrderIndex", "State",
            "SubTaskCount", "UnitOfMeasurementID", "AutoStatusChangeRadiuss", "AllowedStatusChangeRadius", "StatusID",
            "WorkProcessingTime", "UnitsRequired", "UnitsTransported", "Name", "Description", "FromDate", "ToDate",
            "CreatedDate", "UpdatedDate", "CompletedDate", "UploadHash", "Comment", "Username", "TargetID",
            "AutoStatusChange", "FirstWorkProcessingStart", "Waybill", "WaybillCodeScanned", "AutoStartNextTask", "SerialNumber",
            "TrackRoute", "RouteID", "OtherObjectID", "Attributes");

    /** The task keys a change from the app may set (the server keeps ids, creator and update stamps). */
    static final List<String> TASK_EDIT_KEYS = Arrays.asList("ParentID", "UserID", "TypeID", "StatusGroupID",
            "Priority", "PrognosedTimeSec", "Status", "OrderIndex", "State", "UnitOfMeasurementID",
            "AutoStatusChangeRadiuss", "AllowedStatusChangeRadius", "StatusID", "WorkProcessingTime", "UnitsRequired",
            "UnitsTransported", "Name", "Description", "FromDate", "ToDate", "CompletedDate", "UploadHash", "Comment",
            "TargetID", "AutoStatusChange", "FirstWorkProcessingStart", "Waybill", "WaybillCodeScanned",
            "AutoStartNextTask", "TrackRoute", "RouteID", "OtherObjectID", "SerialNumber");

    /** What /api/task/change_status may set, for users without task/bulk_update. */
    static final List<String> TASK_STATUS_KEYS = Arrays.asList("StatusID", "Comment", "CompletedDate",
            "WorkProcessingTime", "FirstWorkProcessingStart", "UnitsTransported", "UploadHash", "State");

    private ObjectNode mRoot;
    private final Map<String, Long> mSessions = new ConcurrentHashMap<>();

    private AppState(ObjectNode pRoot) {
        replace(pRoot);
    }

    public static AppState load(Path pFile) throws IOException {
        return new AppState((ObjectNode) M.readTree(Files.readAllBytes(pFile)));
    }

    public static AppState fromJson(String pJson) throws IOException {
        return new AppState((ObjectNode) M.readTree(pJson));
    }

    /** Replaces the whole state (as a test may); plain passwords are hashed, sessions dropped. */
    public synchronized void replace(JsonNode pRoot) {
        mRoot = (ObjectNode) pRoot.deepCopy();
        mSessions.clear();
        for (JsonNode user : list("users")) {
            ObjectNode u = (ObjectNode) user;
            if (u.hasNonNull("password")) {
                u.put("passwordHash", BCrypt.hashpw(u.get("password").asText(), BCrypt.gensalt(4)));
                u.remove("password");
            }
        }
    }

    public synchronized void save(Path pFile) throws IOException {
        Files.write(pFile, M.writeValueAsBytes(mRoot));
    }

    /** A copy of the whole state, for tests to look at. */
    public synchronized ObjectNode snapshot() {
        return mRoot.deepCopy();
    }

    /** A copy of one task as stored, or null. */
    public synchronized ObjectNode task(long pId) {
        ObjectNode t = find(list("tasks"), "ID", String.valueOf(pId));
        return t == null ? null : t.deepCopy();
    }

    // ================================================================ legacy index.php

    synchronized Resp legacy(Req r) throws IOException {
        String body = r.bodyText();
        String raw = body.startsWith("info=") ? body.substring(5) : body;
        JsonNode in;
        try {
            in = M.readTree(raw);
        } catch (IOException e) {
            in = M.readTree(StandInServer.decode(raw));
        }
        Resp resp = new Resp();
        ObjectNode out;
        String action = str(in, "action");
        switch (action == null ? "" : action) {
            case "login": out = login(in, resp); break;
            case "register": out = register(in); break;
            case "link_user_device": out = linkUserDevice(in); break;
            case "change_gcmid": out = changeGcmid(in); break;
            case "get_user_settings": out = userSettings(in); break;
            case "return_object_groups": out = objectGroups(in); break;
            case "return_objects": out = objects(in); break;
            case "update_object_groups": out = updateObjectGroups(in); break;
            case "create_object": out = createObject(in); break;
            case "update_object": out = updateObject(in); break;
            case "get_joined_users": out = joinedUsers(in); break;
            case "get_messages": out = messages(in); break;
            case "send_message": out = sendMessage(in); break;
            case "send_invite": out = sendInvite(in); break;
            case "return_invites": out = invites(in); break;
            case "confirm_invite": out = confirmInvite(in); break;
            case "reject_invite": out = rejectInvite(in); break;
            case "get_user_profile": out = profile(in); break;
            case "update_user_profile": out = updateProfile(in); break;
            default: out = err("Unknown action: " + action);
        }
        Resp json = Resp.json(out);
        json.headers.putAll(resp.headers);
        return json;
    }

    private ObjectNode login(JsonNode in, Resp pResp) {
        ObjectNode user = userByEmail(str(in, "email"));
        String appPassword = "";
        if (user == null)
            return err("Wrong e-mail or password");
        if ("1".equals(str(in, "google"))) {
            // only a token issued for this user's Google account ("googleTokens") signs in
            if (isEmpty(str(in, "token")) || !issued(user, str(in, "token")))
                return err("Google sign-in failed");
            // a Google login gets a password of its own for the REST calls' Basic authentication
            appPassword = randomKey(12);
            arr(user, "appPasswordHashes").add(BCrypt.hashpw(appPassword, BCrypt.gensalt(4)));
        } else if (!checkPassword(user, str(in, "pass"))) {
            return err("Wrong e-mail or password");
        }
        long userId = user.get("id").asLong();
        ObjectNode device = deviceOfUser(userId);
        String gcmid = str(in, "gcmid");
        ObjectNode out = ok();
        if (user.path("confirmed").asBoolean(true)) {
            out.put("NotConfirmed", "");
        } else {
            out.put("Status", 2);
            out.put("NotConfirmed", "1");
            out.put("Text", "The e-mail address of this account is not confirmed yet.");
        }
        int same = 1;
        if (device != null && !isEmpty(str(device, "gcmid")) && !device.get("gcmid").asText().equals(gcmid)) {
            same = 0;
            out.put("Text", "This account is in use on another device. Use it on this device instead?");
        }
        String session = randomKey(24);
        mSessions.put(session, userId);
        pResp.headers.put("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/");
        out.put("client_id", user.path("clientId").asInt());
        out.put("has_device", device == null ? 0 : 1);
        out.put("user_id", userId);
        out.put("user_type", user.path("userType").asText("1"));
        out.put("f_user", user.path("fileUser").asText(""));
        out.put("f_passw", user.path("filePassword").asText(""));
        out.put("same_gcmid", same);
        out.put("device_id", device == null ? "" : device.get("id").asText());
        out.put("pass", appPassword);
        out.put("email", user.get("email").asText());
        out.put("username", user.path("username").asText(user.get("email").asText()));
        out.put("new_messages", device == null ? 0 : unreadMessages(device.get("id").asLong(), -1));
        out.put("new_invites", pendingInvites(user.get("email").asText()));
        out.put("client_type", user.path("clientType").asText(""));
        out.put("isDevUser", user.path("isDevUser").asInt());
        out.put("sessid", session);
        out.put("radius", user.path("radius").asInt());
        out.put("radius_objs", user.path("radiusObjects").asInt());
        user.put("lastLogin", now(user));
        return out;
    }

    private ObjectNode register(JsonNode in) {
        String email = str(in, "email");
        String pass = str(in, "pass");
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            return err("Enter a valid e-mail address");
        if (isEmpty(pass))
            return err("Enter a password");
        if (userByEmail(email) != null)
            return err("A user with this e-mail address already exists");
        ObjectNode user = list("users").addObject();
        long id = nextId(list("users"), "id");
        long clientId = 0;
        for (JsonNode u : list("users"))
            clientId = Math.max(clientId, u.path("clientId").asLong());
        user.put("id", id);
        user.put("email", email);
        user.put("username", email);
        user.put("passwordHash", BCrypt.hashpw(pass, BCrypt.gensalt(4)));
        user.put("name", email.substring(0, email.indexOf('@')));
        user.put("surname", "");
        user.put("clientId", clientId + 1);
        user.put("userType", "1");
        user.put("accessRightsType", 2);
        user.put("confirmed", false);
        user.put("fileUser", "u" + id);
        user.put("filePassword", randomKey(10));
        JsonNode template = mRoot.get("newUser");
        if (template != null) {
            Iterator<Map.Entry<String, JsonNode>> fields = template.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> f = fields.next();
                if (!user.has(f.getKey()) || f.getKey().equals("accessRightsType"))
                    user.set(f.getKey(), f.getValue().deepCopy());
            }
        }
        return ok().put("Text", "The account is created. Confirm it with the link sent to " + email + ".");
    }

    private ObjectNode linkUserDevice(JsonNode in) {
        ObjectNode user = userById(str(in, "user_id"));
        if (user == null)
            return err("No such user");
        ObjectNode device = deviceOfUser(user.get("id").asLong());
        if (device == null) {
            device = list("devices").addObject();
            device.put("id", nextId(list("devices"), "id"));
            device.put("userId", user.get("id").asLong());
            device.put("gcmid", "");
        }
        device.put("name", str(in, "device_name"));
        device.put("caption", str(in, "device_caption"));
        return ok().put("device_id", device.get("id").asText());
    }

    private ObjectNode changeGcmid(JsonNode in) {
        ObjectNode device = find(list("devices"), "id", str(in, "device_id"));
        if (device == null)
            return err("This device is not registered");
        String gcmid = str(in, "gcmid");
        // a push token belongs to one device only
        for (JsonNode d : list("devices"))
            if (d != device && gcmid != null && gcmid.equals(str(d, "gcmid")))
                ((ObjectNode) d).put("gcmid", "");
        device.put("gcmid", gcmid == null ? "" : gcmid);
        return ok();
    }

    private ObjectNode userSettings(JsonNode in) {
        ObjectNode user = userById(str(in, "user_id"));
        if (user == null)
            return err("No such user");
        ObjectNode out = ok();
        out.put("user_type", user.path("userType").asInt(1));
        out.put("user_functionality_key", user.path("functionalityKey").asText(""));
        ObjectNode rights = out.putObject("access_rights");
        for (JsonNode right : user.path("accessRights"))
            rights.put(right.asText(), 1);
        ObjectNode settings = out.putObject("user_settings");
        settings.setAll(objectOrEmpty(mRoot.get("defaultSettings")));
        settings.setAll(objectOrEmpty(user.get("settings")));
        return out;
    }

    private ObjectNode objectGroups(JsonNode in) {
        String clientId = str(in, "client_id");
        String userId = str(in, "user_id");
        ArrayNode groups = M.createArrayNode();
        for (JsonNode g : list("objectGroups")) {
            if (String.valueOf(clientId).equals(str(g, "clientId")))
                groups.add(groupOut(g, userId));
        }
        if (groups.size() == 0)
            return err("Object does not have any object groups");
        ObjectNode out = ok();
        out.set("object_groups", groups);
        return out;
    }

    private ObjectNode groupOut(JsonNode g, String pUserId) {
        ObjectNode out = ((ObjectNode) g).deepCopy();
        out.remove("clientId");
        out.remove("userStatus");
        JsonNode status = g.path("userStatus").get(String.valueOf(pUserId));
        if (status != null)
            out.put("status", status.asInt());
        // ObjectGroup pairs table_fields with the fields_settings read before them: send those first
        JsonNode tableFields = out.remove("table_fields");
        if (tableFields != null)
            out.set("table_fields", tableFields);
        return out;
    }

    private ObjectNode groupOfClient(String pGroupId, String pSource, String pClientId) {
        for (JsonNode g : list("objectGroups"))
            if (String.valueOf(pGroupId).equals(str(g, "id")) && String.valueOf(pClientId).equals(str(g, "clientId"))
                    && (pSource == null || "null".equals(pSource) || pSource.equals(g.path("group_source").asText(pSource))))
                return (ObjectNode) g;
        return null;
    }

    private ObjectNode objects(JsonNode in) {
        String clientId = str(in, "client_id");
        String groupId = str(in, "group_id");
        String name = str(in, "object_name");
        ArrayNode objects = M.createArrayNode();
        for (JsonNode o : list("objects")) {
            String group = str(o, "group_id");
            boolean inGroup = groupId == null ? groupOfClient(group, null, clientId) != null
                    : groupId.equals(group) && groupOfClient(groupId, str(in, "group_source"), clientId) != null;
            if (inGroup && (isEmpty(name) || o.path("object_name").asText("").toLowerCase(Locale.ROOT)
                    .contains(name.toLowerCase(Locale.ROOT))))
                objects.add(o.deepCopy());
        }
        // the objects made through the object API (/api/object/*) are the same objects: listed in the legacy shape
        for (JsonNode o : list("mapObjects")) {
            String group = o.path("GroupID").asText();
            JsonNode point = o.path("GeoJSON_WGS").path("coordinates");
            boolean inGroup = groupId == null ? groupOfClient(group, null, clientId) != null
                    : groupId.equals(group) && groupOfClient(groupId, str(in, "group_source"), clientId) != null;
            if (inGroup && o.path("Status").asInt(1) != -1 && point.size() == 2 && (isEmpty(name)
                    || o.path("Name").asText("").toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT)))) {
                ObjectNode legacy = objects.addObject().put("object_id", o.get("ID").asText())
                        .put("object_name", o.path("Name").asText("")).put("group_id", o.get("GroupID").asInt())
                        .put("pic_upload_id", o.path("UploadHash").asText("")).put("type", "1")
                        .put("lat", point.get(1).asText()).put("lon", point.get(0).asText());
                legacy.putObject("Attributes");
            }
        }
        ObjectNode out = ok();
        out.set("objects", objects);
        return out;
    }

    private ObjectNode updateObjectGroups(JsonNode in) {
        String userId = str(in, "user_id");
        for (JsonNode g : in.path("groups")) {
            ObjectNode group = groupOfClient(str(g, "group_id"), str(g, "group_source"), str(in, "client_id"));
            if (group == null)
                return err("No object group " + str(g, "group_id"));
            obj(group, "userStatus").put(userId, g.path("status").asInt());
        }
        return ok();
    }

    private ObjectNode createObject(JsonNode in) {
        String groupId = str(in, "group_id");
        if (groupId != null && groupOfClient(groupId, str(in, "group_source"), str(in, "client_id")) == null)
            return err("No object group " + groupId);
        if (!in.has("lat") || !in.has("lon"))
            return err("The object has no location");
        ObjectNode o = list("objects").addObject();
        long id = nextId(list("objects"), "object_id");
        o.put("object_id", String.valueOf(id));
        o.put("object_name", str(in, "object_name"));
        if (groupId != null)
            o.put("group_id", Integer.parseInt(groupId));
        o.put("type", "1");
        o.put("lat", in.get("lat").asText());
        o.put("lon", in.get("lon").asText());
        o.put("pic_upload_id", str(in, "picture_url"));
        o.put("description", str(in, "description"));
        o.put("created_by", str(in, "user_id"));
        ObjectNode attributes = o.putObject("Attributes");
        Iterator<Map.Entry<String, JsonNode>> fields = in.path("fields").fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> f = fields.next();
            attributes.put(f.getKey(), f.getValue().isArray() ? f.getValue().path(0).asText() : f.getValue().asText());
        }
        return ok().put("object_id", id);
    }

    private ObjectNode updateObject(JsonNode in) {
        for (JsonNode change : in.path("objects")) {
            ObjectNode o = find(list("objects"), "object_id", str(change, "object_id"));
            if (o == null)
                return err("No object " + str(change, "object_id"));
            String groupId = str(change, "group_id");
            if (groupId != null) {
                if (groupOfClient(groupId, str(change, "group_source"), str(in, "client_id")) == null)
                    return err("No object group " + groupId);
                o.put("group_id", Integer.parseInt(groupId));
            }
            o.put("object_name", str(change, "object_name"));
            if (o.has("lat")) {
                o.put("lat", str(change, "lat"));
                o.put("lon", str(change, "lon"));
            }
            o.put("pic_upload_id", str(change, "picture_url"));
            ObjectNode attributes = obj(o, "Attributes");
            Iterator<Map.Entry<String, JsonNode>> fields = change.path("fields").fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> f = fields.next();
                attributes.put(f.getKey(), f.getValue().isArray() ? f.getValue().path(0).asText() : f.getValue().asText());
            }
        }
        return ok();
    }

    private ObjectNode joinedUsers(JsonNode in) {
        ObjectNode user = userById(str(in, "user_id"));
        if (user == null)
            return err("No such user");
        long own = in.path("device_id").asLong(-1);
        ArrayNode list = M.createArrayNode();
        for (ObjectNode other : joined(user)) {
            ObjectNode device = deviceOfUser(other.get("id").asLong());
            if (device == null)
                continue;
            ObjectNode d = list.addObject();
            d.put("device_id", device.get("id").asInt());
            d.put("device_caption", device.path("caption").asText(other.get("email").asText()));
            d.put("new_messages", unreadMessages(own, device.get("id").asLong()));
        }
        ObjectNode out = ok();
        out.set("joined_devices", list);
        return out;
    }

    private ObjectNode messages(JsonNode in) {
        long other = in.path("sender_device_id").asLong();
        long own = in.path("receiver_device_id").asLong();
        int count = in.path("message_count").asInt(20);
        String before = str(in, "last_message_date");
        List<ObjectNode> talk = new ArrayList<>();
        for (JsonNode m : list("messages")) {
            long s = m.get("sender_device_id").asLong(), t = m.get("receiver_device_id").asLong();
            if (((s == other && t == own) || (s == own && t == other))
                    && (isEmpty(before) || m.get("send_time").asText().compareTo(before) < 0))
                talk.add((ObjectNode) m);
        }
        talk.sort(Comparator.comparing((ObjectNode m) -> m.get("send_time").asText()).thenComparing(m -> m.get("id").asLong()));
        List<ObjectNode> last = talk.subList(Math.max(0, talk.size() - count), talk.size());
        ObjectNode receiver = deviceUser(own);
        ArrayNode out = M.createArrayNode();
        for (ObjectNode m : last) {
            if (m.get("receiver_device_id").asLong() == own && isEmpty(str(m, "receive_time")))
                m.put("receive_time", now(receiver));
            out.add(m.deepCopy());
        }
        ObjectNode result = ok();
        result.set("messages", out);
        return result;
    }

    private ObjectNode sendMessage(JsonNode in) {
        ObjectNode sender = find(list("devices"), "id", str(in, "sender_device_id"));
        ObjectNode receiver = find(list("devices"), "id", str(in, "receiver_device_id"));
        if (sender == null || receiver == null)
            return err("No such device");
        ObjectNode m = list("messages").addObject();
        long id = nextId(list("messages"), "id");
        m.put("id", id);
        m.put("sender_device_id", sender.get("id").asInt());
        m.put("receiver_device_id", receiver.get("id").asInt());
        m.put("text", str(in, "text"));
        m.put("send_time", now(deviceUser(sender.get("id").asLong())));
        m.put("receive_time", "");
        m.put("pictures_upload_id", str(in, "pictures_upload_id"));
        m.put("objectsIDs", "");
        return ok().put("id", id).put("send_time", m.get("send_time").asText());
    }

    private ObjectNode sendInvite(JsonNode in) {
        String inviter = str(in, "inviter_email");
        String invitee = str(in, "invitee_email");
        ObjectNode user = userByEmail(inviter);
        if (user == null)
            return err("No such user");
        if (invitee == null || !invitee.contains("@"))
            return err("Enter a valid e-mail address");
        if (invitee.equalsIgnoreCase(inviter))
            return err("You cannot invite yourself");
        for (JsonNode i : list("invites"))
            if (inviter.equalsIgnoreCase(str(i, "inviter_email")) && invitee.equalsIgnoreCase(str(i, "invitee_email"))) {
                // sending again resends the invitation
                ((ObjectNode) i).put("send_time", now(user));
                ObjectNode out = ok().put("Text", "The invitation is sent again to " + invitee);
                out.set("invite", inviteOut(i, true));
                return out;
            }
        ObjectNode invite = list("invites").addObject();
        invite.put("id", String.valueOf(nextId(list("invites"), "id")));
        invite.put("inviter_email", inviter);
        invite.put("invitee_email", invitee);
        invite.put("send_time", now(user));
        invite.put("receive_time", "");
        // "0" reads as rejected and "1" as accepted; a pending invitation is neither
        invite.put("confirmed", "");
        ObjectNode out = ok().put("Text", "The invitation is sent to " + invitee);
        out.set("invite", inviteOut(invite, true));
        return out;
    }

    /** The app's Invite has one e-mail, the other party's: the invitee of a sent invite, else the inviter. */
    private ObjectNode inviteOut(JsonNode pInvite, boolean pSent) {
        ObjectNode out = M.createObjectNode();
        out.put("id", str(pInvite, "id"));
        out.put("invitee_email", str(pInvite, pSent ? "invitee_email" : "inviter_email"));
        out.put("send_time", str(pInvite, "send_time"));
        out.put("receive_time", str(pInvite, "receive_time"));
        out.put("confirmed", str(pInvite, "confirmed"));
        return out;
    }

    private ObjectNode invites(JsonNode in) {
        String email = str(in, "email");
        if (userByEmail(email) == null)
            return err("No such user");
        ObjectNode out = ok();
        ObjectNode invites = out.putObject("invites");
        ArrayNode sent = invites.putArray("sent");
        ArrayNode received = invites.putArray("received");
        for (JsonNode i : list("invites")) {
            if (email.equalsIgnoreCase(str(i, "inviter_email")))
                sent.add(inviteOut(i, true));
            else if (email.equalsIgnoreCase(str(i, "invitee_email")))
                received.add(inviteOut(i, false));
        }
        return out;
    }

    private ObjectNode confirmInvite(JsonNode in) {
        String email = str(in, "email");
        ObjectNode invite = find(list("invites"), "id", str(in, "invite_id"));
        if (invite == null || !String.valueOf(email).equalsIgnoreCase(str(invite, "invitee_email")))
            return err("No such invite");
        ObjectNode user = userByEmail(email);
        if (user == null)
            return err("Register with " + email + " first");
        invite.put("confirmed", "1");
        invite.put("receive_time", now(user));
        return ok().put("Text", "The invitation is accepted");
    }

    private ObjectNode rejectInvite(JsonNode in) {
        ArrayNode invites = list("invites");
        for (int i = 0; i < invites.size(); i++) {
            JsonNode invite = invites.get(i);
            if (!String.valueOf(str(in, "invite_id")).equals(str(invite, "id")))
                continue;
            boolean mine = in.has("inviter_email")
                    ? String.valueOf(str(in, "inviter_email")).equalsIgnoreCase(str(invite, "inviter_email"))
                    : String.valueOf(str(in, "invitee_email")).equalsIgnoreCase(str(invite, "invitee_email"));
            if (!mine)
                return err("No such invite");
            if (in.has("inviter_email")) {
                invites.remove(i);
                return ok().put("Text", "The invitation is withdrawn");
            }
            // a rejected invitation stays with the invitee, marked "0"
            ((ObjectNode) invite).put("confirmed", "0");
            return ok().put("Text", "The invitation is rejected");
        }
        return err("No such invite");
    }

    private ObjectNode profile(JsonNode in) {
        ObjectNode user = userById(str(in, "user_id"));
        if (user == null)
            return err("No such user");
        ObjectNode out = ok();
        ObjectNode p = out.putObject("profile_info");
        JsonNode stored = user.path("profile");
        p.put("picture_url", stored.path("picture_url").asText(""));
        p.put("name", stored.path("name").asText(user.path("name").asText("")));
        p.put("moto", stored.path("moto").asText(""));
        return out;
    }

    private ObjectNode updateProfile(JsonNode in) {
        ObjectNode user = userById(str(in, "user_id"));
        if (user == null)
            return err("No such user");
        if (isEmpty(str(in, "name")))
            return err("Enter a name");
        ObjectNode p = obj(user, "profile");
        p.put("name", str(in, "name"));
        p.put("moto", str(in, "moto"));
        p.put("picture_url", str(in, "picture_url"));
        return ok().put("Text", "The profile is saved");
    }

    // ================================================================ /account/

    synchronized Resp account(Req r) throws IOException {
        switch (r.path) {
            case "/account/logout": {
                String session = r.cookie(SESSION_COOKIE);
                if (session != null)
                    mSessions.remove(session);
                Resp resp = Resp.json(api(true));
                resp.headers.put("Set-Cookie", SESSION_COOKIE + "=deleted; Path=/; Max-Age=0");
                return resp;
            }
            case "/account/recover": {
                ObjectNode user = userByEmail(str(M.readTree(r.body), "email"));
                if (user == null) {
                    ObjectNode out = api(false).put("Message", "There is no user with this e-mail address");
                    out.putArray("Errors").add("There is no user with this e-mail address");
                    return Resp.json(out);
                }
                ObjectNode reset = list("passwordResets").addObject();
                reset.put("email", user.get("email").asText());
                reset.put("key", randomKey(16));
                reset.put("time", now(user));
                return Resp.json(api(true).put("Message", "A link to set a new password was sent to "
                        + user.get("email").asText()));
            }
            case "/account/login": {
                Map<String, List<String>> form = r.form();
                ObjectNode user = userByEmail(first(form, "email"));
                if (user == null || !checkPassword(user, first(form, "password")))
                    return Resp.json(api(false).put("Message", "Wrong e-mail or password")).withStatus(401);
                Resp resp = Resp.json(api(true));
                newSession(user, resp);
                return resp;
            }
            default:
                return Resp.status(404, "No such account call");
        }
    }

    synchronized Resp crashReport(Req r) {
        ObjectNode report = list("crashReports").addObject();
        for (Map.Entry<String, List<String>> f : r.form().entrySet())
            report.put(f.getKey(), f.getValue().get(0));
        return Resp.status(200, "OK");
    }

    // ================================================================ REST /api/

    synchronized Resp rest(Req r) throws IOException {
        Resp resp = new Resp();
        ObjectNode user = restUser(r, resp);
        if (user == null) {
            ObjectNode out = api(false);
            out.putArray("Errors").add("Unauthorized");
            Resp denied = Resp.json(out).withStatus(401);
            denied.headers.put("WWW-Authenticate", "Basic realm=\"fieldtrack\"");
            return denied;
        }
        String[] p = r.path.substring(1).split("/");
        String path = r.path;
        Resp result;
        if (path.equals("/api/task/get_by_modification_date"))
            result = tasksSince(user, r);
        else if (path.startsWith("/api/task/get_childs/"))
            result = Resp.json(childTasks(user, p[3], "POST".equals(r.method) ? M.readTree(r.body) : null));
        else if (path.startsWith("/api/task/get/"))
            result = Resp.json(getTask(user, p[3]));
        else if (path.equals("/api/json/task/create"))
            result = Resp.json(createTask(user, M.readTree(r.body)));
        else if (path.startsWith("/api/json/task/update/"))
            result = Resp.json(updateTask(user, p[4], M.readTree(r.body)));
        else if (path.equals("/api/task/bulk_update"))
            result = Resp.json(bulkUpdate(user, M.readTree(r.body), "task/bulk_update", TASK_EDIT_KEYS));
        else if (path.equals("/api/task/change_status"))
            result = Resp.json(bulkUpdate(user, M.readTree(r.body), "task/change_status", TASK_STATUS_KEYS));
        else if (path.startsWith("/api/task/delete/"))
            result = Resp.json(deleteTask(user, p[3]));
        else if (path.startsWith("/api/task/assign_serial_number/"))
            result = Resp.json(assignSerial(user, p[3]));
        else if (path.equals("/api/task/get_types"))
            result = Resp.json(withList(api(true), "TaskTypes", list("taskTypes")));
        else if (path.equals("/api/task/get_unit_of_measurement"))
            result = Resp.json(withList(api(true), "UnitOfMeasurement", list("units")));
        else if (path.equals("/api/json/task/get_status_group_list"))
            result = Resp.json(withList(api(true), "StatusGroups", map("statusGroups")));
        else if (path.equals("/api/v1/task/logistics_recalc"))
            result = Resp.json(recalc(user, M.readTree(r.body)));
        else if (path.startsWith("/api/list/get/"))
            result = Resp.json(withList(api(true), "arrListValues",
                    map("lists").has(p[3]) ? map("lists").get(p[3]) : M.createArrayNode()));
        else if (path.startsWith("/api/json/object/get/"))
            result = Resp.json(taskObjects(p[4]));
        else if (path.startsWith("/api/json/object/update/"))
            result = Resp.json(updateMapObject(user, p[4], M.readTree(r.body)));
        else if (path.startsWith("/api/attribute/"))
            result = Resp.json(attributes(user, r, p));
        else if (path.equals("/api/json/organization/get_users"))
            result = Resp.json(users(user, false));
        else if (path.equals("/api/user/get_accessible_users"))
            result = Resp.json(users(user, true));
        else if (path.startsWith("/api/objectgroup/"))
            result = Resp.json(groupTree(p));
        else if (path.equals("/api/object/create"))
            result = Resp.json(createMapObject(user, r));
        else if (path.startsWith("/api/object/get/"))
            result = Resp.json(withList(api(true), "Result", mapObjectsOut(p[3])));
        else if (path.startsWith("/api/object/update/"))
            result = Resp.json(updateMapObject(user, p[3], M.readTree(r.body)));
        else if (path.startsWith("/api/object/delete/"))
            result = Resp.json(deleteMapObject(user, p[3]));
        else
            return Resp.status(404, "No such call " + path);
        result.headers.putAll(resp.headers);
        return result;
    }

    private ObjectNode restUser(Req r, Resp pResp) {
        String session = r.cookie(SESSION_COOKIE);
        if (session != null && mSessions.containsKey(session))
            return userById(String.valueOf(mSessions.get(session)));
        String auth = r.headers.getFirst("Authorization");
        if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6)) {
            String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = pair.indexOf(':');
            ObjectNode user = colon < 0 ? null : userByEmail(pair.substring(0, colon));
            if (user != null && checkPassword(user, pair.substring(colon + 1))) {
                newSession(user, pResp);
                return user;
            }
        }
        return null;
    }

    private void newSession(ObjectNode pUser, Resp pResp) {
        String session = randomKey(24);
        mSessions.put(session, pUser.get("id").asLong());
        pResp.headers.put("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/");
    }

    // ---------------------------------------------------------------- tasks

    private boolean canSee(ObjectNode pUser, JsonNode pTask) {
        if (pTask.path("ClientID").asLong() != pUser.path("clientId").asLong())
            return false;
        long me = pUser.get("id").asLong();
        return pUser.path("accessRightsType").asInt(1) >= 2 || pTask.path("UserID").asLong() == me
                || pTask.path("UserID").asLong() == 0 || pTask.path("CreatedUserID").asLong() == me;
    }

    private ObjectNode taskOut(JsonNode pTask) {
        ObjectNode out = M.createObjectNode();
        for (String key : TASK_KEYS)
            if (pTask.has(key))
                out.set(key, pTask.get(key));
        int children = 0;
        for (JsonNode t : list("tasks"))
            if (t.path("ParentID").asLong() == pTask.get("ID").asLong() && t.path("Status").asInt() != -1)
                children++;
        out.put("SubTaskCount", children);
        String targets = str(pTask, "TargetID");
        if (!isEmpty(targets))
            out.set("Target", objectRef(targets.split(",")[0].trim()));
        ArrayNode route = M.createArrayNode();
        for (JsonNode id : pTask.path("RouteID"))
            route.add(objectRef(id.asText()));
        out.set("Route", route);
        ArrayNode others = M.createArrayNode();
        for (JsonNode id : pTask.path("OtherObjectID"))
            others.add(objectRef(id.asText()));
        out.set("OtherObject", others);
        return out;
    }

    private ObjectNode objectRef(String pId) {
        ObjectNode o = find(list("mapObjects"), "ID", pId);
        ObjectNode ref = M.createObjectNode();
        ref.put("ID", Integer.parseInt(pId));
        ref.put("Name", o == null ? "" : o.path("Name").asText(""));
        return ref;
    }

    /** Streamed by the app's hand-written parser: Success first, then only Tasks, ServerDatetime, AccessRightsType. */
    private Resp tasksSince(ObjectNode pUser, Req r) throws IOException {
        String since = first(r.form(), "Date");
        ArrayNode tasks = M.createArrayNode();
        List<JsonNode> sorted = new ArrayList<>();
        list("tasks").forEach(sorted::add);
        sorted.sort(Comparator.comparingLong(t -> t.get("ID").asLong()));
        for (JsonNode t : sorted)
            if (canSee(pUser, t) && (since == null || t.path("UpdatedDate").asText("").compareTo(since) >= 0))
                tasks.add(taskOut(t));
        ObjectNode out = M.createObjectNode();
        out.put("Success", true);
        out.set("Tasks", tasks);
        out.put("ServerDatetime", now(pUser));
        out.put("AccessRightsType", pUser.path("accessRightsType").asInt(1));
        return Resp.json(out);
    }

    private ObjectNode childTasks(ObjectNode pUser, String pParentId, JsonNode pFilter) {
        String above = pFilter == null ? null : str(pFilter.path("CompletedDate").path("OR"), "ABOVE");
        ArrayNode tasks = M.createArrayNode();
        for (JsonNode t : list("tasks")) {
            if (!pParentId.equals(t.path("ParentID").asText("0")) || t.path("Status").asInt() == -1 || !canSee(pUser, t))
                continue;
            String completed = str(t, "CompletedDate");
            if (above != null && !isEmpty(completed) && !completed.equals("0000-00-00 00:00:00")
                    && completed.compareTo(above) <= 0)
                continue;
            tasks.add(taskOut(t));
        }
        ObjectNode out = api(true).put("AccessRightsType", pUser.path("accessRightsType").asInt(1));
        out.set("Tasks", tasks);
        return out;
    }

    private ObjectNode getTask(ObjectNode pUser, String pId) {
        ObjectNode t = find(list("tasks"), "ID", pId);
        if (t == null || !canSee(pUser, t))
            return fail("No task " + pId);
        ObjectNode out = api(true);
        out.set("Task", taskOut(t));
        return out;
    }

    private ObjectNode createTask(ObjectNode pUser, JsonNode pIn) {
        if (!can(pUser, "task/create"))
            return fail("ACCESS_DENIED: task/create");
        ObjectNode t = list("tasks").addObject();
        long id = nextId(list("tasks"), "ID");
        t.put("ID", id);
        t.put("ClientID", pUser.path("clientId").asLong());
        t.put("Status", 1);
        t.put("ParentID", 0);
        t.put("StatusID", 0);
        t.put("State", 1);
        copy(pIn, t, TASK_EDIT_KEYS);
        // the app leaves the status group to the server: a task without one gets the organisation's
        // (the stand-in keeps one organisation's groups: the first) and that group's first status
        if (t.path("StatusGroupID").asInt() == 0 && map("statusGroups").size() > 0) {
            JsonNode group = map("statusGroups").elements().next();
            JsonNode first = null;
            for (JsonNode s : group.path("StatusList"))
                if (first == null || s.path("OrderIndex").asInt() < first.path("OrderIndex").asInt())
                    first = s;
            t.put("StatusGroupID", group.path("StatusGroupID").asInt());
            t.put("StatusID", first == null ? 0 : first.path("StatusID").asInt());
        }
        t.put("CreatedUserID", pUser.get("id").asLong());
        t.put("CreatedDate", isEmpty(str(pIn, "CreatedDate")) ? now(pUser) : str(pIn, "CreatedDate"));
        t.put("Username", pUser.path("name").asText("") + " " + pUser.path("surname").asText(""));
        touch(t, pUser);
        ObjectNode entityMap = M.createObjectNode();
        if (pIn.hasNonNull("Attributes"))
            t.set("Attributes", storeRows(pIn.get("Attributes"), entityMap, obj(t, "Attributes")));
        statusHistory(t, pUser, now(pUser));
        ObjectNode out = api(true).put("TaskID", id);
        out.set("AttributeEntityMap", entityMap);
        return out;
    }

    private ObjectNode updateTask(ObjectNode pUser, String pId, JsonNode pIn) {
        ObjectNode body = M.createObjectNode();
        body.putArray(pId).add(pIn);
        ObjectNode out = bulkUpdate(pUser, body, "task/bulk_update", TASK_EDIT_KEYS);
        out.put("TaskID", Integer.parseInt(pId));
        return out;
    }

    /**
     * Applies each task's change history in order. A change older than the server's last change
     * by another user is not applied: the answer says Conflict so that the app downloads the task again.
     */
    private ObjectNode bulkUpdate(ObjectNode pUser, JsonNode pIn, String pRight, List<String> pKeys) {
        if (!can(pUser, pRight))
            return fail("ACCESS_DENIED: " + pRight).put("RetryOnFailure", false);
        ObjectNode entityMap = M.createObjectNode();
        boolean conflict = false;
        Iterator<Map.Entry<String, JsonNode>> byTask = pIn.fields();
        while (byTask.hasNext()) {
            Map.Entry<String, JsonNode> e = byTask.next();
            ObjectNode t = find(list("tasks"), "ID", e.getKey());
            if (t == null || t.path("Status").asInt() == -1 || !canSee(pUser, t))
                return fail("No task " + e.getKey()).put("RetryOnFailure", false);
            for (JsonNode change : e.getValue()) {
                String changed = str(change, "UpdatedDate");
                if (changed != null && changed.compareTo(t.path("UpdatedDate").asText("")) < 0
                        && t.path("UpdatedUserID").asLong() != pUser.get("id").asLong()) {
                    conflict = true;
                    continue;
                }
                String status = t.path("StatusID").asText();
                copy(change, t, pKeys);
                if (change.hasNonNull("Attributes"))
                    t.set("Attributes", storeRows(change.get("Attributes"), entityMap, obj(t, "Attributes")));
                if (!status.equals(t.path("StatusID").asText())) {
                    statusHistory(t, pUser, changed == null ? now(pUser) : changed);
                    if (isFinal(t) && isEmpty(str(t, "CompletedDate")))
                        t.put("CompletedDate", changed == null ? now(pUser) : changed);
                }
                touch(t, pUser);
            }
        }
        ObjectNode out = api(true).put("Conflict", conflict).put("RetryOnFailure", true);
        out.set("AttributeEntityMap", entityMap);
        return out;
    }

    private boolean isFinal(JsonNode pTask) {
        JsonNode group = map("statusGroups").path(pTask.path("StatusGroupID").asText());
        for (JsonNode id : group.path("FinalStatusID"))
            if (id.asText().equals(pTask.path("StatusID").asText()))
                return true;
        return false;
    }

    private void statusHistory(ObjectNode pTask, ObjectNode pUser, String pDate) {
        ObjectNode h = list("taskStatusHistory").addObject();
        h.put("TaskID", pTask.get("ID").asLong());
        h.set("StatusID", pTask.path("StatusID"));
        h.put("Date", pDate);
        h.put("UserID", pUser.get("id").asLong());
    }

    private void touch(ObjectNode pTask, ObjectNode pUser) {
        pTask.put("UpdatedDate", now(pUser));
        pTask.put("UpdatedUserID", pUser.get("id").asLong());
    }

    private ObjectNode deleteTask(ObjectNode pUser, String pId) {
        if (!can(pUser, "task/delete"))
            return fail("ACCESS_DENIED: task/delete");
        ObjectNode t = find(list("tasks"), "ID", pId);
        if (t == null || !canSee(pUser, t))
            return fail("No task " + pId);
        t.put("Status", -1);
        touch(t, pUser);
        return api(true).put("TaskID", Integer.parseInt(pId));
    }

    private ObjectNode assignSerial(ObjectNode pUser, String pId) {
        ObjectNode t = find(list("tasks"), "ID", pId);
        if (t == null || !canSee(pUser, t))
            return fail("No task " + pId);
        if (isEmpty(str(t, "SerialNumber")) || "XXXXXX".equals(str(t, "SerialNumber"))) {
            t.put("SerialNumber", String.format("%06d", seq("serialNumber")));
            touch(t, pUser);
        }
        return api(true).put("TaskID", Integer.parseInt(pId)).put("SerialNumber", str(t, "SerialNumber"));
    }

    private ObjectNode recalc(ObjectNode pUser, JsonNode pIn) {
        ObjectNode t = find(list("tasks"), "ID", str(pIn, "TaskID"));
        if (t == null || !canSee(pUser, t))
            return fail("No task " + str(pIn, "TaskID"));
        ObjectNode request = list("recalcRequests").addObject();
        request.setAll((ObjectNode) pIn);
        request.put("UserID", pUser.get("id").asLong());
        request.put("Date", now(pUser));
        return api(true);
    }

    // ---------------------------------------------------------------- attributes

    /**
     * Stores rows of a TableValueMap ({block: {row: {fragment: {column: [values]}}}}): rows named
     * "new_..." get server ids (recorded in pEntityMap), values naming such rows are rewritten.
     * Returns pInto with the stored rows merged in.
     */
    private ObjectNode storeRows(JsonNode pValues, ObjectNode pEntityMap, ObjectNode pInto) {
        Iterator<Map.Entry<String, JsonNode>> blocks = pValues.fields();
        while (blocks.hasNext()) {
            Map.Entry<String, JsonNode> block = blocks.next();
            Iterator<String> rows = block.getValue().fieldNames();
            while (rows.hasNext()) {
                String row = rows.next();
                if (row.startsWith("new_") && !pEntityMap.has(row))
                    pEntityMap.put(row, String.valueOf(seq("attributeRow")));
            }
        }
        blocks = pValues.fields();
        while (blocks.hasNext()) {
            Map.Entry<String, JsonNode> block = blocks.next();
            Iterator<Map.Entry<String, JsonNode>> rows = block.getValue().fields();
            while (rows.hasNext()) {
                Map.Entry<String, JsonNode> row = rows.next();
                String id = pEntityMap.has(row.getKey()) ? pEntityMap.get(row.getKey()).asText() : row.getKey();
                ObjectNode stored = obj(obj(map("attributeValues"), block.getKey()), id);
                mergeRow(stored, row.getValue(), pEntityMap);
                obj(pInto, block.getKey()).set(id, stored.deepCopy());
                // every task and object holding this row sees the new values
                for (JsonNode holder : concat(list("tasks"), list("mapObjects"))) {
                    JsonNode held = holder.path("Attributes").path(block.getKey());
                    if (held.has(id) && held != pInto.get(block.getKey()))
                        ((ObjectNode) held).set(id, stored.deepCopy());
                }
            }
        }
        return pInto;
    }

    private static void mergeRow(ObjectNode pStored, JsonNode pRow, ObjectNode pEntityMap) {
        Iterator<Map.Entry<String, JsonNode>> fragments = pRow.fields();
        while (fragments.hasNext()) {
            Map.Entry<String, JsonNode> fragment = fragments.next();
            ObjectNode into = obj(pStored, fragment.getKey());
            Iterator<Map.Entry<String, JsonNode>> columns = fragment.getValue().fields();
            while (columns.hasNext()) {
                Map.Entry<String, JsonNode> column = columns.next();
                ArrayNode values = M.createArrayNode();
                JsonNode given = column.getValue();
                for (JsonNode v : given.isArray() ? given : M.createArrayNode().add(given)) {
                    String text = v.isNull() ? null : v.asText();
                    values.add(text != null && pEntityMap.has(text) ? pEntityMap.get(text).asText() : text);
                }
                into.set(column.getKey(), values);
            }
        }
    }

    private ObjectNode attributes(ObjectNode pUser, Req r, String[] p) throws IOException {
        String kind = p[2];
        if (kind.equals("get_definition")) {
            ObjectNode out = api(true);
            JsonNode defs = map("attributeDefinitions");
            if (p[3].equals("tasktype")) {
                out.set("Definition", objectOrEmpty(defs.path("tasktype").get(p[4])).deepCopy());
            } else {
                ObjectNode definition = out.putObject("Definition");
                if (defs.path("block").has(p[4]))
                    definition.set(p[4], defs.path("block").get(p[4]).deepCopy());
            }
            return out;
        }
        if (kind.equals("get_values") && p[3].equals("block")) {
            // the rows of this block named by the contexts
            JsonNode in = M.readTree(r.body);
            ObjectNode values = M.createObjectNode();
            JsonNode block = map("attributeValues").path(p[4]);
            for (JsonNode context : in.path("Contexts"))
                for (JsonNode entity : context.isArray() ? context : M.createArrayNode().add(context)) {
                    String blockId = str(entity, "BlockID"), row = str(entity, "EntityID");
                    JsonNode stored = map("attributeValues").path(blockId).get(row);
                    if (stored != null && (blockId.equals(p[4]) || in.path("IncludeReferenced").asInt() == 1))
                        obj(values, blockId).set(row, stored.deepCopy());
                }
            if (block.isMissingNode())
                return fail("No attribute block " + p[4]);
            ObjectNode out = api(true);
            out.set("Attributes", values);
            return out;
        }
        if (kind.equals("get_values") && p[3].equals("entity")) {
            ObjectNode values = M.createObjectNode();
            Iterator<Map.Entry<String, JsonNode>> blocks = map("attributeValues").fields();
            while (blocks.hasNext()) {
                Map.Entry<String, JsonNode> block = blocks.next();
                if (block.getValue().has(p[4]))
                    obj(values, block.getKey()).set(p[4], block.getValue().get(p[4]).deepCopy());
            }
            if (values.size() == 0)
                return fail("No attribute row " + p[4]);
            ObjectNode out = api(true);
            out.set("Attributes", values);
            return out;
        }
        if (kind.equals("put_values")) {
            JsonNode in = M.readTree(r.body);
            ObjectNode only = M.createObjectNode();
            if (in.has(p[4]))
                only.set(p[4], in.get(p[4]));
            ObjectNode entityMap = M.createObjectNode();
            ObjectNode out = api(true);
            out.set("Attributes", storeRows(only, entityMap, M.createObjectNode()));
            out.set("AttributeEntityMap", entityMap);
            return out;
        }
        if (kind.equals("get_task_inheritable_values")) {
            // the object's values, by fragment and column, for a new task on it
            ObjectNode values = M.createObjectNode();
            ObjectNode o = find(list("mapObjects"), "ID", p[4]);
            if (o == null)
                return fail("No object " + p[4]);
            for (JsonNode block : o.path("Attributes"))
                for (JsonNode row : block) {
                    Iterator<Map.Entry<String, JsonNode>> fragments = row.fields();
                    while (fragments.hasNext()) {
                        Map.Entry<String, JsonNode> f = fragments.next();
                        obj(values, f.getKey()).setAll((ObjectNode) f.getValue().deepCopy());
                    }
                }
            ObjectNode out = api(true);
            out.set("Values", values);
            return out;
        }
        return fail("No such attribute call");
    }

    // ---------------------------------------------------------------- users

    private ObjectNode users(ObjectNode pUser, boolean pAccessible) {
        if (!pAccessible && pUser.path("accessRightsType").asInt(1) < 1)
            return fail("ACCESS_DENIED: organization/get_users");
        ArrayNode users = M.createArrayNode();
        for (JsonNode u : list("users")) {
            if (u.path("clientId").asLong() != pUser.path("clientId").asLong())
                continue;
            if (pAccessible && pUser.path("accessRightsType").asInt(1) < 2 && u != pUser)
                continue;
            ObjectNode o = users.addObject();
            o.put("id", u.get("id").asInt());
            o.put("username", u.path("username").asText(u.get("email").asText()));
            o.put("name", u.path("name").asText(""));
            o.put("surname", u.path("surname").asText(""));
            o.put("email", u.get("email").asText());
            o.put("isDevUser", u.path("isDevUser").asInt());
            o.set("roles", u.has("roles") ? u.get("roles").deepCopy() : M.createArrayNode());
            o.put("FacebookID", u.path("beaconUuid").asText(""));
        }
        return withList(api(true), "Users", users);
    }

    // ---------------------------------------------------------------- map objects (REST)

    private JsonNode groupTree(String[] p) {
        String kind = p[2];
        if (kind.equals("get_group_json")) {
            ObjectNode g = find(list("groupTree"), "ID", p[3]);
            if (g == null)
                return fail("No object group " + p[3]);
            ObjectNode def = M.createObjectNode();
            def.put("ID", g.get("ID").asText());
            def.put("Name", g.path("Name").asText(""));
            def.put("Status", g.path("Status").asInt());
            def.set("AttributeDefinition", objectOrEmpty(g.get("AttributeDefinition")).deepCopy());
            return def;
        }
        // get_child_list_json: the groups under the given one, or the top ones; a bare array
        String parent = p.length > 3 ? p[3] : "0";
        ArrayNode children = M.createArrayNode();
        for (JsonNode g : list("groupTree")) {
            if (!parent.equals(g.path("ParentID").asText("0")))
                continue;
            ObjectNode o = children.addObject();
            o.put("ID", g.get("ID").asText());
            o.put("Name", g.path("Name").asText(""));
            o.put("Status", g.path("Status").asInt());
            o.put("AllowedTypeID", g.path("AllowedTypeID").asText(""));
            if (g.has("fields_settings"))
                o.set("fields_settings", g.get("fields_settings").deepCopy());
            if (g.has("table_fields"))
                o.set("table_fields", g.get("table_fields").deepCopy());
        }
        return children;
    }

    private ArrayNode mapObjectsOut(String pIds) {
        ArrayNode out = M.createArrayNode();
        for (String id : pIds.split(",")) {
            ObjectNode o = find(list("mapObjects"), "ID", id.trim());
            if (o != null && o.path("Status").asInt(1) != -1) {
                ObjectNode copy = o.deepCopy();
                copy.set("GeoJSONFeature", feature(copy.get("GeoJSON_WGS")));
                out.add(copy);
            }
        }
        return out;
    }

    private ObjectNode taskObjects(String pIds) {
        ArrayNode result = M.createArrayNode();
        for (JsonNode o : mapObjectsOut(pIds)) {
            ObjectNode t = result.addObject();
            for (String key : Arrays.asList("ID", "Name", "TypeID", "FillColorHex", "FillOpacity", "LineColorHex",
                    "LineOpacity", "StrokeWidthPixels", "Address", "Attributes", "GeoJSON_WGS"))
                if (o.has(key))
                    t.set(key, o.get(key));
        }
        return withList(api(true), "Result", result);
    }

    private static JsonNode feature(JsonNode pGeometry) {
        ObjectNode f = M.createObjectNode().put("type", "Feature");
        f.set("geometry", pGeometry == null ? com.fasterxml.jackson.databind.node.NullNode.getInstance() : pGeometry);
        f.putObject("properties");
        return f;
    }

    private ObjectNode createMapObject(ObjectNode pUser, Req r) throws IOException {
        String type = r.headers.getFirst("Content-Type");
        ObjectNode o = M.createObjectNode();
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            // GeometryJSON[geometry][coordinates][]=lon&...=lat&object_name=...
            Map<String, List<String>> form = r.form();
            List<String> coordinates = form.get("GeometryJSON[geometry][coordinates][]");
            if (coordinates == null || coordinates.size() < 2)
                return fail("The object has no coordinates");
            ObjectNode point = M.createObjectNode().put("type", "Point");
            point.putArray("coordinates").add(Double.parseDouble(coordinates.get(0))).add(Double.parseDouble(coordinates.get(1)));
            o.set("GeoJSON_WGS", point);
            o.put("Name", first(form, "object_name"));
            o.put("Address", first(form, "object_name"));
        } else {
            JsonNode in = M.readTree(r.body);
            copy(in, o, Arrays.asList("ObjectType", "Status", "GroupID", "Name", "LineColorHex", "FillColorHex",
                    "StrokeWidthPixels", "LineOpacity", "FillOpacity", "UploadHash", "TypeID", "Address", "ExternalID"));
            o.set("GeoJSON_WGS", geometry(in));
            if (o.hasNonNull("GroupID") && find(list("groupTree"), "ID", o.get("GroupID").asText()) == null)
                return fail("No object group " + o.get("GroupID").asText());
            if (in.path("CreateEmptyValues").asBoolean())
                o.set("Attributes", emptyValues(o.path("GroupID").asText()));
            else if (in.hasNonNull("Attributes"))
                o.set("Attributes", storeRows(in.get("Attributes"), M.createObjectNode(), M.createObjectNode()));
        }
        long id = nextId(list("mapObjects"), "ID");
        o.put("ID", id);
        o.put("OrganizationID", pUser.path("clientId").asLong());
        if (!o.hasNonNull("Status"))
            o.put("Status", 1);
        o.put("CreatedUserID", pUser.get("id").asLong());
        list("mapObjects").add(o);
        return api(true).put("ID", id);
    }

    /** One empty row per attribute block of the group's definition, every column holding "". */
    private ObjectNode emptyValues(String pGroupId) {
        ObjectNode values = M.createObjectNode();
        ObjectNode group = find(list("groupTree"), "ID", pGroupId);
        ObjectNode entityMap = M.createObjectNode();
        Iterator<Map.Entry<String, JsonNode>> blocks = group == null ? Collections.emptyIterator()
                : group.path("AttributeDefinition").fields();
        while (blocks.hasNext()) {
            Map.Entry<String, JsonNode> block = blocks.next();
            ObjectNode row = M.createObjectNode();
            Iterator<Map.Entry<String, JsonNode>> fragments = block.getValue().path("Attributes").fields();
            while (fragments.hasNext()) {
                Map.Entry<String, JsonNode> fragment = fragments.next();
                ObjectNode columns = row.putObject(fragment.getKey());
                for (JsonNode column : fragment.getValue().path("Fragment"))
                    columns.putArray(column.path("ID").asText()).add("");
            }
            ObjectNode newRow = M.createObjectNode();
            newRow.set("new_" + block.getKey(), row);
            ObjectNode one = M.createObjectNode();
            one.set(block.getKey(), newRow);
            storeRows(one, entityMap, values);
        }
        return values;
    }

    private static JsonNode geometry(JsonNode pIn) {
        JsonNode g = pIn.get("GeoJSON_WGS");
        if (g == null || g.isNull())
            g = pIn.get("GeoJSONFeature");
        if (g != null && "Feature".equals(str(g, "type")))
            g = g.get("geometry");
        return g == null ? com.fasterxml.jackson.databind.node.NullNode.getInstance() : g;
    }

    private ObjectNode updateMapObject(ObjectNode pUser, String pId, JsonNode pIn) {
        ObjectNode o = find(list("mapObjects"), "ID", pId);
        if (o == null || o.path("Status").asInt(1) == -1)
            return fail("No object " + pId);
        if (!can(pUser, "object/edit"))
            return fail("ACCESS_DENIED: object/edit");
        // the app never clears a photo hash: an update that carries none keeps the stored one
        JsonNode hash = o.get("UploadHash");
        copy(pIn, o, Arrays.asList("ObjectType", "GroupID", "Name", "LineColorHex", "FillColorHex", "StrokeWidthPixels",
                "LineOpacity", "FillOpacity", "UploadHash", "TypeID", "Address", "ExternalID"));
        if (isEmpty(str(o, "UploadHash")) && hash != null)
            o.set("UploadHash", hash);
        JsonNode g = geometry(pIn);
        if (!g.isNull())
            o.set("GeoJSON_WGS", g);
        if (pIn.hasNonNull("Attributes"))
            o.set("Attributes", storeRows(pIn.get("Attributes"), M.createObjectNode(), obj(o, "Attributes")));
        o.put("UpdatedUserID", pUser.get("id").asLong());
        o.put("UpdatedDate", now(pUser));
        return api(true);
    }

    private ObjectNode deleteMapObject(ObjectNode pUser, String pId) {
        ObjectNode o = find(list("mapObjects"), "ID", pId);
        if (o == null)
            return fail("No object " + pId);
        if (!can(pUser, "object/delete"))
            return fail("ACCESS_DENIED: object/delete");
        o.put("Status", -1);
        return api(true);
    }

    // ================================================================ joined devices (XML)

    synchronized Resp joinedDevicesXml(Req r) {
        ObjectNode user = userByEmail(r.param("user"));
        if (user == null || !checkPassword(user, r.param("pass")))
            return Resp.text("text/xml; charset=utf-8", "<cars></cars>").withStatus(403);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<cars>\n");
        if (r.path.endsWith("/cars.php")) {
            for (ObjectNode other : joined(user)) {
                ObjectNode device = deviceOfUser(other.get("id").asLong());
                if (device == null)
                    continue;
                xml.append("<car><email>").append(xml(other.get("email").asText())).append("</email><caption>")
                        .append(xml(device.path("caption").asText(""))).append("</caption><reg_number>")
                        .append(xml(device.path("regNumber").asText(""))).append("</reg_number><id_name>")
                        .append(xml(device.path("name").asText(""))).append("</id_name></car>\n");
            }
        } else if (r.path.endsWith("/car_data.php")) {
            ObjectNode device = find(list("devices"), "name", r.param("id_name"));
            ObjectNode owner = device == null ? null : userById(device.get("userId").asText());
            if (owner == null || !(owner == user || joined(user).contains(owner)))
                return Resp.text("text/xml; charset=utf-8", "<cars></cars>").withStatus(404);
            List<JsonNode> points = new ArrayList<>();
            for (JsonNode p : list("trackerRecords"))
                if (p.path("userId").asLong() == owner.get("id").asLong() && p.has("lat"))
                    points.add(p);
            points.sort(Comparator.comparing(p -> p.get("date").asText()));
            String from = r.param("date_from"), to = r.param("date_to");
            if (from == null) {
                points = points.isEmpty() ? points : points.subList(points.size() - 1, points.size());
            } else {
                List<JsonNode> inRange = new ArrayList<>();
                for (JsonNode p : points) {
                    String minute = p.get("date").asText().substring(0, 16);
                    if (minute.compareTo(from) >= 0 && (to == null || minute.compareTo(to) <= 0))
                        inRange.add(p);
                }
                points = inRange;
            }
            for (JsonNode p : points)
                xml.append("<car><date>").append(p.get("date").asText()).append("</date><lat>").append(p.get("lat").asText())
                        .append("</lat><lon>").append(p.get("lon").asText()).append("</lon><distance>")
                        .append(p.get("distance").asText()).append("</distance><speed>").append(p.get("speed").asText())
                        .append("</speed></car>\n");
        }
        return Resp.text("text/xml; charset=utf-8", xml.append("</cars>\n").toString());
    }

    // ================================================================ TCP tracker

    /** Stores one tracker packet; false when its checksum or layout is wrong. */
    synchronized boolean trackerPacket(byte[] pPacket) {
        int sum = 0;
        for (byte b : pPacket)
            sum += b;
        if ((sum & 0xff) != 0 || pPacket[0] != 'F' || pPacket[1] != 'B')
            return false;
        long id = 0;
        for (int i = 2; i < 9; i++)
            id = id << 8 | (pPacket[i] & 0xff);
        long userId = id - 100000000000000L;
        int type = pPacket[9] & 0xff;
        ByteBuffer buf = ByteBuffer.wrap(pPacket).order(ByteOrder.LITTLE_ENDIAN);
        if (type == 5) {
            int count = pPacket[10] & 0xff;
            if (pPacket.length != 11 + count * 20 + 1)
                return false;
            for (int i = 0; i < count; i++) {
                buf.position(11 + i * 20);
                ObjectNode p = list("trackerRecords").addObject();
                p.put("userId", userId);
                p.put("lat", buf.getInt() / 1e7);
                p.put("lon", buf.getInt() / 1e7);
                p.put("date", LocalDateTime.ofEpochSecond(buf.getInt() & 0xffffffffL, 0, ZoneOffset.UTC).format(DATE));
                p.put("speed", buf.getShort());
                p.put("distance", buf.getInt());
                p.put("battery", buf.get());
                p.put("satellites", buf.get() & 0xff);
            }
            return true;
        }
        if (type == 1 || type == 2) {
            buf.position(10);
            int length = buf.getShort() & 0xffff;
            if (pPacket.length != length + 12)
                return false;
            ObjectNode m = list("trackerMessages").addObject();
            m.put("userId", userId);
            m.put("type", type);
            m.put("messageId", buf.getInt());
            buf.getInt();
            buf.getInt();
            m.put("date", LocalDateTime.ofEpochSecond(buf.getInt() & 0xffffffffL, 0, ZoneOffset.UTC).format(DATE));
            int start = 28;
            if (type == 2)
                m.put("answer", pPacket[start++]);
            m.put("text", new String(pPacket, start, pPacket.length - 1 - start, StandardCharsets.UTF_8));
            return true;
        }
        return false;
    }

    // ================================================================ file host (failiem.lv)

    synchronized Resp fileHost(Req r) {
        String p = r.path;
        if (p.equals("/api/get_upload_id.php")) {
            ObjectNode user = fileUser(r);
            if (user == null)
                return Resp.json(M.createObjectNode().put("error", "Wrong user or password")).withStatus(403);
            ObjectNode upload = list("uploads").addObject();
            upload.put("hash", randomKey(10));
            upload.put("fileUser", r.param("user"));
            upload.put("add_key", randomKey(16));
            upload.put("delete_key", randomKey(16));
            upload.putArray("files");
            ObjectNode out = M.createObjectNode();
            out.put("UserID", user.get("id").asInt());
            out.put("add_key", upload.get("add_key").asText());
            out.put("delete_key", upload.get("delete_key").asText());
            out.put("hash", upload.get("hash").asText());
            return Resp.json(out);
        }
        if (p.equals("/api/get_upload_keys.php")) {
            ObjectNode upload = find(list("uploads"), "hash", r.param("hash"));
            if (fileUser(r) == null || upload == null || !upload.get("fileUser").asText().equals(r.param("user")))
                return Resp.json(M.createObjectNode().put("error", "No such upload")).withStatus(403);
            return Resp.json(M.createObjectNode().put("AddFileKey", upload.get("add_key").asText())
                    .put("DeleteKey", upload.get("delete_key").asText()));
        }
        if (p.equals("/save_file.php")) {
            ObjectNode upload = find(list("uploads"), "hash", r.param("up_id"));
            if (upload == null || !upload.get("add_key").asText().equals(r.param("key")))
                return Resp.json(M.createObjectNode().put("error", "Wrong upload key")).withStatus(403);
            Object[] part = multipartFile(r, "Filedata");
            if (part == null)
                return Resp.json(M.createObjectNode().put("error", "No file")).withStatus(400);
            ObjectNode file = addFile(upload, (String) part[0], (byte[]) part[1]);
            return Resp.json(M.createObjectNode().put("FileHash", file.get("hash").asText()));
        }
        if (p.equals("/api/delete_file.php")) {
            for (JsonNode upload : list("uploads")) {
                ArrayNode files = (ArrayNode) upload.get("files");
                for (int i = 0; i < files.size(); i++)
                    if (files.get(i).get("hash").asText().equals(r.param("hash"))
                            && upload.get("delete_key").asText().equals(r.param("del_key"))) {
                        files.remove(i);
                        return Resp.json(M.createObjectNode().put("success", 1));
                    }
            }
            return Resp.json(M.createObjectNode().put("success", 0));
        }
        if (p.equals("/list.php")) {
            ArrayNode uploads = list("uploads");
            for (int i = 0; i < uploads.size(); i++)
                if (uploads.get(i).get("hash").asText().equals(r.param("i"))
                        && uploads.get(i).get("delete_key").asText().equals(r.param("k"))) {
                    uploads.remove(i);
                    return Resp.text("text/plain; charset=utf-8", "ok");
                }
            return Resp.status(404, "No such upload");
        }
        if (p.equals("/api/get_file_list_for_upload.php")) {
            ObjectNode upload = find(list("uploads"), "hash", r.param("hash"));
            if (fileUser(r) == null || upload == null)
                return Resp.json(M.createObjectNode().put("error", "No such upload")).withStatus(403);
            ArrayNode out = M.createArrayNode();
            for (JsonNode f : upload.get("files"))
                out.addObject().put("hash", f.get("hash").asText()).put("name", f.get("name").asText())
                        .put("Size", f.get("Size").asInt());
            return Resp.json(out);
        }
        if (p.equals("/thumb.php") || p.equals("/down.php") || p.startsWith("/u/")) {
            JsonNode file = null;
            if (p.startsWith("/u/")) {
                ObjectNode upload = find(list("uploads"), "hash", p.substring(3));
                if (upload != null && upload.get("files").size() > 0)
                    file = upload.get("files").get(0);
            } else {
                for (JsonNode upload : list("uploads"))
                    for (JsonNode f : upload.get("files"))
                        if (f.get("hash").asText().equals(r.param("i")))
                            file = f;
            }
            if (file == null)
                return Resp.status(404, "No such file");
            return Resp.bytes(contentType(file.get("name").asText()), Base64.getDecoder().decode(file.get("data").asText()));
        }
        return Resp.status(404, "No such file host call");
    }

    /** The uploaded file's bytes, for tests. */
    public synchronized byte[] fileData(String pFileHash) {
        for (JsonNode upload : list("uploads"))
            for (JsonNode f : upload.get("files"))
                if (f.get("hash").asText().equals(pFileHash))
                    return Base64.getDecoder().decode(f.get("data").asText());
        return null;
    }

    private ObjectNode addFile(JsonNode pUpload, String pName, byte[] pData) {
        ObjectNode file = ((ArrayNode) pUpload.get("files")).addObject();
        file.put("hash", randomKey(12));
        file.put("name", pName);
        file.put("Size", pData.length);
        file.put("data", Base64.getEncoder().encodeToString(pData));
        return file;
    }

    private ObjectNode fileUser(Req r) {
        String user = r.param("user"), pass = r.param("pass");
        for (JsonNode u : list("users"))
            if (user != null && user.equals(str(u, "fileUser")) && String.valueOf(pass).equals(str(u, "filePassword")))
                return (ObjectNode) u;
        return null;
    }

    /** {file name, bytes} of the named part of a multipart/form-data body, or null. */
    private static Object[] multipartFile(Req r, String pName) {
        String type = r.headers.getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0)
            return null;
        byte[] boundary = ("--" + type.substring(b + 9).replace("\"", "").trim()).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = r.body;
        int at = indexOf(body, boundary, 0);
        while (at >= 0) {
            int headStart = at + boundary.length + 2;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
            if (headEnd < 0)
                return null;
            String head = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
            int next = indexOf(body, boundary, headEnd);
            if (next < 0)
                return null;
            if (head.contains("name=\"" + pName + "\"")) {
                String name = pName;
                int f = head.indexOf("filename=\"");
                if (f >= 0)
                    name = head.substring(f + 10, head.indexOf('"', f + 10));
                return new Object[] {name, Arrays.copyOfRange(body, headEnd + 4, next - 2)};
            }
            at = next;
        }
        return null;
    }

    private static int indexOf(byte[] pData, byte[] pWhat, int pFrom) {
        outer:
        for (int i = Math.max(0, pFrom); i <= pData.length - pWhat.length; i++) {
            for (int j = 0; j < pWhat.length; j++)
                if (pData[i + j] != pWhat[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    private static String contentType(String pName) {
        String n = pName.toLowerCase(Locale.ROOT);
        if (n.endsWith(".jpg") || n.endsWith(".jpeg"))
            return "image/jpeg";
        if (n.endsWith(".png"))
            return "image/png";
        if (n.endsWith(".pdf"))
            return "application/pdf";
        return "application/octet-stream";
    }

    /** /html_to_pdf: the page's text as a PDF, added to the given upload. */
    synchronized Resp htmlToPdf(Req r) {
        Map<String, List<String>> form = r.form();
        ObjectNode upload = find(list("uploads"), "hash", first(form, "uploadHash"));
        if (upload == null || !upload.get("add_key").asText().equals(first(form, "addHash")))
            return Resp.status(403, "Wrong upload key");
        String html = String.valueOf(first(form, "html"));
        String text = html.replaceAll("(?is)<(style|script)\\b.*?</\\1\\s*>", " ")
                .replaceAll("(?i)<br\\s*/?>|</p>|</tr>|</div>|</h\\d>", "\n").replaceAll("<[^>]*>", " ")
                .replace("&nbsp;", " ").replace("&amp;", "&");
        addFile(upload, first(form, "name") + ".pdf", pdf(text));
        return Resp.status(200, "OK");
    }

    private static byte[] pdf(String pText) {
        StringBuilder content = new StringBuilder("BT /F1 10 Tf 40 800 Td 12 TL\n");
        for (String line : pText.split("\n")) {
            line = line.trim().replaceAll("\\s+", " ");
            if (!line.isEmpty())
                content.append('(').append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)"))
                        .append(") Tj T*\n");
        }
        content.append("ET");
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + content.toString().getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + content + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = pdf.toString().getBytes(StandardCharsets.ISO_8859_1).length;
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.toString().getBytes(StandardCharsets.ISO_8859_1).length;
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets)
            pdf.append(String.format("%010d 00000 n \n", offset));
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    // ================================================================ helpers

    ArrayNode list(String pName) {
        JsonNode n = mRoot.get(pName);
        return n instanceof ArrayNode ? (ArrayNode) n : mRoot.putArray(pName);
    }

    ObjectNode map(String pName) {
        return obj(mRoot, pName);
    }

    static ObjectNode obj(ObjectNode pParent, String pName) {
        JsonNode n = pParent.get(pName);
        return n instanceof ObjectNode ? (ObjectNode) n : pParent.putObject(pName);
    }

    static ArrayNode arr(ObjectNode pParent, String pName) {
        JsonNode n = pParent.get(pName);
        return n instanceof ArrayNode ? (ArrayNode) n : pParent.putArray(pName);
    }

    static ObjectNode objectOrEmpty(JsonNode pNode) {
        return pNode instanceof ObjectNode ? (ObjectNode) pNode : M.createObjectNode();
    }

    static String str(JsonNode pNode, String pKey) {
        JsonNode v = pNode == null ? null : pNode.get(pKey);
        return v == null || v.isNull() ? null : v.asText();
    }

    static boolean isEmpty(String pText) {
        return pText == null || pText.isEmpty();
    }

    static String first(Map<String, List<String>> pForm, String pKey) {
        List<String> v = pForm.get(pKey);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    static ObjectNode find(ArrayNode pList, String pKey, String pValue) {
        if (pValue == null)
            return null;
        for (JsonNode n : pList)
            if (pValue.equals(str(n, pKey)))
                return (ObjectNode) n;
        return null;
    }

    static long nextId(ArrayNode pList, String pKey) {
        long max = 0;
        for (JsonNode n : pList)
            max = Math.max(max, n.path(pKey).asLong());
        return max + 1;
    }

    private long seq(String pName) {
        ObjectNode counters = map("counters");
        long next = counters.path(pName).asLong(1000) + 1;
        counters.put(pName, next);
        return next;
    }

    private static void copy(JsonNode pFrom, ObjectNode pTo, List<String> pKeys) {
        for (String key : pKeys)
            if (pFrom.has(key))
                pTo.set(key, pFrom.get(key).deepCopy());
    }

    private static List<JsonNode> concat(ArrayNode a, ArrayNode b) {
        List<JsonNode> all = new ArrayList<>();
        a.forEach(all::add);
        b.forEach(all::add);
        return all;
    }

    private static ObjectNode withList(ObjectNode pOut, String pKey, JsonNode pList) {
        pOut.set(pKey, pList.deepCopy());
        return pOut;
    }

    static ObjectNode ok() {
        return M.createObjectNode().put("Status", 1).put("Text", "");
    }

    static ObjectNode err(String pText) {
        return M.createObjectNode().put("Status", 0).put("Text", pText);
    }

    static ObjectNode api(boolean pSuccess) {
        ObjectNode out = M.createObjectNode().put("Success", pSuccess);
        out.putArray("Errors");
        return out;
    }

    static ObjectNode fail(String pError) {
        ObjectNode out = M.createObjectNode().put("Success", false);
        out.putArray("Errors").add(pError);
        return out;
    }

    private ObjectNode userByEmail(String pEmail) {
        if (pEmail == null)
            return null;
        for (JsonNode u : list("users"))
            if (pEmail.trim().equalsIgnoreCase(str(u, "email")))
                return (ObjectNode) u;
        return null;
    }

    private ObjectNode userById(String pId) {
        return find(list("users"), "id", pId);
    }

    private boolean checkPassword(ObjectNode pUser, String pPassword) {
        if (isEmpty(pPassword))
            return false;
        if (pUser.hasNonNull("passwordHash") && BCrypt.checkpw(pPassword, pUser.get("passwordHash").asText()))
            return true;
        for (JsonNode hash : pUser.path("appPasswordHashes"))
            if (BCrypt.checkpw(pPassword, hash.asText()))
                return true;
        return false;
    }

    private static boolean can(ObjectNode pUser, String pRight) {
        for (JsonNode right : pUser.path("accessRights"))
            if (pRight.equals(right.asText()))
                return true;
        return false;
    }

    private static boolean issued(ObjectNode pUser, String pGoogleToken) {
        for (JsonNode token : pUser.path("googleTokens"))
            if (pGoogleToken.equals(token.asText()))
                return true;
        return false;
    }

    private ObjectNode deviceOfUser(long pUserId) {
        return find(list("devices"), "userId", String.valueOf(pUserId));
    }

    private ObjectNode deviceUser(long pDeviceId) {
        ObjectNode device = find(list("devices"), "id", String.valueOf(pDeviceId));
        return device == null ? null : userById(device.get("userId").asText());
    }

    /** Other users of the same client, and users with a confirmed invite to or from this one. */
    private List<ObjectNode> joined(ObjectNode pUser) {
        Set<ObjectNode> result = new LinkedHashSet<>();
        String email = pUser.get("email").asText();
        for (JsonNode u : list("users"))
            if (u != pUser && u.path("clientId").asLong() != 0 && u.path("clientId").asLong() == pUser.path("clientId").asLong())
                result.add((ObjectNode) u);
        for (JsonNode i : list("invites")) {
            if (!"1".equals(str(i, "confirmed")))
                continue;
            if (email.equalsIgnoreCase(str(i, "inviter_email")) && userByEmail(str(i, "invitee_email")) != null)
                result.add(userByEmail(str(i, "invitee_email")));
            if (email.equalsIgnoreCase(str(i, "invitee_email")) && userByEmail(str(i, "inviter_email")) != null)
                result.add(userByEmail(str(i, "inviter_email")));
        }
        return new ArrayList<>(result);
    }

    private int unreadMessages(long pOwnDevice, long pFromDevice) {
        int count = 0;
        for (JsonNode m : list("messages"))
            if (m.get("receiver_device_id").asLong() == pOwnDevice && isEmpty(str(m, "receive_time"))
                    && (pFromDevice < 0 || m.get("sender_device_id").asLong() == pFromDevice))
                count++;
        return count;
    }

    private int pendingInvites(String pEmail) {
        int count = 0;
        for (JsonNode i : list("invites"))
            if (pEmail.equalsIgnoreCase(str(i, "invitee_email")) && "".equals(str(i, "confirmed")))
                count++;
        return count;
    }

    /** Now in the user's time zone (the TimeZone setting, Europe/Riga by default), as the app's dates are. */
    String now(ObjectNode pUser) {
        String zone = pUser == null ? null : str(pUser.path("settings"), "TimeZone");
        if (zone == null)
            zone = str(map("defaultSettings"), "TimeZone");
        return LocalDateTime.now(ZoneId.of(zone == null ? "Europe/Riga" : zone)).format(DATE);
    }

    private static String randomKey(int pLength) {
        String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < pLength; i++)
            key.append(chars.charAt(RANDOM.nextInt(chars.length())));
        return key.toString();
    }

    private static String xml(String pText) {
        return pText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}

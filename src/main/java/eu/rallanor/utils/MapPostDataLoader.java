/*
 * Acts as the app's single gateway to its map and task server, built on one shared OkHttp client
 * that carries a user-agent interceptor, a Basic-auth retry authenticator and an in-memory cookie
 * jar. Older calls put a flat map of fields, including an "action" name and an MD5 "hash", into
 * one form field posted to a fixed PHP endpoint. Newer calls send JSON bodies or plain GETs to
 * REST paths under SERVER. Many GET helpers run inside request(Callable), which checks
 * connectivity first and afterwards rejects null or unsuccessful responses. Task sync streams a
 * large JSON reply and hands each task to a caller-supplied callback.
 */
package eu.rallanor.utils;

import android.util.Log;
import android.util.Pair;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;
import com.google.common.primitives.Ints;

import de.greenrobot.event.EventBus;

import eu.rallanor.Config;
import eu.rallanor.R;
import eu.rallanor.access.AccessManager;
import eu.rallanor.attributes.data.ContextArray;
import eu.rallanor.attributes.data.CustomDataListJsonResponse;
import eu.rallanor.attributes.data.InheritableValueJsonResponse;
import eu.rallanor.attributes.data.TableDefinitionJsonResponse;
import eu.rallanor.attributes.data.TableValuesJsonResponse;
import eu.rallanor.attributes.data.Values;
import eu.rallanor.dao.User;
import eu.rallanor.data.ObjectGroup;
import eu.rallanor.data.ObjectGroupDef;
import eu.rallanor.data.ObjectGroupNew;
import eu.rallanor.data.ObjectNew;
import eu.rallanor.data.ObjectNewCreateResponse;
import eu.rallanor.data.ObjectNewGeom;
import eu.rallanor.data.ObjectNewJsonResponse;
import eu.rallanor.data.Other;
import eu.rallanor.data.OtherLocation;
import eu.rallanor.data.UserTimeZone;
import eu.rallanor.events.ObjectLocationChangedEvent;
import eu.rallanor.events.ObjectNewAddedEvent;
import eu.rallanor.json.Json;
import eu.rallanor.json.response.ApiJsonResponse;
import eu.rallanor.json.response.CreateObjectApiJsonResponse;
import eu.rallanor.json.response.CreateObjectJsonResponse;
import eu.rallanor.json.response.GetInvitesJsonResponse;
import eu.rallanor.json.response.GetJoinedDevicesJsonResponse;
import eu.rallanor.json.response.GetMessagesJsonResponse;
import eu.rallanor.json.response.InviteJsonResponse;
import eu.rallanor.json.response.JsonResponse;
import eu.rallanor.json.response.LinkUserDeviceJsonResponse;
import eu.rallanor.json.response.LoginJsonResponse;
import eu.rallanor.json.response.ObjectGroupsJsonResponse;
import eu.rallanor.json.response.ObjectGroupsNewJsonResponse;
import eu.rallanor.json.response.ObjectsJsonResponse;
import eu.rallanor.json.response.RecoverPasswordApiJsonResponse;
import eu.rallanor.json.response.SendMessageJsonResponse;
import eu.rallanor.json.response.StatusGroupMapJsonResponse;
import eu.rallanor.json.response.UserJsonResponse;
import eu.rallanor.json.response.UserProfileJsonResponse;
import eu.rallanor.json.response.UserSettingsJsonResponse;
import eu.rallanor.managers.FileManager;
import eu.rallanor.managers.NetworkManager;
import eu.rallanor.managers.UserManager;
import eu.rallanor.objects.data.MapObject;
import eu.rallanor.objects.data.PointMapObject;
import eu.rallanor.receivers.events.InternetEvent;
import eu.rallanor.task.data.Task;
import eu.rallanor.task.data.TaskObject;
import eu.rallanor.task.json.BulkUpdateJsonResponse;
import eu.rallanor.task.json.SerialJsonResponse;
import eu.rallanor.task.json.TaskIdJsonResponse;
import eu.rallanor.task.json.TaskJsonResponse;
import eu.rallanor.task.json.TaskListJsonResponse;
import eu.rallanor.task.json.TaskObjectJsonResponse;
import eu.rallanor.task.type.json.TaskTypeJsonResponse;
import eu.rallanor.task.unit.json.TaskUnitJsonResponse;

import hirondelle.date4j.DateTime;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.ProtocolException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Route;

import okio.ByteString;

import org.acra.ACRA;
import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.res.StringRes;
import org.geojson.Feature;
import org.geojson.Point;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;
import org.xmlpull.v1.XmlPullParserException;

/**
 * As a singleton bean, one instance, and so one client and one cookie jar, serves the whole app; a
 * login cookie set by one call is therefore sent by every later call.
 */
@EBean(scope = EBean.Scope.Singleton)
public class MapPostDataLoader {
    /**
     * Content type for every JSON request body built with RequestBody.create in this class.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Message of the IOException thrown by checkResult when the parsed response is null.
     */
    @StringRes(R.string.no_response)
    String mNoResponse;

    /**
     * Message of the IOException thrown by checkResult when the response reports failure without
     * listing any errors.
     */
    @StringRes(R.string.no_data)
    String mNoData;

    @Bean
    VersionUtils        mVersion;

    @Bean
    PreferenceUtils     mPreferenceUtils;

    @Bean
    AccessManager       mAccessManager;

    @Bean
    NetworkManager      mNetworkManager;

    @Bean
    FileManager         mFileManager;

    @Bean
    UserManager         mUserManager;

    /**
     * Message of the IOException thrown by checkNetwork when no connection is available.
     */
    @StringRes(R.string.no_net)
    String no_network;

    private static final String TAG = "MapPostDataLoader";

    /**
     * Base address that every URL in this class starts with, taken from the first entry of
     * Config.SERVERS; it is public, static and not final, so assigning it sends every later
     * request to the new server.
     */
    public static String SERVER = Config.SERVERS.get(0);

    private static final String SERVER_VERSION = "1";

    /**
     * date4j format pattern used to turn DateTime values into the strings the task endpoints get,
     * both for the CompletedDate filter and for updated dates in history uploads.
     */
    private static final String DATE_FORMAT = "YYYY-MM-DD hh:mm:ss";

    /**
     * Handed to the client in init; OkHttp calls it when a response demands authentication, and it
     * then retries the request with the logged-in user's Basic credentials.
     */
    private final MapPostAuthenticator      mAuthenticator    = new MapPostAuthenticator();
    /**
     * Cookie store shared by every call through mOkClient; logout empties it once the logout
     * request has finished or failed.
     */
    private final HashMapCookieJar          mCookieManager    = new HashMapCookieJar();

    /**
     * Built once in init and used by every request; if building it fails, the error is only logged
     * and the field stays null.
     */
    OkHttpClient mOkClient;

    @Bean
    public UserTimeZone     mUserTimeZone;

    /**
     * Runs after the annotation framework has injected the beans, because the user-agent string
     * needs mVersion and the authenticator needs mUserManager. Connect and read timeouts are an
     * hour each, writes may take a minute, and no response cache is used, so every call goes to
     * the server.
     */
    @AfterInject
    void init() {
        try {
            mOkClient = new OkHttpClient.Builder()
                    .addInterceptor(new UserAgentInterceptor(Utils.getUserAgent(mVersion)))
                    .authenticator(mAuthenticator)
                    .cache(null)
                    .connectTimeout(60, TimeUnit.MINUTES)
                    .readTimeout(60, TimeUnit.MINUTES)
                    .writeTimeout(1, TimeUnit.MINUTES)
                    .cookieJar(mCookieManager)
                    .build();
        } catch (Exception e) {
            Log.e(TAG, "Error initializing HTTP client", e);
        }
    }

    /**
     * Posts pRequestBody to pUrl and parses the response body as pType; the HTTP status code is
     * not checked, so an error page is parsed like any other body. Passing Void.class skips
     * parsing and returns null. With ACCEPT_EMPTY_ARRAY_AS_NULL_OBJECT, a body of [] where an
     * object is expected comes back as null rather than failing. IOExceptions are logged and
     * rethrown to the caller.
     */
    private <T> T doPost(String pUrl, RequestBody pRequestBody, Class<T> pType) throws IOException {
        Request request = new okhttp3.Request.Builder().url(pUrl).post(pRequestBody).build();
        try {
            Response response = mOkClient.newCall(request).execute();

            T result = null;
            if (!Void.class.equals(pType))
                result = Json.reader(pType).with(
                        DeserializationFeature.ACCEPT_EMPTY_ARRAY_AS_NULL_OBJECT).readValue(
                        response.body().byteStream());
            return result;
        } catch (IOException e) {
            Log.e(TAG, "Error performing login", e);
            throw e;
        }
    }

    /**
     * Uses the action-based endpoint, where the hash is the MD5 of the old id, not of the new one.
     */
    public JsonResponse changeGCMID (String oldGCM, String newGCM) throws IOException {
        Map<String, Object> fieldsMap = Maps.newHashMap();
        fieldsMap.put("action", "change_gcmid");
        fieldsMap.put("device_id", oldGCM);
        fieldsMap.put("gcmid", newGCM);
        fieldsMap.put("hash", Utils.md5(oldGCM));
        return doRequest(fieldsMap, JsonResponse.class);
   }

    /**
     * Reads the whole group tree breadth-first. The top-level list comes from GET_GROUPS, and each
     * group's definition is fetched one call at a time. Each pass then, for every group of the
     * current level, fetches its children and their definitions, adds the group to the result and
     * makes the children the next level. The loop ends only when a level has no children. For a
     * root A with children B and C, where B has child D, the result order is A, B, C, D. The
     * status is always set to 1 here.
     */
    public ObjectGroupsNewJsonResponse getObjectGroupsNew(String clientId, String userId) throws IOException {

        String url = SERVER + String.format(Requests.ObjectGroup.GET_GROUPS);
        Log.v(TAG, url);

        // The \A delimiter makes the whole stream a single token, so next() returns the full body;
        // an empty body becomes "", which ObjectMapper then refuses to parse.
        java.util.Scanner s = new java.util.Scanner(request(url)).useDelimiter("\\A");
        String json = s.hasNext() ? s.next() : "";
        List<ObjectGroupNew> group1= new ObjectMapper().readValue(json, new TypeReference<List<ObjectGroupNew>>(){});

        ArrayList<ObjectGroupNew> allGroups= new ArrayList<>();
        ArrayList<ObjectGroupNew> temp1 = new ArrayList<ObjectGroupNew>();
        for (ObjectGroupNew i1 : group1)
        {
            String defUrl = SERVER + String.format(Requests.ObjectGroup.GET_GROUP_DEF, i1.id);
            // Only the top-level definitions are read with ACCEPT_EMPTY_ARRAY_AS_NULL_OBJECT, so
            // an [] definition there becomes null; for the child definitions further down, the
            // same reply fails to parse.
            i1.definition = Json.reader(ObjectGroupDef.class)
                    .with(DeserializationFeature.ACCEPT_EMPTY_ARRAY_AS_NULL_OBJECT)
                    .readValue(request(defUrl));
            temp1.add(i1);
        }
        // temp1 always holds the groups of the current depth whose children are not yet fetched; a
        // group is added to allGroups only when its own children are requested.
        while (!temp1.isEmpty())
        {
            ArrayList<ObjectGroupNew> temp2 = new ArrayList<ObjectGroupNew>();

            for (ObjectGroupNew i1 : temp1) {
                String childUrl = SERVER + String.format(Requests.ObjectGroup.GET_GROUPS_RECURSIVE, i1.id);
                java.util.Scanner s2 = new java.util.Scanner(request(childUrl)).useDelimiter("\\A");

                String response2 = s2.hasNext() ? s2.next() : "";
                List<ObjectGroupNew> group2 = new ObjectMapper().readValue(response2, new TypeReference<List<ObjectGroupNew>>() {});

                for (ObjectGroupNew i2 : group2) {
                    String defUrl = SERVER + String.format(Requests.ObjectGroup.GET_GROUP_DEF, i2.id);
                    i2.definition = Json.reader(ObjectGroupDef.class).readValue(request(defUrl));
                    temp2.add(i2);
                }
                allGroups.add(i1);
            }
            temp1 = temp2;
        }
        ObjectGroupsNewJsonResponse response = new ObjectGroupsNewJsonResponse();
        response.groups = allGroups;
        response.status = 1;
        return  response;
    }

    /**
     * Like every action-based call, the field map is turned into a single "info" form field by
     * toInputStream, which also adds version and language.
     */
    public ObjectGroupsJsonResponse getObjectGroups(String clientId, String userId) throws IOException {
        Map<String, Object> fieldsMap = Maps.newHashMap();
        fieldsMap.put("action", "return_object_groups");
        fieldsMap.put("client_id", clientId);
        fieldsMap.put("user_id", userId);
        fieldsMap.put("hash", Utils.md5(clientId));
        return doRequest(fieldsMap, ObjectGroupsJsonResponse.class);
    }

    /**
     * The group is also passed on to Json.reader as an extra attribute when the response is read.
     */
    public ObjectsJsonResponse getObjects(ObjectGroup pGroup, String clientId) throws IOException {
        return doRequest(prepareGetObjectsRequest(pGroup, clientId), ObjectsJsonResponse.class, pGroup);
    }

    /**
     * Package-visible so the request fields can be built without sending them. Without a group,
     * group_id and group_source are left out altogether rather than sent empty, and object_name is
     * always sent as an empty string.
     */
    Map<String, Object> prepareGetObjectsRequest(ObjectGroup pGroup, String clientId) {
        Map<String, Object> fieldsMap = Maps.newHashMap();
        fieldsMap.put("action", "return_objects");
        fieldsMap.put("client_id", clientId);

        if (pGroup != null) {
            fieldsMap.put("group_id", String.valueOf(pGroup.id));
            fieldsMap.put("group_source", String.valueOf(pGroup.source));
        }

        fieldsMap.put("hash", Utils.md5(clientId));
        fieldsMap.put("object_name", "");
        return fieldsMap;
    }

    /**
     * last_message_date is sent only when pDate is non-empty, so a null or "" date asks without
     * that limit; the hash is the MD5 of the sender id as a decimal string.
     */
    public GetMessagesJsonResponse getMessages(int pSenderDeviceId, int pMessageCount, String pDate,
            String pReceiverDeviceId) throws IOException {
        Map<String, Object> fieldsMap = Maps.newHashMap();
        fieldsMap.put("action", "get_messages");
        fieldsMap.put("sender_device_id", String.valueOf(pSenderDeviceId));
        fieldsMap.put("receiver_device_id", pReceiverDeviceId);
        fieldsMap.put("message_count", String.valueOf(pMessageCount));

        if (!Strings.isNullOrEmpty(pDate))
            fieldsMap.put("last_message_date", pDate);

        fieldsMap.put("hash", Utils.md5(String.valueOf(pSenderDeviceId)));
        return doRequest(fieldsMap, GetMessagesJsonResponse.class);
    }

    /**
     * pictures_upload_id is added only when non-empty; the hash is built from pSenderDeviceId,
     * which is sent as the string the caller gives.
     */
    public SendMessageJsonResponse sendMessage(int pReceiverDeviceId, String pText, String pPicturesUploadId,
            String pSenderDeviceId) throws IOException {
        Map<String, Object> fieldsMap = Maps.newHashMap();
        fieldsMap.put("action", "send_message");
        fieldsMap.put("sender_device_id", pSenderDeviceId);
        fieldsMap.put("receiver_device_id", String.valueOf(pReceiverDeviceId));
        fieldsMap.put("text", pText);

        if (!Strings.isNullOrEmpty(pPicturesUploadId))
            fieldsMap.put("pictures_upload_id", pPicturesUploadId);

        fieldsMap.put("hash", Utils.md5(pSenderDeviceId));
        return doRequest(fieldsMap, SendMessageJsonResponse.class);
    }

    public GetJoinedDevicesJsonResponse getJoinedDevices(String userId, String deviceId) throws IOException {
        Map<String, Object> fieldsMap = Maps.newHashMap();
        fieldsMap.put("action", "get_joined_users");
        fieldsMap.put("user_id", userId);
        fieldsMap.put("device_id", deviceId);
        fieldsMap.put("hash", Utils.md5(userId));
        return doRequest(fieldsMap, GetJoinedDevicesJsonResponse.class);
    }

    public InviteJsonResponse sendInvite(String inviterEmail, String inviteeEmail) throws IOException {
        Map<String, Object> fieldsMap = Maps.newHashMap();
        fieldsMap.put("action", "send_invite");
        fieldsMap.put("inviter_email", inviterEmail);
        fieldsMap.put("invitee_email", inviteeEmail);
        fieldsMap.put("hash", Utils.md5(inviterEmail));
        return doRequest(fieldsMap, InviteJsonResponse.class);
    }

    public GetInvitesJsonResponse getInvites(String email) throws IOException {
        Map<String, Object> fieldsMap = Maps.newHashMap();
        fieldsMap.put("action", "return_invites");
        fieldsMap.put("email", email);
        fieldsMap.put("hash", Utils.md5(email));
        return doRequest(fieldsMap, GetInvitesJsonResponse.class);
    }

    public JsonResponse confirmInvite(String email, String inviteId, String clientId) throws IOException {
        Map<String, Object> fieldsMap = Maps.newHashMap();
        fieldsMap.put("action", "confirm_invite");
        fieldsMap.put("email", email);
        fieldsMap.put("invite_id", inviteId);
        fieldsMap.put("hash", Utils.md5(email));
        fieldsMap.put("client_id", clientId);
        return doRequest(fieldsMap, JsonResponse.class);
    }

    /**
     * The same email goes under inviter_email or invitee_email depending on pIsInviter, and the
     * hash is taken from the invite id instead of the email.
     */
    public JsonResponse rejectInvite(String email, String inviteId, boolean pIsInviter) throws IOException {
        Map<String, Object> fieldsMap = Maps.newHashMap();
        fieldsMap.put("action", "reject_invite");
        if (pIsInviter) {
            fieldsMap.put("inviter_email", email);
        } else {
            fieldsMap.put("invitee_email", email);
        }
        fieldsMap.put("invite_id", inviteId);
        fieldsMap.put("hash", Utils.md5(inviteId));
        return doRequest(fieldsMap, JsonResponse.class);
    }

    /**
     * Wraps each value in a one-element JSON array, so {"color":"red"} becomes {"color":["red"]};
     * updateObjects sends object fields in this form, while createObject(MapObject) sends
     * extraFields unwrapped.
     */
    private Map<String, Object> getExtras(Map<String, String> pExtraFields){
        Map<String, Object> result = Maps.newHashMap();
        for(Map.Entry<String, String> entry :  pExtraFields.entrySet()){
            JSONArray arr = new JSONArray(Lists.newArrayList(entry.getValue()));
            result.put(entry.getKey(), arr);
        }
        return result;
    }

    /**
     * Posts a form whose bracketed keys spell out a GeoJSON Feature; the coordinates key is added
     * twice, longitude first, so the server gets a two-element array in GeoJSON order. addEncoded
     * puts values in as they are, so pObjectName must already be form-encoded.
     */
    public CreateObjectApiJsonResponse createObject(Point pPoint,
                                                 String pObjectName) throws UnsupportedEncodingException,
            IOException {

        return doPost(SERVER + Requests.Object.CREATE,
                new FormBody.Builder()
                        .addEncoded("GeometryJSON[type]", "Feature")
                        .addEncoded("GeometryJSON[geometry][type]", "Point")
                        .addEncoded("GeometryJSON[geometry][coordinates][]", String.valueOf(pPoint.getCoordinates().getLongitude()))
                        .addEncoded("GeometryJSON[geometry][coordinates][]", String.valueOf(pPoint.getCoordinates().getLatitude()))
                        .addEncoded("object_name", pObjectName)
                        .build(), CreateObjectApiJsonResponse.class);
    }

    /**
     * Sends the object as JSON rather than as a form; coordinates are stored as [pLng, pLan], and
     * CreateEmptyValues is set in the body.
     */
    public CreateObjectApiJsonResponse createGrazRoadBlockPoint(Double pLng, Double pLan, String name,int GroupId) throws IOException {
        String url = SERVER + Requests.Object.CREATE;
        ObjectNew o = new ObjectNew();
        ObjectNewGeom g = new ObjectNewGeom();
        g.type = "Point";
        g.coordinates = new ArrayList<>(Arrays.asList(pLng, pLan));
        o.GeoJSON_WGS = g;
        o.setFeature();
        o.CreateEmptyValues = true;
        o.GroupID = GroupId;
        o.Name = name;
        return doPost(url, RequestBody.create(JSON, Json.writer().writeValueAsBytes(o)), CreateObjectApiJsonResponse.class);
    }

    /**
     * Location is included only when the object has a point. lat and lon go in as numbers here,
     * while updateObjects sends them as strings. version is set here and set again to the same
     * value by toInputStream.
     */
    public CreateObjectJsonResponse createObject(MapObject pObject,
            String clientId, String userId) throws IOException {
        Map<String, Object> fieldsMap = Maps.newHashMap();
        fieldsMap.put("action", "create_object");
        fieldsMap.put("client_id", clientId);
        fieldsMap.put("user_id", userId);

        ObjectGroup group = pObject.getGroup();
        if (group != null) {
            fieldsMap.put("group_id", String.valueOf(group.id));
            fieldsMap.put("group_source", String.valueOf(group.source));
        }

        fieldsMap.put("object_name", pObject.name);
        fieldsMap.put("description", "");

        GeoPoint geopoint = pObject.getPoint();

        if (geopoint != null) {
            fieldsMap.put("lat", geopoint.getLatitude());
            fieldsMap.put("lon", geopoint.getLongitude());
        }

        fieldsMap.put("hash", Utils.md5(clientId));
        fieldsMap.put("version", mVersion.getName());

        fieldsMap.put("picture_url", pObject.imgUrl);
        fieldsMap.put("fields", new JSONObject(pObject.extraFields));

        return doRequest(fieldsMap, CreateObjectJsonResponse.class);
    }

    public UserProfileJsonResponse getUserProfile(String userId) throws IOException {
        Map<String, Object> fieldsMap = Maps.newHashMap();
        fieldsMap.put("action", "get_user_profile");
        fieldsMap.put("user_id", userId);
        fieldsMap.put("hash", Utils.md5(userId));
        return doRequest(fieldsMap, UserProfileJsonResponse.class);
    }

    public JsonResponse updateProfile(String email, String name,
            String moto, String pictureUrl, String userId, String deviceId) throws IOException {
        Map<String, Object> fieldsMap = Maps.newHashMap();
        fieldsMap.put("action", "update_user_profile");
        fieldsMap.put("user_id", userId);
        fieldsMap.put("device_id", deviceId);
        fieldsMap.put("email", email);
        fieldsMap.put("name", name);
        fieldsMap.put("moto", moto);
        fieldsMap.put("picture_url", pictureUrl);
        fieldsMap.put("hash", Utils.md5(userId));
        return doRequest(fieldsMap, JsonResponse.class);
    }

    /**
     * Posts a JSON body holding only the email to the recover path, through doPost, so no
     * connectivity check runs first.
     */
    public RecoverPasswordApiJsonResponse forgotPassword(String pEmail) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        json.put("email", pEmail);
        return doPost(SERVER + Requests.Account.RECOVER, RequestBody.create(JSON, json.toString()), RecoverPasswordApiJsonResponse.class);
    }

    /**
     * The plain password goes in the "pass" field, which toInputStream leaves out of the log line.
     */
    public JsonResponse createAccount(String email, String password) throws IOException {
        Map<String, Object> fieldsMap = new HashMap<>();
        fieldsMap.put("action", "register");
        fieldsMap.put("email", email);
        fieldsMap.put("pass",  password);
        fieldsMap.put("hash", Utils.md5(email));
        return doRequest(fieldsMap, JsonResponse.class);
    }

    /**
     * A sticky InternetEvent on the default EventBus, once one has been posted, decides alone
     * whether the network counts as up; NetworkManager is asked only when no such event exists.
     * Either way an offline state becomes an IOException carrying no_network.
     */
    private void checkNetwork() throws IOException {
        InternetEvent event = EventBus.getDefault().getStickyEvent(InternetEvent.class);

        if (event != null) {
            if (!event.isConnected())
                throw new IOException(no_network);
        } else if (!mNetworkManager.isNetworkAvailable()) {
            throw new IOException(no_network);
        }
    }

    /**
     * Checks connectivity before building anything, so an offline device fails here and no request
     * is sent.
     */
    private Request getURLConnection(Map<String, Object> fieldsMap) throws IOException {
        checkNetwork();
        RequestBody inputStream = toInputStream(fieldsMap);
        String url = buildUrl();
        return new Request.Builder().url(url).post(inputStream).build();
    }

    /**
     * All action-based calls go to this one versioned PHP endpoint; the action field in the body
     * selects the operation.
     */
    String buildUrl() {
        return SERVER + "/server_side/version/1/index.php";
    }

    /**
     * Changes the caller's map by adding version and language before it is serialized, so those
     * two keys always win over any values the caller set. The whole map is sent as a JSON string
     * in one form field named "info"; addEncoded passes that string as it is, without
     * percent-encoding it.
     */
    RequestBody toInputStream(Map<String, Object> fieldsMap) throws IOException, UnsupportedEncodingException {
        fieldsMap.put("version", mVersion.getName());
        fieldsMap.put("language", mPreferenceUtils.getLanguage());
        JSONObject jObj = new JSONObject(fieldsMap);
        String string = jObj.toString();
        // the password is kept out of the log
        Map<String, Object> loggedMap = new HashMap<>(fieldsMap);
        loggedMap.remove("pass");
        Log.v(TAG, "Sent JSON: " + new JSONObject(loggedMap));
        return new FormBody.Builder().addEncoded("info", string).build();
    }

    /**
     * Builds the request with getURLConnection, which also checks connectivity, then executes it
     * on the shared client and reads the body as valueType; attributes are passed on to
     * Json.reader as given. The status code is not checked, and the caught IOException is simply
     * rethrown.
     */
    private <T extends JsonResponse> T doRequest(Map<String, Object> fieldsMap, Class<T> valueType, Object... attributes) throws IOException {
        Request connection = getURLConnection(fieldsMap);
        T response = null;
        if (connection != null) {
            try {
                response = Json.reader(valueType, attributes).readValue(
                        mOkClient.newCall(connection).execute().body().byteStream());
            } catch (IOException e) {
                throw e;
            }
        }

        return response;
    }

    /**
     * pass is sent only when non-empty, so a null or empty password still produces a login
     * request. The location entries are merged in last, so any key in location replaces a field
     * set above it.
     */
    public LoginJsonResponse login(String email, String password, String gcmId, Map<String, String> location) throws IOException {
        Map<String, Object> fieldsMap = new HashMap<>();
        fieldsMap.put("action", "login");
        fieldsMap.put("email", email);

        if (!Strings.isNullOrEmpty(password)) {
            fieldsMap.put("pass", password);
        }

        fieldsMap.put("hash", Utils.md5(email));
        fieldsMap.put("gcmid", gcmId);

        fieldsMap.putAll(location);

        return doRequest(fieldsMap, LoginJsonResponse.class);
    }

    /**
     * Runs on a background thread and sends a GET to the logout path asynchronously; the cookie
     * jar is emptied in both callbacks, so the local session is dropped even when the server
     * cannot be reached.
     */
    @Background
    public void logout() {

        try {
            Request request = new Request.Builder().url(SERVER + Requests.Account.LOGOUT).build();
            mOkClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    mCookieManager.clear();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    mCookieManager.clear();
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Error", e);
        }
    }

    public LinkUserDeviceJsonResponse linkUserDevice(String userId, String deviceName, String caption) throws IOException {
        Map<String, Object> fieldsMap = new HashMap<>();
        fieldsMap.put("action", "link_user_device");
        fieldsMap.put("user_id", userId);
        fieldsMap.put("device_name", deviceName);
        fieldsMap.put("device_caption", caption);
        fieldsMap.put("hash", Utils.md5(userId));
        return doRequest(fieldsMap, LinkUserDeviceJsonResponse.class);
    }

    /**
     * Percent-encodes a query-string value as UTF-8.
     */
    private static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, "UTF-8");
    }

    /**
     * Username and password go in the query string through encode, and the XML reply is parsed
     * into Other entries by the shared parser; parse and I/O errors are logged and rethrown.
     */
    public List<Other> getOthers(String username, String password) throws IOException,
            XmlPullParserException {
        checkNetwork();
        List<Other> result = new ArrayList<Other>();
        Request method = new Request.Builder()
                .url(SERVER + "/server_side/version/1/joined_devices/cars.php?user=" + encode(username) + "&pass=" + encode(password)).build();
        try {
            result.addAll(xmlParser.getCars(mOkClient.newCall(method).execute().body().byteStream()));
        } catch (XmlPullParserException e) {
            Log.e(TAG, "Error", e);
            throw e;
        } catch (IOException e) {
            Log.e(TAG, "Error", e);
            throw e;
        }

        return result;
    }

    /**
     * A single parser instance serves both getOthers and getOthersLocation.
     */
    private final MyXmlParser xmlParser = new MyXmlParser();

    /**
     * Shared by the two public location queries: checks the network, GETs the prepared URL and
     * parses the XML reply into OtherLocation entries.
     */
    private List<OtherLocation> getOthersLocation(String pUrl) throws IOException,
            XmlPullParserException {
        checkNetwork();
        List<OtherLocation> result = Lists.newArrayList();
        Request method = new Request.Builder().url(pUrl).build();
        try {
            result.addAll(xmlParser.getLocations(mOkClient.newCall(method).execute().body().byteStream()));

        } catch (XmlPullParserException e) {
            Log.e(TAG, "Error", e);
            throw e;
        } catch (IOException e) {
            Log.e(TAG, "Error", e);
            throw e;
        }

        return result;
    }

    /**
     * Only username and password go through encode; name, from and to are appended as given, so
     * callers must pass values that are already valid in a URL.
     */
    public List<OtherLocation> getOthersLocation(String username, String password,
            String name, String from, String to) throws IOException, XmlPullParserException {
        checkNetwork();
        return getOthersLocation(SERVER + "/server_side/version/1/joined_devices/car_data.php?user="
                + encode(username) + "&pass=" + encode(password)
                + "&date_from=" + from + "&date_to=" + to + "&id_name=" + name);
    }

    /**
     * Same query as the date-range version but without date_from and date_to.
     */
    public List<OtherLocation> getOthersLastLocation(String username, String password,
            String name) throws IOException, XmlPullParserException {
        return getOthersLocation(SERVER + "/server_side/version/1/joined_devices/car_data.php?user="
                + encode(username) + "&pass=" + encode(password) + "&id_name=" + name);
    }

    /**
     * Each group becomes an object with group_id, status and group_source; a group whose JSON
     * fails to build is logged and left out, and the rest are still sent.
     */
    public JsonResponse updateGroups(List<ObjectGroup> groups, String clientId, String userId)
            throws IOException {
        Map<String, Object> fieldsMap = Maps.newHashMap();
        fieldsMap.put("action", "update_object_groups");
        fieldsMap.put("user_id", userId);
        fieldsMap.put("client_id", clientId);

        JSONArray allGroups = new JSONArray();
        for (ObjectGroup group : groups) {
            try {
                JSONObject o = new JSONObject();
                o.put("group_id", group.id);
                o.put("status", group.status);
                o.put("group_source", group.source);
                allGroups.put(o);
            } catch (JSONException e1) {
                Log.e(TAG, "Error", e1);
            }
        }

        fieldsMap.put("groups", allGroups);
        fieldsMap.put("hash", Utils.md5(clientId));

        return doRequest(fieldsMap, JsonResponse.class);
    }

    /**
     * Posts an empty JSON body to the delete path formatted with id.
     */
    public void deleteObjNew(String id) throws IOException {
        String url = String.format(SERVER + Requests.Object.DELETE, id);
        ApiJsonResponse deleteObjResponse =
                doPost(url, RequestBody.create(JSON, ""), ApiJsonResponse.class);
    }

    /**
     * Creates a fresh object in group grId at point, then copies the old object's name. For each
     * layer of the old object, only its first column group is taken, and it replaces the entry
     * under the first column key of the layer with the same id in the new object; the two breaks
     * end both inner loops after one step. The new object is then saved, and ObjectNewAddedEvent
     * is posted whatever the save result.
     */
    public boolean createObjNewBasedFromOther(String oldId, Integer grId, GeoPoint point, MapObject pObject) throws IOException {
        ObjectNew newObject = createObjNew(grId, point.getLongitude(), point.getLatitude());
        ObjectNew oldObject = getObjNew(oldId);
        newObject.Name = oldObject.Name;
        for (String oldLayerId : oldObject.getValues().getValues().keySet()) {
                Values.RowValueMap oldLayer = oldObject.getValues().getValues().get(oldLayerId);
                for (String oldColumnId: oldLayer.keySet()) {
                    Values.ColumnGroupValueMap oldColumn = oldLayer.get(oldColumnId);
                    Values.RowValueMap newLayer = newObject.getValues().getValues().get(String.valueOf(oldLayerId));
                    for (String newColumnId : newLayer.keySet()) {
                        newLayer.remove(newColumnId);
                        newLayer.put(newColumnId, oldColumn);
                        break;}
                    break;}
            }
        boolean saved = saveObjNew(newObject);
        EventBus.getDefault().post(new ObjectNewAddedEvent(newObject, pObject.getGroup()));
        return saved;
}

    /**
     * Reloads the object from the server before replacing its geometry, so only the coordinates
     * change, as [longitude, latitude]; ObjectLocationChangedEvent is posted only when the server
     * reports success.
     */
    public boolean saveObjNewCoordinates (String id, GeoPoint point) throws IOException {
        ObjectNew obj = getObjNew(id);
        obj.GeoJSON_WGS = new ObjectNewGeom();
        obj.GeoJSON_WGS.type = "Point";
        obj.GeoJSON_WGS.coordinates = new ArrayList<>();
        obj.GeoJSON_WGS.coordinates.add(point.getLongitude());
        obj.GeoJSON_WGS.coordinates.add(point.getLatitude());
        obj.setFeature();
        String key = Json.writer().writeValueAsString(obj);

        boolean saved = doPost(String.format(SERVER + Requests.Object.UPDATE, obj.ID), RequestBody.create(JSON, key), ApiJsonResponse.class).success;
        if (saved)
        {
        EventBus.getDefault().post(new ObjectLocationChangedEvent(obj.ID.toString(), point));}
        return  saved;
    }

    /**
     * A null name is replaced with "Object" before the object is serialized. Pictures are uploaded
     * after the post whatever its result. The method returns true only for a non-null response
     * whose success is TRUE.
     */
    public boolean saveObjNew(ObjectNew obj) throws IOException {
        String url = String.format(SERVER + Requests.Object.UPDATE, obj.ID);
        if (obj.Name == null)
            obj.Name = "Object";
        String key = Json.writer().writeValueAsString(obj);
        ApiJsonResponse result = doPost(url, RequestBody.create(JSON, key), ApiJsonResponse.class);
        uploadPictures(obj);
        return  result != null && Boolean.TRUE.equals(result.success);
    }

    /**
     * Hands each path in the object's added bitmaps to mFileManager.add, then each removed path to
     * mFileManager.remove; a null object does nothing.
     */
    public void uploadPictures (ObjectNew pObject) throws IOException {
        if (pObject != null) {
            MapObject po = new PointMapObject();
            po.name = pObject.Name;
            po.id = pObject.ID.toString();
            po.groupID = pObject.GroupID;
            po.imgUrl = pObject.UploadHash;
            for (String imgpath : pObject.getBitmaps().getAdded()) {
                mFileManager.add(pObject, imgpath);
                }

            for (String imgpath : pObject.getBitmaps().getRemoved()) {
                mFileManager.remove(pObject, imgpath);
                }
        }
    }

    /**
     * The \A delimiter makes the whole stream one token; an empty stream gives "".
     */
    static String convertStreamToString(java.io.InputStream is) {
        java.util.Scanner s = new java.util.Scanner(is).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    /**
     * The response wraps a list, and only its first element is used; setFeature is called on it
     * before it is returned, so callers get the object with its feature already set.
     */
    public ObjectNew getObjNew(String pID) throws IOException {
        String url = SERVER + String.format(Requests.Object.GET, pID);
        InputStream response = request(url);
        ObjectNewJsonResponse obj = Json.reader(ObjectNewJsonResponse.class).readValue(response);
        obj.object.get(0).setFeature();
        return obj.object.get(0);
    }

    /**
     * Creates an unnamed point object with empty values in group pGroupId, then fetches it again
     * by the returned id so the caller gets the server's full version. It returns null when the
     * server reports failure.
     */
    public ObjectNew createObjNew(Integer pGroupId, Double pLng, Double pLan) throws IOException {
        ObjectNew obj = new ObjectNew();;
        obj.GroupID = pGroupId;
        obj.Name = "";
        obj.GeoJSON_WGS = new ObjectNewGeom();
        obj.GeoJSON_WGS.type = "Point";
        obj.GeoJSON_WGS.coordinates = new ArrayList<>();
        obj.GeoJSON_WGS.coordinates.add(pLng);
        obj.GeoJSON_WGS.coordinates.add(pLan);
        obj.CreateEmptyValues = true;
        obj.setFeature();
        String url = SERVER + Requests.Object.CREATE;
        String data = Json.writer().writeValueAsString(obj);
        ObjectNewCreateResponse response = doPost(url, RequestBody.create(JSON, data), ObjectNewCreateResponse.class);
        if (response.Success)
            return getObjNew(response.ID.toString());
        return null;}

    public void updateObjectsNew(String clientId, String userId, MapObject... pObjects) throws IOException {
        for (MapObject obj : pObjects) {
            ObjectNewJsonResponse response = Json.reader(ObjectNewJsonResponse.class).readValue(request(
                    SERVER + String.format(Requests.Object.GET, obj.id)));
            ObjectNew obj1 = response.object.get(0);
            obj1.setFeature();
            Log.v("TEST", "test");
        }
    }

    /**
     * Sends all given objects in one update_object action. Each object must have a point, since
     * lat and lon are read without a null check and sent as strings. Its extra fields are wrapped
     * by getExtras, and its group is included only when present.
     */
    public JsonResponse updateObjects(String clientId, String userId,
            MapObject... pObjects) throws IOException {
        Map<String, Object> fieldsMap = Maps.newHashMap();
        fieldsMap.put("action", "update_object");
        fieldsMap.put("client_id", clientId);
        fieldsMap.put("user_id", userId);
        fieldsMap.put("hash", Utils.md5(clientId));

        JSONArray allObjects = new JSONArray();

        for (MapObject mapObject : pObjects) {
            Map<String, Object> localStringMap = Maps.newHashMap();
            ObjectGroup group = mapObject.getGroup();
            if (group != null) {
                localStringMap.put("group_id", String.valueOf(group.id));
                localStringMap.put("group_source", String.valueOf(group.source));
            }

            localStringMap.put("object_name", mapObject.name);
            localStringMap.put("object_id", mapObject.id);
            localStringMap.put("description", "");
            localStringMap.put("lat", String.valueOf(mapObject.getPoint().getLatitude()));
            localStringMap.put("lon", String.valueOf(mapObject.getPoint().getLongitude()));
            localStringMap.put("picture_url", mapObject.imgUrl);

            localStringMap.put("fields", new JSONObject(getExtras(mapObject.extraFields)));

            allObjects.put(new JSONObject(localStringMap));
        }

        fieldsMap.put("objects", allObjects);

        return doRequest(fieldsMap, JsonResponse.class);
    }

    public UserSettingsJsonResponse getUserSettings(String pUserId) throws IOException {
        Map<String, Object> fieldsMap = Maps.newHashMap();
        fieldsMap.put("action", "get_user_settings");
        fieldsMap.put("user_id", pUserId);
        fieldsMap.put("hash", Utils.md5(pUserId));
        return doRequest(fieldsMap, UserSettingsJsonResponse.class);
    }

    /**
     * Wraps one server read: checks the network, runs the callable, then passes the parsed
     * response to checkResult. A successful result is therefore never null and always has a
     * non-null errors list.
     */
    private <T extends ApiJsonResponse> T request(Callable<T> pCallable) throws Exception {
        checkNetwork();
        T response = pCallable.call();
        checkResult(response);
        return response;
    }

    /**
     * For root tasks, where pParentTaskId is 0, the filter sent is
     * {"CompletedDate":{"OR":{"ABOVE":<pDate>,"IS":"NULL","EQUAL":"0000-00-00 00:00:00"}}}. For
     * any other parent the body is just {}. This overload posts through doPost, so it skips
     * checkNetwork and checkResult.
     */
    public TaskListJsonResponse getTasks(int pParentTaskId, final DateTime pDate) throws Exception {
        JSONObject filter = new JSONObject();
        if (pParentTaskId == 0) {
            // only tasks that are not completed or were completed after the given date
            JSONObject condition = new JSONObject();
            condition.put("ABOVE", pDate.format(DATE_FORMAT));
            condition.put("IS", "NULL");
            condition.put("EQUAL", "0000-00-00 00:00:00");
            JSONObject completedDate = new JSONObject();
            completedDate.put("OR", condition);
            filter.put("CompletedDate", completedDate);
        }
        return doPost(SERVER + String.format(Requests.Task.LIST, pParentTaskId),
                RequestBody.create(JSON, filter.toString()), TaskListJsonResponse.class);
    }

    /**
     * Plain GET that returns the body stream without checking connectivity or the status code; the
     * caller's JSON reader consumes the stream.
     */
    private InputStream request(String pUrl) throws IOException {
        return mOkClient.newCall(new Request.Builder().url(pUrl).build()).execute().body().byteStream();
    }

    /**
     * Same list path as the filtered overload, but as a GET without a filter, checked by
     * checkResult.
     */
    public TaskListJsonResponse getTasks(final int pParentTaskId) throws Exception {
        return request(new Callable<TaskListJsonResponse>() {
            @Override
            public TaskListJsonResponse call() throws Exception {
                return Json.reader(TaskListJsonResponse.class).readValue(
                        request(SERVER + String.format(Requests.Task.LIST, pParentTaskId)));
            }
        });
    }

    public TaskJsonResponse getTask(final int taskId) throws Exception {
        return request(new Callable<TaskJsonResponse>() {
            @Override
            public TaskJsonResponse call() throws Exception {
                return Json.reader(TaskJsonResponse.class).readValue(
                        request(SERVER + String.format(Requests.Task.GET, taskId)));
            }
        });
    }

    /**
     * Ids are joined with commas into one path segment, so ids 4, 7 and 9 give
     * ".../object/get/4,7,9"; the task is passed to Json.reader as an extra attribute.
     */
    public TaskObjectJsonResponse getTaskObjects(final Task pTask, final Integer... pObjectIds) throws Exception {
        return request(new Callable<TaskObjectJsonResponse>() {
            @Override
            public TaskObjectJsonResponse call() throws Exception {
                String ids = Joiner.on(",").join(Arrays.asList(pObjectIds));
                Log.v(TAG, "Quering Task Objects: " + ids);
                return Json.reader(TaskObjectJsonResponse.class, pTask).readValue(
                        request(SERVER + String.format(Requests.TaskObject.GET, ids)));
            }
        });
    }

    /**
     * Works on a copy so pObject is left unchanged. The copy's GeoJSON is set to a new Feature
     * wrapping pObject's geometry, so the server gets a Feature rather than a bare geometry.
     */
    public ApiJsonResponse updateTaskObject(TaskObject pObject) throws IOException {
        TaskObject copy = new TaskObject(pObject);
        Feature feature = new Feature();
        feature.setGeometry(pObject.getGeoJSON());
        copy.GeoJSON = feature;
        String data = Json.writer().writeValueAsString(copy);
        return doPost(SERVER + String.format(Requests.TaskObject.UPDATE, pObject.id), RequestBody.create(JSON, data),
                ApiJsonResponse.class);
    }

    /**
     * Checks run in this order: a null response, then a failure with listed errors, whose message
     * is the errors array, then a failure without errors. A successful response with null errors
     * gets an empty list, so callers can iterate errors without a null check.
     */
    private void checkResult(ApiJsonResponse pResponse) throws IOException {
        if (pResponse == null)
            throw new IOException(mNoResponse);

        if (!pResponse.success && pResponse.errors != null && !pResponse.errors.isEmpty())
            throw new IOException(Arrays.toString(pResponse.errors.toArray()));

        if (!pResponse.success)
            throw new IOException(mNoData);

        if (pResponse.errors == null)
            pResponse.errors = ImmutableList.of();
    }

    /**
     * With no targets, the task is uploaded once. Otherwise each target gets its own copy, made by
     * serializing the task once and reading it back per target, so changing the copy does not
     * affect pTask. Because the copies all start from the same data, with targets a and b and id
     * -1 each copy is created separately, and pTask takes the id of the first response only, since
     * after that its id is no longer -1.
     */
    public List<TaskIdJsonResponse> saveTask(Task pTask) throws IOException {
        try {
            List<TaskIdJsonResponse> result = Lists.newArrayList();
            List<String> targetIds = Lists.newArrayList(pTask.getTargetId());
            if (targetIds.isEmpty()) {
                TaskIdJsonResponse response = uploadTask(pTask);
                checkResult(response);
                if (pTask.getId().intValue() == -1)
                    pTask.setId(response.taskId);
                result.add(response);
            } else {
                // every target gets its own copy of the task
                byte[] data = Json.writer().writeValueAsBytes(pTask);
                ObjectReader reader = Json.reader(Task.class);
                for (String targetId : targetIds) {
                    Task copy = reader.readValue(data);
                    copy.setTargetId(Lists.newArrayList(targetId));
                    TaskIdJsonResponse response = uploadTask(copy);
                    checkResult(response);
                    if (pTask.getId().intValue() == -1)
                        pTask.setId(response.taskId);
                    result.add(response);
                }
            }
            return result;
        } catch (NullPointerException e) {
            ACRA.log.e(TAG, "Error", e);
            Log.e(TAG, "Error saving tasks", e);
            throw e;
        }
    }

    /**
     * An id of -1 marks a task not yet on the server and sends it to CREATE; any other id is put
     * into the EDIT path.
     */
    TaskIdJsonResponse uploadTask(Task pTask) throws IOException {
        try {
            String url;
            if (pTask.getId().equals(-1))
                url = SERVER + Requests.Task.CREATE;
            else
                url = SERVER + String.format(Requests.Task.EDIT, pTask.getId());
            String data = Json.writer().writeValueAsString(pTask);
            Log.v(TAG, "Request: " + url);
            Log.v(TAG, "Entity: " + data);
            return doPost(url, RequestBody.create(JSON, data), TaskIdJsonResponse.class);
        } catch (IOException e) {
            Log.e(TAG, "Error uploading task", e);
            throw e;
        }
    }

    public TaskIdJsonResponse deleteTask(Task pTask) throws Exception {
        return deleteTask(pTask.getId().intValue());
    }

    public TaskIdJsonResponse deleteTask(final int pTaskId) throws Exception {
        Log.v(TAG, "Deleting task: " + pTaskId);
        return request(new Callable<TaskIdJsonResponse>() {
            @Override
            public TaskIdJsonResponse call() throws Exception {
                return Json.reader(TaskIdJsonResponse.class).readValue(
                        request(SERVER + String.format(Requests.Task.DELETE, pTaskId)));
            }
        });
    }

    /**
     * Ids are collected into a HashSet, so duplicate tasks are deleted once and the deletion order
     * is not kept.
     */
    public TaskIdJsonResponse deleteTasks(Task... pTasks) throws Exception {
        return deleteTasks(Ints.toArray(Sets.newHashSet(Iterables.transform(Arrays.asList(pTasks),
                Task.ID_EXTRACTOR))));
    }

    /**
     * Deletes one id at a time and stops at the first null or unsuccessful response; since
     * deleteTask goes through checkResult, a failure usually arrives as an exception first. The
     * last response is returned, and an empty id array returns null.
     */
    public TaskIdJsonResponse deleteTasks(int... pTaskIds) throws Exception {
        Log.v(TAG, "Deleting tasks: " + Arrays.toString(pTaskIds));
        TaskIdJsonResponse response = null;
        for (int taskId : pTaskIds) {
            response = deleteTask(taskId);
            if (response == null || !response.success)
                break;
        }
        return response;
    }

    /**
     * When isKlasDeil is true and the logged-in user is not a developer user, developer users are
     * removed from the list before it is returned.
     */
    public UserJsonResponse getUsers() throws Exception {
        return request(new Callable<UserJsonResponse>() {
            @Override
            public UserJsonResponse call() throws Exception {
                UserJsonResponse response = Json.reader(UserJsonResponse.class).readValue(
                        request(SERVER + Requests.User.LIST));
                User loggedInUser = mUserManager.getLoggedInUser();
                // developer users are hidden from other users
                if (mUserManager.isKlasDeil() && loggedInUser.getIsDevUser() == 0) {
                    List<eu.rallanor.user.User> users = new ArrayList<>();
                    for (eu.rallanor.user.User user : response.users) {
                        if (user.isDevUser == 0)
                            users.add(user);
                    }
                    response.users = ImmutableList.copyOf(users);
                }
                return response;
            }
        });
    }

    public UserJsonResponse getAccessibleUsers() throws Exception {
        return request(new Callable<UserJsonResponse>() {
            @Override
            public UserJsonResponse call() throws Exception {
                return Json.reader(UserJsonResponse.class).readValue(
                        request(SERVER + Requests.User.GET_ACCESSIBLE));
            }
        });
    }

    public StatusGroupMapJsonResponse getStatusGroupMap() throws Exception {
        return request(new Callable<StatusGroupMapJsonResponse>() {
            @Override
            public StatusGroupMapJsonResponse call() throws Exception {
                return Json.reader(StatusGroupMapJsonResponse.class).readValue(
                        request(SERVER + Requests.StatusGroup.LIST));
            }
        });
    }

    /**
     * Groups the history entries by task id string through TASK_ID and sets each task's updated
     * date from its paired DateTime before sending. The map sent has the form {"12":[task, task],
     * "15":[task]}. The path is BULK_UPDATE when the user may bulk update, otherwise
     * CHANGE_STATUS, and with neither right nothing is sent and null is returned.
     */
    public BulkUpdateJsonResponse updateTaskHistory(List<Pair<Task, DateTime>> pHistory) throws IOException {
        Multimap<String, Pair<Task, DateTime>> byTaskId = Multimaps.index(pHistory, TASK_ID);
        Map<String, List<Task>> data = Maps.newHashMap();
        for (String taskId : byTaskId.keySet()) {
            List<Task> tasks = Lists.newArrayList();
            data.put(taskId, tasks);
            for (Pair<Task, DateTime> pair : byTaskId.get(taskId)) {
                pair.first.setUpdatedDate(pair.second.format(DATE_FORMAT));
                tasks.add(pair.first);
            }
        }

        String url;
        if (mAccessManager.can("task/bulk_update"))
            url = SERVER + Requests.Task.BULK_UPDATE;
        else if (mAccessManager.can("task/change_status"))
            url = SERVER + Requests.Task.CHANGE_STATUS;
        else
            url = null;

        BulkUpdateJsonResponse response = null;
        if (!Strings.isNullOrEmpty(url))
            response = doPost(url, RequestBody.create(JSON, Json.writer().writeValueAsBytes(data)),
                    BulkUpdateJsonResponse.class);
        return response;
    }

    public TaskTypeJsonResponse getTaskTypes() throws Exception {
        return request(new Callable<TaskTypeJsonResponse>() {
            @Override
            public TaskTypeJsonResponse call() throws Exception {
                return Json.reader(TaskTypeJsonResponse.class).readValue(
                        request(SERVER + Requests.Task.TYPES));
            }
        });
    }

    public TaskUnitJsonResponse getTaskUnits() throws Exception {
        return request(new Callable<TaskUnitJsonResponse>() {
            @Override
            public TaskUnitJsonResponse call() throws Exception {
                return Json.reader(TaskUnitJsonResponse.class).readValue(
                        request(SERVER + Requests.Task.UNITS));
            }
        });
    }

    /**
     * Fetches the definition of one custom list by its id.
     */
    public CustomDataListJsonResponse getCustomListDefinition(final int pListId) throws Exception {
        return request(new Callable<CustomDataListJsonResponse>() {
            @Override
            public CustomDataListJsonResponse call() throws Exception {
                String url = SERVER + String.format(Requests.Task.GET_CUSTOM_LIST_DEF, pListId);
                Log.v(TAG, url);
                return Json.reader(CustomDataListJsonResponse.class).readValue(request(url));
            }
        });
    }

    /**
     * The user's language preference is appended to the definition path as a query parameter.
     */
    public TableDefinitionJsonResponse getTableDefinition(final int pTaskType) throws Exception {
        return request(new Callable<TableDefinitionJsonResponse>() {
            @Override
            public TableDefinitionJsonResponse call() throws Exception {
                String url = SERVER + String.format(Requests.Attribute.DEFINITION, pTaskType,
                        mPreferenceUtils.getLanguage());
                Log.v(TAG, url);
                return Json.reader(TableDefinitionJsonResponse.class).readValue(request(url));
            }
        });
    }

    /**
     * Same as getTableDefinition but selects a block by id instead of a task type.
     */
    public TableDefinitionJsonResponse getTableDefinitionById(final String pTableId) throws Exception {
        return request(new Callable<TableDefinitionJsonResponse>() {
            @Override
            public TableDefinitionJsonResponse call() throws Exception {
                String url = SERVER + String.format(Requests.Attribute.BLOCK_DEFINITION, pTableId,
                        mPreferenceUtils.getLanguage());
                return Json.reader(TableDefinitionJsonResponse.class).readValue(request(url));
            }
        });
    }

    /**
     * Posts the serialized context to the block values path through doPost, so no connectivity
     * check or checkResult runs.
     */
    public TableValuesJsonResponse getTableValues(int pTableId, ContextArray pContext) throws IOException {
        String data = Json.writer().writeValueAsString(pContext);
        return doPost(SERVER + String.format(Requests.Attribute.BLOCK_VALUES, pTableId),
                RequestBody.create(JSON, data), TableValuesJsonResponse.class);
    }

    /**
     * Fetches each row one at a time and merges the results. success is the AND of all responses.
     * A table already in the result gets the new rows through putAll, so a row key fetched twice
     * keeps the later value. For example, rows r1 and r2 both returning table t give one t entry
     * holding the rows of both.
     */
    public TableValuesJsonResponse getRowValues(String... pRows) throws Exception {
        TableValuesJsonResponse result = new TableValuesJsonResponse();
        result.success = Boolean.TRUE;
        result.values = new Values();
        for (final String row : pRows) {
            TableValuesJsonResponse response = request(new Callable<TableValuesJsonResponse>() {
                @Override
                public TableValuesJsonResponse call() throws Exception {
                    String url = SERVER + String.format(Requests.Attribute.ENTITY_VALUES, row);
                    Log.v(TAG, "URL: " + url);
                    return Json.reader(TableValuesJsonResponse.class).readValue(request(url));
                }
            });
            if (response != null) {
                result.success = result.success & response.success;
                if (response.success) {
                    // merge the rows of every table into the combined result
                    Values.TableValueMap values = result.values.getValues();
                    for (String tableId : response.values.getValues().keySet()) {
                        if (values.containsKey(tableId)) {
                            values.get(tableId).putAll(response.values.getValues().get(tableId));
                            continue;
                        }
                        values.put(tableId, response.values.getValues().get(tableId));
                    }
                }
            }
        }
        return result;
    }

    /**
     * Uploads each table separately, wrapped in its own Values so the body holds only that table.
     * success is the AND of every response, and only successful responses are appended to the
     * result.
     */
    public TableValuesJsonResponse saveValues(Values pValues) throws IOException {
        TableValuesJsonResponse result = new TableValuesJsonResponse();
        result.success = Boolean.TRUE;
        for (String tableId : pValues.getTables()) {
            Values tableValues = new Values();
            tableValues.getValues().put(tableId, pValues.getValues().get(tableId));
            String data = Json.writer().writeValueAsString(tableValues.getValues());
            Log.v(TAG, "Uploading: " + data);
            TableValuesJsonResponse response = doPost(SERVER + String.format(Requests.Attribute.PUT_BLOCK_VALUES, tableId),
                    RequestBody.create(JSON, data), TableValuesJsonResponse.class);
            result.success = result.success & response.success;
            if (response.success)
                result.values.append(response.values);
        }
        return result;
    }

    /**
     * The task type and object id fill the two path placeholders in that order.
     */
    public InheritableValueJsonResponse getInheritableValues(final int pTaskType, final int pObjectId) throws Exception {
        return request(new Callable<InheritableValueJsonResponse>() {
            @Override
            public InheritableValueJsonResponse call() throws Exception {
                return Json.reader(InheritableValueJsonResponse.class).readValue(
                        request(SERVER + String.format(Requests.Attribute.INHERITABLE, pTaskType, pObjectId)));
            }
        });
    }

    /**
     * Asks the server to assign a serial number to the task with the given id.
     */
    public SerialJsonResponse getSerial(final Integer pTaskId) throws Exception {
        return request(new Callable<SerialJsonResponse>() {
            @Override
            public SerialJsonResponse call() throws Exception {
                return Json.reader(SerialJsonResponse.class).readValue(
                        request(SERVER + String.format(Requests.Task.SERIAL, pTaskId)));
            }
        });
    }

    /**
     * Uses add rather than addEncoded, so OkHttp form-encodes the HTML and the hashes; any non-2xx
     * status becomes an IOException describing the response.
     */
    public void convertToPdf(String pName, String pHtml, String pUploadHash, String pAddHash) throws IOException {
        FormBody body = new FormBody.Builder()
                .add("html", pHtml)
                .add("uploadHash", pUploadHash)
                .add("addHash", pAddHash)
                .add("name", pName)
                .build();
        Request request = new Request.Builder().url(SERVER + Requests.Task.PDF).post(body).build();
        Response response = mOkClient.newCall(request).execute();
        if (!response.isSuccessful())
            throw new IOException("Unexpected code: " + response);
    }

    /**
     * Streams tasks changed since the last sync and passes each one to pCallback without holding
     * the whole list in memory. "Success" false returns at once. The server time is stored as the
     * last update only when it parses and no callback failed while the tasks were read; if
     * ServerDatetime comes before Tasks, it is stored before any task is read. Nothing happens
     * when no user is logged in.
     */
    public void getTasks(TaskCallback pCallback, int pDays) throws IOException {
        User loggedInUser = mUserManager.getLoggedInUser();
        if (loggedInUser != null) {
            String url = SERVER + Requests.Task.GET_UPDATED_TASKS;
            Request request = new Request.Builder().url(url).post(lastSyncDateRequest(loggedInUser, pDays)).build();
            JsonParser parser = Json.mapper().getFactory()
                    .createParser(mOkClient.newCall(request).execute().body().byteStream());
            try {
                // The reply must be one JSON object; anything else is rejected before any field is
                // read.
                if (parser.nextToken() != JsonToken.START_OBJECT)
                    throw new IOException("Expected data to start with an Object");

                boolean saveLastUpdateDate = true;
                while (parser.nextToken() != JsonToken.END_OBJECT) {
                    String name = parser.getCurrentName();
                    switch (name) {
                        case "Success":
                            parser.nextValue();
                            if (!parser.getBooleanValue())
                                return;
                            break;
                        case "Tasks":
                            // move past the array start to the first task
                            parser.nextToken();
                            parser.nextToken();
                            if (parser.getCurrentToken() != JsonToken.END_ARRAY)
                                saveLastUpdateDate = readTasks(parser, pCallback);
                            break;
                        case "ServerDatetime": {
                            parser.nextToken();
                            String text = parser.getText();
                            Log.v(TAG, "Got ServerDatetime: " + text + ", SaveLastUpdateDate: " + saveLastUpdateDate);
                            if (DateTime.isParseable(text) && saveLastUpdateDate) {
                                mUserManager.setLastTaskUpdate(loggedInUser,
                                        new Date(new DateTime(text).getMilliseconds(mUserTimeZone.getTimeZoneObject())));
                            }
                            break;
                        }
                        case "AccessRightsType": {
                            parser.nextToken();
                            String text = parser.getText();
                            try {
                                // A non-numeric value, as well as any error while storing it, is
                                // caught here and the access right is left as it was.
                                mUserManager.setTaskAccessRight(Integer.valueOf(text));
                            } catch (Throwable e) {
                                // an unreadable access right is ignored
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
            } finally {
                // Closing the parser also ends reading of the response stream, on return and on
                // error alike.
                parser.close();
            }
        }
    }

    /**
     * Sends the start date as a single "Date" form field in DATE_FORMAT.
     */
    private RequestBody lastSyncDateRequest(User pUser, int pDays) throws IOException {
        String date = getLastSyncDate(pUser, pDays).format(DATE_FORMAT);
        Log.v(TAG, "Quering tasks from: " + date);
        return new FormBody.Builder().addEncoded("Date", date).build();
    }

    /**
     * Uses the user's stored last task sync when there is one; otherwise it goes pDays days back
     * from now in the user's time zone, so with pDays 7 and no stored sync, tasks changed in the
     * last week are asked for.
     */
    private DateTime getLastSyncDate(User pUser, int pDays) {
        DateTime defaultDate = DateTime.now(mUserTimeZone.getTimeZoneObject())
                .minus(0, 0, pDays, 0, 0, 0, 0, DateTime.DayOverflow.Spillover);
        Date lastTaskSync = pUser.getLastTaskSync();
        return lastTaskSync != null
                ? DateTime.forInstant(lastTaskSync.getTime(), mUserTimeZone.getTimeZoneObject())
                : defaultDate;
    }

    /**
     * Reads the array one task at a time; a failing callback is logged and the rest are still
     * processed. Only the first error goes to ACRA as a silent report, and any failure makes the
     * result false.
     */
    private boolean readTasks(JsonParser pParser, TaskCallback pCallback) throws IOException {
        Iterator<Task> tasks = pParser.readValuesAs(Task.class);
        boolean success = true;
        Exception firstError = null;
        while (tasks.hasNext()) {
            try {
                pCallback.callback(tasks.next());
            } catch (Exception e) {
                Log.e(TAG, "Error", e);
                if (firstError == null)
                    firstError = e;
                success = false;
            }
        }
        if (firstError != null)
            ACRA.getErrorReporter().handleSilentException(firstError);
        return success;
    }

    /**
     * Path templates appended to SERVER; the %s placeholders are filled with String.format in the
     * order the templates list them.
     */
    interface Requests {

        interface Account {
            static final String LOGIN = "/account/login";
            static final String LOGOUT = "/account/logout";
            static final String RECOVER = "/account/recover";
        }

        interface Task {
            static final String LIST = "/api/task/get_childs/%s";
            static final String GET = "/api/task/get/%s";
            static final String GET_CUSTOM_LIST_DEF = "/api/list/get/%s";
            static final String GET_UPDATED_TASKS = "/api/task/get_by_modification_date";
            static final String CREATE = "/api/json/task/create";
            static final String DELETE = "/api/task/delete/%s";
            static final String EDIT = "/api/json/task/update/%s";
            static final String TYPES = "/api/task/get_types";
            static final String UNITS = "/api/task/get_unit_of_measurement";
            static final String SERIAL = "/api/task/assign_serial_number/%s";
            static final String BULK_UPDATE = "/api/task/bulk_update";
            static final String CHANGE_STATUS = "/api/task/change_status";
            static final String RECALC_ROUTE = "/api/v1/task/logistics_recalc";
            static final String PDF = "/html_to_pdf";

        }

        interface TaskObject {
            static final String GET = "/api/json/object/get/%s";
            static final String UPDATE = "/api/json/object/update/%s";
        }

        interface StatusGroup {
            static final String LIST = "/api/json/task/get_status_group_list";
        }

        interface User {
            static final String LIST = "/api/json/organization/get_users";
            static final String GET_ACCESSIBLE = "/api/user/get_accessible_users";
        }

        interface Attribute {
            /**
             * Takes the task type first and the language second.
             */
            static final String DEFINITION = "/api/attribute/get_definition/tasktype/%s?language=%s";
            static final String BLOCK_DEFINITION = "/api/attribute/get_definition/block/%s?language=%s";
            static final String BLOCK_VALUES = "/api/attribute/get_values/block/%s";
            static final String PUT_BLOCK_VALUES = "/api/attribute/put_values/block/%s";
            static final String ENTITY_VALUES = "/api/attribute/get_values/entity/%s";
            static final String INHERITABLE = "/api/attribute/get_task_inheritable_values/%s/%s";
        }

        interface Object {
             static final String CREATE = "/api/object/create";
             static final String UPDATE = "/api/object/update/%s";
             static final String GET = "/api/object/get/%s";
             static final String DELETE = "/api/object/delete/%s";
        }

        interface ObjectGroup {
            static final String GET_GROUPS = "/api/objectgroup/get_child_list_json?mobile=1";
            static final String GET_GROUPS_RECURSIVE = "/api/objectgroup/get_child_list_json/%s";
            static final String GET_GROUP_DEF = "/api/objectgroup/get_group_json/%s";

        }

    }

    /**
     * Called once for each task read during sync; throwing marks that sync as not fully applied,
     * so the server time is not stored.
     */
    public interface TaskCallback {
        void callback(Task pTask) throws IOException;
    }

    /**
     * OkHttp calls authenticate on each authentication challenge; returning null makes OkHttp give
     * up and hand the challenge response to the caller.
     */
    private class MapPostAuthenticator implements Authenticator {
        @Override
        public Request authenticate(Route route, Response response) throws IOException {
            // The count includes the current response, so the first challenge gives 1 and the one
            // after two retries gives 3, which stops the loop; at most two retries are made per
            // call.
            int responseCount = responseCount(response);
            if (responseCount >= 3)
                throw new ProtocolException("Too many follow-up requests: " + responseCount);

            User user = mUserManager.getLoggedInUser();

            if (user != null) {
                Log.v(TAG, "Authenticating for response: " + response);
                Log.v(TAG, "Challenges: " + response.challenges());
                Log.v(TAG, "Logging in user: " + user.getUsername());
                // Builds the Basic header from the stored username and plain password, encoded as
                // UTF-8.
                String credential = Credentials.basic(
                        user.getUsername(),
                        user.getPlainPassword(), Charset.forName("utf-8"));
                return response.request().newBuilder().header("Authorization", credential).build();
            }

            return null;
        }

        /**
         * Counts the response chain by following priorResponse back to the first response.
         */
        private int responseCount(Response response) {
            int result = 1;
            while ((response = response.priorResponse()) != null) {
                result++;
            }
            return result;
        }

        private String basicCredentials(String username, String password) {
            try {
                return "Basic " + ByteString.of((username + ":" + password).getBytes("UTF-8")).base64();
            } catch (UnsupportedEncodingException e) {
                throw new AssertionError();
            }
        }
    }

    /**
     * Key function for Multimaps.index in updateTaskHistory; it turns the task id into a string so
     * entries for the same task fall under one key.
     */
    private final Function<Pair<Task, DateTime>, String> TASK_ID = new Function<Pair<Task, DateTime>, String>() {
        @Override
        public String apply(Pair<Task, DateTime> taskDateTimePair) {
            return String.valueOf(taskDateTimePair.first.getId());
        }
    };

    /**
     * The location is built with a semicolon between the two values so the locale's decimal comma
     * can be swapped first. For example, 15.4395 and 47.0707 in a comma locale give
     * "15,439500;47,070700", then "15.439500;47.070700", then "15.439500,47.070700".
     * ImmutableMap.of throws on null values, so pMessage and the task id must not be null.
     */
    public ApiJsonResponse recalcRoute(Task task, GeoPoint point, boolean isBroken, String pMessage) throws IOException {
        String location = String.format("%.6f;%.6f", point.getLongitude(), point.getLatitude())
                .replace(",", ".").replace(";", ",");

        Map<String, Object> keys = ImmutableMap.of(
                "TaskID", task.getId(),
                "Location", location,
                "Problem", isBroken ? "broken" : "overflow",
                "DebugInfo", pMessage);

        String data = Json.writer().writeValueAsString(keys);
        Log.v("MapPostDataLoader", data);

        return doPost(SERVER + Requests.Task.RECALC_ROUTE, RequestBody.create(JSON, data), ApiJsonResponse.class);
    }

    /**
     * Exposes the shared client, so requests made through it carry the same cookies, authenticator
     * and user agent.
     */
    public OkHttpClient getClient() {
        return mOkClient;
    }
}

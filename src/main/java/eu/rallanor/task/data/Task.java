/*
 * Holds one task and moves it three ways: as JSON through Jackson (server keys on fields and
 * getters, reads going through TaskDeserializer), as an Android Parcel, and through Java
 * serialization. For Parcels, writeToParcel and the private Parcel constructor must handle the
 * same values in the same order. Its TaskObject lists for target, routes and other objects are
 * created on first use by their getters. copy deep-clones those lists and points each element's
 * task back at the new owner. equals and hashCode rest on localId alone, while equalsProperties
 * compares the content fields, and static Guava functions and a predicate let callers transform or
 * filter task collections.
 */
package eu.rallanor.task.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonManagedReference;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import eu.rallanor.attributes.data.Values;
import eu.rallanor.data.UserTimeZone;
import eu.rallanor.decorators.AddRemoveListDecorator;
import eu.rallanor.file.visitor.FileManagerVisitable;
import eu.rallanor.file.visitor.FileManagerVisitor;

import hirondelle.date4j.DateTime;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

/**
 * Unknown JSON keys are skipped, which lets output-only keys such as skip_gcmid_notify and
 * TagSaving pass back in without error.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(using = TaskDeserializer.class)
public final class Task implements Serializable, Parcelable, FileManagerVisitable {

	/**
	 * Fixed so that serialized tasks stay readable as long as the field layout keeps compatible.
	 */
	private static final long serialVersionUID = -4962614550999211844L;
	/**
	 * Attribute key looked up inside values by setLocationPrecised; its entry is overwritten with
	 * LOCATION_PRECISED.
	 */
	private static final String LOCATION_PRECISED_KEY = "2365";
	private static final String LOCATION_NOT_PRECISED = "0";
	private static final String LOCATION_PRECISED = "1";
	
	public static final Integer DEFAULT_STATUS_DEFAULT = 0;
	public static final Integer DEFAULT_STATUS_STARTED = 1;
	public static final Integer DEFAULT_STATUS_STOPPED = 2;
	public static final Integer DEFAULT_STATUS_RESTARTED = 3;
	public static final Integer DEFAULT_STATUS_COMPLETED = 4;
	public static final Integer DEFAULT_STATUS_PROBLEM = 5;
	
	/**
	 * These values double as indexes into STATE_ITEMS, so STATE_ITEMS[STATE_ACTIVE] yields
	 * "Active"; changing one means reordering the other.
	 */
	public final static Integer STATE_ARCHIVE = 2;
	public final static Integer STATE_ACTIVE = 1;
	public final static Integer STATE_DISABLED = 0;
	public final static Integer STATUS_DELETED = -1;
	
	/**
	 * Position 0, 1 and 2 must stay aligned with STATE_DISABLED, STATE_ACTIVE and STATE_ARCHIVE.
	 */
	public static final String[] STATE_ITEMS = { "Disabled", "Active", "Archived" };	
	
	public static final int DEFAULT_TYPE_ID = 1;
	public static final int DEFAULT_NUMBER = 0;
	public static final int DEFAULT_PARENT_ID = 0;
	public static final int DEFAULT_STATUS_GROUP_ID = 0;
	public static final int DEFAULT_STATUS = 0;

	public final static String TRACKING_ON = "1";
	public final static String TRACKING_OFF = "0";
	
	public final static String AUTO_STATUS_CHANGE_ON = "1";
	public final static String AUTO_START_NEXT_TASK_ON = "1";
	public static final String FORCE_PHOTO_ON_COMPLETE = "1";
	
	public final static String WAYBILL_SCANNED = "1";
	
	public static final String SERIAL_EMPTY = "XXXXXX";
	
	/**
	 * date4j pattern used by setDefaultDates and setDefaultDatesCustomTimeZone for the stored date
	 * strings.
	 */
	public final static String DATE_FORMAT = "YYYY-MM-DD hh:mm:ss";
	/**
	 * date4j pattern used only by getFromDateLVFormat and getToDateLVFormat for display strings.
	 */
	public final static String DATE_FORMAT_ZDZ = "DD.MM.YYYY hh:mm:ss";
	
	/**
	 * Same value as the initializer of id, so a task built here and not yet given a server id
	 * carries NEW_TASK_ID.
	 */
	public final static int NEW_TASK_ID = -1;

	/**
	 * Zone used by setDefaultDates and the LV-format getters; setDefaultDatesCustomTimeZone and
	 * getTimeColor take the user's zone instead.
	 */
	public static final TimeZone DEFAULT_TIME_ZONE = TimeZone.getTimeZone("Europe/Riga");
	
	public static final String PROPERTY_FILL_COLOR = "FILL_COLOR";
	public static final String PROPERTY_LINE_COLOR = "LINE_COLOR";
	public static final String PROPERTY_LINE_WIDTH = "LINE_WIDTH";
	public static final String PROPERTY_FILL_OPACITY = "FILL_OPACITY";
	public static final String PROPERTY_LINE_OPACITY = "LINE_OPACITY";
	public static final String PROPERTY_CUSTOM_ICON = "CUSTOM_ICON";
	public static final String PROPERTY_OUTER_COLOR = "OUTER_COLOR";
	public static final String PROPERTY_STATUS = "STATUS";
	public static final String PROPERTY_NUMBER = "NUMBER";
	public static final String PROPERTY_NAME = "NAME";

	/**
	 * Android entry point for unparcelling: createFromParcel delegates to the private Parcel
	 * constructor, which reads fields in writeToParcel's order.
	 */
	public static final Creator<Task> CREATOR = new Creator<Task>() {
		public Task createFromParcel(Parcel in) {
			return new Task(in);
		}

		public Task[] newArray(int size) {
			return new Task[size];
		}
	};
	
	

	/**
	 * Guava function for Lists.transform or Maps.uniqueIndex over tasks; reads the field directly,
	 * so a null id yields null.
	 */
	public static final Function<Task, Integer> ID_EXTRACTOR = new Function<Task, Integer>() {

		@Override
		public Integer apply(Task input) {
			return input.id;
		}
	};
	
	/**
	 * Returns localId, the same value that equals and hashCode use, so its results are unique
	 * exactly when the tasks are distinct by equals.
	 */
	public static final Function<Task, Long> LOCAL_ID_EXTRACTOR = new Function<Task, Long>() {

		@Override
		public Long apply(Task input) {
			return input.localId;
		}
	};
	
	public static Function<Task, String> NAME_EXTRACTOR = new Function<Task, String>() {

		@Override
		public String apply(Task input) {
			return input.getName();
		}
	};

	public static Function<Task, Integer> TASK_TYPE_EXTRACTOR = new Function<Task, Integer>() {

		@Override
		public Integer apply(Task input) {
			return input.getTypeId();
		}
	};

	/**
	 * True only when waybillScanned is exactly "1" (the value of WAYBILL_SCANNED); a null or any
	 * other string gives false.
	 */
	public static Predicate<Task> SCANNED = new Predicate<Task>() {

		@Override
		public boolean apply(Task input) {
			return "1".equals(input.waybillScanned);
		}
	};
	
    /**
     * Server id; stays -1 until the server assigns one, while localId is the identity used by
     * equals.
     */
    @JsonProperty("ID")
    Integer id = -1;
    
    /**
     * The JSON key "Status" maps to this field, while the status field is exchanged as "StatusID"
     * and userStatus as "State".
     */
    @JsonProperty("Status")
    public Integer state;
    
    @JsonProperty("ParentID")
    Integer parentId = 0;   
    
    @JsonProperty("Name")
    String name = "";
    
    @JsonProperty("Description")
    String description = "";    
    
    @JsonProperty("TypeID")
    Integer typeId = 1;
    
    @JsonProperty("CreatedUserID")    
    Integer createdUserId = -1;
    
    @JsonProperty("StatusGroupID")
    Integer statusGroupId = 0;  
    
    @JsonProperty("OrderIndex")    
    Integer orderIndex = -1;
    
   	/**
   	 * Stored as a primitive long, so writeValue boxes it to Long and the Parcel constructor must
   	 * cast it back to Long.
   	 */
   	@JsonProperty("WorkProcessingTime")
    long elapsedTime = 0L;
    
    @JsonProperty("SubTaskCount")
    Integer subTaskCount = 0;
    
    /**
     * Kept as one comma-joined string; getTargetId and setTargetId convert it to and from a list.
     */
    @JsonProperty("TargetID")
    String targetId = "";
    
    @JsonProperty("UnitsRequired")
    public Double unitsRequired = 0.00D;
    
    @JsonProperty("UnitsTransported")
    public Double unitsTransported = 0.00D;
    
    @JsonProperty("UnitOfMeasurementID")
    int measureUnit = 1;
       
    /**
     * Not sent as JSON, but it is parcelled via writeStringList and shared, not duplicated, by
     * copy.
     */
    @JsonIgnore
	AddRemoveListDecorator<String> m_bitmaps = new AddRemoveListDecorator<String>();
    
    @JsonIgnore
    int number = 0;
    
    /**
     * JSON key is spelled "AutoStatusChangeRadiuss" and must match the server exactly.
     */
    @JsonProperty("AutoStatusChangeRadiuss")
    Integer autoStatusChangeRadius = 0;
    
    @JsonProperty("AllowedStatusChangeRadius")
    int statusChangeRadius = 0;
    
    @JsonProperty("TrackRoute")
    String tracking = "0";
    
    /**
     * Identity of the task for equals and hashCode; -1 until a local id is assigned.
     */
    @JsonIgnore
    public long localId = -1;
       
    @JsonIgnore
    public long localParentId = 0;
    
    @JsonIgnore
    public long eventId = -1L;
      
    @JsonProperty("Priority")
    Integer priority;
    
    @JsonProperty("State")
    public Integer userStatus;
    
    /**
     * Excluded as a field, but getStatus and setStatus expose it under the JSON key "StatusID".
     */
    @JsonIgnore
    Integer status;
    
    @JsonProperty("PrognosedTimeSec")
    Integer prognosedTimeSec;
    
    @JsonProperty("UserID")
    Integer userId;
    
    @JsonProperty("FromDate")
    String fromDate;
    
    @JsonProperty("ToDate")
    String toDate;
    
    @JsonProperty("CreatedDate")
    String createdDate;
    
    @JsonProperty("UpdatedDate")
    String updatedDate;
    
    @JsonProperty("UpdatedUserID")
    Integer updatedUserId;
    
    @JsonProperty("Username")
    String username;    
    
    @JsonProperty("CompletedDate")
    String finishDate;
    
    @JsonProperty("Comment")
    String comment;
    
    @JsonProperty("UploadHash")
    String uploadHash;
    
    @JsonProperty("AutoStatusChange")
    String autoStatusChange;
    
    @JsonProperty(value = "AutoStartNextTask", required = false)
    public String autoStartNextTask;
    
    @JsonProperty("FirstWorkProcessingStart")
    public String startedDate;
    
    @JsonProperty("Waybill")
    String waybill;
    
    @JsonProperty("WaybillCodeScanned")  
    String waybillScanned;
	    
    @JsonIgnore
    String serial;
    
	/**
	 * The properties of Values are written inline at the task's top level rather than as a nested
	 * object.
	 */
	@JsonUnwrapped
	Values values;
    
	/**
	 * The three TaskObject lists are excluded as fields and are exchanged through the "Target",
	 * "Route" and "OtherObject" getters and setters.
	 */
	@JsonIgnore
	List<TaskObject> target;
	
	@JsonIgnore
	List<TaskObject> routes;
	
	/**
	 * Server id strings for the routes; may stay null until getRoutesId creates an empty list.
	 */
	@JsonProperty("RouteID")
	List<String> routesId;

	@JsonIgnore
	List<TaskObject> objects;
	
	@JsonProperty("OtherObjectID")
	List<String> objectsId;
	
    /**
     * Sets the defaults that have no field initializer: priority 0, userStatus STATE_ACTIVE (1),
     * status 0, prognosedTimeSec 900 seconds (15 minutes) and userId -1.
     */
    public Task() {
        priority = 0;
        userStatus = STATE_ACTIVE;
        status = 0; 
        prognosedTimeSec = 900;
        userId = -1;     
    }
    
    /**
     * Does not run the no-arg constructor body, so with a null argument copy does nothing and
     * priority, userStatus, status, prognosedTimeSec and userId stay null.
     */
    public Task(Task task) {
		copy(task);
	}

    /**
     * Reads the values in exactly the order writeToParcel wrote them; adding a field means adding
     * it at the same position in both methods, or every later read gets the wrong type.
     */
    private Task(Parcel in) {
    	final ClassLoader loader = Task.class.getClassLoader();
    	
    	id = (Integer) in.readValue(loader);
    	userStatus = (Integer) in.readValue(loader);
    	parentId = (Integer) in.readValue(loader);
    	userId = (Integer) in.readValue(loader);
    	name = (String) in.readValue(loader);
    	description = (String) in.readValue(loader);
    	typeId = (Integer) in.readValue(loader);
    	fromDate = (String) in.readValue(loader);
    	toDate = (String) in.readValue(loader);
    	createdDate = (String) in.readValue(loader);
    	createdUserId = (Integer) in.readValue(loader);
    	updatedDate = (String) in.readValue(loader);
    	updatedUserId = (Integer) in.readValue(loader);
    	statusGroupId = (Integer) in.readValue(loader);
    	priority = (Integer) in.readValue(loader);
    	prognosedTimeSec = (Integer) in.readValue(loader);
    	status = (Integer) in.readValue(loader);
    	orderIndex = (Integer) in.readValue(loader);
    	// writeValue boxed the long as Long, so the cast must be to Long; the long values read
    	// later (localId, localParentId, eventId) follow the same rule.
    	elapsedTime = (Long) in.readValue(loader);
    	username = (String) in.readValue(loader);
    	finishDate = (String) in.readValue(loader);
    	comment = (String) in.readValue(loader);
    	uploadHash = (String) in.readValue(loader);
    	tracking = (String) in.readValue(loader);
    	localId = (Long) in.readValue(loader);
    	localParentId = (Long) in.readValue(loader);
    	eventId = (Long) in.readValue(loader);
    	
    	unitsRequired = (Double) in.readValue(loader);
    	unitsTransported = (Double) in.readValue(loader);
    	// Primitive int fields come back as Integer and are unboxed on assignment.
    	measureUnit = (Integer) in.readValue(loader);
    	
    	statusChangeRadius = (Integer) in.readValue(loader);
    	autoStatusChange = (String) in.readValue(loader);
    	autoStatusChangeRadius = (Integer) in.readValue(loader);  
    	autoStartNextTask = (String) in.readValue(loader); 
    	startedDate = (String) in.readValue(loader); 
    	
    	subTaskCount = (Integer) in.readValue(loader);
    	
    	waybill = (String) in.readValue(loader);
    	waybillScanned = (String) in.readValue(loader);
    	
    	serial = (String) in.readValue(loader);
    	// Field initializers run before this body, so the list is filled into the
    	// AddRemoveListDecorator created at declaration.
    	in.readStringList(m_bitmaps);
    	
		values = in.readParcelable(loader);
		
		// writeToParcel always writes arrays from the lazy getters, so a parcel it produced holds
		// a possibly empty array here, never a missing one.
		Parcelable[] arr = in.readParcelableArray(loader);
		target = Lists.newArrayList();
		for (Parcelable parcelable : arr) {
			target.add((TaskObject) parcelable);
		}		
		
		targetId = (String) in.readValue(loader);
		
		arr = in.readParcelableArray(loader);
		routes = Lists.newArrayList();
		for (Parcelable parcelable : arr) {
			routes.add((TaskObject) parcelable);
		}
		
		// readStringList fills an existing list, so an empty list is created first.
		routesId = Lists.newArrayList();
		in.readStringList(routesId);
		
		arr = in.readParcelableArray(loader);
		objects = Lists.newArrayList();
		for (Parcelable parcelable : arr) {
			objects.add((TaskObject) parcelable);
		}
		
		objectsId = Lists.newArrayList();
		in.readStringList(objectsId);
	}
    
	/**
	 * Returns 0 because the parcel holds no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}
	
	@JsonIgnore
	public int getNumber(){
		return number;
	}
	
	@JsonIgnore
	public void setNumber(int number){
		this.number = number;
	}
    
    public String getUsername() {
		return username;
	}
    
    public void setUsername(String username) {
		this.username = username;
	}
    
    public Integer getId() {
		return id;
	}
    
    public void setId(Integer id) {
		this.id = id;
	}
    
    public Integer getParentId() {
		return parentId;
	}
    
    public void setParentId(Integer parentId) {
		this.parentId = parentId;
	}
    
    public Integer getUserId() {
		return userId;
	}
    
    public void setUserId(Integer userId) {
		this.userId = userId;
	}
    
    public String getName() {
		return name;
	}
    
    public void setName(String name) {
		this.name = name;
	}
    
    public String getDescription() {
		return description;
	}
    
    public void setDescription(String description) {
		this.description = description;
	}
    
    public Integer getTypeId() {
		return typeId;
	}
    
    public void setTypeId(Integer typeId) {
		this.typeId = typeId;
	}
    
    public String getFromDate() {
		return fromDate;
	}
	
    @JsonIgnore
    public String getFromDateLVFormat(){
    	// Formats the current moment in DEFAULT_TIME_ZONE with DATE_FORMAT_ZDZ; any formatting
    	// exception yields an empty string.
    	try {    		
    		return DateTime.now(DEFAULT_TIME_ZONE).format(DATE_FORMAT_ZDZ);
    	} catch (Exception e) {
			return "";
		}
    }
    
    @JsonIgnore
    public String getToDateLVFormat(){
    	// Same as getFromDateLVFormat, but one day later via plusDays(1); failures also yield an
    	// empty string.
    	try {    		
    		return DateTime.now(DEFAULT_TIME_ZONE).plusDays(1).format(DATE_FORMAT_ZDZ);
    	} catch (Exception e) {    		
    		return "";
    	}
    }
    
    public void setFromDate(String fromDate) {
		this.fromDate = fromDate;
	}
    
    public String getToDate() {
		return toDate;
	}
    
    public void setToDate(String toDate) {
		this.toDate = toDate;
	}
    
    public String getCreatedDate() {
		return createdDate;
	}
    
    public void setCreatedDate(String createdDate) {
		this.createdDate = createdDate;
	}
    
    public Integer getCreatedUserId() {
		return createdUserId;
	}
    
    public void setCreatedUserId(Integer createdUserId) {
		this.createdUserId = createdUserId;
	}
    
    public String getUpdatedDate() {
		return updatedDate;
	}
    
    public void setUpdatedDate(String updatedDate) {
		this.updatedDate = updatedDate;
	}
    
    public Integer getUpdatedUserId() {
		return updatedUserId;
	}
    
    public void setUpdatedUserId(Integer updatedUserId) {
		this.updatedUserId = updatedUserId;
	}
    
    public  int getMeasureUnit() {
		return measureUnit;
	}
    
    public  void setMeasureUnit(int measureUnit) {
		this.measureUnit = measureUnit;
	}
    
    public Integer getPriority() {
		return priority;
	}
    
    public void setPriority(Integer priority) {
		this.priority = priority;
	}
    
    /**
     * Stores 0 in place of null before returning, so later calls and the getPrognosed* helpers
     * also see 0.
     */
    public Integer getPrognosedTimeSec() {
    	if (prognosedTimeSec == null) {
    		prognosedTimeSec = 0;
    	}
		return prognosedTimeSec;
	}
    
    public String getAutoStatusChange() {
		return autoStatusChange;
	}
    
    public void setAutoStatusChange(String autoStatusChange) {
		this.autoStatusChange = autoStatusChange;
	}
    
    public Integer getAutoStatusChangeRadius() {
		return autoStatusChangeRadius;
	}
    
    public void setAutoStatusChangeRadius(Integer autoStatusChangeRadius) {
		this.autoStatusChangeRadius = autoStatusChangeRadius;
	}   
            
    /**
     * Whole hours of prognosedTimeSec; for 3725 seconds this gives 1.
     */
    @JsonIgnore
    public Integer getPrognosedHours() {
        return prognosedTimeSec == null ? 0 : (prognosedTimeSec / 3600);
    }

    /**
     * Minutes left after whole hours: 3725 % 3600 = 125, 125 / 60 = 2.
     */
    @JsonIgnore
    public Integer getPrognosedMinutes() {
        return prognosedTimeSec == null ? 0 : (prognosedTimeSec % 3600 / 60);
    }

    /**
     * Seconds left after whole minutes: 3725 % 60 = 5, so 3725 reads as 1 h 2 min 5 s; the default
     * 900 reads as 0 h 15 min 0 s.
     */
    @JsonIgnore
    public Integer getPrognosedSeconds() {
        return prognosedTimeSec == null ? 0 : (prognosedTimeSec % 60);
    }

	public void setPrognosedTimeSec(Integer prognosedTimeSec) {
		this.prognosedTimeSec = prognosedTimeSec;
	}
		
	@JsonGetter("StatusID")
    public Integer getStatus() {
        return status;
    }

    /**
     * A null from JSON or a caller is stored as 0, so status read through getStatus is never null
     * after this setter runs.
     */
    @JsonSetter("StatusID")
    public void setStatus(Integer status) {
    	if (status == null) {
    		this.status = 0;
    	} else {
    		this.status = status;
    	}        
    }  
    
    public Integer getOrderIndex() {
		return orderIndex;
	}
    
    public void setOrderIndex(Integer orderIndex) {
		this.orderIndex = orderIndex;
	}
    
    /**
     * Returns the live list; callers change the task's bitmaps by changing this list.
     */
    @JsonIgnore
	public AddRemoveListDecorator<String> getBitmaps(){
	    	return m_bitmaps;
	}
    
    public String getUploadHash() {
		return uploadHash;
	}
    
    public void setUploadHash(String uploadHash) {
		this.uploadHash = uploadHash;
	}
    
    public Integer getSubTaskCount() {
		return subTaskCount;
	}
	
    /**
     * Null becomes 0, the same default as the field initializer.
     */
    public void setSubTaskCount(Integer subTaskCount) {
    	if (subTaskCount == null) {
    		this.subTaskCount = 0;
    	} else {
    		this.subTaskCount = subTaskCount;
    	}
	}
	
	/**
	 * Creates and keeps an empty list on first call, so callers can add to the returned list
	 * directly.
	 */
	@JsonGetter("OtherObject")
	public List<TaskObject> getObjects() {
		if (objects == null) {
			objects = new ArrayList<TaskObject>();
		}
		return objects;
	}
	
	@JsonManagedReference
	@JsonSetter("OtherObject")
	public void setObjects(List<TaskObject> objects) {
		if (objects != null) {
			this.objects = objects;
		} else {
			if (this.objects != null) {
				this.objects.clear();
			}			
		}		
	}	
	
	public Integer getUserStatus() {
		return userStatus;
	}
	
	public void setUserStatus(Integer userStatus) {
		this.userStatus = userStatus;
	}
	
	public String getComment() {
		return comment;
	}
	
	public void setComment(String comment) {
		this.comment = comment;
	}
	
	public Integer getStatusGroupId() {
		return statusGroupId;
	}
	
	public void setStatusGroupId(Integer statusGroupId) {
		this.statusGroupId = statusGroupId;
	}
	
	public String getTracking() {
		return tracking;
	}
	
	public void setTracking(String tracking) {
		this.tracking = tracking;
	}

	/**
	 * Splits the stored string on commas, trims each piece and drops empty ones, so "a, b,,c"
	 * becomes [a, b, c]; a null string gives an empty immutable list.
	 */
	@JsonIgnore
	public List<String> getTargetId() {
		if (targetId == null) {
			return ImmutableList.of();
		}
		return Splitter.on(",").omitEmptyStrings().trimResults().splitToList(targetId);
	}

	/**
	 * Joins with "," and no spaces, so [a, b] is stored as "a,b"; null stores an empty string,
	 * which reads back as an empty list.
	 */
	@JsonIgnore
	public void setTargetId(List<String> targetId) {
		if (targetId == null) {
			this.targetId = "";
		} else {
			this.targetId = Joiner.on(",").join(targetId);
		}
	}

	/**
	 * Creates and keeps an empty Values on first call, unlike setLocationPrecised and
	 * writeToParcel, which read the field directly.
	 */
	public Values getValues() {
		if (values == null) {
			values = new Values();
		}
		return values;
	}
	
	public void setValues(Values values) {
		this.values = values;
	}
	
	
	/**
	 * Output-only JSON key with a fixed value of 1; there is no setter, and ignoreUnknown lets the
	 * key pass on read.
	 */
	@JsonGetter("skip_gcmid_notify")
	public int skipGcm(){
		return 1;
	}
	
	/**
	 * Output-only JSON key with the fixed string "1".
	 */
	@JsonGetter("TagSaving")
	public String tagSaving(){
		return "1";
	}
	
	public List<String> getRoutesId() {
		if (routesId == null) {
			routesId = new ArrayList<String>();
		}
		return routesId;
	}

	public void setRoutesId(List<String> routesId) {
		this.routesId = routesId;
	}

	public List<String> getObjectsId() {
		if (objectsId == null) {
			objectsId = new ArrayList<String>();
		}
		return objectsId;
	}

	public void setObjectsId(List<String> objectsId) {
		this.objectsId = objectsId;
	}

	/**
	 * Lazy like getObjects; writeToParcel and copy rely on this, or on explicit null checks, to
	 * avoid null lists.
	 */
	@JsonGetter("Target")
	public List<TaskObject> getTarget() {
		if (target == null) {
			target = Lists.newArrayList();
		}
		return target;
	}
	
	/**
	 * Same null handling as setObjects: null clears the current list and keeps the instance.
	 */
	@JsonManagedReference
	@JsonSetter("Target")
	public void setTarget(List<TaskObject> target) {
		if (target != null) {
			this.target = target;
		} else {
			if (this.target != null) {
				this.target.clear();
			}			
		}		
	}

	@JsonGetter("Route")
	public List<TaskObject> getRoutes() {
		if (routes == null) {
			routes = Lists.newArrayList();
		}
		return routes;
	}

	/**
	 * Same null handling as setObjects: null clears the current list and keeps the instance.
	 */
	@JsonManagedReference
	@JsonSetter("Route")
	public void setRoutes(List<TaskObject> routes) {
		if (routes != null) {
			this.routes = routes;
		} else {
			if (this.routes != null) {
				this.routes.clear();
			}			
		}
		
	}

	public long getElapsedTime() {
		return elapsedTime;
	}

	public void setElapsedTime(long elapsedTime) {
		this.elapsedTime = elapsedTime;
	}	
	
	public String getFinishDate() {
		return finishDate;
	}
	
	public void setFinishDate(String finishDate) {
		this.finishDate = finishDate;
	}
	
	public String getStartedDate() {
		return startedDate;
	}
	
	public void setStartedDate(String startedDate) {
		this.startedDate = startedDate;
	}
	
	public String getWaybill() {
		return waybill;
	}
	
	public void setWaybill(String waybill) {
		this.waybill = waybill;
	}
	
	public String getWaybillScanned() {
		return waybillScanned;
	}
	
	public void setWaybillScanned(String waybillScanned) {
		this.waybillScanned = waybillScanned;
	}
	
	/**
	 * Sets created, updated and from dates to now in DEFAULT_TIME_ZONE, and the to-date to exactly
	 * one day later, all with DATE_FORMAT.
	 */
	@JsonIgnore
	public void setDefaultDates(){
		DateTime nowDate = DateTime.now(DEFAULT_TIME_ZONE);
		String now = nowDate.format(DATE_FORMAT);
		createdDate = now;
		updatedDate = now;
		fromDate = now;
		toDate = nowDate.plusDays(1).format(DATE_FORMAT);
	}
	
	/**
	 * Same as setDefaultDates but in the given user's zone; userTimeZone must not be null.
	 */
	@JsonIgnore
	public void setDefaultDatesCustomTimeZone(UserTimeZone userTimeZone){
		DateTime nowDate = DateTime.now(userTimeZone.getTimeZoneObject());
		String now = nowDate.format(DATE_FORMAT);
		createdDate = now;
		updatedDate = now;
		fromDate = now;
		toDate = nowDate.plusDays(1).format(DATE_FORMAT);
	}

	public int getStatusChangeRadius() {
		return statusChangeRadius;
	}

	public void setStatusChangeRadius(int statusChangeRadius) {
		this.statusChangeRadius = statusChangeRadius;
	}

	/**
	 * Checks the field directly, so unlike getObjects it never creates the list.
	 */
	public boolean hasObjects() {
		return (objects != null) && (objects.size() > 0);
	}
	
	// Marks the first found location-precision attribute as precised.
	@JsonIgnore
	public void setLocationPrecised() {
		// A null values leaves the task untouched rather than creating a Values. The loops walk
		// tables, then rows, then column groups, and the return stops after the first match, so
		// later matches keep their old value.
		if (values != null) {
			for (String table : values.getTables()) {
				for (String rowId : values.getRows(table)) {
					Values.ColumnGroupValueMap columnGroupValueMap = values.getColumnGroupValueMap(table, rowId);
					for (String columnId : columnGroupValueMap.keySet()) {
						Values.ColumnValueMap columnValueMap = columnGroupValueMap.get(columnId);
						if (columnValueMap.containsKey(LOCATION_PRECISED_KEY)) {							
							// Arrays.asList gives a fixed-size list, so code that later tries to
							// add to this entry's values would get an
							// UnsupportedOperationException.
							columnValueMap.put(LOCATION_PRECISED_KEY, Arrays.asList(LOCATION_PRECISED));
							return;
						}
					}
				}
			}
		}
	}

	public String getSerial() {
		return serial;
	}
	
	/**
	 * Only the setter is bound to "SerialNumber"; the getter carries no annotation.
	 */
	@JsonSetter("SerialNumber")
	public void setSerial(String serial) {
		this.serial = serial;
	}

	/**
	 * Uses only localId, to stay consistent with equals: for localId 5, (int)(5 ^ (5 >>> 32)) = 5,
	 * so the result is 31 * 1 + 5 = 36.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (localId ^ (localId >>> 32));
		return result;
	}

	/**
	 * Two tasks are equal when their class and localId match, whatever their other fields; two
	 * tasks that both still have localId -1 are therefore equal. Use equalsProperties to compare
	 * content.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Task other = (Task) obj;
		if (localId != other.localId)
			return false;
		return true;
	}

	/**
	 * userStatus is printed under the label "active" and tracking under "track".
	 */
	@Override
	public String toString() {
		return "Task [localId=" + localId + ", localParentId=" + localParentId
				+ ", eventId=" + eventId + ", id=" + id + ", parentId="
				+ parentId + ", userId=" + userId + ", name=" + name
				+ ", description=" + description + ", typeId=" + typeId
				+ ", fromDate=" + fromDate + ", toDate=" + toDate
				+ ", createdDate=" + createdDate + ", createdUserId="
				+ createdUserId + ", updatedDate=" + updatedDate
				+ ", updatedUserId=" + updatedUserId + ", statusGroupId="
				+ statusGroupId + ", priority=" + priority
				+ ", prognosedTimeSec=" + prognosedTimeSec + ", status="
				+ status + ", orderIndex=" + orderIndex + ", uploadHash="
				+ uploadHash + ", comment=" + comment + ", finishDate="
				+ finishDate + ", elapsedTime=" + elapsedTime + ", active="
				+ ((userStatus)) + ", subTaskCount="
				+ subTaskCount + ", targetId=" + targetId
				+ ", unitsTransported=" + unitsTransported + ", measureUnit="
				+ measureUnit + ", username=" + username + ", routesId="
				+ routesId + ", objectsId=" + objectsId + ", target=" + target
				+ ", routes=" + routes + ", objects=" + objects
				+ ", m_bitmaps=" + m_bitmaps + ", number=" + number
				+ ", autoStatusChange=" + autoStatusChange
				+ ", autoStatusChangeRadius=" + autoStatusChangeRadius
				+ ", values=" + values + ", track=" + tracking + "]";
	}

	/**
	 * Order here must mirror the Parcel constructor read for read. The TaskObject lists go through
	 * the lazy getters, so they are written as arrays even when empty.
	 */
	@Override
	public void writeToParcel(Parcel out, int flag) {
		out.writeValue(id);
		out.writeValue(userStatus);
		out.writeValue(parentId);
		out.writeValue(userId);
		out.writeValue(name);
		out.writeValue(description);
		out.writeValue(typeId);
		out.writeValue(fromDate);
		out.writeValue(toDate);
		out.writeValue(createdDate);
		out.writeValue(createdUserId);
		out.writeValue(updatedDate);
		out.writeValue(updatedUserId);
		out.writeValue(statusGroupId);
		out.writeValue(priority);
		out.writeValue(prognosedTimeSec);
		out.writeValue(status);
		out.writeValue(orderIndex);
		out.writeValue(elapsedTime);
		out.writeValue(username);
		out.writeValue(finishDate);
		out.writeValue(comment);
		out.writeValue(uploadHash);
		out.writeValue(tracking);
		out.writeValue(localId);
		out.writeValue(localParentId);
		out.writeValue(eventId);
		out.writeValue(unitsRequired);
		out.writeValue(unitsTransported);
		out.writeValue(measureUnit);
		
		out.writeValue(statusChangeRadius);
		out.writeValue(autoStatusChange);
		out.writeValue(autoStatusChangeRadius);
		out.writeValue(autoStartNextTask);
		out.writeValue(startedDate);
		
		out.writeValue(subTaskCount);
		
		out.writeValue(waybill);
		out.writeValue(waybillScanned);
		
		out.writeValue(serial);
		out.writeStringList(m_bitmaps);
		
		out.writeParcelable(values, flag);		
		
		out.writeParcelableArray(getTarget().toArray(new TaskObject[0]), flag);
		out.writeValue(targetId);
		
		out.writeParcelableArray(getRoutes().toArray(new TaskObject[0]), flag);
		out.writeStringList(routesId);
		
		out.writeParcelableArray(getObjects().toArray(new TaskObject[0]), flag);
		out.writeStringList(objectsId);
	}

	/**
	 * Overwrites this task with the source's fields and does nothing when the source is null. The
	 * TaskObject lists and values are deep copies, the id lists are shallow copies, and m_bitmaps
	 * is shared by reference, so changing one task's bitmaps also changes the other's; number is
	 * not copied.
	 */
	public void copy(Task task){
		if (task != null) {			
			this.id = task.id;
			this.userStatus = task.userStatus;
			this.parentId = task.parentId;
			this.userId = task.userId;
			this.name = task.name;
			this.description = task.description;
			this.typeId = task.typeId;
			this.fromDate = task.fromDate;
			this.toDate = task.toDate;
			this.createdDate = task.createdDate;
			this.createdUserId = task.createdUserId;
			this.updatedDate = task.updatedDate;
			this.updatedUserId = task.updatedUserId;		
			this.statusGroupId = task.statusGroupId;
			this.priority = task.priority;
			this.prognosedTimeSec = task.prognosedTimeSec;
			this.status = task.status;			
			this.orderIndex = task.orderIndex;
			this.elapsedTime = task.elapsedTime;
			this.username = task.username;			
			// Each element of the source lists is cloned with TaskObject.CLONER into a new list.
			this.target = task.target == null ? null : Lists.newArrayList(Lists.transform(task.target, TaskObject.CLONER));
			this.targetId = task.targetId;
			this.routes = task.routes == null ? null : Lists.newArrayList(Lists.transform(task.routes, TaskObject.CLONER));
			this.routesId = task.routesId == null ? null : Lists.newArrayList(task.routesId);
			this.objects = task.objects == null ? null : Lists.newArrayList(Lists.transform(task.objects, TaskObject.CLONER));
			this.objectsId = task.objectsId == null ? null :Lists.newArrayList(task.objectsId);
			this.m_bitmaps = task.m_bitmaps;
			this.comment = task.comment;
			this.finishDate = task.finishDate;
			this.uploadHash = task.uploadHash;
			this.tracking = task.tracking;
			this.autoStatusChange = task.autoStatusChange;
			this.autoStatusChangeRadius = task.autoStatusChangeRadius;
			this.autoStartNextTask = task.autoStartNextTask;
			
			this.localId = task.localId;
			this.localParentId = task.localParentId;
			this.eventId = task.eventId;
			
			this.unitsTransported = task.unitsTransported;
			this.unitsRequired = task.unitsRequired;
			this.measureUnit = task.measureUnit;
			this.statusChangeRadius = task.statusChangeRadius;	
			
			this.startedDate = task.startedDate;
			
			this.waybill = task.waybill;
			this.waybillScanned = task.waybillScanned;
			
			this.serial = task.serial;
			
			this.subTaskCount = task.subTaskCount;
			
			if (task.values != null) {
				// Values.clone returns Object, hence the cast; a null source value stays null.
				this.values = (Values) task.values.clone();
			} else {
				this.values = null;
			}
			
			// Points every cloned TaskObject back at this task as its owner. The null checks cover
			// lists the source had as null, which copy leaves null.
			for (TaskObject taskObject : Iterables.concat(target == null ? Collections.<TaskObject>emptyList() : this.target, 
					routes == null ? Collections.<TaskObject>emptyList() : this.routes,
					objects == null ? Collections.<TaskObject>emptyList() : this.objects)) {
				taskObject.task = this;
			}
		}
	}
	
	/**
	 * Compares content fields only; localId, id, eventId, number and the TaskObject and id lists
	 * are left out. Every comparison runs because &= does not short-circuit, and the argument must
	 * not be null. A null field on this side counts as 0 or "", so a null name here matches ""
	 * there.
	 */
	public boolean equalsProperties(Task task) {
		boolean ret = true;
		ret &= (parentId == null ? Integer.valueOf(0) : parentId).equals(task.parentId);		
		ret &= (userId == null ? Integer.valueOf(0) : userId).equals(task.userId);		
		ret &= Strings.nullToEmpty(name).equals(Strings.nullToEmpty(task.name));		
		ret &= Strings.nullToEmpty(description).equals(Strings.nullToEmpty(task.description));
		ret &= (typeId == null ? Integer.valueOf(0) : typeId).equals(task.typeId);
		ret &= Strings.nullToEmpty(fromDate).equals(task.fromDate);
		ret &= Strings.nullToEmpty(toDate).equals(task.toDate);
		ret &= Strings.nullToEmpty(createdDate).equals(task.createdDate);
		ret &= (createdUserId == null ? Integer.valueOf(0) : createdUserId).equals(task.createdUserId);
		ret &= Strings.nullToEmpty(updatedDate).equals(task.updatedDate);
		ret &= (updatedUserId == null ? Integer.valueOf(0) : updatedUserId).equals(task.updatedUserId);		
		ret &= (statusGroupId == null ? Integer.valueOf(0) : statusGroupId).equals(task.statusGroupId);
		ret &= (priority == null ? Integer.valueOf(0) : priority).equals(task.priority);
		ret &= (prognosedTimeSec == null ? Integer.valueOf(0) : prognosedTimeSec).equals(task.prognosedTimeSec);
		ret &= (status == null ? Integer.valueOf(0) : status).equals(task.status);
		ret &= (orderIndex == null ? Integer.valueOf(0) : orderIndex).equals(task.orderIndex);
		ret &= elapsedTime == task.elapsedTime;
		ret &= (subTaskCount == null ? Integer.valueOf(0) : subTaskCount).equals(task.subTaskCount);
		ret &= Strings.nullToEmpty(username).equals(Strings.nullToEmpty(task.username));		
		ret &= Strings.nullToEmpty(comment).equals(Strings.nullToEmpty(task.comment));
		ret &= (tracking == null ? 0 : tracking).equals(task.tracking);
		ret &= (unitsTransported == null ? Double.valueOf(0.0) : unitsTransported).equals(task.unitsTransported);
		ret &= (unitsRequired == null ? Double.valueOf(0.0) : unitsRequired).equals(task.unitsRequired);
		ret &= measureUnit == task.measureUnit;
		ret &= (userStatus == null ? Integer.valueOf(0) : userStatus).equals(task.userStatus);
		// A null values here is compared as a fresh empty Values.
		ret &= (values == null ? new Values() : values).equals(task.values);
		ret &= Strings.nullToEmpty(waybill).equals(Strings.nullToEmpty(task.waybill));
		ret &= Strings.nullToEmpty(waybillScanned).equals(Strings.nullToEmpty(task.waybillScanned));
		ret &= Strings.nullToEmpty(serial).equals(Strings.nullToEmpty(task.serial));
		return ret;
	}

	/**
	 * Double dispatch: the visitor's Task overload of visit is chosen by the static type of this.
	 */
	@Override
	public void accept(FileManagerVisitor visitor) {
		visitor.visit(this);
	}
	
	/**
	 * Returns the default string when toDate is empty or unparseable, the first alternative when
	 * toDate has already passed, and the second when fewer than 86400 seconds (one day) remain.
	 * Both instants are measured in the user's zone; for a due time two hours ahead, time is 7200,
	 * which selects the second alternative.
	 */
	@JsonIgnore
	public String getTimeColor(UserTimeZone userTimeZone) {
        String timeColor = "808080";
        // isParseable is checked first so that new DateTime and getMilliseconds never see a
        // malformed string.
        if (!Strings.isNullOrEmpty(toDate) && DateTime.isParseable(toDate)) {
            DateTime toDate = new DateTime(this.toDate);
            DateTime dateTimeNow = DateTime.now(userTimeZone.getTimeZoneObject());
            long time = (toDate.getMilliseconds(userTimeZone.getTimeZoneObject()) - dateTimeNow.getMilliseconds(userTimeZone.getTimeZoneObject())) / 1000L;
            if (time < 0L)
                timeColor = "FF0000";
            else if (time < 86400L)
                timeColor = "C47027";
        }
        return timeColor;
    }
}

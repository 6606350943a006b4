/*
 * Holds a user's type, function key, access rights and nested user settings as a Jackson-mapped
 * object. The constructor creates every nested settings group, so callers can set fields without
 * null checks. _default returns that freshly constructed state. disabled starts from the same
 * state, sets most button, menu, tab and UI flags to 0, and fills the program, map and task groups
 * with fixed values.
 */
package eu.rallanor.data;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableSet;

import eu.rallanor.json.deserializers.MapKeysToSetDeserializer;
import eu.rallanor.json.serializers.SetToMapSerializer;
import eu.rallanor.utils.CoverageIgnore;

import java.io.Serializable;
import java.util.ArrayList;

public class Settings {

	@JsonProperty("user_type")
	public int user_type = 0;

	@JsonProperty("user_functionality_key")
	public String function_key = "";

	/**
	 * Unwrapped, so the access_rights key sits at the top level of the JSON next to user_type, not
	 * inside its own object.
	 */
	@JsonUnwrapped
	public AccessSettings accessSettings;

	@JsonProperty("user_settings")
	public UserSettings userSettings;

	public static class AccessSettings implements Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * Conversion between JSON and the set is handled by the named custom deserializer and
		 * serializer, not by Jackson's default collection handling.
		 */
		@JsonProperty("access_rights")
		@JsonDeserialize(using = MapKeysToSetDeserializer.class)
		@JsonSerialize(using = SetToMapSerializer.class)
		public ImmutableSet<String> access = ImmutableSet.of();
	}

	/**
	 * Equal to calling the constructor: all nested groups exist, but their fields keep their own
	 * defaults.
	 */
	public static Settings _default() {
		return new Settings();
	}

	/**
	 * Settings with the buttons, menus and tabs turned off
	 */
	@CoverageIgnore
	public static Settings disabled() {
		// Depends on the constructor having created each nested group, since the assignments below
		// reach straight into them.
		final Settings s = new Settings();
		s.userSettings.buttonSettings.showOthersBtn = 0;
		s.userSettings.buttonSettings.showOthersRefreshBtn=0;
		s.userSettings.buttonSettings.upperGpsInfoBtn=0;
		s.userSettings.buttonSettings.upperMenuBtn=0;
		s.userSettings.buttonSettings.mapMapBtn=0;
		s.userSettings.buttonSettings.mapSatteliteBtn=0;
		s.userSettings.buttonSettings.mapTopoBtn=0;
		s.userSettings.buttonSettings.mapTrafficBtn=0;
		s.userSettings.buttonSettings.dataGetRoutesBtn=0;
		s.userSettings.buttonSettings.dataInvitesBtn=0;
		s.userSettings.buttonSettings.dataGetObjGroupsBtn=0;
		s.userSettings.buttonSettings.dataUserLocBtn=0;
		s.userSettings.buttonSettings.dataUserTrackingBtn=0;
		s.userSettings.buttonSettings.dataGlobalGeoSearchBtn=0;
		s.userSettings.buttonSettings.mapZoomInBtn=0;
		s.userSettings.buttonSettings.mapZoomOutBtn=0;
		s.userSettings.buttonSettings.replanRouteBtn=0;
		s.userSettings.buttonSettings.attributeViewPhotoButton=0;
		// Menus and tabs follow the same pattern as the buttons, with 0 meaning the item is off.
		s.userSettings.menuSettings.settingsMenu = 0;
		s.userSettings.menuSettings.objectLogMenu = 0;
		s.userSettings.menuSettings.logOutMenu = 0;
		s.userSettings.menuSettings.updateMenu = 0;
		s.userSettings.menuSettings.downloadMapMenu = 0;
		s.userSettings.menuSettings.updateDevMenu = 0;
		s.userSettings.menuSettings.userProfileMenu = 0;
		s.userSettings.menuSettings.logOutWithPasswordMenu = 0;
		s.userSettings.tabSettings.mapTab = 0;
		s.userSettings.tabSettings.mapTabAllowJS = 0;
		s.userSettings.tabSettings.mapTabAllowGoogle = 0;
		s.userSettings.tabSettings.mapTabAllowOSM = 0;
		s.userSettings.tabSettings.messagingTab = 0;
		s.userSettings.tabSettings.userGroupsTab = 0;
		s.userSettings.tabSettings.settingsTab = 0;
		s.userSettings.tabSettings.taskTab = 0;
		s.userSettings.tabSettings.postServiceTab = 0;
		s.userSettings.uiSettings.upperMenuLine = 0;
		// The Joiner produces "create,show,sort,filter,delete,search" as a single comma-separated
		// string.
		s.userSettings.uiSettings.taskButtons = Joiner.on(",").join("create", "show", "sort", "filter", "delete", "search");
		s.userSettings.uiSettings.taskSort = Joiner.on(",").join("create_date", "name", "date_to", "priority", "order_index", "status", "target", "complete_date");
		// Not every program value is off here: offline task creation, object sync and next-target
		// display are set to 1, and task history is kept for 30 days.
		s.userSettings.programSettings.allowOfflineTaskCreate = 1;
		s.userSettings.programSettings.defaultObjectType = 1;
		s.userSettings.programSettings.defaultTaskType = 1;
		s.userSettings.programSettings.taskHistoryDays = 30;
		s.userSettings.programSettings.allowGenerateInvoice = 0;
		s.userSettings.programSettings.syncObjects = 1;
		s.userSettings.programSettings.allowMoveObjects = 0;
		s.userSettings.programSettings.followUserTimeout = 0;
		// Fresh rfid and organization-preference objects replace whatever the ProgramSettings
		// constructor left in those fields.
		s.userSettings.programSettings.rfid = new UserSettings.RfidSettings();
		s.userSettings.programSettings.orgPref = new UserSettings.OrganizationDefaultPreferences();
		s.userSettings.programSettings.showNextTargets = 1;
		s.userSettings.programSettings.nearTaskRadius = 0;
		s.userSettings.programSettings.nearTaskTemplate = "";
		s.userSettings.mapSettings.wmsLayers = new ArrayList<>();
		// Task flags are strings here, so "0" is used as the off value, not the int 0.
		s.userSettings.taskSettings.enableTaskMove = "0";
		s.userSettings.taskSettings.groupingAttributes = "";
		s.userSettings.taskSettings.listItemTemplate = "default";
		s.userSettings.taskSettings.commentButtonAttributes = "";
		s.userSettings.taskSettings.forcePhotoOnComplete = "0";

		return s;
	}

	/**
	 * Creates each nested group up front, so none of the userSettings sub-objects is null after
	 * construction.
	 */
	public Settings() {
		accessSettings = new AccessSettings();
		userSettings = new UserSettings();
		userSettings.tabSettings = new UserSettings.TabSettings();
		userSettings.menuSettings = new UserSettings.MenuSettings();
		userSettings.buttonSettings = new UserSettings.ButtonSettings();
		userSettings.programSettings = new UserSettings.ProgramSettings();
		userSettings.uiSettings = new UserSettings.UISettings();
		userSettings.taskSettings = new UserSettings.TaskSettings();
		userSettings.mapSettings = new UserSettings.MapSettings();
	}
}

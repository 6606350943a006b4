package eu.rallanor.user;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.common.collect.ImmutableList;

import eu.rallanor.json.response.UserRole;

/**
 * A user of the organization as the server lists it; unknown fields are ignored.
 * The whole object is stored as JSON in the task user table.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class User {

    public Integer id;

    public String username;

    public String name;

    public String surname;

    public String email;

    /**
     * 0 for ordinary users; developer users are hidden from the others.
     */
    public int isDevUser = 0;

    public ImmutableList<UserRole> roles = ImmutableList.of();

    /**
     * Holds the iBeacon UUID of the user.
     */
    public String FacebookID;

}

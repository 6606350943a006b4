/*
 * Holds one task status as read from JSON: its translated names, colours, the IDs of statuses it
 * may move to, and whether work counts as running in it. Identity rests on the ID alone. Two
 * instances with the same ID are equal and share a hash code whatever their names or colours, so
 * they behave consistently as set members or map keys.
 */
package eu.rallanor.task.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;

import eu.rallanor.utils.CoverageIgnore;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Status {

    public static final int WORK_NOT_PROCESSING = 0;
    public static final int WORK_PROCESSING = 1;

    public static final int DEFAULT_STATUS_STOPPED = 2;
    public static final int DEFAULT_RESTARTED = 3;
    public static final int DEFAULT_STATUS_COMPLETED = 4;
    public static final int DEFAULT_STATUS_PROBLEM = 5;

    @JsonProperty("StatusID")
    public Integer id;

    @JsonProperty("Name_EN")
    public String nameEn = "";

    @JsonProperty("Name_LV")
    public String nameLv = "";

    @JsonProperty("Name_RU")
    public String nameRu = "";

    @JsonProperty("Description")
    public String description;

    @JsonProperty("BackgroundColorMobileHex")
    public String background;

    @JsonProperty("TextColorHex")
    public String foreground;

    @JsonProperty("AllowedStatus")
    public ImmutableList<Integer> allowed = ImmutableList.of();

    @JsonProperty("OrderIndex")
    public int orderIndex;

    @JsonProperty("Attributes")
    public ImmutableList<String> attributes;

    @JsonProperty("IsWorkProcessing")
    public int workIsProcessing = WORK_NOT_PROCESSING;

    /**
     * Matches the code exactly and case-sensitively. "ru" and "lv" pick their names, and anything
     * else, including null or "RU", falls back to English. The name fields start as empty strings,
     * so an absent translation gives "" unless the JSON supplied null.
     */
    public String getName(String language) {
        if ("ru".equals(language)) {
            return nameRu;
        } else if ("lv".equals(language)) {
            return nameLv;
        } else {
            return nameEn;
        }
    }

    @Override
    @CoverageIgnore
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // With prime 31 and start 1, ID 4 hashes to 31 + 4 = 35, and a null ID hashes to 31.
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override
    @CoverageIgnore
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // The classes must match exactly, so a subclass instance never equals a plain Status with
        // the same ID.
        if (getClass() != obj.getClass()) {
            return false;
        }
        Status other = (Status) obj;
        // Two statuses whose IDs are both null count as equal.
        if (id == null) {
            if (other.id != null) {
                return false;
            }
        } else if (!id.equals(other.id)) {
            return false;
        }
        return true;
    }

}

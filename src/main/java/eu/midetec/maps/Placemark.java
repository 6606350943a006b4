package eu.midetec.maps;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Joiner;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;

import eu.rallanor.utils.CoverageIgnore;

import java.io.Serializable;
import java.util.Arrays;

/**
 * An address result. The JSON keys are the service's own field names, and the coordinate is
 * supplied through Jackson injection, not parsed.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Placemark implements Serializable {

	/**
	 * 
	 */
	private static final long	serialVersionUID	= 1986591436130063713L;

	@JacksonInject
	public Coordinate coordinate;

	@JsonProperty("name")
	public String				name;
	@JsonProperty("maja")
	public String				house;
	@JsonProperty("iela")
	public String				thoroughfare;
	@JsonProperty("apdz_vieta")
	public String				locality;

	@JsonProperty("indekss")
	public String				postalCode;
	@JsonProperty("terit_vien")
	public String				subAdministrativeArea;
	@JsonProperty("admin_vien")
	public String				administrativeArea;

	@CoverageIgnore
	@Override
	public String toString() {
		return "Placemark [coordinate=" + coordinate + ", name=" + name + ", house=" + house + ", thoroughfare=" + thoroughfare
				+ ", locality=" + locality + ", postalCode=" + postalCode + ", subAdministrativeArea=" + subAdministrativeArea
				+ ", administrativeArea=" + administrativeArea + "]";
	}

	public String getShortAddress() {

		// Gives "street house" with null parts skipped; for example, a null house yields just the
		// street.
		return Joiner.on(" ").join(Iterables.filter(Arrays.asList(thoroughfare, house), Predicates.notNull()));
	}

}

/*
 * Holds a colour and a text bound to the JSON keys Color and Text. Two instances are equal when
 * both fields match, with nulls matching nulls.
 */
package eu.rallanor.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import eu.rallanor.utils.CoverageIgnore;

import java.io.Serializable;

public class ValueSettings implements Serializable {

  @CoverageIgnore
  @Override
  public String toString() {
    return "ValueSettings [color=" + color + ", text=" + text + "]";
  }

  private static final long serialVersionUID = 8713747587849290107L;

  @JsonProperty("Color")
  public String color;

  @JsonProperty("Text")
  public String text;

  @CoverageIgnore
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Uses a 31-multiplier scheme with 0 for null, consistent with equals. For color null and text
    // "a": 31*(31*1+0)+97 = 1058.
    result = prime * result + ((color == null) ? 0 : color.hashCode());
    result = prime * result + ((text == null) ? 0 : text.hashCode());
    return result;
  }

  @CoverageIgnore
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // Comparing classes exactly means an instance of a subclass is never equal to a plain
    // ValueSettings.
    if (getClass() != obj.getClass()) {
      return false;
    }
    ValueSettings other = (ValueSettings) obj;
    if (color == null) {
      if (other.color != null) {
        return false;
      }
    } else if (!color.equals(other.color)) {
      return false;
    }
    if (text == null) {
      if (other.text != null) {
        return false;
      }
    } else if (!text.equals(other.text)) {
      return false;
    }
    return true;
  }

}

/*
 * Plain holder of name-related strings, each starting out empty rather than null.
 */
package eu.rallanor.task;

public class LatrapsTaskNameProperties {

    public String fromName = "";
    public String toName = "";
    public String day = "";
    public String fromFull = "";
    public String toFull = "";
    public String orderer = "";
    public String materialName = "";

}

/*
 * Mutable holder for one parsed reading: tag, time, source file, weight, position and error.
 */
package eu.rallanor.rfid;

import java.util.Date;

public class RFID {
    public Date date;
    public String fileName;
    public String rfid;
    public Double weight;
    public Double latitude;
    public Double longitude;
    public String errorCode;
    public String errorDescr;
}

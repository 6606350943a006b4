/*
 * Serializes a LngLatAlt as a JSON array of longitude, latitude and, when present, altitude.
 * Longitude and latitude go through fastDoubleToString, which rounds them to 9 decimals and writes
 * the digits as a numeric string with no exponent; altitude is written as a plain double.
 */
package org.geojson.jackson;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

import org.geojson.LngLatAlt;

@SuppressWarnings("UnusedDeclaration")
public class LngLatAltSerializer extends JsonSerializer<LngLatAlt> {

    public static final long[] POW10 = {1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000,
            1000000000};

    protected static String fastDoubleToString(double val, int precision) {
        StringBuilder sb = new StringBuilder();
        if (val < 0) {
            sb.append('-');
            val = -val;
        }
        // Precision must be 0 to 9 to index POW10. The sign was removed above, so adding 0.5
        // rounds half away from zero: for example, 1.25 at precision 1 gives 13.
        long exp = POW10[precision];
        long lval = (long) (val * exp + 0.5);
        sb.append(lval / exp).append('.');
        long fval = lval % exp;
        // pad the fractional part with leading zeros
        for (int p = precision - 1; p > 0 && fval < POW10[p] && fval > 0; p--) {
            sb.append('0');
        }
        sb.append(fval);
        // strip trailing zeros, keeping one digit after the point
        for (int i = sb.length() - 1; sb.charAt(i) == '0'; i--) {
            if (sb.charAt(i - 1) == '.') {
                break;
            }
            sb.deleteCharAt(i);
        }
        return sb.toString();
    }

    @Override
    public void serialize(final LngLatAlt lngLatAlt, final JsonGenerator jgen,
                          final SerializerProvider serializerProvider) throws IOException,
            JsonProcessingException {
        jgen.writeStartArray();
        jgen.writeNumber(fastDoubleToString(lngLatAlt.getLongitude(), 9));
        jgen.writeNumber(fastDoubleToString(lngLatAlt.getLatitude(), 9));
        if (lngLatAlt.hasAltitude()) {
            jgen.writeNumber(lngLatAlt.getAltitude());
        }
        jgen.writeEndArray();
    }

}

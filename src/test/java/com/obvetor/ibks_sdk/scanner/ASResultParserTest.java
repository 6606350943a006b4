package com.obvetor.ibks_sdk.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ASResultParserTest {

    private static ScanResult scan(String hex) {
        byte[] bytes = ASResultParser.hexStringToByteArray(hex);
        return new ScanResult(null, ScanRecord.parseFromBytes(bytes), -60, 0L);
    }

    @Test
    public void iBeaconAdvertisementGivesUuidMajorMinor() throws Exception {
        // flags, then Apple manufacturer data: 02 15, UUID, major 1, minor 500, power -59
        ScanResult result = scan("020106" + "1AFF4C000215" + "E2C56DB5DFFB48D2B060D0F5A71096E0" + "0001" + "01F4" + "C5");

        JSONObject data = ASResultParser.getDataFromAdvertising(result);

        assertEquals(101, ASResultParser.getAdvertisingType(result));
        assertEquals("E2C56DB5DFFB48D2B060D0F5A71096E0", data.getString("UUID"));
        assertEquals("1", data.getString("Major"));
        assertEquals("500", data.getString("Minor"));
    }

    @Test
    public void eddystoneUrlIsEncodedAndReadBack() throws Exception {
        String url = "https://www.example.com/";
        String encoded = ASResultParser.ParseUrlToSend(url);
        assertEquals("016578616D706C6500", encoded);

        // service data of 0xFEAA: frame type 0x10, tx power, the encoded URL
        int length = 5 + encoded.length() / 2;
        ScanResult result = scan("020106" + "0303AAFE" + String.format("%02X", length) + "16AAFE" + "10EB" + encoded);

        assertEquals(103, ASResultParser.getAdvertisingType(result));
        assertEquals(url, ASResultParser.getDataFromAdvertising(result).getString("Url"));
        assertEquals(url, ASResultParser.ParseUrlRx(encoded));
    }

    @Test
    public void otherAdvertisementsHaveNoUuid() {
        ScanResult result = scan("020106" + "0303AAFE" + "1116AAFE" + "20" + "00" + "0BB8" + "1500" + "00000010" + "00000020");

        assertEquals(104, ASResultParser.getAdvertisingType(result));
        assertFalse(ASResultParser.getDataFromAdvertising(result).has("UUID"));
    }
}

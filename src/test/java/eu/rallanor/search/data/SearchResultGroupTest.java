package eu.rallanor.search.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Parcel;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchResultGroupTest {

    private static final String JSON = "[{\"name\":\"Addresses\",\"format\":\"point\",\"type\":\"adr\","
            + "\"data\":[{\"id\":1,\"name\":\"Brivibas 1\",\"x\":506000.5,\"y\":312000.0},"
            + "{\"id\":2,\"name\":\"Brivibas 2\",\"x\":506010.0,\"y\":312010.0}]},"
            + "{\"name\":\"Streets\",\"format\":\"line\",\"type\":\"iela\","
            + "\"data\":[{\"id\":7,\"name\":\"Brivibas iela\",\"x\":1,\"y\":2,"
            + "\"min_x\":10,\"min_y\":20,\"max_x\":30,\"max_y\":40}]}]";

    @Test
    public void resultsKnowTheirGroup() throws Exception {
        List<SearchResultGroup> groups = new ObjectMapper().readValue(JSON, new TypeReference<List<SearchResultGroup>>() {});

        assertEquals(2, groups.size());
        SearchResultGroup points = groups.get(0);
        assertEquals(2, points.getData().size());
        assertSame(points, points.getData().get(1).getGroup());
        assertEquals(506000.5, points.getData().get(0).getCoordinate().x, 0);

        SearchResultData street = groups.get(1).getData().get(0);
        assertEquals("line", street.getGroup().getFormat());
        assertEquals(10, street.getRegion().left, 0);
        assertEquals(40, street.getRegion().top, 0);
    }

    @Test
    public void aSelectedResultKeepsItsGroupThroughAParcel() throws Exception {
        List<SearchResultGroup> groups = new ObjectMapper().readValue(JSON, new TypeReference<List<SearchResultGroup>>() {});
        SearchResultData street = groups.get(1).getData().get(0);

        Parcel parcel = Parcel.obtain();
        street.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        SearchResultData read = SearchResultData.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(7, read.getId());
        assertEquals("line", read.getGroup().getFormat());
        assertEquals("iela", read.getGroup().getType());
        assertEquals(30, read.getRegion().right, 0);
    }
}

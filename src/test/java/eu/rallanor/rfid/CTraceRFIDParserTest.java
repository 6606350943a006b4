package eu.rallanor.rfid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eu.rallanor.rfid.parsers.CTraceRFIDParser;
import eu.rallanor.rfid.parsers.RFIDFileResourceReader;

@RunWith(RobolectricTestRunner.class)
public class CTraceRFIDParserTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsTheFifthColumnWithoutSpacesAndTagsTheSource() throws IOException {
        File file = folder.newFile("ctrace.csv");
        try (FileWriter w = new FileWriter(file)) {
            w.write("1,2016-01-01,12:00,x,E200 3411 B802\n2,2016-01-01,12:01,y,E200 0000 0001\n");
        }
        CTraceRFIDParser parser = new CTraceRFIDParser(new RFIDFileResourceReader());

        List<RFID> rfids = parser.parse(file.getPath(), "ctrace");

        assertEquals(2, rfids.size());
        assertEquals("E2003411B802", rfids.get(0).rfid);
        assertEquals("E20000000001", rfids.get(1).rfid);
        assertEquals("ctrace", rfids.get(1).fileName);
        // the reading is dated when its file is read
        assertNotNull(rfids.get(1).date);
        assertTrue(parser.filterEmptyWeights(rfids).isEmpty());
    }

    @Test
    public void keepsEachFilesReadingsAsTheyWereRead() throws IOException {
        File morning = folder.newFile("morning.csv");
        try (FileWriter w = new FileWriter(morning)) {
            w.write("1,2016-01-01,08:00,x,E200 3411 B802\n");
        }
        File evening = folder.newFile("evening.csv");
        try (FileWriter w = new FileWriter(evening)) {
            w.write("1,2016-01-01,20:00,x,E200 0000 0001\n");
        }
        // the observer service keeps one parser per format for every file it is told about
        CTraceRFIDParser parser = new CTraceRFIDParser(new RFIDFileResourceReader());

        List<RFID> first = parser.parse(morning.getPath(), "morning");
        first.get(0).weight = 12.5;
        parser.parse(evening.getPath(), "evening");

        assertEquals("morning", first.get(0).fileName);
        assertEquals(Double.valueOf(12.5), first.get(0).weight);
    }

    @Test(expected = IOException.class)
    public void refusesAFileItCannotRead() throws IOException {
        new CTraceRFIDParser(new RFIDFileResourceReader()).parse(new File(folder.getRoot(), "none.csv").getPath(), "");
    }
}

package eu.rallanor.decorators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class AddRemoveListDecoratorTest {

    @Test
    public void aPhotoAddedAndRemovedAgainIsNeitherUploadedNorDeleted() {
        AddRemoveListDecorator<String> photos = new AddRemoveListDecorator<String>();
        photos.addAll(Arrays.asList("a.jpg", "b.jpg"));

        photos.remove("a.jpg");

        assertEquals(Collections.singletonList("b.jpg"), photos);
        assertEquals(Collections.singletonList("b.jpg"), photos.getAdded());
        assertTrue(photos.getRemoved().isEmpty());

        photos.clear();

        assertTrue(photos.getAdded().isEmpty());
        assertTrue(photos.getRemoved().isEmpty());
    }
}

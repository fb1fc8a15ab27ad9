/*
 * Checks PathStore's file round trip and the direction codes it derives from a saved path. save()
 * replaces the shared points list, writes it under FileUtils.getDirectory(), and returns the file,
 * which the tests read raw or pass to loadPath and loadDirections.
 */
package com.ellerio.draw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;

import com.ellerio.common.FileUtils;
import com.ellerio.common.ResourceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Path files: 4 bytes a point, and the turn codes the open popup previews. */
@RunWith(RobolectricTestRunner.class)
public class PathStoreTest {
    @Before
    public void folders() {
        ResourceHelper.getInstance(RuntimeEnvironment.getApplication()).init();
        PathStore.initStore(RuntimeEnvironment.getApplication());
    }

    File save(String name, PointF... points) {
        PathStore.points.clear();
        PathStore.points.addAll(List.of(points));
        assertTrue(PathStore.savePath(name));
        return new File(FileUtils.getDirectory(), name + ".bin");
    }

    @Test
    public void savesBigEndianShortsAndLoadsThemBack() throws Exception {
        File f = save("p", new PointF(300.9f, 2), new PointF(300, 513));
        // Each point is two big-endian shorts, x then y, with the fraction dropped: 300.9 becomes
        // 300 = 0x012C, giving bytes 1, 44; 2 gives 0, 2; 513 = 0x0201 gives 2, 1.
        assertArrayEquals(new byte[]{1, 44, 0, 2, 1, 44, 2, 1}, Files.readAllBytes(f.toPath()));
        PathStore.loadPath("p.bin");
        assertEquals(List.of(new PointF(300, 2), new PointF(300, 513)), PathStore.points);
        Files.write(f.toPath(), new byte[]{1, 44, 0, 2, 1, 44}); // cut off in the second point
        // The trailing two bytes of the cut-off point are ignored, so only one point is read, and
        // a lone point gives a single end code of 0.
        assertArrayEquals(new int[]{0}, PathStore.loadDirections(f));
        PathStore.loadPath("p.bin");
        assertEquals(List.of(new PointF(300, 2)), PathStore.points);
        assertFalse(PathStore.savePath("no-such-folder/p"));
    }

    @Test
    public void directionsAreTwoForLeftThreeForRightZeroAtTheEnds() throws Exception {
        // right, up (left turn), right (right turn), right (straight), down (right turn)
        File f = save("turns", new PointF(20, 20), new PointF(30, 20), new PointF(30, 10),
                new PointF(40, 10), new PointF(50, 10), new PointF(50, 20));
        // The first and last points get 0, a straight run gets 0, a left turn 2 and a right turn
        // 3; screen y grows downward, so going from y 20 to y 10 is up. An empty file gives an
        // empty array, while a file that does not exist gives null.
        assertArrayEquals(new int[]{0, 2, 3, 0, 3, 0}, PathStore.loadDirections(f));
        assertArrayEquals(new int[0], PathStore.loadDirections(save("empty")));
        assertNull(PathStore.loadDirections(new File(FileUtils.getDirectory(), "missing.bin")));
    }
}

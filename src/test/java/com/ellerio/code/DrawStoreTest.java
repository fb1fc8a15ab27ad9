package com.ellerio.code;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ellerio.common.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** Rules under running and saving programs: the program file format, and the run's trail on the view board. */
@RunWith(RobolectricTestRunner.class)
public class DrawStoreTest {
    File dir;

    @Before
    public void setUp() {
        dir = new File(FileUtils.getDataDir());
        dir.mkdirs();
        DrawStore.init(null);
        DrawStore.addCells(3);
    }

    static void set(int col, int a, int b, int c) {
        DrawStore.get(col).channelA = a;
        DrawStore.get(col).channelB = b;
        DrawStore.get(col).channelC = c;
    }

    static int[] abc(int col) {
        return new int[]{DrawStore.get(col).channelA, DrawStore.get(col).channelB, DrawStore.get(col).channelC};
    }

    @Test
    public void savesThreeBytesACellAndLoadsByTheFileName() throws Exception {
        set(0, 0, 1, 2);
        set(1, -1, 5, -1);
        set(2, -1, -1, 6);
        assertTrue(DrawStore.save("p"));
        byte[] bytes = {0, 1, 2, -1, 5, -1, -1, -1, 6};
        assertArrayEquals(bytes, Files.readAllBytes(new File(dir, "p.bin").toPath()));

        DrawStore.load("p"); // no such file: the board is left empty
        assertArrayEquals(new int[]{-1, -1, -1}, abc(0));
        DrawStore.load("p.bin");
        assertArrayEquals(new int[]{0, 1, 2}, abc(0));
        assertArrayEquals(new int[]{-1, 5, -1}, abc(1));
        assertArrayEquals(new int[]{-1, -1, 6}, abc(2));

        // a longer file fills only the cells there are; a shorter one leaves the rest empty
        Files.write(new File(dir, "long").toPath(), new byte[]{3, 3, 3, 4, 4, 4, 5, 5, 5, 1, 1, 1});
        DrawStore.load("long");
        assertArrayEquals(new int[]{5, 5, 5}, abc(2));
        Files.write(new File(dir, "short").toPath(), new byte[]{2, -1, -1, 3}); // cut off in the second cell
        DrawStore.load("short");
        assertArrayEquals(new int[]{2, -1, -1}, abc(0));
        assertArrayEquals(new int[]{-1, -1, -1}, abc(1));

        for (File f : dir.listFiles()) f.delete();
        dir.delete();
        assertFalse(DrawStore.save("p")); // no folder: the save fails
    }

    @Test
    public void indexFileGivesTheFirstEightActions() throws Exception {
        File file = new File(dir, "ten.bin");
        byte[] data = new byte[30];
        int[] actions = {0, -1, 2, 3, 4, 5, 0, 1, 2, 3};
        for (int i = 0; i < 10; i++) data[i * 3] = (byte) actions[i];
        Files.write(file.toPath(), data);
        assertArrayEquals(new int[]{0, -1, 2, 3, 4, 5, 0, 1, 0, 0}, DrawStore.readIndexFile(file));
    }

    @Test
    public void plotStepMovesTurnsAndWrapsAroundTheBoard() throws Exception {
        ViewBoard vb = new ViewBoard(RuntimeEnvironment.getApplication(), null);
        vb.layout(0, 0, 1000, 405); // 8 rows of 50 px (5 px left over): an 18-column grid 900 wide from x 50
        for (int i = 0; i < 200 && vb.gridLeft == 0; i++) Thread.sleep(10);
        assertEquals(50, vb.gridLeft);
        vb.reset();
        // action, then column, row, orientation (0 right, 1 up, 2 left, 3 down)
        int[][] steps = {{0, 2, 4, 0}, {0, 3, 4, 0}, {1, 2, 4, 0}, {2, 2, 3, 1}, {0, 2, 2, 1},
                {1, 2, 3, 1}, {2, 1, 3, 2}, {1, 2, 3, 2}, {0, 1, 3, 2}, {2, 1, 4, 3}, {0, 1, 5, 3},
                {1, 1, 4, 3}, {2, 2, 4, 0}, {3, 2, 5, 3}, {3, 1, 5, 2}, {3, 1, 4, 1}, {3, 2, 4, 0},
                {4, 2, 4, 0}};
        for (int[] s : steps) {
            vb.plotStep(s[0]);
            assertArrayEquals(s, new int[]{s[0], vb.column, vb.row, vb.orientation});
        }
        assertEquals(steps.length + 1, vb.points.size());
        assertEquals(50 + 2 * 50 - 25, vb.points.get(steps.length).x, 0);
        assertEquals(4 * 50 - 25, vb.points.get(steps.length).y, 0);

        // past an edge the trail shifts half the grid and the car lands one cell on from the middle
        float x0 = vb.points.get(0).x, y0 = vb.points.get(0).y;
        vb.column = 18;
        vb.plotStep(0);
        assertEquals(10, vb.column);
        assertEquals(x0 - 450, vb.points.get(0).x, 0);
        vb.column = 1;
        vb.plotStep(1);
        assertEquals(9, vb.column);
        assertEquals(x0, vb.points.get(0).x, 0);
        vb.row = 1;
        vb.plotStep(2); // turns up
        assertEquals(4, vb.row);
        assertEquals(y0 + 200, vb.points.get(0).y, 0);
        vb.row = 8;
        vb.plotStep(1); // backs down
        assertEquals(5, vb.row);
        assertEquals(y0, vb.points.get(0).y, 0);
    }
}

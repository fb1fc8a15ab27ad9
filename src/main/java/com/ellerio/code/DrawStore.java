/*
 * Keeps one shared, growable list of cells and moves it to and from a flat file of three bytes per
 * cell, in A, B, C order. init must run first, because every other method reads the static list it
 * creates; addCells then appends blank cells. An unset channel is held as -1 in memory and written
 * as the byte 0xFF, and the readers turn 0xFF back into -1. The static synchronized methods and
 * the blocks on DrawStore.class all take the same class lock.
 */
package com.ellerio.code;

import android.content.Context;

import com.ellerio.common.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class DrawStore {
    private static ArrayList<ColorCell> cells;

    public static synchronized int size() {
        return cells.size();
    }
    /**
     * New cells start with all three channels at -1, the unset value that the other methods test
     * for.
     */
    public static synchronized void addCells(int number) {
        for (int n=0; n<number; n++) {
            ColorCell cell = new ColorCell(-1, -1, -1);
            cells.add(cell);
        }
    }
    /**
     * Replaces any existing list and drops its cells, so calling it again empties the store.
     */
    public static synchronized void init(Context context) {
        cells = new ArrayList<ColorCell>();
    }
    /**
     * Returns true once the bytes are written and the stream is closed. Returns false if an
     * IOException is thrown while opening, writing or closing. The file name gets a .bin suffix
     * here.
     */
    public static boolean save(String name) {
        int n;
        byte[] bytes = new byte[cells.size()*3];
        // The loop header adds 1 and the body adds 2, so n steps by 3 and n/3 is the cell index.
        // For two cells, n takes 0 and 3 and fills bytes 0 to 5.
        for (n=0, n=0; n<bytes.length; n++) {
            ColorCell cell = cells.get(n/3);
            if (cell.channelA != -1)
                bytes[n] = (byte)cell.channelA;
            else
                bytes[n] = (byte) 0xFF;
            if (cell.channelB != -1)
                bytes[n+1] = (byte)cell.channelB;
            else
                bytes[n+1] = (byte) 0xFF;
            if (cell.channelC != -1)
                bytes[n+2] = (byte)cell.channelC;
            else
                bytes[n+2] = (byte) 0xFF;
            n+=2;
        }
        String filePath = String.format("%s/%s.bin", FileUtils.getDataDir(), name);
        try {
            File file = new File(filePath);
            FileOutputStream outputStream = new FileOutputStream(file);
            try {
                outputStream.write(bytes);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                outputStream.close();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Returns one value per three-byte record, taken from channel A alone, or null when the file
     * can't be opened. The array is sized from the whole file, but at most eight records are read.
     * A 30-byte file gives ten slots, and the last two stay 0.
     */
    public static int[] readIndexFile(File file) {
        int n = 0;
        int[] indexes = null;

        try {
            FileInputStream inputStream = new FileInputStream(file);
            byte[] data = new byte[inputStream.available()];
            try {
                inputStream.read(data);
            } finally {
                inputStream.close();
            }

            indexes = new int[data.length/3];
            for(n=0, n=0; n<data.length; n+=3)
            {
                int channelA=data[n]&0xFF;
                if (channelA == 0xFF)
                    indexes[n/3] = -1;
                else
                    indexes[n/3] = channelA;//接着高八位不用了，就不读取了
                if (n/3+1 >= 8)
                    break;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return indexes;
    }
    public static synchronized ColorCell get(int index)
    {
        return(cells.get(index));
    }
    /**
     * Marks every channel of every cell unset without changing the cell count.
     */
    public static void clear() {
        synchronized(DrawStore.class) {
            int n;
            for (n = 0; n < cells.size(); n++) {
                ColorCell cell = cells.get(n);
                cell.channelA = cell.channelB = cell.channelC = -1;
            }
        }
    }
    /**
     * The name is used as given, so a file written by save needs its .bin suffix here. Cells are
     * cleared first, so any cell the file doesn't cover ends up unset. A file that can't be opened
     * leaves all cells unset.
     */
    public static void load(String name)
    {
        int n;
        String filePath = String.format("%s/%s", FileUtils.getDataDir(), name);
        clear();

        try {
            File file = new File(filePath);
            FileInputStream inputStream = new FileInputStream(file);
            byte[] data = new byte[inputStream.available()];
            try {
                inputStream.read(data);
            } finally {
                inputStream.close();
            }

            // A trailing part of a cell, as a cut-off save leaves, is ignored.
            for(n=0, n=0; n+2<data.length; n+=3)
            {
                ColorCell cell = cells.get(n/3);

                int channelA=data[n]&0xFF;
                if (channelA == 0xFF)
                    cell.channelA = -1;
                else
                    cell.channelA = channelA;//接着高八位不用了，就不读取了

                int channelB=data[n+1]&0xFF;
                if (channelB == 0xFF)
                    cell.channelB = -1;
                else
                    cell.channelB = channelB;//接着高八位不用了，就不读取了

                int channelC=data[n+2]&0xFF;
                if (channelC == 0xFF)
                    cell.channelC = -1;
                else
                    cell.channelC = channelC;//接着高八位不用了，就不读取了

                // Stops once every cell has been filled, so extra records are skipped. With 3
                // cells and a 12-byte file, records 0 to 2 load and the fourth is ignored.
                if ((n/3+1) >= cells.size())
                    break;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the highest index whose channel A is set, or -1 if none is. The whole list is
     * scanned because unset cells may sit between set ones.
     */
    public static int lastIndexOfChannelA() {
        int result = -1;
        synchronized(DrawStore.class) {
            for (int index = 0; index < cells.size(); index++) {
                ColorCell cell = cells.get(index);
                if (cell.channelA != -1)
                    result = index;
            }
        }
        return result;
    }
    /**
     * Same scan as for channel A, applied to channel B.
     */
    public static int lastIndexOfChannelB() {
        int result = -1;
        synchronized(DrawStore.class) {
            for (int index = 0; index < cells.size(); index++) {
                ColorCell cell = cells.get(index);
                if (cell.channelB != -1)
                    result = index;
            }
        }
        return result;
    }
    /**
     * Same scan as for channel A, applied to channel C.
     */
    public static int lastIndexOfChannelC() {
        int result = -1;
        synchronized(DrawStore.class) {
            for (int index = 0; index < cells.size(); index++) {
                ColorCell cell = cells.get(index);
                if (cell.channelC != -1)
                    result = index;
            }
        }
        return result;
    }
}

/*
 * Holds the current path as a static list of points, along with a second list, and DrawBoard draws
 * from these points. savePath writes the points at 4 bytes each, x then y, as unsigned 16-bit
 * big-endian values. loadPath reads that format back into points, while loadDirections reads it
 * into a local list to derive a turn code per point. initStore must run first, because both lists
 * are null until then.
 */
package com.ellerio.draw;

import android.content.Context;
import android.graphics.PointF;

import com.ellerio.common.AppConfig;
import com.ellerio.common.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class PathStore {
	public static ArrayList<PointF> points;//实际使用中的路径
	public static ArrayList<Object> extras;//扩展数据
	public static void initStore(Context ctx){
		points = new ArrayList<PointF>();
		extras = new ArrayList<Object>();
	}
	
	//保存路径到文件
	public static boolean savePath(String strName){
		// Coordinates are truncated to int and only their low 16 bits are kept, so values outside
		// 0..65535 do not load back unchanged; for example, x 300 is stored as 0x01 0x2C.
		byte[] bytes = new byte[points.size()*4];
		int i = 0, j = 0;
		while(i < bytes.length){
			PointF pt = points.get(j);
			int x = (int) pt.x;
			int y = (int) pt.y;
			bytes[i + 0] = (byte) (x >> 8);
			bytes[i + 1] = (byte) ((x) & 0xff);
			bytes[i + 2] = (byte) (y >> 8);
			bytes[i + 3] = (byte) ((y) & 0xff); 
			i += 4;
			j ++;
        }
        // The name gets .bin appended. An open or write error returns false; otherwise the method
        // returns true.
        String filePath = String.format("%s/%s.bin", FileUtils.getDirectory(),  strName);
        try{
        	File file = new File(filePath);
			FileOutputStream fos = new FileOutputStream(file);
			
			try {
				fos.write(bytes);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				fos.close();
			}
			return true;
			
		} catch (IOException e) {
			e.printStackTrace();
		}
        return false;
	}
	
	//从文件加载路径并计算各点的方向
	public static int[] loadDirections(File f){
		int[] directions = null;
		ArrayList<PointF> pathPoints = new ArrayList<PointF>();
		try {
			FileInputStream fis = new FileInputStream(f);
			byte[] data = new byte[fis.available()];
			try {
				fis.read(data);
			} finally {
				fis.close();
			}
			
			int i = 0;
			// A trailing part of a point, as a cut-off save leaves, is ignored.
			while(i + 3 < data.length){
				PointF pt = new PointF();
				pt.x = ((data[i+0]&0xFF) << 8) | (data[i+1]&0xFF);
				pt.y = ((data[i+2]&0xFF) << 8) | (data[i+3]&0xFF);
				pathPoints.add(pt);
				i += 4;
			}
			
			directions = new int[pathPoints.size()];
			int pos = 0;
			for(int j = 0; j < pathPoints.size()-1; j ++){
				if(j == 0){
					directions[pos ++] = 0;
				}else{
					// A positive turnAngle maps to 2, a negative one to 3, and zero to 0.
					double turn = AppConfig.turnAngle(pathPoints.get(j-1), pathPoints.get(j), pathPoints.get(j+1));
					if(turn > 0){
						directions[pos ++] = 2;
					}else if(turn < 0){
						directions[pos ++] = 3;
					}else{
						directions[pos ++] = 0;
					}
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return directions;
	}
		
	//从文件加载到车辆轨迹
	public static void loadPath(String strFilePath){
		// The name is used as given, so a path saved as "track" loads as "track.bin". points is
		// cleared first, so a missing file leaves it empty.
		String fullPath = String.format("%s/%s", FileUtils.getDirectory(), strFilePath);
		points.clear();
		try {
			File file = new File(fullPath);
			FileInputStream fis = new FileInputStream(file);
			byte[] data = new byte[fis.available()];
			try {
				fis.read(data);
			} finally {
				fis.close();
			}
			
			int i = 0;
			// A trailing part of a point, as a cut-off save leaves, is ignored.
			while(i + 3 < data.length){
				PointF pt = new PointF();
				pt.x = ((data[i+0]&0xFF) << 8) | (data[i+1]&0xFF);
				pt.y = ((data[i+2]&0xFF) << 8) | (data[i+3]&0xFF);
				points.add(pt);
				i += 4;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}

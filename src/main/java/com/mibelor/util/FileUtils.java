/*
 * Static file helpers that create any missing directory, then append bytes, replace a file or
 * write a PNG only when none exists, plus a GBK key=value reader and a silent delete. Failures are
 * printed and reported as a false return or a partial map, not thrown.
 */
package com.mibelor.util;

import android.graphics.Bitmap;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

public class FileUtils {
	/**
	 * 函数功能：写入文件
	 * @param dirpath 
	 * @param filename
	 * @param by 
	 */
	 public static boolean writeFile(String dirpath, String filename,byte[] by) {  
	        // Appends to any existing file by seeking to its current length. The result of mkdirs
	        // is not checked, so a directory that could not be made shows up as the caught
	        // exception and a false return.
	        boolean flag = false;  
	        File dirs = new File(dirpath);
	        if(!dirs.exists()){
	        	dirs.mkdirs();
	        }
	        RandomAccessFile raf = null;  
	        try {  
	        	File file = new File(dirpath+"/"+filename);  
	            raf = new RandomAccessFile(file,"rw");  
	            try {
	            	raf.seek(file.length());  
	            	raf.write(by, 0, by.length);  
	            } finally {
	            	raf.close();  
	            }
	            flag = true;  
	        } catch (Exception e) {  
	            e.printStackTrace();  
	        }  
	        return flag;  
	    } 
	 
	 /**
	  * 函数功能：读取类文件
	  * @param in
	  * @return
	  */
	 public static Map<String,String> readFile(InputStream in){
		 Map<String,String> map=new HashMap<String, String>();
		 String str = null;  
		 BufferedReader br;
		try {
			br = new BufferedReader(new InputStreamReader(in,"GBK"));
			while((str=br.readLine())!=null){
				// Only lines with exactly two '='-separated parts are kept: "a=b" is stored,
				// "a=b=c" and "a=" (split drops the trailing empty part) are skipped, and "=b"
				// stores key "". A later duplicate key overwrites an earlier one.
				if(str.split("=").length==2&&!str.startsWith("#"))
				 map.put(str.split("=")[0], str.split("=")[1]);
			 }
		} catch (IOException e) {
			e.printStackTrace();
		} 
		 // An IOException partway through returns whatever lines were parsed before it.
		 return map;
	 }
	 
	 /**
	 * 函数功能：保存文件
	 * @param dirpath
	 * @param filename
	 * @param by
	 * @return
	 */
	public static boolean saveFile(String dirpath, String filename,byte[] by) {
		 boolean flag = false;
		 FileOutputStream fos = null; 
	        try {  
	        	//首先创建目录
	        	File dirs = new File(dirpath);
	            if (!dirs.exists()){
	            	dirs.mkdirs();
	            }
	            
	        	//然后删除文件
	            File files = new File(dirpath+"/"+filename);  
	            // If the delete fails the file still exists, so the write below is skipped and
	            // false is returned.
	            if(files.exists()){
	            	files.delete();
	            }
	            
	            //然后保存文件
	            files = new File(dirpath+"/"+filename);  
	            if(!files.exists()){
	            	 fos=new FileOutputStream(files.getPath());  
	            	 try {
	            		 fos.write(by);  
	            	 } finally {
	            		 fos.close();   
	            	 }
	                 flag = true;
	            }
			} catch (Exception e) {
				e.printStackTrace();
			} 
	        return flag;  
	    } 
	
	
	/**
	 * 函数功能：保存图片
	 * @param dirpath
	 * @param filename
	 * @param bitmap
	 * @return
	 */
	public static boolean saveImageView(String dirpath, String filename,Bitmap bitmap) { 
		boolean flag = false;
		try {
			//首先创建目录
        	File dirs = new File(dirpath);
            if (!dirs.exists()){
            	dirs.mkdirs();
            }
			//然后保存文件
            File files = new File(dirpath+"/"+filename);  
            // An existing file is never overwritten; the method returns false without compressing.
            if(!files.exists()){
            	BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(files));  
            	try {
            		// Quality 0 has no effect here because PNG is lossless.
            		bitmap.compress(Bitmap.CompressFormat.PNG, 0, bos); 
            	} finally {
            		bos.close();
            	}
                flag = true;
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
        return flag;
	}
	 
	/**
	 * 函数功能：删除文件
	 * @param filepath 
	 */
	 public static void deleteFile(String filepath){  
		 // Null, empty or missing paths are ignored, and a failed delete is not reported.
		 if(filepath == null||filepath.equals("")){
			 return;
		 }
		 File f =new File(filepath);
		 if(f.exists()){
			 f.delete();
		 }
	 } 
}

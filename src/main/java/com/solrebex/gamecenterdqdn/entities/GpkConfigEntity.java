/*
 * Describes a local package file; getSize formats its byte count for display.
 */
package com.solrebex.gamecenterdqdn.entities;

public class GpkConfigEntity {
	public String name;
	public String dir;
	public String com;
	public String id;
	public long size;
	public long lastModified;

	public String localPath;
	
	public boolean isList=true; 
	
	/**
	 * Integer division truncates: 1,572,864 bytes gives "1M", 2,048 gives "2KB", 500 gives
	 * "500Byte".
	 */
	public String getSize(){
		String fileSizeString="";
		if(((size/1024)/1024)>0){
			fileSizeString=(size/1024)/1024+"M";
		}else if((size/1024)>0){
			fileSizeString=(size/1024)+"KB";
		}else{
			fileSizeString=size +"Byte";
		}
		return fileSizeString;
	}
}

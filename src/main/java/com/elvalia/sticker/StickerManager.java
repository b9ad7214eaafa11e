/*
 * Describes one sticker pack, whose metadata fields are filled from its sticker.config by
 * ChatConnection.parseMediaJson, and offers static helpers for paths and bitmaps. Packs whose
 * folder's first segment is a bundled id are read from assets under "sticker/<folder>". All other
 * packs are read from external storage under <playe dir>/zippi/.sticker/<folder>. resolvePath
 * forms every path, sets up the root on first use and creates the folder as a side effect. Big
 * images live under "big", thumbnails under "th", and icons are sought first in a shared "icon"
 * folder.
 */
package com.elvalia.sticker;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import com.ralrevik.playe.PlayeApp;
import com.ralrevik.storage.ExternalStorageFile;
import com.ralrevik.storage.PlayeDirectory;
import com.ralrevik.storage.SafeFileInputFactory;
import com.elvalia.mechat.ChatConnection;
import com.elvalia.mechat.CommonUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class StickerManager {
	public static String bigFolder="big";
	public static String thumbFolder="th";
	public String iconKey;
	public String folder;
	public String name;
	public String remark;
	public long totalBytes;
	public long downloadedBytes;
	public long modifiedTime;
	public boolean isFree;
	public long usageCount;
	public String description;
	public String author;
	public String previewUrl;
	public String language;
	public String category;
	public String versionName;
	
	public static String rootPath=null;
	public static String stickerPrefix=null;
	
	public long fileSize;
	
	boolean configLoaded=false;
	/**
	 * Parses sticker.config into this object's fields. Only success is cached, so a missing or
	 * unparsable config is read again on every call.
	 */
	public boolean hasConfig(){
		if(configLoaded) return true;
		String str=this.readConfig();
		if(str!=null){
			
			if(ChatConnection.parseMediaJson(str, this)!=null){
				configLoaded=true;
			}
		}
		return configLoaded;
	}
	
	public ArrayList<Sticker> items=null;
	public int selectedIndex=-1;

	public StickerManager(){
		
	}
	public StickerManager(String name,String folder){
		this();
		this.name=name;
		this.folder=folder;
	}
	/**
	 * Bundled packs always count as installed; others need a config that parses and an existing
	 * sticker.config file.
	 */
	public boolean isInstalled() {
		
		boolean installed=true;
		if (!isBuiltinFolder(this.folder)){
            if(!this.hasConfig()){
            	installed=false;
            }
            else {
            	String confFile=this.resolvePath(this.folder, "sticker.config");
        		if(confFile!=null && confFile.length()>4){
        			ExternalStorageFile externalTargetFile=new ExternalStorageFile(confFile, true);
        			installed=externalTargetFile.exists();
        		}
        		else {
        			installed=false;
        		}
            }
		}
		return installed;		
		
	}
	public String readConfig(){
		String config=null;
		String confFile=this.resolvePath(folder, "sticker.config");
		if(confFile!=null){
				if(confFile.length()>4){
					if (isBuiltinFolder(folder)){
						config=readAssetText(confFile);
					}
					else {
						ExternalStorageFile externalTargetFile=new ExternalStorageFile(confFile, true);
						if(externalTargetFile.exists()){
							 FileInputStream is;
							try {
								is = new SafeFileInputFactory(true).openInputStream(externalTargetFile);
								if(is!=null){
									// The buffer is sized from the file length and decoded with
									// the platform default charset.
									byte[] b=new byte[(int)externalTargetFile.length()];
									is.read(b);
									config=new String(b);
									is.close();
								}
							} catch (Exception e) {
								CommonUtils.logDebug("getConfigString:"+e.getMessage());
							}
						}
					}
				}
		}
		return config;
	}
	/**
	 * Joins lines with no separator, so "a\nb" reads as "ab". An empty asset gives "" and any
	 * failure gives null.
	 */
	public String readAssetText(String fileName){
		String res="";
		InputStream input=null;
		try{
			input = PlayeApp.instance.getApplicationContext().getResources().getAssets().open(fileName);

			BufferedReader bufferReader;
			
			bufferReader = new BufferedReader(new InputStreamReader(input));

			String temp="";
			
			while((temp=bufferReader.readLine())!=null){
			res=res+temp;
		}
		}
		catch(Exception ex){
			ex.printStackTrace();
			res=null;
		}
		finally{
			if(input!=null){
				try{
					input.close();
				}
				catch(Exception ex){
					ex.printStackTrace();
				}
			}
		}
		return res;
	}
	public static Bitmap loadBitmap(String selectedFolder,String iconKey){
		return loadBitmap(selectedFolder,iconKey,false);
	}
	public static Bitmap loadBitmap(String this_folder,String this_iconKey,boolean thumb){
		if(this_folder==null) return null;
		if(this_iconKey==null) return null;
		Bitmap bm=null;
		String iconFile = CommonUtils.getFileName(this_iconKey);
		String iconPath=resolvePath(thumb?(this_folder + "/" + thumbFolder):(this_folder + "/" + bigFolder),iconFile);
		boolean useLocalFile = (!isBuiltinFolder(this_folder));
		if (!useLocalFile){
        	InputStream is=null;
			try {
				is = PlayeApp.instance.getApplicationContext().getAssets().open(iconPath);
				bm = BitmapFactory.decodeStream(is);
	            is.close();
			} catch (Exception e) {
				CommonUtils.logDebug("getStickerBitmap" + e.getMessage());
			}
        }
        else {
			ExternalStorageFile localFile = new ExternalStorageFile(iconPath, true);
			boolean exists=localFile.exists();
			if(exists){
				try {
					if (thumb){
						bm = CommonUtils.loadScaledBitmap(localFile, 100, 100);
					}
					else{
						bm = CommonUtils.loadScaledBitmap(localFile, 320, 320);
						// Marking the big image as 240 dpi makes density-aware drawing scale it
						// for the screen density.
						if(bm!=null)bm.setDensity(DisplayMetrics.DENSITY_HIGH);
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
        }

			
		
		return bm;
	}
	public static Bitmap loadBitmap(StickerManager stickerManager,Sticker sticker){
		return loadBitmap(stickerManager,sticker,false);
	}
	/**
	 * Requires the pack and its iconKey, but loads the image named by sticker.name from the pack's
	 * folder.
	 */
	public static Bitmap loadBitmap(StickerManager stickerManager,Sticker sticker,boolean thumb){
		if(stickerManager==null) return null;
		if(stickerManager.iconKey==null) return null;
		
		return loadBitmap(stickerManager.folder,sticker.name,thumb);
		
	}
    /**
     * External packs count as installed when the big image for iconKey exists; bundled ones always
     * do.
     */
    public static boolean isPackInstalled(String folder,String iconKey) {
		
		boolean installed=true;
		if (!isBuiltinFolder(folder)){
			String iconFile = CommonUtils.getFileName(iconKey);
			String iconPath=resolvePath(folder + "/" + bigFolder, iconFile);
			ExternalStorageFile packThumb = new ExternalStorageFile(iconPath, true);
			installed=packThumb.exists();
		}
		return installed;		
		
	}	
	// Packs with these folder ids are bundled in the assets
	public static boolean isBuiltinFolder(String folder){
		boolean isBuiltin=false;
		// Only the first path segment is compared: "3/big" tests as "3" and "12/th" as "12".
		if(folder.contains("/")) folder=folder.substring(0,folder.indexOf("/"));
		if(folder.equalsIgnoreCase("1")) isBuiltin=true;
		else if(folder.equalsIgnoreCase("3")) isBuiltin=true;
		else if(folder.equalsIgnoreCase("4")) isBuiltin=true;		
		else if(folder.equalsIgnoreCase("14")) isBuiltin=true;
		else if(folder.equalsIgnoreCase("15")) isBuiltin=true;
		return  isBuiltin;
	}

	public static void initRootDir(){
		
		String playeRoot=PlayeDirectory.ensurePlayeDir();
		StringBuilder root_path_builder=PlayeApp.instance.getStorageBuilder();
		root_path_builder.append(playeRoot);
		root_path_builder.append("/").append("zippi");
		root_path_builder.append("/").append(".sticker");
		// rootPath is <playe dir>/zippi/.sticker; mkdirs is then called on its icon subfolder.
		rootPath=root_path_builder.toString();
		root_path_builder.append("/").append("icon");
		new ExternalStorageFile(root_path_builder.toString(),true).mkdirs();

		// Asset-relative prefix for bundled packs, used by resolvePath in place of rootPath.
		stickerPrefix="sticker/";
		
	}

	public static String bigImagePath(String pack,String fileName){
		return resolvePath(pack + "/" + bigFolder, fileName);
	}
	
	/**
	 * Example: external pack "12" with "a.png" gives <rootPath>/12/a.png, while bundled "3/big"
	 * with "x.png" gives sticker/3/big/x.png. A null fileName returns the folder path alone.
	 */
	public static String resolvePath(String folder,String fileName){
		
		if(rootPath==null){
			initRootDir();
		}

		String finalPath;
		finalPath=rootPath;
		finalPath+="/";
		if(isBuiltinFolder(folder)){
			finalPath=stickerPrefix;
		}
		if(folder!=null){
			finalPath+=folder;
			ExternalStorageFile f=new ExternalStorageFile(finalPath, true);
			// Every non-null folder is created while its path is formed.
			f.mkdirs();
		}
		if(fileName!=null){
			finalPath+="/";
			finalPath+=fileName;
		}
		
		return finalPath;
	}
	
	public static String iconPath(String iconKey){
		return resolvePath("icon",iconKey);
	}
	
	public static String stickerPath(String pack,String res){
		return resolvePath(pack, res);
	}

	
	/**
	 * Tries the shared icon folder first, using the key's file name, and returns its decode result
	 * when that file exists. Otherwise it looks for the full iconKey inside the pack, from assets
	 * or external storage, and returns null when neither is found.
	 */
	public static Bitmap loadIcon(StickerManager stickerManager){
		if(stickerManager==null) return null;
		if(stickerManager.iconKey==null) return null;
		Bitmap bm=null;
		String iconFile = CommonUtils.getFileName(stickerManager.iconKey);
		String iconPath=iconPath(iconFile);
		ExternalStorageFile packThumb = new ExternalStorageFile(iconPath, true);
		boolean exists=packThumb.exists();
		if(exists){
			bm = CommonUtils.decodeBitmap(packThumb);
			return bm;
		}
			
		String strIconPath=stickerPath(stickerManager.folder,stickerManager.iconKey);
		if(isBuiltinFolder(stickerManager.folder)){
			InputStream is=null;
			try {
				is =  PlayeApp.instance.getApplicationContext().getAssets().open(strIconPath);
				 bm = BitmapFactory.decodeStream(is);
                is.close();
			} catch (Exception e) {
				CommonUtils.logDebug("getIconBitmap" + e.getMessage());
			}
			if(bm!=null){
				return bm;
			}
		}
		else {

			packThumb = new ExternalStorageFile(strIconPath, true);
			exists=packThumb.exists();
			if(exists){
				bm = CommonUtils.decodeBitmap(packThumb);
				return bm;
			}			
			
			
		}
		return null;
	}

}

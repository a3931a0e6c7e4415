/*
 * Stores app data in private app storage: Java-serialized objects saved and loaded by file name,
 * one temporary JPEG, and three capped lists built on those (channel links, viewed items and
 * search terms). Each list method reads the whole file, changes the list in memory and rewrites
 * the whole file. Failures are printed and swallowed, so readers fall back to null or an empty
 * list.
 */
package com.dranotra.pg.YDownload;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class FileManager {

    /**
     * Every method opens its files through this context.
     */
    Context context;

    public FileManager(Context context){
        this.context = context;
    }

    /**
     * Private mode replaces the whole file on each call. A failure is swallowed, and
     * the caller cannot tell whether anything was written.
     */
    public void writeObject(Object s, String fileName){
        try {
            OutputStream outputStream = context.openFileOutput(fileName,Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(outputStream);
            oos.writeObject(s);
            outputStream.close();
            oos.close();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns the object serialized in the file, or null when the file is missing or cannot be
     * read or deserialized. Callers cast the result and treat null as an empty list.
     */
    public Object readObject(String fileName){
        Object object = null;
        try {
            InputStream fileInputStream = context.openFileInput(fileName);
            ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);
            object = objectInputStream.readObject();
            fileInputStream.close();
            objectInputStream.close();
        }catch (Exception e){
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Writes the bitmap as temp.jpg at the highest JPEG quality into the private image directory,
     * replacing any earlier one. It returns the directory path, not the file path, even when
     * writing failed; readTempImage appends the same file name to it.
     */
    public String saveTempImage(Bitmap bitmapImage){
        ContextWrapper cw = new ContextWrapper(context);
        File directory = cw.getDir("imageDir",Context.MODE_PRIVATE);
        File mypath = new File(directory,"temp.jpg");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(mypath);
            bitmapImage.compress(Bitmap.CompressFormat.JPEG,100,fos);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return directory.getAbsolutePath();
    }

    /**
     * Returns null when the file cannot be opened or its bytes do not decode as an image.
     */
    public Bitmap readTempImage(String path){
        Bitmap b=null;
        try {
            File f=new File(path, "temp.jpg");
            FileInputStream in = new FileInputStream(f);
            b = BitmapFactory.decodeStream(in);
            in.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return b;
    }

    /**
     * Keeps channel links newest first with no duplicates; a null or known link leaves the file
     * untouched. Adding to 14 links gives 15, and the last is dropped, so at most 14 remain.
     */
    public void addToChannelUsage(String itemlink){
        ArrayList<String> urlList = (ArrayList<String>)readObject(Constants.AUTO_SAVED_CHANNELS_FILE);
        if(urlList==null){
            urlList = new ArrayList<>();
        }
        if(itemlink!=null && !urlList.contains(itemlink)){
            urlList.add(0,itemlink);
            if(urlList.size()==15){
                urlList.remove(urlList.size()-1);
            }
            writeObject(urlList,Constants.AUTO_SAVED_CHANNELS_FILE);
        }
    }

    /**
     * Starts from a new empty list, which is returned when the history file is missing or
     * unreadable.
     */
    public ArrayList<YoutubeItem> readSaveItemHistory(){
        ArrayList<YoutubeItem> savedItems = new ArrayList<>();
        try {
            InputStream fileInputStream = context.openFileInput(Constants.HISTORY_FILE);
            ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);
            savedItems = (ArrayList<YoutubeItem>) objectInputStream.readObject();
            objectInputStream.close();
        }catch (Exception e){
            e.printStackTrace();
        }
        return savedItems;
    }

    public void generateStringWishList(){

    }

    /**
     * The work runs on a new thread, so the caller does not wait for the read and rewrite. An item
     * whose link is already stored is ignored. Otherwise it goes first, and anything past 20
     * entries is dropped.
     */
    public void saveItemToHistory(final YoutubeItem copyItem){
        Thread newThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<YoutubeItem> readHistory = readSaveItemHistory();
                    boolean add = true;
                    for(YoutubeItem youtubeItem:readHistory){
                        if(youtubeItem.link.equals(copyItem.link)){
                            add = false;
                            break;
                        }
                    }
                    if(add){
                        readHistory.add(0,copyItem);
                        if(readHistory.size()>20){
                            readHistory.remove(readHistory.size() - 1);
                        }
                        OutputStream outputStream = context.openFileOutput(Constants.HISTORY_FILE,Context.MODE_PRIVATE);
                        ObjectOutputStream oos = new ObjectOutputStream(outputStream);
                        oos.writeObject(readHistory);
                        outputStream.close();
                        oos.close();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        newThread.start();
    }

    /**
     * Appends the term, so the list runs oldest to newest and keeps duplicates. Adding to 9 terms
     * gives 10, and the first is dropped, so at most 9 remain.
     */
    public void saveToSearchHistory(String key){
        try {
            ArrayList<String> searchHistory = readSearchHistory();
            searchHistory.add(key);
            if(searchHistory.size()>=10){
                searchHistory.remove(0);
            }
            writeObject(searchHistory,Constants.SEARCH_HISTORY_FILE);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns a new empty list instead of null when nothing was saved, so callers can add to it
     * directly.
     */
    public ArrayList<String> readSearchHistory(){
        ArrayList<String> objectList = (ArrayList<String>)readObject(Constants.SEARCH_HISTORY_FILE);
        if(objectList == null){
            objectList = new ArrayList<>();
        }
        return objectList;
    }


}

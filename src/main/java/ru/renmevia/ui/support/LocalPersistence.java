/*
 * Saves the objects of a list to an app-private file and reads such a file back into an ArrayList.
 * The writer puts the items into one object stream in list order, with no count or end marker. So
 * the reader keeps reading until the stream ends. Both methods print and swallow errors instead of
 * throwing: a failed write returns silently, and a failed read returns whatever items it got, or
 * an empty list when the file is missing.
 */
package ru.renmevia.ui.support;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class LocalPersistence {
	
	private static final String SAVE_DIR_PATH = "";
	
    public static void writeObjectToFile(Context context,List list,String filename){

    	ObjectOutputStream objectOut = null;
        try {

            // MODE_PRIVATE replaces any existing file of this name, so each call rewrites the
            // whole list rather than appending.
            FileOutputStream fileOut = context.openFileOutput(SAVE_DIR_PATH+filename, Context.MODE_PRIVATE);
            objectOut = new ObjectOutputStream(fileOut);
            for (int i = 0; i < list.size();i++) {
                Object object = list.get(i);
                objectOut.writeObject(object);
            }

            objectOut.flush();
            fileOut.getFD().sync();

        } catch (Exception e) {
            e.printStackTrace();
        }

        finally{
            if(objectOut!=null){
                try {
					objectOut.close();
				} catch (IOException e) {
				}
            }
        }

    }
   

    public static ArrayList readObjectFromFile(Context context,int count,String filename){
        ArrayList result = new ArrayList<Object>();
        ObjectInputStream objectIn = null;
        FileInputStream fileIn = null;

        try {

            fileIn = context.getApplicationContext().openFileInput(SAVE_DIR_PATH+filename);
            objectIn = new ObjectInputStream(fileIn);

            // The loop has no exit test of its own. It ends when readObject throws, normally an
            // EOFException after the last object, which is caught by the IOException branch, so
            // the items read so far are returned.
            while(true){
                Object object = objectIn.readObject();
                result.add(object);
            }
        }
        catch (FileNotFoundException e) {
            // Do nothing

        } catch (IOException e) {

            e.printStackTrace();

        } catch (ClassNotFoundException e) {

            e.printStackTrace();
        } finally{

            // Closing the object stream also closes the file stream under it. The file stream is
            // closed directly only when the ObjectInputStream constructor itself failed, for
            // example on a file without a valid stream header.
            if(objectIn!=null){

                try {
                    objectIn.close();
                } catch (IOException e) {
                   
                }
            } else if(fileIn!=null){

                try {
                    fileIn.close();
                } catch (IOException e) {
                }
            }
        }

        return result;
    }
}

/*
 * Reads back one Java-serialized object, as written by WriteObjectFileTask, from a file in the
 * app's private storage and returns it uncast. A missing file or an unknown class throws out of
 * doBackroundAction, so the base class hands it to the exception listener and the complete
 * listener never fires.
 */
package com.EvnoLin.SayTheSameThing.tasks;

import android.content.Context;

import java.io.FileInputStream;
import java.io.ObjectInputStream;

public class ReadObjectFileTask extends SayTheSameThingTask<Void, Void, Object> {

    private String mPath;
    private Context mContext;

    public ReadObjectFileTask(Context context, String fileName) {
        mPath = fileName;
        mContext = context;
    }

    @Override
    protected Object doBackroundAction() throws Exception {
        FileInputStream saveFile = mContext.openFileInput(mPath);
        try {
            ObjectInputStream save = new ObjectInputStream(saveFile);
            Object object = save.readObject();
            save.close();
            return object;
        } finally {
            saveFile.close();
        }
    }

    @Override
    protected void onPostSuccess(Object result) {

    }

}

/*
 * Saves one object with Java serialization to a file in the app's private storage, off the main
 * thread. The object must be serializable; a failure to open or write goes to the base class's
 * exception listener. ReadObjectFileTask reads such a file back.
 */
package com.EvnoLin.SayTheSameThing.tasks;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

public class WriteObjectFileTask extends SayTheSameThingTask<Void, Void, Void> {

    private String mPath;
    private Object mObject;
    private Context mContext;

    public WriteObjectFileTask(Context context, Object object, String fileName) {
        mPath = fileName;
        mObject = object;
        mContext = context;
    }

    @Override
    protected Void doBackroundAction() throws Exception {

        // MODE_PRIVATE overwrites the file rather than appending.
        FileOutputStream saveFile = mContext.openFileOutput(mPath, Context.MODE_PRIVATE);
        // Closing the ObjectOutputStream also flushes and closes saveFile.
        ObjectOutputStream save = new ObjectOutputStream(saveFile);
        save.writeObject(mObject);
        save.close();
        return null;
    }

    @Override
    protected void onPostSuccess(Void result) {

    }

}

/*
 * Base for the app's background tasks, built on AsyncTask, that adds a network check and three
 * optional callbacks. onPreExecute cancels the task when no network is connected or connecting.
 * doInBackground then calls the subclass's doBackroundAction and keeps any thrown exception
 * instead of letting it escape. onPostExecute, on the main thread, hands that exception to the
 * exception listener, or otherwise calls onPostSuccess and then the complete listener. Listeners
 * must be set before execute, or onPreExecute will not see the cancel listener.
 */
package com.EvnoLin.SayTheSameThing.tasks;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.EvnoLin.SayTheSameThing.GameConstants;
import com.EvnoLin.SayTheSameThing.STSTApplication;

public abstract class SayTheSameThingTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /**
     * Set on the background thread in doInBackground and read on the main thread in onPostExecute.
     */
    private Exception exception;
    private OnExceptionListener exceptionListener;
    private OnCompleteListener<Result> completeListener;
    private OnCancelListener cancelListener;

    public interface OnExceptionListener {
        public void onException(Exception e);
    }

    public interface OnCompleteListener<Result> {
        public void onComplete(Result result);
    }

    public interface OnCancelListener {
        public void onCancel();
    }

    public void setOnExceptionListener(OnExceptionListener listener) {
        this.exceptionListener = listener;
    }

    public void setOnCompleteListener(OnCompleteListener<Result> completeListener) {
        this.completeListener = completeListener;
    }

    public void setOnCancelListener(OnCancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    @Override
    protected void onPreExecute() {
        ConnectivityManager cm = (ConnectivityManager) STSTApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
            // With no network, the cancel listener and GameConstants' no-network notice both run
            // right here on the main thread, before any background work.
            cancel(true);
            if (cancelListener != null) {
                cancelListener.onCancel();
            }
            GameConstants.getInstance().notifyNoNetwork();
        }
        super.onPreExecute();
    }

    @Override
    protected Result doInBackground(Params... params) {
        Result result = null;
        try {
            // Skips the subclass work when onPreExecute has already cancelled the task.
            if (!isCancelled()) {
                result = doBackroundAction();
            }
        } catch (Exception e) {
            exception = e;
        }
        return result;
    }

    protected abstract Result doBackroundAction() throws Exception;

    protected abstract void onPostSuccess(Result result);

    @Override
    protected void onPostExecute(Result result) {
        System.out.println("ON POST EXECUTE!!!!");
        super.onPostExecute(result);
        // A cancelled task calls neither listener here; the cancel listener is called only from
        // onPreExecute.
        if (!isCancelled()) {
            if (exception != null) {
                exception.printStackTrace();
                if (exceptionListener != null) {
                    exceptionListener.onException(exception);
                }
            } else {
                // onPostSuccess runs before the complete listener, so the listener sees any state
                // a subclass stores there.
                onPostSuccess(result);
                if (completeListener != null) {
                    completeListener.onComplete(result);
                }
            }
        }
    }
}

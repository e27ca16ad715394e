/*
 * A base AsyncTask that shows an optional progress view and disables a set of views while a
 * subclass's executeInBackground runs, then restores them and routes the outcome. Any exception
 * thrown in the background is caught in doInBackground and kept in a field. onPostExecute reads
 * that field on the UI thread and calls either the error handlers or onAfterExecute. The lifecycle
 * overrides are final, so subclasses plug in through the onBeforeExecute, onAfterExecute, onCancel
 * and error hooks.
 */
package ru.renmevia.ui.support;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.List;

import ru.renmevia.transport.InvalidRequestException;
import ru.renmevia.transport.SevereInvalidRequestException;

public abstract class ProgressedAsyncTaskNoDialog<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    private View mProgressBar;
    private Context context;
    /**
     * Views disabled for the run and re-enabled on completion and on cancellation.
     */
    private List<View> mViewList = new ArrayList<View>();
    private final int LONG_WAIT = 20000;

    /**
     * Set on the worker thread and read in onPostExecute, which AsyncTask runs only after
     * doInBackground has returned.
     */
    private Exception errorOccurred;

    /**
     * progress may be null. A null element in disabled would throw in the enable/disable loops.
     */
    public ProgressedAsyncTaskNoDialog(Context context,View progress, View... disabled) {
        this.context = context;
        this.mProgressBar = progress;
        for(View view: disabled) {
            mViewList.add(view);
        }
    }

    protected Context getContext() {
        return context;
    }

    /**
     * May throw any Exception: doInBackground catches it and turns it into an error callback
     * instead of failing the worker thread.
     */
    protected abstract Result executeInBackground(Params... config) throws Exception;

    @Override
    protected final void onPreExecute() {
        if(this.mProgressBar != null) {
            this.mProgressBar.setVisibility(View.VISIBLE);
        }
        for(View view: mViewList) {
            view.setEnabled(false);
        }
        // Runs after the controls are already disabled, so the hook sees the busy state.
        onBeforeExecute();
    }

    @Override
    protected final void onPostExecute(final Result result) {
        if(this.mProgressBar != null) {
            this.mProgressBar.setVisibility(View.GONE);
        }
        for(View view: mViewList) {
            view.setEnabled(true);
        }
        // A cancelled task gets neither a result nor an error callback here.
        if (!this.isCancelled()) {
            if (errorOccurred != null) {
                // onAnyError runs first for every error, then exactly one of the branches below.
                onAnyError(errorOccurred);
                // The severe type is tested first, so if it is a subtype of
                // InvalidRequestException it triggers a logout rather than onServerError.
                if (errorOccurred instanceof SevereInvalidRequestException){
                    Utils.doLogout(getContext());
                } else if (errorOccurred instanceof InvalidRequestException) {
                    onServerError((InvalidRequestException)errorOccurred);
                } else {
                    onError(errorOccurred);
                }
            } else {
                // result is null here if executeInBackground itself returned null.
                onAfterExecute(result);
            }
        }
    }

    protected void onAnyError(Exception error) {
        if(this.mProgressBar != null) {
            this.mProgressBar.setVisibility(View.GONE);
        }
        for(View view: mViewList) {
            view.setEnabled(true);
        }
    }

    protected void onError(Exception error) {
        if(this.mProgressBar != null) {
            this.mProgressBar.setVisibility(View.GONE);
        }
        for(View view: mViewList) {
            view.setEnabled(true);
        }
        Utils.showServerUnavailable(context);
    }

    protected void onServerError(InvalidRequestException error) {
        if(this.mProgressBar != null) {
            this.mProgressBar.setVisibility(View.GONE);
        }
        for(View view: mViewList) {
            view.setEnabled(true);
        }
        // The context must be an Activity, or this cast throws ClassCastException.
        Crouton.makeText((Activity)context, "Invalid request! " +
                error.getMessage(), Style.ALERT).show();
    }

    @Override
    protected final void onCancelled() {
        if(this.mProgressBar != null) {
            this.mProgressBar.setVisibility(View.GONE);
        }
        for(View view: mViewList) {
            view.setEnabled(true);
        }
        // The subclass hook runs after the controls are restored.
        onCancel();
    }

    @Override
    protected final Result doInBackground(Params... config) {
        // Stays null when executeInBackground throws, and onPostExecute then takes the error path.
        Result result = null;
        try {
            result = executeInBackground(config);
        } catch (Exception e) {
            Log.e("test","Error occurred during loading data",e);
            errorOccurred = e;
        }
        return result;
    }

    protected void onBeforeExecute() {}

    protected void onAfterExecute(Result result) {}

    protected void onCancel() {}
}

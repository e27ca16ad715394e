/*
 * Base class for background jobs that show a non-cancelable loading dialog while a subclass's
 * executeInBackground runs off the main thread. onPreExecute shows the dialog, schedules a
 * self-cancel after LONG_WAIT, then calls onBeforeExecute. doInBackground stores any exception in
 * errorOccurred instead of letting it escape. onPostExecute or onCancelled dismisses the dialog
 * and routes the outcome to onAfterExecute, an error hook or onCancel. The lifecycle methods are
 * final, so subclasses customise only through the protected hooks.
 */
package ru.renmevia.ui.support;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import ru.renmevia.R;
import ru.renmevia.transport.InvalidRequestException;
import ru.renmevia.transport.SevereInvalidRequestException;

public abstract class ProgressedAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    private Context context;
    /**
     * Set on the worker thread when executeInBackground throws; a non-null value makes
     * onPostExecute take the error path instead of onAfterExecute.
     */
    private Exception errorOccurred;
    /**
     * Timeout in milliseconds, so the task cancels itself 20 seconds after onPreExecute.
     */
    private final int LONG_WAIT = 20000;
    private ProgressDialog progressDialog;

    public ProgressedAsyncTask(Context context) {
        this.context = context;
        this.progressDialog = new ProgressDialog(context,android.R.style.Theme_Panel);
    }

    protected Context getContext() {
        return this.context;
    }

    @Override
    protected final void onPreExecute() {
        Log.i("ProgressedAsyncTask", "onPreExecute");
        try {
            // Replaces the dialog built in the constructor; with cancelable false, the user cannot
            // dismiss it, so only the dismiss calls in this class close it.
            progressDialog = ProgressDialog.show(this.context, "", getContext().getString(R.string.loading), false, false);
            progressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // The Handler binds to the thread running onPreExecute, so the timeout cancel runs
            // there; cancel(true) also requests interruption of the worker thread.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    ProgressedAsyncTask.this.cancel(true);
                }
            }, LONG_WAIT);
        } catch (WindowManager.BadTokenException bte) {
            // ignore: the window for this context is no longer valid
        }
        // Runs even when the dialog could not be shown.
        onBeforeExecute();
    }

    @Override
    protected final void onPostExecute(Result result) {
        if (progressDialog != null)
        	progressDialog.dismiss();
        Log.i("ProgressedAsyncTask", "onPostExecute");
        // A cancelled task reports nothing here; onCancelled handles that case.
        if (!isCancelled()) {
        	if (errorOccurred != null) {
        		onAnyError(errorOccurred);
        		// Checked before the InvalidRequestException branch, so a severe error logs out
        		// instead of reaching onServerError.
        		if (errorOccurred instanceof SevereInvalidRequestException) {
        			Utils.doLogout(getContext());
        		}
        		else if (errorOccurred instanceof ru.renmevia.transport.InvalidRequestException) {
        			onServerError((ru.renmevia.transport.InvalidRequestException) errorOccurred);
        		} else {
        			onError(errorOccurred);
        		}
        	} else
        		this.onAfterExecute(result);
        }
    }

    protected void onAnyError(Exception error) {
    	if (progressDialog != null)
    		progressDialog.dismiss();
    }

    protected void onError(Exception error) {
    	if (progressDialog != null)
    		progressDialog.dismiss();
    	Utils.showServerUnavailable(context);
    }

    protected void onServerError(ru.renmevia.transport.InvalidRequestException invalid) {
    	if (progressDialog != null)
    		progressDialog.dismiss();
    	// Casts the context, so this default needs an Activity context.
    	Crouton.makeText((Activity) this.context, "Неправильный запрос! " + invalid.getMessage(), Style.ALERT).show();
    }

    @Override
    protected final void onCancelled() {
        if (progressDialog != null)
        	progressDialog.dismiss();
        // Same Activity requirement as onServerError.
        Crouton.makeText((Activity) this.context, "Ой, очень долго ждем...", Style.INFO).show();
        this.onCancel();
    }

    @Override
    protected final Result doInBackground(Params... value) {
        Log.i("ProgressedAsyncTask", "doInBackground start");
        try {
            return this.executeInBackground(value);
        } catch (Exception e) {
            Log.e("test", "Error occurred during loading data", e);
            errorOccurred = e;
            // onPostExecute ignores this null because errorOccurred is set.
            return null;
        }
    }

    protected void onBeforeExecute() {
    }

    protected void onAfterExecute(Result result) {
    }

    protected void onCancel() {
    }

    protected abstract Result executeInBackground(Params... value) throws Exception;

}

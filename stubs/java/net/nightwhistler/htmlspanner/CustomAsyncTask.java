// Stand-in for net.nightwhistler.htmlspanner.CustomAsyncTask of the HtmlSpanner library, which is not
// available from a package registry: an AsyncTask (doInBackground on a worker, onPostExecute on the main thread).
package net.nightwhistler.htmlspanner;

import android.os.AsyncTask;

public abstract class CustomAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}

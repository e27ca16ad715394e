/*
 * Android application object that holds the app-wide service objects, creates them lazily, and
 * registers a resolver so the injection library can supply them to annotated fields. onCreate
 * records the singleton, installs the resolver, starts crash reporting and launches a background
 * task. When that task completes, the initialized flag is set and the registered listener is
 * called on the main thread. The getters form a chain on first use: the surfing service needs the
 * HTTP service, which needs the user session, which needs settings backed by the default shared
 * preferences.
 */
package ru.renmevia;

import android.app.Application;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.danikula.aibolit.Aibolit;
import com.danikula.aibolit.ServicesResolver;

import java.util.ArrayList;
import java.util.List;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.acra.annotation.ReportsCrashes;

import ru.renmevia.model.Site;
import ru.renmevia.transport.HttpService;
import ru.renmevia.transport.SurfingServiceImpl;
import ru.renmevia.transport.UrlConnectionHttpService;

@ReportsCrashes(formKey = "", formUri = "http://www.bugsense.com/api/acra?api_key=YOUR_API_KEY")
public class RenmeviaApplication extends Application {

    /**
     * Set in onCreate; getInstance depends on it, so the singleton can only be used after the
     * platform has created the application.
     */
    private static RenmeviaApplication instance;

    /**
     * Shared mutable list reachable from the whole app; nothing here guards it with a lock.
     */
    public static List<Site> sitesList = new ArrayList<Site>();

    private Settings settings;
    private HttpService httpService;
    private SurfingService surfingService;
    private SeenSitesManager seenSitesManager;
    private UserSession userSession;
    /**
     * Written by the initialization task's onPostExecute on the main thread; the listener is read
     * at that same moment, so a listener registered later is not called back.
     */
    private boolean initialized = false;
    private OnInitListener initListener;

    @Override
    public void onCreate() {
        Log.d("RenmeviaApplication", "RenmeviaApplication created: " + System.identityHashCode(this));
        instance = this;
        // Registered before anything else so that later injections in components can resolve
        // services through this instance.
        Aibolit.addServicesResolver(new ServicesResolverImpl());
        // Failures while starting crash reporting are caught and ignored, so application startup
        // still proceeds.
        try {
            ACRA.init(this);
            ErrorReporter.getInstance().checkReportsOnApplicationStart();
        } catch (Exception e) {
        }

        new ApplicationInitializationTask().execute();
    }

    public static RenmeviaApplication getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Application isn't initialized yet!");
        }
        return instance;
    }


    public void setOnInitListener(OnInitListener initListener) {
        this.initListener = initListener;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Example: the first call on a fresh app builds Settings, then UserSession, then
     * UrlConnectionHttpService, then SurfingServiceImpl; later calls return the cached instance.
     */
    public SurfingService getSurfingService() {
        if (surfingService == null) {
            surfingService = new SurfingServiceImpl(getHttpService());
        }
        return surfingService;
    }

    public HttpService getHttpService() {
        if (httpService == null) {
            httpService = new UrlConnectionHttpService(getUserSession());
        }
        return httpService;
    }

    public Settings getSettings() {
        if (settings == null) {
            settings = new Settings(PreferenceManager.getDefaultSharedPreferences(this));
        }
        return settings;
    }

    /**
     * Only this getter is synchronized, so concurrent callers of this method share one session
     * instance.
     */
    public synchronized UserSession getUserSession() {
        if (userSession == null) {
            userSession = new UserSession(getSettings());
        }

        return userSession;
    }

    public SeenSitesManager getSeenSitesManager() {
        if (seenSitesManager == null) {
            seenSitesManager = new SeenSitesManager();
        }
        return seenSitesManager;
    }

    private class ApplicationInitializationTask extends AsyncTask<Void, Void, Void> {
        private Exception errorOccurred;

        protected Void doInBackground(Void... voids) {
            return null;
        }

        /**
         * Runs on the main thread after the empty background step; the listener receives true only
         * when errorOccurred has been set.
         */
        protected void onPostExecute(Void aVoid) {
            initialized = true;
            if (initListener != null) {
                initListener.onInitFinished(errorOccurred != null);
            }
        }
    }

    public interface OnInitListener {
        void onInitFinished(boolean errorOccurred);
    }


    private class ServicesResolverImpl implements ServicesResolver {

        public Object resolve(Class<?> serviceClass) {
            Object service;
            // Checks run in order, and the first listed type that the requested class equals or
            // extends wins. SeenSitesManager is not offered here and can only be reached through
            // its getter.
            if (RenmeviaApplication.class.isAssignableFrom(serviceClass)) {
                service = RenmeviaApplication.getInstance();
            } else if (SurfingService.class.isAssignableFrom(serviceClass)) {
                service = getSurfingService();
            } else if (Settings.class.isAssignableFrom(serviceClass)) {
                service = getSettings();
            } else if (UserSession.class.isAssignableFrom(serviceClass)) {
                service = getUserSession();
            } else if (HttpService.class.isAssignableFrom(serviceClass)) {
                service = getHttpService();
            } else {
                // Any other requested class raises an exception instead of returning null.
                throw new IllegalArgumentException("Unknown service: " + serviceClass);
            }
            return service;
        }
    }

}

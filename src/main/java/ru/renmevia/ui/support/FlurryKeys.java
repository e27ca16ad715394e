/*
 * Holds fixed strings naming user actions as analytics events, each optionally paired with a
 * parameter key. Every EVENT_ constant is a display-style event name, and a matching PARAM_
 * constant, where present, is the key for that event's single parameter value.
 */
package ru.renmevia.ui.support;

public class FlurryKeys {
    /**
     * The constant names pair each parameter key with its event, but nothing in the code enforces
     * that pairing.
     */
    public static final String PARAM_SEND_VERSION = "version";
    public static final String EVENT_SEND_VERSION = "Android version";

    public static final String PARAM_SELECT_SITE_FROM_LIST = "list";
    public static final String EVENT_SELECT_SITE_FROM_LIST = "Select site from list";

    public static final String PARAM_SELECT_PREVIEW = "orientation";
    public static final String EVENT_SELECT_PREVIEW = "Select site from preview";

    public static final String EVENT_OPEN_IN_BROWSER = "Open in browser";

    public static final String EVENT_COPY_LINK = "Copy link";

    /**
     * Several PARAM_ constants share the key "from" for the origin of an action, so matching on
     * the key alone cannot tell which event a parameter belongs to.
     */
    public static final String PARAM_OPEN_COMMENTS = "from";
    public static final String EVENT_OPEN_COMMENTS = "Open comments";

    public static final String PARAM_OPEN_USER_PROFILE = "from";
    public static final String EVENT_OPEN_USER_PROFILE = "Open user profile";

    public static final String PARAM_ADD_TO_COLLECTION = "from";
    public static final String EVENT_ADD_TO_COLLECTION = "Add to collection";

    public static final String PARAM_LIKE = "from";
    public static final String EVENT_LIKE = "Like site";

    public static final String PARAM_SHARE = "from";
    public static final String EVENT_SHARE = "Share";

    public static final String EVENT_SAVE_IMAGE = "Save image";

    public static final String PARAM_MAIN_TAB_CHANGE = "tab";
    public static final String EVENT_MAIN_TAB_CHANGE = "Select main tab";

    public static final String PARAM_SURF_BUTTON_CLICK = "from";
    public static final String EVENT_SURF_BUTTON_CLICK = "Surf button";

    /**
     * From here on, events have no PARAM_ partner, so they carry no declared parameter key.
     */
    public static final String EVENT_SURF = "Surf";

    public static final String EVENT_REFRESH_PAGE = "Refresh";

    public static final String EVENT_FREE_SURF = "Free surf";

    public static final String EVENT_POPUP_BACK = "Popup back";

    public static final String EVENT_SURF_FROM_PUSH = "Surf from push";
    public static final String EVENT_SURF_FROM_OUTSIDE = "Surf from outside";
    public static final String EVENT_CHANGE_SURF_INTERESTS = "Change surf interests";

    public static final String EVENT_USER_EDIT = "User edit";
    public static final String EVENT_USER_CHANGE_READ = "User change read";

}

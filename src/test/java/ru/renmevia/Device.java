package ru.renmevia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays the part of the Android system for the app under Robolectric, as a user's phone would: starts the activities
 * the app asks for, keeps them in a back stack, hands results back, and waits for the app's background work.
 */
public class Device {

    /**
     * Milliseconds that waitFor polls before it fails with the screen contents.
     */
    private static final long TIMEOUT = 30000;

    /**
     * An activity on the back stack and the request code it was started with. The code is -1 when
     * no result was asked for.
     */
    private static class Entry {
        final ActivityController<? extends Activity> controller;
        final int requestCode;

        Entry(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }
    }

    /**
     * Bottom first: the top activity is the last entry.
     */
    private final List<Entry> stack = new ArrayList<>();

    /** Waits until the stand-in server accepts connections. */
    public static void awaitServer() throws Exception {
        // Retries every 200 ms for up to 60 s, then rethrows the last connection failure.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            try (Socket s = new Socket("service.example", 443)) {
                return;
            } catch (Exception e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    public Activity start(Class<? extends Activity> activity) {
        return start(new Intent(RenmeviaApplication.getInstance(), activity));
    }

    public Activity start(Intent intent) {
        push(intent, -1);
        settle();
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    public List<Activity> activities() {
        List<Activity> result = new ArrayList<>();
        for (Entry e : stack) {
            result.add(e.controller.get());
        }
        return result;
    }

    private final List<Intent> outside = new ArrayList<>();

    /** The intents the app sent to other apps (browser, chooser, market), oldest first. */
    public List<Intent> outsideIntents() {
        return outside;
    }

    /**
     * Only the latest outside request for a result is kept. A newer one replaces it, and answering
     * clears it.
     */
    private Entry outsideAsker;
    private int outsideAskerRequest;

    /**
     * Answers the latest intent the app sent to another app for a result (camera, gallery), as that app does when it
     * closes: the activity that asked gets the result in onActivityResult.
     */
    public void answerOutside(int resultCode, Intent data) {
        if (outsideAsker == null) {
            throw new AssertionError("No outside app was asked for a result; screen:\n" + screen());
        }
        Entry asker = outsideAsker;
        outsideAsker = null;
        shadowOf(asker.controller.get()).callOnActivityResult(outsideAskerRequest, resultCode, data);
        settle();
    }

    /**
     * Starts the intent's activity on top, handling CLEAR_TOP and SINGLE_TOP. The old top is
     * paused and stopped first unless it is finishing.
     */
    private void push(Intent intent, int requestCode) {
        Activity top = top();
        // An intent with no component is only recorded. If it asks for a result while one of ours
        // is on top, that activity is remembered for answerOutside.
        if (intent.getComponent() == null) {
            outside.add(intent);
            if (requestCode >= 0 && !stack.isEmpty()) {
                outsideAsker = stack.get(stack.size() - 1);
                outsideAskerRequest = requestCode;
            }
            return; // an outside app (browser, chooser, market): nothing of ours to start
        }
        String name = intent.getComponent().getClassName();
        // With CLEAR_TOP, the entries above the nearest instance of the class are destroyed top
        // down, so each hands its result to the one below. With SINGLE_TOP that instance gets
        // onNewIntent and is resumed; without it, the instance is destroyed and a new one made.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).controller.get().getClass().getName().equals(name)) {
                    while (stack.size() > i + 1) {
                        remove(stack.size() - 1);
                    }
                    if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                        stack.get(i).controller.newIntent(intent);
                        resumeTop();
                        return;
                    }
                    remove(i);
                    // The top is read again after the removals, so the entry now on top is the one
                    // paused.
                    top = top();
                    break;
                }
            }
        }
        // A finishing top is not paused here. settle removes it, and remove stops it because it is
        // not in paused.
        if (top != null && !top.isFinishing()) {
            pause(stack.get(stack.size() - 1));
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
            // The activity gets a parceled copy, so extras that cannot be parceled fail here as
            // they would on a phone.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, parceled(intent));
            // Read before the entry is added: true only when the stack was empty.
            shadowOf(controller.get()).setIsTaskRoot(stack.isEmpty()); // only the bottom activity roots its task
            // Added before setup, so whatever the new activity starts during setup is read from it
            // as top.
            stack.add(new Entry(controller, requestCode));
            controller.setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The intent as the started activity gets it on a phone: a copy through a Parcel, extras included. */
    private static Intent parceled(Intent intent) {
        // A result intent may be null; it stays null.
        if (intent == null) {
            return null;
        }
        android.os.Parcel parcel = android.os.Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            // Rewinds the parcel so it is read from the start.
            parcel.setDataPosition(0);
            return Intent.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    /**
     * Entries already paused and stopped. This keeps pause, stop and restart from running twice on
     * one activity.
     */
    private final List<Entry> paused = new ArrayList<>();

    private void pause(Entry e) {
        if (!paused.contains(e)) {
            e.controller.pause().stop();
            paused.add(e);
        }
    }

    /**
     * Stops the entry unless pause already did, then destroys it. Only a former top with a request
     * code >= 0 and an activity below reports its result. Example: removing index 2 of 3 leaves
     * size 2, so index == size.
     */
    private void remove(int index) {
        Entry e = stack.remove(index);
        if (!paused.remove(e)) {
            e.controller.pause().stop();
        }
        e.controller.destroy();
        if (e.requestCode >= 0 && index > 0 && index == stack.size()) {
            ShadowActivity shadow = shadowOf(e.controller.get());
            shadowOf(stack.get(index - 1).controller.get())
                    .callOnActivityResult(e.requestCode, shadow.getResultCode(), parceled(shadow.getResultIntent()));
        }
    }

    /**
     * Only a paused top is restarted. A freshly set-up top is already resumed.
     */
    private void resumeTop() {
        if (!stack.isEmpty()) {
            Entry e = stack.get(stack.size() - 1);
            if (paused.remove(e)) {
                e.controller.restart().start().resume();
            }
        }
    }

    /** Runs what is due on the main thread, starts what the app asked for, closes what it finished. */
    public void settle() {
        // At most 50 rounds. Each round runs the main looper, takes at most one started activity,
        // and removes finishing ones. It repeats while anything changed and, after round 50,
        // returns without raising.
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = false;
            if (!stack.isEmpty()) {
                // Only the top's record is read, and one started intent is taken per round.
                ShadowActivity.IntentForResult started = shadowOf(top()).getNextStartedActivityForResult();
                if (started != null) {
                    push(started.intent, started.requestCode);
                    changed = true;
                }
            } else {
                // nothing of ours on screen: what a home-screen widget or a receiver started
                // (any activity's shadow reads the same record of started activities)
                ShadowActivity.IntentForResult started = shadowOf(new Activity()).getNextStartedActivityForResult();
                if (started != null) {
                    push(started.intent, -1);
                    changed = true;
                }
            }
            // From the top down, so removing one entry leaves the indices still to visit valid.
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).controller.get().isFinishing()) {
                    remove(i);
                    changed = true;
                }
            }
            if (changed) {
                resumeTop();
            } else {
                return;
            }
        }
    }

    /** Waits, as a user would, until the condition holds; background work goes on meanwhile. */
    public void waitFor(String what, Callable<Boolean> condition) {
        // Polls every 20 ms. A RuntimeException from the condition counts as not yet, such as a
        // view that does not exist so far; other exceptions are wrapped.
        long end = System.currentTimeMillis() + TIMEOUT;
        while (true) {
            settle();
            try {
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
            } catch (RuntimeException e) {
                // not there yet
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what + "; screen:\n" + screen());
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public void waitForText(final String text) {
        waitFor("\"" + text + "\"", () -> screen().contains(text));
    }

    public <A extends Activity> A waitForActivity(final Class<A> cls) {
        waitFor(cls.getSimpleName(), () -> cls.isInstance(top()));
        // The cast holds because waitFor returned only once top() was an instance.
        return cls.cast(top());
    }

    /**
     * Waits until the AsyncTasks the app has started so far (on AsyncTask's default serial executor) have finished
     * and their results have reached the screen.
     */
    public void waitForTasks() {
        // A marker task queued after the app's tasks on the serial executor. Its onPostExecute is
        // posted after theirs on the main looper, so done turns true only once their results are
        // shown. The array lets the callback change a value the lambda reads.
        final boolean[] done = {false};
        new android.os.AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                done[0] = true;
            }
        }.execute();
        waitFor("the app's background tasks", () -> done[0]);
    }

    /** Gives the app's background work a moment, as a user looking at the screen would. */
    public void idle(long millis) {
        // Passes real time, with the looper run every 20 ms. later moves the looper's clock
        // instead.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            settle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        settle();
    }

    /** Lets the given time pass on the device's clock (animations, message durations, delayed posts). */
    public void later(long millis) {
        // Advances the main looper's clock by millis and runs whatever falls due.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        settle();
    }

    @SuppressWarnings("unchecked")
    public <V extends View> V view(int id) {
        // A showing dialog that has the id wins over the top activity.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.findViewById(id) != null) {
            return (V) dialog.findViewById(id);
        }
        View v = top().findViewById(id);
        if (v == null) {
            throw new AssertionError("No view " + name(id) + " on " + top().getClass().getSimpleName());
        }
        return (V) v;
    }

    public void tap(int id) {
        tap(view(id));
    }

    public void tap(View v) {
        // Read before the click, so the fallback toggle happens only when the click left the state
        // unchanged.
        boolean wasChecked = v instanceof CompoundButton && ((CompoundButton) v).isChecked();
        // a CompoundButton toggles itself in performClick (which answers false when it has no click listener)
        if (!v.performClick() && v instanceof CompoundButton && ((CompoundButton) v).isChecked() == wasChecked) {
            ((CompoundButton) v).toggle();
        }
        settle();
    }

    /** Taps the visible view that shows this text (a button, a row, a dialog button). */
    public void tapText(String text) {
        View v = find(roots(), text);
        if (v == null) {
            throw new AssertionError("Nothing shows \"" + text + "\"; screen:\n" + screen());
        }
        // Climbs to the nearest clickable ancestor. A row inside an AdapterView is clicked as an
        // item, with its position and id, instead.
        while (!v.isClickable() && v.getParent() instanceof View) {
            if (v.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                settle();
                return;
            }
            v = (View) v.getParent();
        }
        tap(v);
    }

    public void type(int id, String text) {
        EditText edit = view(id);
        edit.setText(text);
        settle();
    }

    /** Drags the list up, as a finger does, until its last row shows; after each drag the list stands still. */
    public void scrollToEnd(android.widget.AbsListView list) {
        // At most 50 drags, stopping once the last row is visible. Each drag goes from near the
        // bottom to y = 5.
        for (int i = 0; i < 50 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
            drag(list, list.getHeight() - 5, 5);
            later(500); // dragged beyond its end, the list springs back before it stands still
        }
    }

    /** Pulls the view down from its top and lets go, as a user pulls a list to refresh it. */
    public void pullDown(View v) {
        drag(v, 5, v.getHeight() - 5);
    }

    /**
     * Ten moves 100 ms apart in event time, then a rest at toY. Example: from 495 to 5, step 5 is
     * at 250. Nothing actually waits; only the timestamps advance.
     */
    private void drag(View v, float fromY, float toY) {
        long t = android.os.SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f;
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, fromY, 0));
        for (int step = 1; step <= 10; step++) {
            v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + step * 100, android.view.MotionEvent.ACTION_MOVE,
                    x, fromY + (toY - fromY) * step / 10, 0));
        }
        // the finger rests before it lifts, so the list does not fling on
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 1300, android.view.MotionEvent.ACTION_MOVE, x, toY, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 1300, android.view.MotionEvent.ACTION_UP, x, toY, 0));
        settle();
    }

    public void back() {
        // Calls onBackPressed directly. The activity decides what back does, for example
        // LoginActivityApp opens PreLoginActivity.
        top().onBackPressed();
        settle();
    }

    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        for (View v : windowViews()) {
            roots.add(v);
        }
        return roots;
    }

    /** The windows on the screen: the top activity's, its dialogs, popups and messages; not those of the screens below. */
    private View[] windowViews() {
        // Decor views of the activities under the top are left out, even while their windows are
        // still registered.
        List<View> below = new ArrayList<>();
        for (Activity a : activities()) {
            if (a != top()) {
                below.add(a.getWindow().getDecorView());
            }
        }
        List<View> views = new ArrayList<>();
        for (String name : android.view.WindowManagerGlobal.getInstance().getViewRootNames()) {
            View root = android.view.WindowManagerGlobal.getInstance().getRootView(name);
            if (root != null && root.isShown() && !below.contains(root)) {
                views.add(root);
            }
        }
        return views.toArray(new View[0]);
    }

    private static View find(List<View> roots, String text) {
        // The last root counts as the topmost, so it is searched first.
        for (int r = roots.size() - 1; r >= 0; r--) {
            View found = find(roots.get(r), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View find(View v, String text) {
        if (!v.isShown()) {
            return null;
        }
        // Matches the whole text exactly. A hidden view is skipped along with its children.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** What the screen shows: the texts of the visible views of every window, top last, and the latest toast. */
    public String screen() {
        StringBuilder sb = new StringBuilder();
        if (top() != null) {
            sb.append("[").append(top().getClass().getSimpleName()).append("]\n");
        }
        for (View root : windowViews()) {
            describe(root, sb);
        }
        if (ShadowToast.getLatestToast() != null) {
            sb.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return sb.toString();
    }

    private static void describe(View v, StringBuilder sb) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            CharSequence hint = ((TextView) v).getHint();
            // A TextView is listed when it has text or a hint. An empty one shows its hint in
            // parentheses, marked as field, [x] or [ ], or button.
            if (text.length() > 0 || hint != null) {
                sb.append(v instanceof EditText ? "field " : v instanceof CompoundButton
                        ? (((CompoundButton) v).isChecked() ? "[x] " : "[ ] ")
                        : v.isClickable() ? "button " : "")
                        .append(name(v.getId())).append(": ").append(text.length() > 0 ? text : "(" + hint + ")")
                        .append('\n');
            }
        } else if (v.isClickable() && v.getId() != View.NO_ID) {
            // Views other than TextViews are listed only when clickable and given an id.
            sb.append("button ").append(name(v.getId())).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                describe(g.getChildAt(i), sb);
            }
        }
    }

    static String name(int id) {
        // NO_ID prints as "-". An id with no resource entry prints as # and hex, for example
        // "#7f0a0012".
        if (id == View.NO_ID) {
            return "-";
        }
        try {
            return RenmeviaApplication.getInstance().getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return "#" + Integer.toHexString(id);
        }
    }
}

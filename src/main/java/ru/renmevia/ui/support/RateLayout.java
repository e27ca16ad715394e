/*
 * Inflates rate_dialog_layout into itself and sends clicks on its rate, never and later buttons to
 * one listener. The layout must contain views with those three ids. Clicks that happen while no
 * listener is set are ignored.
 */
package ru.renmevia.ui.support;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import ru.renmevia.R;

/**
 * Content of the "rate the app" dialog: rate, never and later buttons.
 */
public class RateLayout extends LinearLayout {

    public interface onRateActionListener {
        void onRateClick();

        void onNeverClick();

        void onLaterClick();
    }

    private onRateActionListener mListener;

    public RateLayout(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.rate_dialog_layout, this);
        findViewById(R.id.rate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so it can be set or replaced after
                // construction.
                if (mListener != null) {
                    mListener.onRateClick();
                }
            }
        });
        findViewById(R.id.never).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onNeverClick();
                }
            }
        });
        findViewById(R.id.later).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onLaterClick();
                }
            }
        });
    }

    /**
     * Replaces any earlier listener. Passing null stops clicks from being forwarded.
     */
    public void setRateActionListener(onRateActionListener listener) {
        mListener = listener;
    }
}

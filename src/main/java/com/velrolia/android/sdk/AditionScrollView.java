package com.velrolia.android.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that forwards position changes to an AditionView
 **/
public class AditionScrollView extends ScrollView {

    private int l, t, oldl, oldt; //previous position
    AditionView aditionView; // Reference to aditionView element

    /*
     *  this constructor is used if the class first created
     */
    public AditionScrollView(Context context) {
        super(context);
    }

    /*
     *  this constructor is used if the class created by inflating from an XML layout by an inflater
     */
    public AditionScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * This is our ScrollView listener. It is called anytime a scrolling happens, but we
     * trigger an update only if the position values changed.
     */
    @Override
    public void onScrollChanged(final int l, final int t, final int oldl, final int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The view is updated only when one of the four values differs from the last call, so
        // repeated identical callbacks reach it once.
        if (this.t != t || this.l != l || this.oldl != oldl || this.oldt != oldt) {
            this.t = t;
            this.l = l;
            this.oldt = oldt;
            this.oldl = oldl;
            // Without an attached view, positions are still recorded but not forwarded, and they
            // are not replayed when a view is attached later.
            if (aditionView != null) {
                this.aditionView.onPositionChanged(l, t, oldl, oldt);
            }
        }
    }

    public void setAditionView(AditionView view) {
        this.aditionView = view;
    }
}

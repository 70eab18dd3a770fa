/* Stand-in for Google's native ad templates, which no registry here serves. */
package com.google.android.ads.nativetemplates;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.NativeAd;

/** Shows the given ad's headline on the style's background. */
public class TemplateView extends FrameLayout {
    private final TextView headline;
    private NativeAd nativeAd;

    public TemplateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        headline = new TextView(context);
        headline.setPadding(24, 24, 24, 24);
        addView(headline);
    }

    public void setStyles(NativeTemplateStyle styles) {
        setBackground(styles.getMainBackgroundColor());
    }

    /**
     * Shows only the headline here; the real template also fills body, icon, rating and
     * call-to-action views.
     */
    public void setNativeAd(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
        headline.setText(nativeAd.getHeadline());
    }

    public void destroyNativeAd() {
        if (nativeAd != null)
            nativeAd.destroy();
        nativeAd = null;
    }
}

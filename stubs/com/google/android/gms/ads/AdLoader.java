/* Stand-in for the Google Mobile Ads SDK, which no registry here serves: no ad service is reached. */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.nativead.NativeAd;

/** Hands placeholder native ads to the listener on the main thread, one post each. */
public class AdLoader {
    private final NativeAd.OnNativeAdLoadedListener listener;
    private volatile boolean loading;

    private AdLoader(NativeAd.OnNativeAdLoadedListener listener) {
        this.listener = listener;
    }

    /**
     * Always posts exactly count headline-only ads here and never fails; the real loader fetches
     * ads over the network and may return fewer.
     */
    public void loadAds(AdRequest request, int count) {
        loading = true;
        Handler main = new Handler(Looper.getMainLooper());
        for (int i = 1; i <= count; i++) {
            int number = i;
            main.post(() -> {
                loading = number < count;
                listener.onNativeAdLoaded(new NativeAd("Reklama " + number));
            });
        }
    }

    public boolean isLoading() {
        return loading;
    }

    public static class Builder {
        private NativeAd.OnNativeAdLoadedListener listener;

        public Builder(Context context, String adUnitId) {
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            this.listener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(listener);
        }
    }
}

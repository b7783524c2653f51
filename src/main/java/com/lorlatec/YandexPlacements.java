/*
 * Manages two ad placements for one Activity: a fixed-size banner placed into a caller-supplied
 * LinearLayout, and a one-shot app-open ad that ends by calling a completion callback. Both paths
 * first run the SDK initialization, whose callback is moved to the UI thread and skipped once the
 * object is disposed or the activity is destroyed. Each placement has a ticket counter that is
 * captured when a request starts and compared in every later callback, so results from replaced or
 * cancelled requests are dropped. The caller passes in an allowed check, which is re-read at each
 * asynchronous step so that a placement can be turned off during a load.
 */
package com.lorlatec;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.yandex.mobile.ads.appopenad.AppOpenAd;
import com.yandex.mobile.ads.appopenad.AppOpenAdEventListener;
import com.yandex.mobile.ads.appopenad.AppOpenAdLoadListener;
import com.yandex.mobile.ads.appopenad.AppOpenAdLoader;
import com.yandex.mobile.ads.banner.BannerAdEventListener;
import com.yandex.mobile.ads.banner.BannerAdSize;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.common.YandexAds;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

final class YandexPlacements {
    private final Activity activity;
    private final Consumer<String> log;
    private BannerAdView banner;
    private AppOpenAdLoader loader;
    private AppOpenAd openAd;
    /**
     * Set only by destroy; deferred callbacks check it so that none of them act after teardown.
     */
    private boolean disposed;
    /**
     * True from just before show until completeOpen; while it is true, cancelOpen does nothing.
     */
    private boolean showing;
    // Tickets let callbacks from superseded requests be ignored.
    private int bannerTicket;
    private int openTicket;
    /**
     * The caller's completion callback for the current app-open request; completeOpen runs it once
     * and then clears it.
     */
    private Runnable openDone;

    YandexPlacements(Activity activity, Consumer<String> log) {
        this.activity = activity;
        this.log = log;
    }

    boolean showing() { return showing; }
    boolean hasBanner() { return banner != null; }

    /**
     * Privacy and mute settings are reapplied before every initialize call; ready is dropped
     * rather than run if teardown happened in between.
     */
    private void initialized(Runnable ready) {
        YandexAds.setLocationTracking(false);
        YandexAds.getAdVolumeController().setMuted(true);
        YandexAds.setAppAdAnalyticsReporting(false);
        YandexAds.initialize(activity.getApplicationContext(), () -> activity.runOnUiThread(() -> {
            if (disposed || activity.isDestroyed()) return;
            ready.run();
        }));
    }

    /**
     * The ticket is bumped even when no banner exists, so that an initialization still pending
     * from an earlier banner call is ignored. The listener is detached before destroy.
     */
    void clearBanner() {
        bannerTicket++;
        BannerAdView old = banner;
        if (old != null) {
            old.setBannerAdEventListener(null);
            old.destroy();
            banner = null;
        }
    }

    void banner(LinearLayout target, String id, BooleanSupplier allowed) {
        clearBanner();
        int ticket = bannerTicket;
        View container = (View) target.getParent();
        float density = activity.getResources().getDisplayMetrics().density;
        // Width in dp is the parent's inner width, capped at 320: for example, a 1080 px container
        // with no padding at density 3 gives 360, which becomes 320.
        int width = Math.min(320, (int) ((container.getWidth() - container.getPaddingLeft() - container.getPaddingRight()) / density));
        int hostHeight = (int) (activity.getWindowManager().getCurrentWindowMetrics().getBounds().height() / density);
        // A narrow container or a window shorter than 334 dp leaves no banner, because the old
        // banner has already been cleared.
        if (width < 200 || hostHeight < 334) return;
        initialized(() -> {
            if (ticket != bannerTicket || !allowed.getAsBoolean()) return;
            BannerAdView view = new BannerAdView(activity);
            // The view is stored before loading so that its listeners can detect, by identity, a
            // banner that clearBanner or a newer call has replaced.
            banner = view;
            view.setAdSize(BannerAdSize.fixed(activity, width, 50));
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) target.getLayoutParams();
            // Converts back to pixels, so the 320 dp example at density 3 makes the target 960 px
            // wide and the ad 150 px tall.
            lp.width = Math.round(width * density);
            lp.gravity = Gravity.CENTER_HORIZONTAL;
            target.setLayoutParams(lp);
            target.removeAllViews();
            target.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.round(50 * density)));
            view.setBannerAdEventListener(new BannerAdEventListener() {
                @Override public void onAdLoaded() {
                    if (banner != view) return;
                    // The allowed check is repeated because the load is asynchronous and it may
                    // have become false in the meantime.
                    if (!allowed.getAsBoolean()) {
                        clearBanner();
                        target.setVisibility(View.GONE);
                        return;
                    }
                    target.setVisibility(View.VISIBLE);
                    log.accept("РСЯ: баннер загружен.");
                }

                @Override public void onAdFailedToLoad(AdRequestError error) {
                    if (banner != view) return;
                    log.accept("РСЯ: баннер не загружен; code=" + error.getCode());
                    clearBanner();
                    target.removeAllViews();
                    target.setVisibility(View.GONE);
                }

                @Override public void onAdClicked() { }
                @Override public void onImpression(ImpressionData data) { }
            });
            view.loadAd(new AdRequest.Builder(id).build());
        });
    }

    /**
     * Cancels any pending request that is not yet showing, then initializes, loads, and shows the
     * ad. Every outcome except a stale ticket ends in completeOpen, so done runs exactly once.
     * While an ad is on screen a new request is refused at once and the shown ad keeps its done.
     */
    void appOpen(String id, BooleanSupplier allowed, Runnable beforeShow, Runnable done) {
        if (showing) { if (!disposed) done.run(); return; }
        cancelOpen();
        openDone = done;
        int ticket = openTicket;
        initialized(() -> {
            if (ticket != openTicket || disposed) return;
            if (!allowed.getAsBoolean()) {
                // A refusal still completes the request, so the caller is not left waiting.
                completeOpen();
                return;
            }
            loader = new AppOpenAdLoader(activity.getApplicationContext());
            loader.loadAd(new AdRequest.Builder(id).build(), new AppOpenAdLoadListener() {
                @Override public void onAdLoaded(AppOpenAd ad) {
                    if (ticket != openTicket || disposed) return;
                    if (!allowed.getAsBoolean()) {
                        completeOpen();
                        return;
                    }
                    openAd = ad;
                    ad.setAdEventListener(new AppOpenAdEventListener() {
                        @Override public void onAdDismissed() { completeOpen(); }
                        @Override public void onAdFailedToShow(AdError error) {
                            log.accept("РСЯ: показ при открытии не выполнен.");
                            completeOpen();
                        }
                        @Override public void onAdShown() { log.accept("РСЯ: реклама при открытии показана."); }
                        @Override public void onAdClicked() { }
                        @Override public void onAdImpression(ImpressionData data) { }
                    });
                    // Set before beforeShow and show, so that a cancelOpen call from either of
                    // them cannot drop done while the ad is on screen.
                    showing = true;
                    beforeShow.run();
                    try {
                        ad.show(activity);
                    } catch (RuntimeException error) {
                        // A show that throws is treated like a dismissal.
                        completeOpen();
                    }
                }

                @Override public void onAdFailedToLoad(AdRequestError error) {
                    // The disposed flag is not checked here; completeOpen skips done when disposed
                    // is set.
                    if (ticket != openTicket) return;
                    log.accept("РСЯ: реклама при открытии не загружена; code=" + error.getCode());
                    completeOpen();
                }
            });
        });
    }

    /**
     * Resets the state for the app-open ad before running done, so done can safely start a new
     * appOpen request.
     */
    private void completeOpen() {
        showing = false;
        if (openAd != null) {
            openAd.setAdEventListener(null);
            openAd = null;
        }
        loader = null;
        Runnable done = openDone;
        openDone = null;
        if (done != null && !disposed) done.run();
    }

    void cancelOpen() {
        // An ad that is already on screen is left to finish, and its done still runs when it is
        // dismissed.
        if (showing) return;
        openTicket++;
        if (loader != null) {
            loader.cancelLoading();
            loader = null;
        }
        if (openAd != null) {
            openAd.setAdEventListener(null);
            openAd = null;
        }
        openDone = null;
    }

    /**
     * Unlike cancelOpen, this ignores showing, and it drops done without running it.
     */
    void destroy() {
        disposed = true;
        clearBanner();
        if (loader != null) loader.cancelLoading();
        if (openAd != null) openAd.setAdEventListener(null);
        openAd = null;
        loader = null;
        openDone = null;
    }
}

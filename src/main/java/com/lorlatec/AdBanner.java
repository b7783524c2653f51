/*
 * Shows remotely configured ads in two places: a full-screen launch ad tried once during startup,
 * and a header banner placed in a host-supplied LinearLayout slot that refreshes every 60 seconds
 * while in the foreground. refresh fetches the slot config on a background thread, then on the
 * main handler decides what to show; prepare downloads the media off-thread, checks its size and
 * SHA-256, and posts the result to showLaunch or renderHeader. The generation counter and the
 * foreground flag let alive() discard results that a newer refresh or a pause has replaced. The
 * host drives it through attach/detach and resume/pause, and beginStartup's callback runs once,
 * through finishStartup.
 */
package com.lorlatec;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.ImageDecoder;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

final class AdBanner {
	private final Activity activity;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LinearLayout slot;
	private Dialog launch;
	private Dialog startupCover;
	/**
	 * Counts config requests; a config response is applied only while its request number is still
	 * the latest.
	 */
	private int requests;
	private boolean foreground;
	// Bumped on every load and on pause; background work compares against it to detect stale results.
	private volatile int generation;
	/**
	 * True while a config fetch is in flight, which blocks overlapping refreshes; pause clears it.
	 */
	private boolean loading;
	private AnimatedImageDrawable launchAnimation;
	private AnimatedImageDrawable headerAnimation;
	private VideoView launchVideo;
	private VideoView headerVideo;
	/**
	 * Cache files for video ads; each is deleted when its placement is torn down.
	 */
	private File launchFile;
	private File headerFile;
	private CountDownTimer countdown;
	/**
	 * Once set, refresh never tries the launch ad again; finishStartup also sets it.
	 */
	private boolean launchTried;
	private boolean startupStarted;
	private boolean startupDone;
	private StartupAdWindow startupWindow;
	/**
	 * Defaults to a no-op so the field is never null; finishStartup returns early anyway unless
	 * beginStartup ran.
	 */
	private Runnable startupFinished = () -> {};
	/**
	 * Identifies the header currently shown; it is empty when none is shown, so showHeader
	 * reloads.
	 */
	private String headerKey = "";
	private final Runnable refreshTask = this::refresh;

	AdBanner(Activity activity) { this.activity = activity; }

	/**
	 * Puts up a non-cancelable full-screen cover with logo and spinner. It schedules a fallback
	 * after StartupAdWindow.WINDOW_MS that ends startup unless the launch dialog exists by then.
	 * pause removes this fallback together with every other handler callback.
	 */
	void beginStartup(Runnable done) {
		startupWindow = new StartupAdWindow(SystemClock.uptimeMillis());
		startupStarted = true;
		startupFinished = done;
		BridgeDesign design = new BridgeDesign(activity);
		LinearLayout page = design.column();
		page.setGravity(Gravity.CENTER);
		page.setBackgroundColor(BridgeDesign.BG);
		ImageView logo = new ImageView(activity);
		logo.setImageResource(R.drawable.bridge_logo);
		page.addView(logo, new LinearLayout.LayoutParams(design.dp(80), design.dp(80)));
		design.gap(page, 20);
		TextView name = design.text("NBT BRIDGE", 20, BridgeDesign.TEXT);
		name.setGravity(Gravity.CENTER);
		design.add(page, name);
		design.gap(page, 20);
		ProgressBar progress = new ProgressBar(activity);
		page.addView(progress, new LinearLayout.LayoutParams(design.dp(28), design.dp(28)));
		startupCover = new Dialog(activity, R.style.BridgeDrawerTheme);
		startupCover.setContentView(page);
		startupCover.setCancelable(false);
		startupCover.show();
		Window window = startupCover.getWindow();
		if (window != null) {
			window.setWindowAnimations(0);
			window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
		handler.postDelayed(() -> { if (launch == null) finishStartup(); }, StartupAdWindow.WINDOW_MS);
	}

	/**
	 * Idempotent: the first call closes the startup window, removes the cover and runs the done
	 * callback, and later calls return at once. Setting launchTried here keeps refresh from
	 * offering a launch ad after startup has ended.
	 */
	private void finishStartup() {
		if (!startupStarted || startupDone) return;
		startupDone = true;
		if (startupWindow != null) startupWindow.close();
		launchTried = true;
		if (startupCover != null) {
			startupCover.dismiss();
			startupCover = null;
		}
		startupFinished.run();
	}

	/**
	 * Detaching first releases the previous slot's header media. The new slot stays hidden until a
	 * header actually renders.
	 */
	void attach(LinearLayout view) {
		detach();
		slot = view;
		slot.setVisibility(View.GONE);
		if (foreground) refresh();
	}

	void detach() {
		stopHeader();
		slot = null;
	}

	/**
	 * refresh does nothing until the slot is attached to a window, so this lets the host retry
	 * after layout.
	 */
	void layoutReady() { if (foreground) refresh(); }

	void resume() {
		foreground = true;
		refresh();
	}

	/**
	 * Incrementing generation makes every in-flight result fail alive(), and downloads abort on
	 * their next chunk. Clearing the handler cancels the periodic refresh, expiry timers, the
	 * startup fallback and pending result posts. dismissLaunch ends with finishStartup, so pausing
	 * during startup completes it.
	 */
	void pause() {
		foreground = false;
		generation++;
		loading = false;
		handler.removeCallbacksAndMessages(null);
		stopHeader();
		dismissLaunch();
	}

	/**
	 * Releases the header player, animation and temp file and empties the slot. Resetting
	 * headerKey makes the next showHeader load fresh.
	 */
	private void stopHeader() {
		headerKey = "";
		if (headerVideo != null) {
			headerVideo.stopPlayback();
			headerVideo = null;
		}
		if (headerAnimation != null) {
			headerAnimation.stop();
			headerAnimation = null;
		}
		if (headerFile != null) {
			headerFile.delete();
			headerFile = null;
		}
		if (slot != null) {
			slot.removeAllViews();
			slot.setVisibility(View.GONE);
		}
	}

	/**
	 * Each resource is cleared and nulled, so repeated calls are harmless. The closing
	 * finishStartup is a no-op once startup is done.
	 */
	private void dismissLaunch() {
		if (countdown != null) {
			countdown.cancel();
			countdown = null;
		}
		if (launchVideo != null) {
			launchVideo.stopPlayback();
			launchVideo = null;
		}
		if (launchAnimation != null) {
			launchAnimation.stop();
			launchAnimation = null;
		}
		if (launchFile != null) {
			launchFile.delete();
			launchFile = null;
		}
		if (launch != null) {
			launch.dismiss();
			launch = null;
		}
		finishStartup();
	}

	/**
	 * True while BmwSessionService.running is set and its uiState is anything other than
	 * "waiting". Launch ads are skipped or closed in that state.
	 */
	private boolean bmwBusy() { return BmwSessionService.running && !"waiting".equals(BmwSessionService.uiState); }
	/**
	 * A token stays alive only until the next refresh or pause changes generation, or the activity
	 * starts finishing.
	 */
	private boolean alive(int token) {
		return foreground && generation == token && !activity.isFinishing() && !activity.isDestroyed();
	}

	/**
	 * The next run is rescheduled 60 s ahead before the server check, so periodic refresh
	 * continues after an empty server setting or a failed fetch. With no server configured,
	 * startup ends immediately.
	 */
	private void refresh() {
		if (!foreground || loading || slot == null || !slot.isAttachedToWindow()) return;
		handler.removeCallbacks(refreshTask);
		handler.postDelayed(refreshTask, 60000);
		SharedPreferences prefs = activity.getSharedPreferences("app-updates", Context.MODE_PRIVATE);
		String server = prefs.getString("server", "");
		if (server.isEmpty()) {
			finishStartup();
			return;
		}
		loading = true;
		// Taking a new generation also makes any header download from an earlier refresh abort.
		int token = ++generation;
		int request = ++requests;
		new Thread(() -> {
			try {
				// The config body is capped at 32768 bytes and has no hash check. A missing
				// "slots" object throws and takes the failure path.
				byte[] body = download(server + "/api/v1/ads", 32768, null, token);
				JSONObject slots = new JSONObject(new String(body, "UTF-8")).getJSONObject("slots");
				handler.post(() -> {
					// Requires both the same generation and the same request, so only the newest
					// config is applied.
					if (!alive(token) || request != requests) return;
					loading = false;
					// An invalid launch entry closes any launch ad already on screen.
					if (!valid(slots.optJSONObject("launch"))) dismissLaunch();
					showHeader(server, slots.optJSONObject("header"), token);
					// Only the first applied config may offer a launch ad. If startup already
					// ended, bmwBusy() holds, or the entry is invalid, startup is finished
					// instead.
					if (!launchTried) {
						launchTried = true;
						if (startupDone || bmwBusy() || !valid(slots.optJSONObject("launch"))) {
							finishStartup();
						} else prepare(server, slots.optJSONObject("launch"), true, token);
					}
				});
			} catch (Exception ignored) {
				// On any failure the header is cleared and startup ends. The next scheduled
				// refresh tries again.
				handler.post(() -> {
					if (!alive(token)) return;
					loading = false;
					stopHeader();
					finishStartup();
				});
			}
		}, "ad-config").start();
	}

	/**
	 * Every field check is delegated to AdPolicy.mediaAllowed with the current time in seconds.
	 * Missing fields arrive as false, "" or 0 through the opt* defaults.
	 */
	private boolean valid(JSONObject ad) {
		if (ad == null) return false;
		return AdPolicy.mediaAllowed(ad.optBoolean("enabled"), ad.optString("provider"),
			ad.optLong("expires_at"), System.currentTimeMillis() / 1000, ad.optLong("size"),
			ad.optString("media_path"), ad.optString("sha256"), ad.optString("target_url"),
			ad.optString("advertiser"), ad.optString("erid"), ad.optString("kind"));
	}

	/**
	 * Two ads with the same hash, target, advertiser and erid count as the same header.
	 */
	private String key(JSONObject ad) {
		return ad.optString("sha256") + "|" + ad.optString("target_url") + "|" +
			ad.optString("advertiser") + "|" + ad.optString("erid");
	}

	/**
	 * Converts expires_at (epoch seconds) into a delay of at least one second. For example, expiry
	 * 90 s ahead gives 90000 ms, and an expiry already past gives 1000 ms. The captured slot stops
	 * a timer from clearing a slot attached later.
	 */
	private void expireHeader(JSONObject ad, int token) {
		LinearLayout owner = slot;
		handler.postDelayed(() -> {
			if (alive(token) && slot == owner) stopHeader();
		}, Math.max(1, ad.optLong("expires_at") - System.currentTimeMillis() / 1000) * 1000);
	}

	/**
	 * An unchanged header that is still visible only gets its expiry timer re-armed. Otherwise the
	 * slot is cleared, and an invalid or null entry leaves it empty because prepare returns early.
	 */
	private void showHeader(String server, JSONObject head, int token) {
		if (valid(head) && slot != null && slot.getVisibility() == View.VISIBLE &&
			headerKey.equals(key(head))) {
			expireHeader(head, token);
			return;
		}
		stopHeader();
		prepare(server, head, false, token);
	}

	/**
	 * Video is streamed to a cache file named by placement and token. Images up to 8 MiB are
	 * loaded into memory and decoded, with each dimension required to be 1..4096. Images wider
	 * than 1080 (launch) or 800 (header) are scaled down proportionally, so a 2000x1000 header
	 * becomes 800x400.
	 */
	private void prepare(String server, JSONObject ad, boolean startup, int token) {
		if (!valid(ad)) return;
		new Thread(() -> {
			File tempMedia = null;
			try {
				long size = ad.getLong("size");
				boolean video = "video".equals(ad.getString("kind"));
				Drawable displayable = null;
				if (video) {
					tempMedia = new File(activity.getCacheDir(),
						"nbt-ad-" + (startup ? "launch-" : "header-") + token + ".mp4");
					try {
						downloadFile(server + ad.getString("media_path"), tempMedia, size, ad.getString("sha256"), token);
					} catch (Exception e) {
						// Deletes the partial file before the failure propagates.
						tempMedia.delete();
						throw e;
					}
				} else {
					if (size > 8 * 1024 * 1024) throw new IOException();
					byte[] image = download(server + ad.getString("media_path"), size, ad.getString("sha256"), token);
					displayable = ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(image)), (decoder, info, source) -> {
						int width = info.getSize().getWidth();
						int height = info.getSize().getHeight();
						if (width > 4096 || height > 4096 || width < 1 || height < 1) throw new IllegalArgumentException();
						int preferred = startup ? 1080 : 800;
						if (width > preferred) decoder.setTargetSize(preferred, Math.max(1, height * preferred / width));
					});
				}
				File mediaFile = tempMedia;
				Drawable mediaDrawable = displayable;
				handler.post(() -> {
					// A stale or no longer valid result only deletes its temp file.
					if (!alive(token) || !valid(ad)) {
						if (mediaFile != null) mediaFile.delete();
						return;
					}
					if (startup) {
						// The startup path rechecks the startup window against the current uptime,
						// because the download may have outlasted it.
						if (startupDone || startupWindow == null || !startupWindow.canShow(SystemClock.uptimeMillis()) || bmwBusy()) {
							if (mediaFile != null) mediaFile.delete();
							finishStartup();
							return;
						}
						showLaunch(ad, mediaDrawable, mediaFile);
					} else if (slot != null && slot.isAttachedToWindow()) {
						renderHeader(ad, mediaDrawable, mediaFile);
					} else if (mediaFile != null) mediaFile.delete();
				});
			} catch (Exception ignored) {
				// Only a launch failure needs handling, which ends startup; showHeader has already
				// cleared the slot for a failed header.
				if (startup) handler.post(() -> { if (alive(token)) finishStartup(); });
			}
		}, startup ? "launch-ad" : "header-ad").start();
	}

	// Reads at most limit bytes; when a hash is given, the body must match both the exact size and SHA-256.
	private byte[] download(String url, long limit, String expectedHash, int token) throws Exception {
		// Redirects and caches are off, and any status except 200 fails.
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(2500);
		connection.setReadTimeout(4000);
		connection.setInstanceFollowRedirects(false);
		connection.setUseCaches(false);
		try {
			if (connection.getResponseCode() != 200) throw new IOException();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				byte[] chunk = new byte[32768];
				int read;
				while ((read = in.read(chunk)) != -1) {
					// A changed generation aborts the transfer at the next chunk, so pause or a
					// newer refresh stops it quickly.
					if (generation != token || out.size() + read > limit) throw new IOException();
					out.write(chunk, 0, read);
				}
			}
			byte[] body = out.toByteArray();
			// With a hash, the body must be exactly limit bytes; a shorter body fails too.
			if (expectedHash != null && (body.length != limit ||
					!hex(MessageDigest.getInstance("SHA-256").digest(body)).equals(expectedHash))) throw new IOException();
			return body;
		} finally { connection.disconnect(); }
	}

	/**
	 * Streaming counterpart of download that hashes while writing to target. On failure it leaves
	 * a partial file, which the caller deletes. Here expectedHash must be present and the byte
	 * count must equal limit exactly.
	 */
	private void downloadFile(String url, File target, long limit, String expectedHash, int token) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(2500);
		connection.setReadTimeout(4000);
		connection.setInstanceFollowRedirects(false);
		connection.setUseCaches(false);
		try {
			if (connection.getResponseCode() != 200) throw new IOException();
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			long written = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
				byte[] buffer = new byte[65536];
				int read;
				while ((read = in.read(buffer)) != -1) {
					written += read;
					if (written > limit || generation != token) throw new IOException();
					digest.update(buffer, 0, read);
					out.write(buffer, 0, read);
				}
			}
			if (written != limit || !hex(digest.digest()).equals(expectedHash)) throw new IOException();
		} finally { connection.disconnect(); }
	}

	/**
	 * Builds the header caption from the advertiser and erid.
	 */
	private TextView label(JSONObject ad) {
		BridgeDesign design = new BridgeDesign(activity);
		TextView text = design.text("Реклама · " + ad.optString("advertiser") + "\nerid: " + ad.optString("erid"), 11, BridgeDesign.MUTED);
		text.setTextIsSelectable(true);
		text.setPadding(design.dp(10), design.dp(8), design.dp(10), design.dp(8));
		return text;
	}

	// Constrains the ad media to the size allowed for its placement.
	private static final class PlacementFrame extends FrameLayout {
		final boolean startup;
		PlacementFrame(Context context, boolean startup) { super(context); this.startup = startup; }
		/**
		 * An UNSPECIFIED height is passed to AdPlacementSize.fit as Integer.MAX_VALUE. Density
		 * goes in as integer thousandths, for example 2.75 becomes 2750, and children are measured
		 * at exactly the returned size.
		 */
		@Override protected void onMeasure(int widthSpec, int heightSpec) {
			int measuredWidth = MeasureSpec.getSize(widthSpec);
			int measuredHeight = MeasureSpec.getSize(heightSpec);
			int height = MeasureSpec.getMode(heightSpec) == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : measuredHeight;
			int[] size = AdPlacementSize.fit(startup, measuredWidth, height, (int) (getResources().getDisplayMetrics().density * 1000));
			super.onMeasure(MeasureSpec.makeMeasureSpec(size[0], MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(size[1], MeasureSpec.EXACTLY));
		}
	}

	/**
	 * Wraps the video or image in a PlacementFrame topped by a full-size tap view that opens
	 * target_url. success runs once playback starts or the image frame posts, and error runs when
	 * a video is rejected or fails.
	 */
	private FrameLayout media(JSONObject ad, Drawable drawable, File video, boolean startup, Runnable success, Runnable error) {
		FrameLayout frame = new PlacementFrame(activity, startup);
		if (video != null) {
			VideoView player = new VideoView(activity);
			// AUDIOFOCUS_NONE keeps the player from requesting audio focus.
			player.setAudioFocusRequest(AudioManager.AUDIOFOCUS_NONE);
			// Recording the player as current lets listeners of a replaced player ignore late
			// events.
			if (startup) launchVideo = player; else headerVideo = player;
			frame.addView(player, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
			player.setOnPreparedListener(prepared -> {
				if (!foreground || (startup ? launchVideo != player : headerVideo != player)) return;
				try {
					// Rejects durations outside 1..60000 ms and dimensions outside 1..1920 px.
					// Accepted videos play muted and looping.
					if (prepared.getDuration() < 1 || prepared.getDuration() > 60000 ||
						prepared.getVideoWidth() < 1 || prepared.getVideoHeight() < 1 ||
						prepared.getVideoWidth() > 1920 || prepared.getVideoHeight() > 1920) { error.run(); return; }
					prepared.setVolume(0, 0);
					prepared.setLooping(true);
					player.start();
					success.run();
				} catch (RuntimeException ignored) { error.run(); }
			});
			player.setOnErrorListener((failed, what, extra) -> {
				if (startup ? launchVideo == player : headerVideo == player) error.run();
				// Returning true marks the error as handled.
				return true;
			});
			player.setVideoURI(Uri.fromFile(video));
		} else {
			ImageView image = new ImageView(activity);
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			image.setImageDrawable(drawable);
			frame.addView(image, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			if (drawable instanceof AnimatedImageDrawable) {
				AnimatedImageDrawable animation = (AnimatedImageDrawable) drawable;
				if (startup) launchAnimation = animation; else headerAnimation = animation;
				animation.start();
			}
			frame.post(success);
		}
		View tap = new View(activity);
		tap.setContentDescription(UiLanguage.code(activity).equals("en") ? "Open advertisement" : "Открыть рекламу");
		tap.setFocusable(true);
		tap.setOnClickListener(v -> {
			// If no app handles the URL, the tap does nothing.
			try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ad.optString("target_url")))); }
			catch (ActivityNotFoundException ignored) {}
		});
		frame.addView(tap, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return frame;
	}

	private void showLegal(JSONObject ad) {
		new AlertDialog.Builder(activity).setTitle("Реклама")
			.setMessage("Рекламодатель: " + ad.optString("advertiser") + "\n\nerid: " + ad.optString("erid"))
			.setPositiveButton("OK", null).show();
	}

	/**
	 * The slot is cast to LinearLayout.LayoutParams and its parent to View, so it must sit in a
	 * LinearLayout. Its width is the smaller of 320dp and the parent's content width, at least 1
	 * px. For example, a 360dp parent with 16dp padding on each side gives 328dp, clamped to
	 * 320dp.
	 */
	private void renderHeader(JSONObject ad, Drawable drawable, File temporaryFile) {
		if (slot == null) return;
		// Clearing first deletes the old temp file, not the new one assigned next.
		stopHeader();
		headerFile = temporaryFile;
		BridgeDesign design = new BridgeDesign(activity);
		View scrollAnchor = (View) slot.getParent();
		int availableWidth = scrollAnchor.getWidth() - scrollAnchor.getPaddingLeft() - scrollAnchor.getPaddingRight();
		LinearLayout.LayoutParams slotLayout = (LinearLayout.LayoutParams) slot.getLayoutParams();
		slotLayout.width = Math.min(design.dp(320), Math.max(1, availableWidth));
		slotLayout.gravity = Gravity.CENTER_HORIZONTAL;
		slot.setLayoutParams(slotLayout);
		slot.setGravity(Gravity.CENTER_HORIZONTAL);
		slot.setBackground(design.shape(BridgeDesign.CARD, BridgeDesign.BORDER, 12));
		TextView caption = label(ad);
		caption.setMaxLines(2);
		caption.setEllipsize(TextUtils.TruncateAt.END);
		caption.setTextIsSelectable(false);
		caption.setOnClickListener(v -> showLegal(ad));
		caption.setContentDescription(caption.getText());
		slot.addView(caption, new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, design.dp(48)));
		FrameLayout mediaFrame = new FrameLayout(activity);
		// A media error clears the whole header; success needs no action here.
		mediaFrame.addView(media(ad, drawable, temporaryFile, false, () -> {}, this::stopHeader),
			new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		slot.addView(mediaFrame,
			new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, design.dp(80)));
		slot.setVisibility(View.VISIBLE);
		headerKey = key(ad);
		// generation still equals the token checked by alive() in prepare's post, so the expiry
		// timer stays valid.
		expireHeader(ad, generation);
	}

	/**
	 * Builds the launch page footer with the label and the advertiser details. The weighted
	 * scroller fills whatever the fixed 76dp height leaves.
	 */
	private LinearLayout legalFooter(JSONObject ad) {
		BridgeDesign design = new BridgeDesign(activity);
		LinearLayout footer = design.column();
		footer.setPadding(design.dp(10), design.dp(6), design.dp(10), design.dp(6));
		footer.setBackground(design.shape(0xFF272D37, BridgeDesign.ORANGE, 12));
		boolean english = UiLanguage.code(activity).equals("en");
		TextView label = design.text(english ? "ADVERTISEMENT" : "РЕКЛАМА",
			11, BridgeDesign.ORANGE);
		label.setTypeface(null, Typeface.BOLD);
		design.add(footer, label);
		design.gap(footer, 3);
		ScrollView scroller = new ScrollView(activity);
		scroller.setFillViewport(false);
		scroller.setScrollbarFadingEnabled(false);
		TextView details = design.text((english ? "Advertiser: " : "Рекламодатель: ") +
			ad.optString("advertiser") + "\nerid: " + ad.optString("erid"), 12, 0xFFFFFFFF);
		details.setTypeface(null, Typeface.BOLD);
		details.setLineSpacing(design.dp(3), 1);
		details.setTextIsSelectable(true);
		scroller.addView(details, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		footer.addView(scroller,
			new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		return footer;
	}

	/**
	 * Swaps the startup cover for the launch dialog. The close button starts disabled showing "5"
	 * and only becomes enabled after the countdown, which starts when the media reports success.
	 */
	private void showLaunch(JSONObject ad, Drawable drawable, File temporaryFile) {
		if (startupCover != null) {
			startupCover.dismiss();
			startupCover = null;
		}
		launchFile = temporaryFile;
		BridgeDesign design = new BridgeDesign(activity);
		LinearLayout page = design.column();
		page.setBackgroundColor(BridgeDesign.BG);
		page.setPadding(design.dp(16), design.dp(24), design.dp(16), design.dp(24));
		LinearLayout header = design.row();
		TextView caption = design.text(UiLanguage.code(activity).equals("en") ? "NBT Bridge · Advertisement" :
			"NBT Bridge · Реклама", 13, BridgeDesign.MUTED);
		header.addView(caption, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		Button close = design.button("5", BridgeDesign.CARD, this::dismissLaunch);
		close.setEnabled(false);
		header.addView(close, new LinearLayout.LayoutParams(design.dp(48), design.dp(48)));
		design.add(page, header);
		design.gap(page, 4);
		// The close button unlocks after a 5 second countdown that starts once the media is shown.
		Runnable startCountdown = () -> {
			// A second success call cannot restart the countdown.
			if (countdown != null) return;
			countdown = new CountDownTimer(5000, 200) {
				@Override public void onTick(long remaining) {
					// If bmwBusy() becomes true mid-countdown, the ad closes.
					if (bmwBusy()) { dismissLaunch(); return; }
					// Rounds up to whole seconds: 4800 ms remaining shows 5, and 200 ms shows 1.
					close.setText(String.valueOf((remaining + 999) / 1000));
				}
				@Override public void onFinish() {
					close.setText("×");
					close.setContentDescription(UiLanguage.code(activity).equals("en") ? "Close ad" : "Закрыть рекламу");
					close.setEnabled(true);
				}
			}.start();
		};
		FrameLayout mediaFrame = new FrameLayout(activity);
		mediaFrame.addView(media(ad, drawable, temporaryFile, true, startCountdown, this::dismissLaunch),
			new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		page.addView(mediaFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		design.gap(page, 12);
		page.addView(legalFooter(ad), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, design.dp(76)));
		// Pads the page by the system bar and cutout insets and consumes them.
		page.setOnApplyWindowInsetsListener((view, insets) -> {
			Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
			page.setPadding(design.dp(16) + bars.left, design.dp(12) + bars.top,
				design.dp(12) + bars.right, design.dp(12) + bars.bottom);
			return WindowInsets.CONSUMED;
		});
		launch = new Dialog(activity, R.style.BridgeDrawerTheme);
		launch.setContentView(page);
		launch.setCancelable(false);
		launch.setCanceledOnTouchOutside(false);
		Window window = launch.getWindow();
		if (window != null) {
			window.setBackgroundDrawable(new ColorDrawable(BridgeDesign.BG));
			window.setWindowAnimations(R.style.BridgePopupAnimation);
		}
		launch.show();
		if (window != null) {
			// Applied after show() so the page draws under the system bars and the insets listener
			// supplies the padding.
			window.setDecorFitsSystemWindows(false);
			window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
		page.requestApplyInsets();
		// If the media has not started the countdown within 8 seconds, the ad is dismissed, which
		// also ends startup.
		handler.postDelayed(() -> { if (launch != null && countdown == null) dismissLaunch(); }, 8000);
	}

	/**
	 * Emits two lowercase hex digits per byte; & 255 keeps negative bytes correct, so -1 becomes
	 * "ff". The comparison with expected hashes is case-sensitive.
	 */
	private static String hex(byte[] value) {
		StringBuilder result = new StringBuilder();
		for (byte item : value) result.append(String.format(Locale.ROOT, "%02x", item & 255));
		return result.toString();
	}
}

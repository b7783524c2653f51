/*
 * Runs a full-screen, two-chapter connection guide inside a Dialog, with every string in Russian
 * or English as chosen once at construction. show builds the header, chapter tabs, scrolling body
 * and Back/Next bar, and render then rebuilds the body from the chapter and step fields. Only move
 * and the tab buttons change those fields, and swipes in GuideScroll call move. The finished flag
 * lets the close callback run at most once, whether the guide ends through ×, the last Next,
 * cancel or another dismiss. show must run before anything else, since render and move use the
 * views it creates.
 */
package com.lorlatec;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class ConnectionGuide {
    private final Activity activity;
    private final BridgeDesign design;
    /**
     * True only when UiLanguage.code returns "en"; every other code gets the Russian text. It is
     * fixed for the guide's lifetime.
     */
    private final boolean en;
    private final Button[] chapterTabs = new Button[2];
    /**
     * Chapter 0 is first connection (5 steps) and 1 is reconnect (3 steps). step is zero-based and
     * must stay below count(), because render indexes the text arrays with it.
     */
    private int chapter;
    private int step;
    private Dialog dialog;
    private LinearLayout body;
    private GuideScroll scroll;
    private Button navBack;
    private Button navNext;
    private Runnable done = () -> {};
    /**
     * Set before any dismiss that should not, or should no longer, run done, so the dismiss
     * listener and finish never run it twice.
     */
    private boolean finished;

    ConnectionGuide(Activity activity) {
        this.activity = activity;
        this.design = new BridgeDesign(activity);
        this.en = UiLanguage.code(activity).equals("en");
    }
    private String t(String ru, String enText) { return en ? enText : ru; }

    void show(boolean initialOnboarding, Runnable closeAction) {
        done = closeAction;
        dialog = new Dialog(activity, R.style.BridgeDrawerTheme);
        LinearLayout root = design.column(); root.setBackgroundColor(BridgeDesign.BG); root.setPadding(design.dp(20), design.dp(16), design.dp(20), design.dp(16));
        LinearLayout header = design.row();
        header.addView(design.text(t("Инструкция","Connection guide"), 23, BridgeDesign.TEXT), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button close = design.button("×", 0, this::finish);
        close.setContentDescription(t("Закрыть инструкцию","Close guide"));
        header.addView(close, new LinearLayout.LayoutParams(design.dp(48), design.dp(48)));
        design.add(root, header);
        LinearLayout tabs = design.row();
        for (int i = 0; i < 2; i++) {
            final int index = i;
            // A tab jumps to the first step of its chapter, even when it is already the current
            // one.
            Button tab = design.button(t(i == 0 ? "Первое подключение" : "Повторное подключение", i == 0 ? "First connection" : "Reconnect"), BridgeDesign.CARD, () -> { chapter = index; step = 0; render(); });
            chapterTabs[i] = tab; tabs.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        design.add(root, tabs);
        scroll = new GuideScroll(activity); scroll.setFillViewport(false); body = design.column(); scroll.addView(body);
        // Height 0 with weight 1 gives the scroll area whatever is left between tabs and nav, so
        // the nav row stays at the bottom.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout nav = design.row();
        navBack = design.button(t("Назад","Back"), BridgeDesign.CARD, () -> move(-1));
        navNext = design.button(t("Далее →","Next →"), BridgeDesign.ORANGE, () -> move(1));
        nav.addView(navBack, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        nav.addView(navNext, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        design.add(root, nav);
        // The base padding is added to the system bar and cutout insets; top becomes 12dp instead
        // of the 16dp set above. Returning CONSUMED keeps children from applying the same insets
        // again.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            Insets i = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            root.setPadding(design.dp(20)+i.left, design.dp(12)+i.top, design.dp(20)+i.right, design.dp(16)+i.bottom);
            return WindowInsets.CONSUMED;
        });
        dialog.setContentView(root);
        // Back press or an outside tap goes through finish, so the close callback still runs.
        dialog.setOnCancelListener(cancelled -> finish());
        // Catches dismissals that bypass finish. finish and close set finished first, so this
        // branch then does nothing.
        dialog.setOnDismissListener(dismissed -> { if (!finished) { finished = true; done.run(); }});
        dialog.show();
        Window w = dialog.getWindow();
        // With decor fitting turned off the content draws behind the system bars, which is why the
        // insets listener pads root itself.
        if (w != null) { w.setDecorFitsSystemWindows(false); w.setWindowAnimations(R.style.BridgePopupAnimation); w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); }
        // Asks for insets again so the listener runs against the edge-to-edge window.
        root.requestApplyInsets();
        render();
    }

    private int count() { return chapter == 0 ? 5 : 3; }
    /**
     * Back at step 0 is ignored and never crosses into the previous chapter. Example: chapter 0,
     * step 4, Next gives 5 >= 5, so it moves to chapter 1, step 0. Chapter 1, step 2, Next
     * finishes without rendering.
     */
    private void move(int direction) {
        if (step + direction < 0) return;
        if (step + direction >= count()) {
            if (chapter == 0) { chapter = 1; step = 0; } else { finish(); return; }
        } else step += direction;
        render();
    }

    private void render() {
        // Only the current chapter's tab gets an orange border.
        for (int i = 0; i < 2; i++) chapterTabs[i].setBackground(design.shape(BridgeDesign.CARD, i == chapter ? BridgeDesign.ORANGE : BridgeDesign.BORDER, 12));
        navBack.setEnabled(step > 0);
        // The last step names what move will do next: chapter 0 leads into reconnect, chapter 1
        // ends the guide.
        navNext.setText(t(step == count() - 1 ? (chapter == 0 ? "Повторное подключение →" : "Готово") : "Далее →", step == count() - 1 ? (chapter == 0 ? "Reconnect →" : "Done") : "Next →"));
        // The body is rebuilt from scratch on each render, so no view from a previous step
        // survives.
        body.removeAllViews(); design.gap(body, 16);
        // Example: chapter 0, step 2 shows "First connection · 3 / 5".
        design.add(body, design.text(t(chapter == 0 ? "Первое подключение" : "Повторное подключение", chapter == 0 ? "First connection" : "Reconnect") + " · " + (step + 1) + " / " + count(), 13, BridgeDesign.ORANGE));
        design.gap(body, 12);
        // A fresh view is needed because Illustration takes chapter and step as final fields.
        Illustration illustration = new Illustration(activity, chapter, step);
        illustration.setContentDescription(t("Схема шага подключения","Connection step diagram"));
        body.addView(illustration, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, design.dp(205)));
        design.gap(body, 18);
        String title, text;
        if (chapter == 0) {
            // Each title and text array must hold exactly count() entries in step order, matching
            // the labels in Illustration.
            String[] titles = en ? new String[]{"Prepare your phone","Enable the Android Auto server","Select your BMW","Confirm the connection","Ready to use"} : new String[]{"Подготовьте телефон","Включите сервер Android Auto","Выберите BMW","Подтвердите подключение","Можно пользоваться"};
            String[] texts = en ? new String[]{"Set up Android Auto on your phone. Enable Wi-Fi and Bluetooth, allow Nearby devices and microphone access when requested. If a VPN blocks the local network, exclude NBT Bridge from it or turn it off for setup. Start setup while parked.","Open Android Auto settings. Enable developer mode by tapping Version 10 times if needed. In the ⋮ menu select Start head unit server. Return to NBT Bridge; its readiness check must confirm the server.","In BMW open Mobile devices → New device and select the Apple CarPlay connection option if offered. In NBT Bridge select your BMW and tap Connect Android Auto. Menu names vary with the BMW system.","Confirm Bluetooth pairing on both screens and the Android request to connect to BMW Wi-Fi. BMW Wi-Fi may have no internet. Wait for Android Auto to appear on the car display.","Enable connection standby if you want BMW to initiate future connections. NBT Bridge keeps a foreground notification. If your phone limits background work, allow it in the phone's battery settings. Swipe for reconnect steps."} : new String[]{"Настройте Android Auto на телефоне. Включите Wi-Fi и Bluetooth, разрешите доступ к устройствам поблизости и микрофону по запросу. Если VPN блокирует локальную сеть, исключите NBT Bridge из VPN или выключите его на время настройки. Настраивайте подключение на стоянке.","Откройте настройки Android Auto. При необходимости включите режим разработчика: нажмите на «Версия» 10 раз. В меню ⋮ выберите «Запустить сервер головного устройства». Вернитесь в NBT Bridge: проверка готовности должна подтвердить сервер.","В BMW откройте «Мобильные устройства» → «Новое устройство» и выберите подключение Apple CarPlay, если оно предлагается. В NBT Bridge выберите свою BMW и нажмите «Подключить Android Auto». Названия пунктов зависят от системы BMW.","Подтвердите Bluetooth-сопряжение на обоих экранах и системный запрос Android на подключение к Wi-Fi BMW. Отсутствие интернета в сети BMW допустимо. Дождитесь Android Auto на экране автомобиля.","Включите «Ожидание подключения», чтобы BMW могла инициировать следующие соединения. Во время работы NBT Bridge показывает постоянное уведомление. Если телефон ограничивает фон, разрешите работу приложения в настройках батареи. Далее — повторное подключение."};
            title = titles[step]; text = texts[step];
        } else {
            String[] titles = en ? new String[]{"Check readiness","Enable standby","Connect from BMW"} : new String[]{"Проверьте готовность","Включите ожидание","Подключитесь из BMW"};
            String[] texts = en ? new String[]{"Enable Wi-Fi and Bluetooth. Make sure the Android Auto head unit server is running: it may stop after a phone restart. In NBT Bridge tap Check readiness and follow any prompts.","Enable connection standby. Keep your saved BMW pairing. The foreground notification confirms NBT Bridge is waiting; you can leave the app after standby starts.","In BMW open your saved phone and select Connect to device / Apple CarPlay. When standby is active you normally do not need to press a button on the phone. If it does not connect, return to NBT Bridge and tap Connect Android Auto; save the journal if the error repeats. Do not delete the pair as a routine reconnect step."} : new String[]{"Включите Wi-Fi и Bluetooth. Убедитесь, что сервер головного устройства Android Auto запущен: после перезагрузки телефона он может остановиться. В NBT Bridge нажмите «Проверить готовность» и выполните подсказки.","Включите «Ожидание подключения». Сохранённую пару BMW удалять не нужно. Постоянное уведомление подтверждает, что NBT Bridge ожидает автомобиль; после этого приложение можно свернуть.","В BMW выберите сохранённый телефон и «Подключиться к устройству» / Apple CarPlay. При активном ожидании обычно достаточно действия в BMW. Если соединение не установилось, вернитесь в NBT Bridge и нажмите «Подключить Android Auto». При повторной ошибке сохраните журнал. Для обычного переподключения удалять пару не нужно."};
            title = titles[step]; text = texts[step];
        }
        TextView h = design.text(title, 23, BridgeDesign.TEXT); h.setTypeface(null, Typeface.BOLD); design.add(body, h); design.gap(body, 12);
        TextView p = design.text(text, 15, BridgeDesign.MUTED); p.setLineSpacing(design.dp(4), 1); design.add(body, p); design.gap(body, 14);
        // Each step starts at the top. The announcement reads, for example, "Select your BMW. 3 /
        // 5" for screen readers.
        scroll.scrollTo(0, 0); body.announceForAccessibility(title + ". " + (step + 1) + " / " + count());
    }

    private void finish() {
        // Marks finished before dismissing so the dismiss listener skips, then runs the callback
        // itself once.
        if (finished) return; finished = true; if (dialog != null) dialog.dismiss(); done.run();
    }
    /**
     * Dismisses without running the close callback, because finished is already true when the
     * dismiss listener fires.
     */
    void close() { finished = true; if (dialog != null) dialog.dismiss(); }
    // Horizontal swipes page through the steps instead of scrolling.
    private final class GuideScroll extends ScrollView {
        /**
         * x and y hold the ACTION_DOWN position. horizontal records that the current gesture was
         * classed as a swipe.
         */
        private float x, y; private boolean horizontal;
        GuideScroll(Context context) { super(context); }
        @Override public boolean onInterceptTouchEvent(android.view.MotionEvent ev) {
            // Each new gesture starts unclassified from its own touch-down point.
            if (ev.getActionMasked() == android.view.MotionEvent.ACTION_DOWN) { x = ev.getX(); y = ev.getY(); horizontal = false; }
            // Returning true takes the rest of the gesture from the children, so it reaches
            // onTouchEvent.
            if (sideways(ev)) { horizontal = true; return true; }
            return super.onInterceptTouchEvent(ev);
        }
        private boolean sideways(android.view.MotionEvent ev) {
            // A move counts as sideways once it is more than 24dp from the start and its
            // horizontal distance exceeds 1.5 times the vertical. Example: dx 60dp with dy 30dp
            // gives 60 > 45, a swipe. With dy 45dp, 60 < 67.5, so it scrolls.
            return ev.getActionMasked() == android.view.MotionEvent.ACTION_MOVE && Math.abs(ev.getX()-x) > design.dp(24) && Math.abs(ev.getX()-x) > Math.abs(ev.getY()-y) * 1.5;
        }
        @Override public boolean onTouchEvent(android.view.MotionEvent ev) {
            // When no child takes the touch, moves come here without passing interception, so the
            // same sideways test runs here too.
            if (sideways(ev)) horizontal = true;
            if (horizontal) {
                // On release a swipe wider than 48dp pages: left to next, right to back. A swipe
                // between 24dp and 48dp is consumed but changes nothing.
                if (ev.getActionMasked() == android.view.MotionEvent.ACTION_UP) { float dx = ev.getX() - x; horizontal = false; if (Math.abs(dx) > design.dp(48)) move(dx < 0 ? 1 : -1); }
                return true;
            }
            return super.onTouchEvent(ev);
        }
    }

    private static final class Illustration extends View {
        /**
         * Fixed at construction; render replaces the view rather than updating it.
         */
        private final int chapter, step;
        /**
         * The same Paint is reused for every shape and text, so each draw sets the colour and size
         * it needs first.
         */
        private Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Illustration(Context context,int chapter,int step){super(context);this.chapter=chapter;this.step=step;}
        /**
         * Drawing uses a 340×200 design space, scaled uniformly to fit and centred. Example: a
         * 680×300 view gives s = min(2, 1.5) = 1.5, a 510×300 drawing, and an x offset of
         * (680-510)/2 = 85. The label and badge number come from step through arrays sized 5 and
         * 3, in the same order as the step texts. save and restore keep the transform from leaking
         * past this draw.
         */
        @Override protected void onDraw(Canvas c){super.onDraw(c);float s=Math.min(getWidth()/340f,getHeight()/200f);c.save();c.translate((getWidth()-340f*s)/2f,(getHeight()-200f*s)/2f);c.scale(s,s);p.setColor(0xFF171B23);c.drawRoundRect(0,0,340,200,18,18,p);p.setColor(0xFF414955);c.drawRoundRect(25,22,117,179,14,14,p);p.setColor(0xFF030509);c.drawRoundRect(31,31,111,168,9,9,p);p.setColor(0xFF343B49);c.drawRoundRect(179,51,320,139,10,10,p);p.setColor(0xFF060A12);c.drawRoundRect(186,58,313,131,6,6,p);p.setColor(0xFFF97316);p.setStrokeWidth(3);c.drawLine(125,99,170,99,p);c.drawLine(162,92,170,99,p);c.drawLine(162,106,170,99,p);p.setTextSize(12);p.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);c.drawText("NBT",58,57,p);c.drawText("BMW",230,83,p);p.setColor(0xFFFFFFFF);String label=chapter==0?new String[]{"Wi-Fi / BT","AA SERVER","BMW","PAIR","READY"}[step]:new String[]{"CHECK","WAIT","CONNECT"}[step];p.setTextSize(10);c.drawText(label,40,104,p);p.setColor(0xFFF97316);c.drawRoundRect(40,120,101,140,5,5,p);p.setColor(0xFFFFFFFF);p.setTextSize(12);c.drawText(String.valueOf(step+1),67,135,p);p.setColor(0xFF22C55E);c.drawCircle(247,109,9,p);p.setColor(0xFF999BA5);p.setTextSize(10);c.drawText("ANDROID AUTO",208,159,p);c.restore();}
    }
}

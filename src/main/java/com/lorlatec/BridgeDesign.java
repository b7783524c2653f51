/*
 * Builds the app's screens in code on one activity. mount() replaces the whole content view with a
 * scrolling page that has a header, an optional banner slot and an empty body column; home() and
 * subpage() then fill that body. update() repaints the home views from the static state of
 * BmwSessionService, and sheet() builds centred popups. Clicks run the Runnable fields, which the
 * owner assigns; most handlers read a field at click time, so those fields can be set after the
 * views are built. Icon and Mark are views drawn directly on the canvas.
 */
package com.lorlatec;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowMetrics;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

final class BridgeDesign {
  /**
   * Colours are ARGB ints with full alpha. CARD is special in button(), where it also triggers a
   * BORDER outline.
   */
  static final int BG = 0xFF030509, CARD = 0xFF17191E, BORDER = 0xFF303136;
  static final int TEXT = 0xFFF5F5F7, MUTED = 0xFF999BA5, ORANGE = 0xFFF97316, RED = 0xFFE22718;
  final Activity activity;
  /**
   * These view references belong to whichever page was mounted last. update() and home() rebuild
   * or read them, and they stay null until home() runs once.
   */
  LinearLayout root, body, card; TextView eyebrow,title,description,car,meta,session,footer; Button primary;
  /**
   * page holds the mount() target, such as "home" or a subpage mode, and update() uses it to
   * ignore calls while another page is shown. A Runnable left null throws when its control is
   * clicked.
   */
  ProgressBar progress; Switch waiting; Runnable connect,stop,checks,select,menu,wait,extras,logs; String page="home";
  AdBanner adBanner;
  /**
   * Set while the code calls setChecked itself, so the switch listener can tell those calls apart
   * from user taps.
   */
  private boolean updatingWaiting;
  BridgeDesign(Activity activity){this.activity=activity;}
  private String tr(int id){return UiLanguage.text(activity,id);}
  /**
   * Converts dp to pixels, rounding to the nearest pixel. For example, at density 2.625, 24 dp
   * gives 63.0 + 0.5, which truncates to 63.
   */
  int dp(float v){return (int)(v*activity.getResources().getDisplayMetrics().density+.5f);}
  /**
   * A stroke of 0 means no outline. Any other value draws a 1 dp outline in that colour, and the
   * radius is given in dp.
   */
  GradientDrawable shape(int color,int stroke,int radius){GradientDrawable d=new GradientDrawable();d.setColor(color);d.setCornerRadius(dp(radius));if(stroke!=0)d.setStroke(dp(1),stroke);return d;}
  TextView text(String s,int sp,int color){TextView t=new TextView(activity);t.setText(s);t.setTextSize(sp);t.setTextColor(color);t.setFontFeatureSettings("kern");t.setIncludeFontPadding(false);return t;}
  TextView label(String s){TextView t=text(s,10,MUTED);t.setLetterSpacing(.13f);return t;}
  LinearLayout column(){LinearLayout l=new LinearLayout(activity);l.setOrientation(LinearLayout.VERTICAL);return l;}
  LinearLayout row(){LinearLayout l=new LinearLayout(activity);l.setGravity(Gravity.CENTER_VERTICAL);return l;}
  void gap(LinearLayout parent,int dp){parent.addView(new View(activity),new LinearLayout.LayoutParams(1,dp(dp)));}
  void add(LinearLayout parent,View child){parent.addView(child,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));}
  /**
   * A fill colour of 0 gives a transparent button. Removing the state list animator drops the
   * default elevation change on press.
   */
  Button button(String s,int color,Runnable action){Button b=new Button(activity);b.setText(s);b.setAllCaps(false);b.setTextSize(14);b.setTextColor(TEXT);b.setGravity(Gravity.CENTER);b.setPadding(dp(14),dp(10),dp(14),dp(10));b.setMinHeight(dp(52));b.setMinimumHeight(dp(52));b.setStateListAnimator(null);b.setBackground(shape(color,color==CARD?BORDER:0,12));b.setOnClickListener(v->action.run());return b;}
  /**
   * Each call builds a new view tree, so references from an earlier page stop being on screen.
   * Callers add their content to body after this returns.
   */
  void mount(String target){
    // Detach any previous banner before activity content is replaced.
    if(adBanner!=null)adBanner.detach(); page=target; ScrollView scroll=new ScrollView(activity);scroll.setFillViewport(true);scroll.setClipToPadding(false);root=column();root.setPadding(dp(24),dp(24),dp(24),dp(24));GradientDrawable bg=new GradientDrawable(GradientDrawable.Orientation.TR_BL,new int[]{0xFF09152B,BG,BG});root.setBackground(bg);scroll.addView(root);
    // Keep drawing beneath bars, then reserve safe space explicitly.
    activity.getWindow().setDecorFitsSystemWindows(false);activity.setContentView(scroll);
    // The padding includes IME insets, so the keyboard shrinks the scrollable area instead of
    // covering it. Returning CONSUMED keeps child views from applying the same insets a second
    // time.
    scroll.setOnApplyWindowInsetsListener((v,insets)->{Insets i=insets.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.displayCutout()|WindowInsets.Type.ime());v.setPadding(i.left,i.top,i.right,i.bottom);return WindowInsets.CONSUMED;});scroll.requestApplyInsets();
    // Center the content and cap its width at about 632 dp on wide screens.
    root.addOnLayoutChangeListener((v,l,t,r,b,ol,ot,orr,ob)->{int max=Math.max(dp(18),(r-l-dp(632))/2);if(v.getPaddingLeft()!=max)v.setPadding(max,dp(24),max,dp(24));});
    // The header holds the logo, two-line title and menu button. The menu lambda reads the menu
    // field at click time rather than when the header is built.
    LinearLayout top=row();ImageView mark=new ImageView(activity);mark.setImageResource(R.drawable.bridge_logo);mark.setContentDescription("NBT Bridge");top.addView(mark,new LinearLayout.LayoutParams(dp(40),dp(40)));LinearLayout names=column();TextView main=text("NBT BRIDGE",13,TEXT);main.setTypeface(null,Typeface.BOLD);main.setLetterSpacing(.19f);add(names,main);gap(names,5);TextView sub=label("BMW CONNECTOR");sub.setTextSize(8);add(names,sub);LinearLayout.LayoutParams namesParams=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1);namesParams.leftMargin=dp(12);top.addView(names,namesParams);Button m=button("☰",0,()->menu.run());m.setContentDescription(tr(R.string.ui_103));top.addView(m,new LinearLayout.LayoutParams(dp(48),dp(48)));add(root,top);
    // Banner slot below the header.
    LinearLayout adRow=column();
    // The slot is always added, even without a banner, so spacing stays the same.
    LinearLayout.LayoutParams adParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);adParams.topMargin=dp(16);root.addView(adRow,adParams);
    if(adBanner!=null){
      adBanner.attach(adRow);
      // Notify the banner once the slot has been laid out.
      adRow.post(()->{
        // If another mount() replaced the content before this posted task ran, adRow is detached
        // and layoutReady() is skipped.
        if(adRow.isAttachedToWindow())adBanner.layoutReady();
      });
    }
    gap(root,24);
    // body is created last, so page content sits below the header, the banner slot and the 24 dp
    // gap.
    body=column();add(root,body);
  }
  /**
   * Most text views start empty and are filled by update(). The local Icon named car shadows the
   * field, so the field is reached as this.car. The progress bar is added here, but update()
   * decides whether it shows.
   */
  void home(){mount("home");eyebrow=label("");add(body,eyebrow);gap(body,12);title=text("",32,TEXT);title.setTypeface(null,Typeface.BOLD);add(body,title);gap(body,12);description=text("",14,MUTED);description.setLineSpacing(dp(3),1);add(body,description);gap(body,14);add(body,button(tr(R.string.ui_001),CARD,()->checks.run()));gap(body,22);card=column();card.setPadding(dp(18),dp(18),dp(18),dp(18));card.setBackground(shape(CARD,BORDER,18));session=label("");add(card,session);gap(card,25);LinearLayout info=row();Icon car=new Icon(activity,"car",ORANGE);car.setBackground(shape(0xFF27292F,0,12));car.setPadding(dp(10),dp(10),dp(10),dp(10));info.addView(car,new LinearLayout.LayoutParams(dp(48),dp(48)));LinearLayout stack=column();add(stack,label(tr(R.string.ui_002)));gap(stack,7);this.car=text("",19,TEXT);this.car.setTypeface(null,Typeface.BOLD);add(stack,this.car);gap(stack,5);meta=text("",12,MUTED);add(stack,meta);LinearLayout.LayoutParams np=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1);np.leftMargin=dp(14);info.addView(stack,np);add(card,info);Button check=button(tr(R.string.ui_003),0,()->select.run());check.setTextColor(ORANGE);check.setGravity(Gravity.CENTER_VERTICAL|Gravity.END);add(card,check);progress=new ProgressBar(activity,null,android.R.attr.progressBarStyleHorizontal);progress.setIndeterminate(true);progress.setIndeterminateTintList(ColorStateList.valueOf(ORANGE));add(card,progress);add(body,card);gap(body,18);
    // Runnables are selected only at click time because the service may change
    // state after mount() has been called.
    primary=button("",ORANGE,()->(BmwSessionService.running&&!"waiting".equals(BmwSessionService.uiState)?stop:connect).run());add(body,primary);gap(body,10);
    // Waiting-mode toggle.
    LinearLayout waitPanel=column();waitPanel.setPadding(dp(16),dp(8),dp(16),dp(14));waitPanel.setBackground(shape(CARD,BORDER,12));
    // In each colour state list the first matching state wins. Checked maps to orange, and the
    // empty state array matches every other case.
    waiting=new Switch(activity);waiting.setText(tr(R.string.ui_004));waiting.setTextColor(TEXT);waiting.setTextSize(14);waiting.setSingleLine(false);waiting.setMaxLines(3);waiting.setMinHeight(dp(56));waiting.setSwitchPadding(dp(14));waiting.setThumbTintList(new ColorStateList(new int[][]{new int[]{android.R.attr.state_checked},new int[0]},new int[]{ORANGE,MUTED}));waiting.setTrackTintList(new ColorStateList(new int[][]{new int[]{android.R.attr.state_checked},new int[0]},new int[]{0xFF804011,BORDER}));add(waitPanel,waiting);
    // The toggle never keeps the user's change by itself. It snaps back to whether the service is
    // running, then runs wait or stop based on what was tapped. A later update() shows the
    // resulting state.
    waiting.setOnCheckedChangeListener((button,checked)->{
      // The setChecked call below fires this listener again, and this flag makes that nested call
      // return at once.
      if(updatingWaiting)return;
      updatingWaiting=true;waiting.setChecked(BmwSessionService.running);updatingWaiting=false;
      (checked?wait:stop).run();
    });add(waitPanel,text(tr(R.string.ui_005),12,MUTED));add(body,waitPanel);gap(body,18);add(body,button(tr(R.string.ui_006),CARD,()->extras.run()));gap(body,24);footer=text("",11,MUTED);footer.setPadding(0,dp(12),0,0);add(body,footer);}
  /**
   * When the service is not running the state counts as "ready". Texts are picked in a fixed
   * order: active, connecting, waiting, no device (id null), then a chosen device. For example, if
   * the service is running in "waiting" and id is null, the waiting strings win over the no-device
   * ones. The device id is stored as the car view's tag.
   */
  void update(String id,String nameValue,boolean bonded,String sessionLabel){if(!page.equals("home")||car==null)return;String activeState=BmwSessionService.running?BmwSessionService.uiState:"ready";boolean active="active".equals(activeState),busy="connecting".equals(activeState);car.setTag(id);car.setText(id==null?tr(R.string.ui_007):nameValue);meta.setText(id==null?tr(R.string.ui_008):bonded?tr(R.string.ui_009):"Bluetooth · "+id);eyebrow.setText(tr(active?R.string.ui_010:busy?R.string.ui_011:"waiting".equals(activeState)?R.string.ui_012:id==null?R.string.ui_013:R.string.ui_014));title.setText(tr(active?R.string.ui_015:busy?R.string.ui_016:"waiting".equals(activeState)?R.string.ui_017:id==null?R.string.ui_018:R.string.ui_019));
    // Only the connecting state shows live text: the service's uiDetail, passed through
    // UiLanguage.translate.
    description.setText(active?tr(R.string.ui_020):busy?UiLanguage.translate(activity,BmwSessionService.uiDetail):"waiting".equals(activeState)?tr(R.string.ui_021):id==null?tr(R.string.ui_022):tr(R.string.ui_023));
    // The session label turns red only when active. The progress bar shows only while connecting,
    // and the primary button switches to red with its stop label when active.
    session.setText(tr(active?R.string.ui_024:busy?R.string.ui_025:BmwSessionService.running?R.string.ui_026:R.string.ui_027));session.setTextColor(active?RED:ORANGE);progress.setVisibility(busy?View.VISIBLE:View.GONE);primary.setText(tr(active?R.string.ui_028:busy?R.string.ui_029:id==null?R.string.ui_030:R.string.ui_031));primary.setBackground(shape(active?RED:ORANGE,0,12));
    // Reflect the stable service state without re-entering the listener.
    updatingWaiting=true;waiting.setChecked(BmwSessionService.running);updatingWaiting=false;
    // The footer text depends only on whether the service is running, plus a fixed app name and
    // version suffix.
    footer.setText(tr(BmwSessionService.running?R.string.ui_032:R.string.ui_033)+"\nNBT Bridge · v0.69");}
  /**
   * The later setOnClickListener replaces the listener that button() installed, so clicking back
   * calls the activity's onBackPressed. Mode "log" picks the log strings, and any other mode uses
   * the second set.
   */
  void subpage(String mode){mount(mode);Button back=button(tr(mode.equals("log")?R.string.ui_034:R.string.ui_035),0,()->home());back.setGravity(Gravity.CENTER_VERTICAL|Gravity.START);back.setOnClickListener(v->activity.onBackPressed());add(body,back);gap(body,15);TextView title=text(tr(mode.equals("log")?R.string.ui_036:R.string.ui_037),28,TEXT);title.setTypeface(null,Typeface.BOLD);add(body,title);gap(body,24);}
  /**
   * A section is an orange heading over muted body text, with spacing before and after, added to
   * the current body.
   */
  void section(String heading,String text){gap(body,14);TextView h=label(heading);h.setTextColor(ORANGE);add(body,h);gap(body,8);add(body,text(text,12,MUTED));gap(body,13);}
  /** Sizes a popup to fit the current window. */
  void resizeSheet(AlertDialog d){if(d==null)return;Window w=d.getWindow();if(w==null)return;WindowMetrics m=activity.getWindowManager().getCurrentWindowMetrics();Insets i=m.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars()|WindowInsets.Type.displayCutout());int maxW=m.getBounds().width()-i.left-i.right-dp(24),maxH=m.getBounds().height()-i.top-i.bottom-dp(24);w.setLayout(Math.max(dp(180),Math.min(maxW,dp(500))),Math.max(dp(120),Math.min(maxH,dp(640))));}
  /**
   * The whole row is the click target and is focusable, so it can be reached without touch. The
   * danger flag turns the icon red and the title pink.
   */
  void setting(String iconName,String title,String desc,boolean danger,Runnable action){LinearLayout row=row();row.setPadding(dp(14),dp(15),dp(14),dp(15));row.setBackground(shape(CARD,BORDER,12));row.addView(new Icon(activity,iconName,danger?RED:ORANGE),new LinearLayout.LayoutParams(dp(25),dp(25)));LinearLayout t=column();add(t,text(title,14,danger?0xFFFF938A:TEXT));gap(t,5);add(t,text(desc,12,MUTED));LinearLayout.LayoutParams np=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1);np.leftMargin=dp(13);row.addView(t,np);row.addView(text("›",24,MUTED));row.setOnClickListener(v->action.run());row.setFocusable(true);add(body,row);gap(body,10);}
  /**
   * ok takes precedence over unknown: ok shows a green check, otherwise unknown shows "?", and
   * anything else shows "!" in orange.
   */
  void checkRow(LinearLayout parent,String name,String detail,boolean ok,boolean unknown){LinearLayout row=row();row.setPadding(dp(12),dp(14),dp(12),dp(14));row.setBackground(shape(0xFF25262A,0,12));TextView marker=text(ok?"✓":unknown?"?":"!",20,ok?0xFF62C486:ORANGE);row.addView(marker,new LinearLayout.LayoutParams(dp(35),ViewGroup.LayoutParams.WRAP_CONTENT));LinearLayout t=column();add(t,text(name,14,TEXT));gap(t,5);add(t,text(detail,12,MUTED));row.addView(t,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));add(parent,row);gap(parent,8);}
  /**
   * Returns the dialog without showing it, so the caller must call show(). The close button's
   * empty action is replaced by dismiss() once the dialog exists. resizeSheet() clamps the width
   * to 180–500 dp and the height to 120–640 dp, each within the window minus bars, cutout and 24
   * dp. For example, a 400 dp wide window with no side insets gives min(376, 500) = 376 dp.
   */
  AlertDialog sheet(String titleValue,View content){LinearLayout outer=column();outer.setPadding(dp(21),dp(18),dp(21),dp(21));outer.setBackground(shape(0xFF1A1B1F,BORDER,20));LinearLayout head=row();TextView title=text(titleValue,21,TEXT);title.setTypeface(null,Typeface.BOLD);head.addView(title,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));Button close=button("×",0,()->{});close.setContentDescription(tr(R.string.ui_038));head.addView(close,new LinearLayout.LayoutParams(dp(48),dp(48)));add(outer,head);gap(outer,8);add(outer,content);ScrollView scroll=new ScrollView(activity);scroll.addView(outer);AlertDialog dialog=new AlertDialog.Builder(activity).setView(scroll).create();close.setOnClickListener(v->dialog.dismiss());
    // Centred, self-sizing popup.
    Window w=dialog.getWindow();if(w!=null){w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));w.setGravity(Gravity.CENTER);w.setWindowAnimations(R.style.BridgePopupAnimation);resizeSheet(dialog);}return dialog;
  }
  /**
   * Shapes are defined on a 24-unit grid. Because the canvas is scaled, the 1.6 stroke width also
   * scales with the view size.
   */
  static final class Icon extends View{final String kind;final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);Icon(Context c,String kind,int color){super(c);this.kind=kind;p.setColor(color);p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(1.6f);p.setStrokeCap(Paint.Cap.ROUND);p.setStrokeJoin(Paint.Join.ROUND);}
    /**
     * The grid is scaled into the padded area, so padding shrinks the drawing instead of cropping
     * it. The "log" kind draws three lines at y = 8, 12 and 16. Any kind other than car, log,
     * gauge or wifi gets two concentric circles with eight ticks at 45° steps.
     */
    @Override protected void onDraw(Canvas c){super.onDraw(c);c.save();c.translate(getPaddingLeft(),getPaddingTop());c.scale((getWidth()-getPaddingLeft()-getPaddingRight())/24f,(getHeight()-getPaddingTop()-getPaddingBottom())/24f);if(kind.equals("car")){c.drawRoundRect(3,10,21,19,2,2,p);c.drawLine(5,10,8,5,p);c.drawLine(8,5,16,5,p);c.drawLine(16,5,19,10,p);c.drawLine(6,14,8,14,p);c.drawLine(16,14,18,14,p);c.drawLine(6,19,6,21,p);c.drawLine(18,19,18,21,p);}else if(kind.equals("log")){c.drawRoundRect(5,3,19,21,2,2,p);for(int y=8;y<19;y+=4)c.drawLine(9,y,15,y,p);}else if(kind.equals("gauge")){c.drawArc(3,4,21,22,140,260,false,p);c.drawLine(12,13,17,8,p);c.drawCircle(12,13,1,p);}else if(kind.equals("wifi")){c.drawArc(1,5,23,25,220,100,false,p);c.drawArc(5,10,19,24,220,100,false,p);c.drawCircle(12,19,1,p);}else{c.drawCircle(12,12,7,p);c.drawCircle(12,12,2.5f,p);for(int i=0;i<8;i++){c.save();c.rotate(i*45,12,12);c.drawLine(12,2,12,5,p);c.restore();}}c.restore();}}
  /**
   * Draws three slanted stripes in orange, white and red, each shifted right by 0.29 of the width.
   * For example, the third stripe starts at 0.58w, so its top edge runs from 0.80w to 1.01w.
   */
  static final class Mark extends View{Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);Mark(Context c){super(c);}@Override protected void onDraw(Canvas c){float w=getWidth(),h=getHeight();int[] colors={ORANGE,0xFFFFFFFF,RED};for(int i=0;i<3;i++){p.setColor(colors[i]);Path path=new Path();float x=i*w*.29f;path.moveTo(x+w*.22f,0);path.lineTo(x+w*.43f,0);path.lineTo(x+w*.21f,h);path.lineTo(x,h);path.close();c.drawPath(path,p);}}}
}

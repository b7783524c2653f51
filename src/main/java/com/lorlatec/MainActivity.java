/*
 * Runs the app's single screen. From it the user picks a paired head unit over Bluetooth, starts
 * or stops the background session service, and reads a journal that persists across restarts. A
 * start request goes from startPhoneServer to checkStandbyServer, which checks a local port on a
 * worker thread. It then reaches startPhoneServerReady, which runs the preflight sheet, the
 * permission prompts and the discoverability request, in that order, before starting
 * BmwSessionService in the foreground. Bluetooth broadcasts, service events and user actions all
 * end in record or appendPreview, which feed the in-memory log, the disk store and the visible
 * preview. Fields are used on the main thread, and worker threads hand their results back through
 * handler.post.
 */
package com.lorlatec;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ApplicationExitInfo;
import android.app.Dialog;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * The worker threads started here work on local values and reach activity state only inside blocks
 * posted to the main-looper handler. Those posted blocks read and write the fields below without
 * locking.
 */
public class MainActivity extends Activity 
{
    /**
     * This is the request code for the document picker that saveJournal opens. onActivityResult
     * tells it apart from 64, the discoverability request. Permission prompts use their own codes:
     * 1 for nearby devices, 2 for Wi-Fi, 3 for advertising and 71 for the microphone. Only 2 and 3
     * resume an interrupted start.
     */
    private static final int SAVE_JOURNAL=65;
    /**
     * This stays null when there is no BluetoothManager. ready() checks it before any scan,
     * selection or start uses it.
     */
    private BluetoothAdapter adapter;
    private ConnectivityManager connectivity;
    private TextView wifiStatus,journal;
    /**
     * skipDiscoverPermission becomes true once the advertise permission is refused. After that,
     * later starts neither ask again nor request discoverability. Each resumeAfter flag marks a
     * prompt raised by a start attempt. resumeConnectBluetooth keeps that attempt's withBluetooth
     * choice so the permission result can repeat it exactly.
     */
    private boolean registered, skipDiscoverPermission, resumeAfterDiscoverPermission, resumeAfterWifiPermission, resumeConnectBluetooth;
    /**
     * deviceList is non-null only while the device sheet is open. The sheet's dismiss listener
     * resets it, so renderDevices does nothing at other times.
     */
    private ArrayAdapter<String> deviceList;private AlertDialog deviceDialog, preflightDialog;
    /**
     * pendingJournalFile names one snapshot in the cache directory. journalExportBusy blocks a
     * second save while the picker or the copy is running, and journalExportWriting marks the copy
     * phase. journalDiskWarning is set after the first failed disk append. From then on it makes
     * the memory log the snapshot source and stops onResume from reloading the log from disk.
     */
    private String detectedMac, macSource, pendingAddress, pendingJournalFile, selectedBluetooth; private boolean destroyed, startupComplete, firstGuideOpen, journalDiskWarning, journalExportBusy, journalExportWriting;private Button deviceButton, stopButton;
    /**
     * Requests that arrive during a running server check are merged into one check. The last
     * callback passed wins, and a dialog request is ORed in. aaSettingsReturn marks a trip to the
     * projection settings so that onResume checks again on return.
     */
    private Runnable afterDiscoverable, aaAfterCheck; private boolean aaCheckBusy, aaShowPrompt, aaSettingsReturn, standbyCheckBusy;private AlertDialog standbyServerDialog;private AaServerCheck.Result aaServerResult=AaServerCheck.Result.UNKNOWN;private Dialog sideMenu; private JournalStore journalStore;
    /**
     * Keyed by address in insertion order, so a device seen again keeps its slot. List row p
     * therefore matches the p-th value, and the row click handler relies on that order.
     */
    private final LinkedHashMap<String, BluetoothDevice> found=new LinkedHashMap<>();private BmwBluetoothConnector bmwConnector;private Iap2PhoneServer phoneServer;private CarPlayNetworkProbe networkProbe;
    // Единый журнал процесса. В памяти хранятся только последние 128 К символов;
    // диск содержит постоянный журнал, поэтому закрытие экрана
    // или освобождение процесса не очищают историю.
    private final StringBuilder log=new StringBuilder();private final Handler handler=new Handler(Looper.getMainLooper());
    /**
     * This acts only if an address is still pending. The UUID branch of the receiver cancels this
     * runnable and clears pendingAddress, so whichever happens first ends the wait and the other
     * does nothing.
     */
    private final Runnable timeout=()->{if(pendingAddress!=null){pendingAddress=null;record("Ответ SDP не получен за 20 секунд. Повторите запрос после сопряжения."); }};
    /**
     * Handles the Bluetooth broadcasts registered in onCreate. Audio-profile and link events
     * change the status line only for the chosen head unit. Bond changes are logged for every
     * device and forwarded to the connector, and a UUID result ends a pending service query. A
     * SecurityException thrown anywhere inside, as happens when the connect permission is missing,
     * is logged rather than crashing the receiver.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() 
    {
        // The device extra is absent for the discovery-finished action, so each branch that reads
        // the device checks it for null first.
        @Override public void onReceive(Context c,Intent i) 
        {try
            {BluetoothDevice device=i.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE); String action=i.getAction();
                // Discovery results and the finished event count only while ownDiscovery is set,
                // so a scan started elsewhere neither fills the list nor ends our own flag. For
                // the audio profile, 2 (connected) and 1 (connecting) get their own text. Any
                // other state, such as 0 for disconnected, is shown as its raw number.
                if(BluetoothDevice.ACTION_FOUND.equals(action)&&device!=null&&ownDiscovery) add(device);
                else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)&&ownDiscovery) { ownDiscovery=false;record("Bluetooth-поиск приложения завершён. В списке устройств: "+found.size());}
                else if(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)&&device!=null&&device.getAddress().equals(selectedBluetooth)) {int state=i.getIntExtra(BluetoothProfile.EXTRA_STATE, 0);if(bmwConnector!=null) bmwConnector.profileState(device, state);btStatus.setText(state==BluetoothProfile.STATE_CONNECTED?"Bluetooth BMW: аудиопрофиль подключён; CarPlay ещё не запущен":state==BluetoothProfile.STATE_CONNECTING?"Bluetooth BMW: подключение аудиопрофиля…":"Bluetooth BMW: состояние аудиопрофиля "+state);record("Bluetooth BMW: A2DP state="+state);}
                else if((BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)||BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action))&&device!=null)
                    {if(device.getAddress().equals(selectedBluetooth))
                        {boolean on=BluetoothDevice.ACTION_ACL_CONNECTED.equals(action);btStatus.setText(on?"Bluetooth: транспортное соединение установлено; CarPlay не запущен":"Bluetooth: транспортное соединение разорвано");record(label(device)+(on?": ACL подключён":": ACL отключён"));}}
                else if(BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)&&device!=null)
                    {record(label(device)+": состояние сопряжения "+device.getBondState()); if(bmwConnector!=null) bmwConnector.bondState(device, device.getBondState());if(device.getAddress().equals(selectedBluetooth)) btStatus.setText(device.getBondState()==BluetoothDevice.BOND_BONDED?"Bluetooth: сопряжено; активное соединение не подтверждено":"Bluetooth: сопряжение не завершено");renderDevices();}
                else if(BluetoothDevice.ACTION_UUID.equals(action) && device!=null && device.getAddress().equals(pendingAddress))
                    {handler.removeCallbacks(timeout);pendingAddress=null;Parcelable[] uuids=i.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);record("Сервисы "+label(device)+":");if(uuids==null||uuids.length==0) record("UUID отсутствуют. Это не доказывает отсутствие CarPlay.");else for(Parcelable p:uuids) record(p.toString());record("SDP может вернуть кэш. UUID не подтверждают подключение CarPlay. Полная CarPlay-сессия пока не реализована.");}
            }catch(SecurityException e){record("Нет разрешения Bluetooth.");}
        }
    };
    /**
     * Lines broadcast by the session service arrive here and go only to the memory log via
     * appendPreview, not to the disk store. The trimmed line also becomes lastEvent. uiRefresh
     * redraws the home card, then re-posts itself one second later, until destroyed is set.
     * onDestroy also removes it from the handler.
     */
    private final BroadcastReceiver sessionEvents=new BroadcastReceiver()
    {@Override public void onReceive(Context c,Intent i){String line=i.getStringExtra("line");if(line!=null) {appendPreview(line);lastEvent=line.trim();if(journal!=null)journal.setText(line.trim());if(journalDetail!=null)journalDetail.setText(journalPreview());refreshStopButton();}}};private final Runnable uiRefresh=new Runnable(){@Override public void run(){if(!destroyed){refreshDesign();handler.postDelayed(this,1000);}}};private boolean ownDiscovery;
    /**
     * wifiCallback and requestedWifi describe the one outstanding Wi-Fi request. Every callback
     * compares wifiCallback with itself, so a request that has been replaced or released ignores
     * its late events.
     */
    private AppUpdates updates; private AlertDialog journalDialog; private TextView btStatus, journalDetail;private BridgeDesign design;private boolean liveBmwMode=true;private String lastEvent="";private BluetoothMacResolver macResolver; private boolean appForeground; private ConnectionGuide guide; private boolean cryptoTestRunning;private Network requestedWifi;private ConnectivityManager.NetworkCallback wifiCallback;
    
    /**
     * Fetches UI text through UiLanguage, the same helper the language picker writes to, so a
     * language change shows up after the page is rebuilt.
     */
    private String tr(int id){return UiLanguage.text(this,id);}

    /**
     * The journal store must exist before anything calls record, because record appends through it
     * to disk.
     */
    @Override public void onCreate(Bundle savedState){super.onCreate(savedState); journalStore=new JournalStore(getFilesDir());
        // The last 131072 characters on disk seed the memory log, which matches the cap in
        // appendPreview. The restart marker goes through appendJournal, so it reaches disk too. It
        // is written only when an earlier journal exists; on a read failure the reason goes to
        // memory only.
        try{String old=journalStore.tail(131072); log.append(old); if(!old.isEmpty()) appendJournal("\n--- Новый запуск: предыдущий журнал восстановлен; соединение после перезапуска процесса не восстанавливается автоматически ---\n");}catch(IOException e){log.append("Не удалось восстановить журнал: ").append(e.getClass().getSimpleName()).append('\n');}
        // A snapshot name is restored only when it has the exact form saveJournal generates: the
        // prefix, a 36-character hex-and-dash UUID and .txt. This keeps journalSnapshot inside the
        // cache directory. The busy flag comes back only if the picker was still open when the
        // state was saved.
        if(savedState!=null){String saved=savedState.getString("pending_journal_file");if(saved!=null&&saved.matches("nbt-journal-[0-9a-f-]{36}\\.txt")){pendingJournalFile=saved;journalExportBusy=savedState.getBoolean("journal_waiting_picker",false);}}
        // The stored phone address passes through MacAddress.normalize. If that yields null,
        // macSource stays unset and the service later receives a null mac extra.
        connectivity=getSystemService(ConnectivityManager.class);BluetoothManager bm=getSystemService(BluetoothManager.class);adapter=bm==null?null:bm.getAdapter(); macResolver=new BluetoothMacResolver(this,adapter);detectedMac=MacAddress.normalize(getPreferences(MODE_PRIVATE).getString("phone_bt_mac",null));if(detectedMac!=null) macSource="сохранённый адрес телефона";
        // This is the address saved when a row is picked in the device sheet. It stays null until
        // a first selection.
        selectedBluetooth=getPreferences(MODE_PRIVATE).getString("bmw_bt",null);
        // design gets each screen action as a callback, so its buttons call back into the select,
        // start, stop, check and journal methods here. The checks action first refreshes the
        // server state and then forces the preflight sheet, even when every item passes.
        wifiStatus=new TextView(this); btStatus=new TextView(this);deviceButton=new Button(this);stopButton=new Button(this); design=new BridgeDesign(this); updates=new AppUpdates(this);design.select=this::chooseDevice;design.connect=()->startPhoneServer(true);design.wait=()->startPhoneServer(false);design.stop=this::stopSession;design.checks=()->checkAaServer(()->connectionPreflight(true),false);design.logs=this::showJournal;design.extras=this::extras;design.menu=this::showSideMenu;design.adBanner=new AdBanner(this); design.home(); refreshDesign(); handler.post(uiRefresh);
        IntentFilter f=new IntentFilter();f.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED); f.addAction(BluetoothDevice.ACTION_ACL_CONNECTED); f.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);f.addAction(BluetoothDevice.ACTION_FOUND);f.addAction(BluetoothDevice.ACTION_UUID);f.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);f.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // From Android 13 a receiver must state whether it is exported. The Bluetooth receiver is
        // exported because these broadcasts come from the system. The session-event receiver is
        // not exported, so only this app can deliver lines to it. registered lets onDestroy
        // unregister both receivers.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.TIRAMISU) registerReceiver(receiver,f); else registerReceiver(receiver,f,RECEIVER_EXPORTED); registered=true; registerReceiver(sessionEvents,new IntentFilter("com.lorlatec.SESSION_EVENT"),RECEIVER_NOT_EXPORTED);record("Android "+Build.VERSION.RELEASE+", "+Build.MANUFACTURER+" "+Build.MODEL);record("NBT Bridge 0.69: Android Auto → BMW; экспериментальный режим. Журнал содержит имена и Bluetooth-адреса устройств.");
        logPreviousExit();
        // Runs a background check with no follow-up and no dialog, only so aaServerResult is
        // filled in before the preflight sheet first shows it.
        checkAaServer(null,false);
        // continueStartup returns early until startupComplete is true, so the first-run guide and
        // the update check wait for the banner's startup callback.
        design.adBanner.beginStartup(()->{startupComplete=true;continueStartup();});
    }
    /**
     * Coming back to the screen reloads the in-memory log from the last 131072 characters on disk,
     * unless a disk write has failed or the read fails; the memory log then stays as it is.
     * It also restarts the running service in live mode once the microphone permission has been
     * granted. After a return from Android Auto settings, it checks again and reopens the
     * preflight sheet.
     */
    @Override protected void onResume(){super.onResume(); appForeground=true; continueStartup(); if(design!=null&&design.adBanner!=null&&design.page.equals("home")) design.adBanner.resume(); if(BmwSessionService.running&&BmwSessionService.needsMicUpgrade&&checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)==PackageManager.PERMISSION_GRANTED){try{startForegroundService(new Intent(this,BmwSessionService.class).putExtra("live",true));}catch(RuntimeException e){record("Не удалось обновить режим микрофона: "+e.getClass().getSimpleName());}} if(journalStore!=null&&!journalDiskWarning)try{String tail=journalStore.tail(131072);log.setLength(0);log.append(tail);}catch(IOException ignored){} refreshStopButton(); if(aaSettingsReturn){aaSettingsReturn=false;if(preflightDialog!=null) preflightDialog.dismiss();checkAaServer(()->connectionPreflight(true),false);}}
    /**
     * Reports at most one exit per process start. It asks the system for the single most recent
     * record and logs it only if its timestamp is newer than the one stored, then stores that
     * timestamp. With nothing stored yet (0), the first record found is logged once and never
     * again.
     */
    private void logPreviousExit(){try{java.util.List<ApplicationExitInfo> exits=getSystemService(ActivityManager.class).getHistoricalProcessExitReasons(getPackageName(),0,1);if(!exits.isEmpty()){ApplicationExitInfo exit=exits.get(0);long seen=getPreferences(MODE_PRIVATE).getLong("last_exit_report",0L);if(exit.getTimestamp()>seen){record("Предыдущее завершение процесса: reason="+exit.getReason()+"; status="+exit.getStatus()+"; importance="+exit.getImportance()+"; PSS="+exit.getPss()+" KB; RSS="+exit.getRss()+" KB; timestamp="+exit.getTimestamp()+". reason=3 означает low-memory; reason=4 — crash; подробный trace не сохраняется.");getPreferences(MODE_PRIVATE).edit().putLong("last_exit_report",exit.getTimestamp()).apply();}}}catch(RuntimeException e){record("Причина завершения процесса недоступна: "+e.getClass().getSimpleName());}}
    /**
     * The plain form returns true silently when Wi-Fi and Bluetooth are both on. Callers stop when
     * it returns false, because a sheet is then showing.
     */
    private boolean connectionPreflight(){return connectionPreflight(false);} 
    /**
     * btOff is true when there is no adapter, or when the connect permission is granted and the
     * adapter is off. Without that permission the on state is not read, so it counts as not off
     * here and is shown as a separate permission problem. A VPN on any network sets vpn.
     */
    private boolean connectionPreflight(boolean forceDialog){WifiManager wifiManager=getSystemService(WifiManager.class);boolean wifiOff=wifiManager==null||!wifiManager.isWifiEnabled();boolean btOff=adapter==null||(checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT)==PackageManager.PERMISSION_GRANTED&&!adapter.isEnabled());boolean vpn=false;for(android.net.Network n:connectivity.getAllNetworks()){NetworkCapabilities nc=connectivity.getNetworkCapabilities(n);if(nc!=null&&nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN))vpn=true;}
    // aaReady accepts AVAILABLE or ACTIVE. The early return ignores it and the VPN state, so
    // without forceDialog only a disabled radio stops the start. A VPN or an unconfirmed server
    // only appears as a row once the sheet is shown for another reason.
    boolean aaReady=aaServerResult==AaServerCheck.Result.AVAILABLE||aaServerResult==AaServerCheck.Result.ACTIVE; if(!forceDialog&&!wifiOff&&!btOff)return true;LinearLayout box=design.column();design.add(box,design.text(tr(R.string.ui_039),13,BridgeDesign.MUTED));design.gap(box,18);design.checkRow(box,"Wi-Fi",tr(wifiOff?R.string.ui_040:R.string.ui_041),!wifiOff,false);
    // The Bluetooth row checks in order: missing permission, then radio off, then ready. Its last
    // argument marks it as pending while the permission is missing. The server row is pending only
    // while the result is still UNKNOWN.
    boolean bluetoothReady=checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT)==PackageManager.PERMISSION_GRANTED; design.checkRow(box,"Bluetooth",tr(!bluetoothReady?R.string.ui_042:btOff?R.string.ui_043:R.string.ui_041),!btOff&&bluetoothReady,!bluetoothReady); design.checkRow(box,"VPN",tr(vpn?R.string.ui_044:R.string.ui_045),!vpn,false);design.checkRow(box,tr(R.string.ui_046),tr(aaServerResult==AaServerCheck.Result.ACTIVE?R.string.ui_047:aaReady?R.string.ui_048:aaServerResult==AaServerCheck.Result.UNAVAILABLE?R.string.ui_049:R.string.ui_050),aaReady,aaServerResult==AaServerCheck.Result.UNKNOWN);
    // Shortcut buttons appear only for the items that fail, each followed by a gap. Wi-Fi comes
    // first, then Bluetooth, then the permission request and the VPN settings below.
    if(wifiOff)design.add(box,design.button(tr(R.string.ui_051),BridgeDesign.CARD,()->startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS))));if(wifiOff)design.gap(box,8);if(btOff)design.add(box,design.button(tr(R.string.ui_052),BridgeDesign.CARD,()->startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS))));if(btOff)design.gap(box,8);
    // Request code 1 does not resume a start. onRequestPermissionsResult only logs that
    // permissions changed, so the user continues from this sheet.
    if(!bluetoothReady)design.add(box,design.button(tr(R.string.ui_053),BridgeDesign.CARD,()->requestPermissions(new String[]{android.Manifest.permission.BLUETOOTH_SCAN,android.Manifest.permission.BLUETOOTH_CONNECT},1)));if(!bluetoothReady)design.gap(box,8);
    if(vpn)design.add(box,design.button(tr(R.string.ui_054),BridgeDesign.CARD,()->startActivity(new Intent(Settings.ACTION_VPN_SETTINGS))));if(vpn)design.gap(box,8);
    // The projection settings button is always present. openAaSettings marks the trip, so onResume
    // reruns the check and reopens this sheet in forced mode.
    design.add(box,design.button(tr(R.string.ui_055),BridgeDesign.CARD,this::openAaSettings));
    // In forced mode, the continue button refreshes the server state and reopens this sheet.
    // Otherwise it restarts the flow with the Bluetooth choice saved in resumeConnectBluetooth.
    // Any older sheet is dismissed before the new one opens, so at most one preflight sheet shows
    // at a time.
    design.gap(box,12);design.add(box,design.button(tr(R.string.ui_056),BridgeDesign.ORANGE,()->{if(preflightDialog!=null)preflightDialog.dismiss();
    if(forceDialog)checkAaServer(()->connectionPreflight(true),false); else startPhoneServer(resumeConnectBluetooth);}));if(preflightDialog!=null) preflightDialog.dismiss();preflightDialog=design.sheet(tr(R.string.ui_057),box); preflightDialog.show();return false;
    }
    /**
     * ready() checks, in order, the adapter, both nearby-device permissions and the radio state.
     * It logs only the first problem it finds and returns false, and callers return without a
     * dialog of their own.
     */
    private void button(LinearLayout p,String s,Runnable r){design.add(p,design.button(s,BridgeDesign.CARD,()->{try{r.run();}catch(Exception e){record("Ошибка: "+e.getClass().getSimpleName()+": "+e.getMessage());}}));design.gap(p,8);}private boolean ready(){if(adapter==null){record("Bluetooth недоступен.");return false;}if(checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN)!=PackageManager.PERMISSION_GRANTED||checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT)!=PackageManager.PERMISSION_GRANTED){record("Сначала разрешите доступ к устройствам поблизости.");return false;}if(!adapter.isEnabled()){record("Включите Bluetooth в настройках.");return false;}return true;}
    /**
     * Refuses to start while a scan by anyone is running. Bonded devices are listed before the
     * search starts, so the list is not empty while the radio searches. ownDiscovery takes the
     * return value of startDiscovery, so after a refused start the receiver ignores found devices.
     */
    private void scan(){if(!ready())return; if(ownDiscovery||adapter.isDiscovering()){ record("Bluetooth-поиск уже идёт. Дождитесь завершения или остановите его."); return;} found.clear(); renderDevices(); for(BluetoothDevice x:adapter.getBondedDevices()) add(x); ownDiscovery=adapter.startDiscovery(); record(ownDiscovery?"Поиск начат. Откройте добавление нового устройства в BMW.":"Система отказала в запуске поиска.");}
    /**
     * label puts the name or a placeholder on the first line, then the address, bond marker and
     * selected marker; the journal records the same text. add logs and redraws only when put
     * returns null, that is, for a new address. A device found twice still replaces the stored
     * object without a second log line.
     */
    private String label(BluetoothDevice d){String n=d.getName();return(n==null?tr(R.string.ui_058):n)+"\n"+d.getAddress()+(d.getBondState()==BluetoothDevice.BOND_BONDED?tr(R.string.ui_059):tr(R.string.ui_060))+(d.getAddress().equals(selectedBluetooth)?tr(R.string.ui_061):"");}private void add(BluetoothDevice d){if(found.put(d.getAddress(),d)==null){record("Обнаружено: "+label(d));renderDevices();}/* Renderer list in dialog shows the entries. */}
    /**
     * Rebuilds the adapter from found in map order. That keeps the row positions equal to the
     * positions the click handler computes.
     */
    private void renderDevices(){ if(deviceList!=null){deviceList.clear(); for(BluetoothDevice d:found.values())deviceList.add(label(d)); }}
    /**
     * Refused while a session or server runs. When not ready, it opens Bluetooth settings only if
     * the adapter is off with the permission granted; otherwise it asks for both nearby
     * permissions. Bonded devices whose upper-cased name contains the marker string are sorted
     * first, because the comparison takes b before a. List.sort is stable, so matching devices
     * keep their order among themselves. A row click saves the address to preferences. Dismissing
     * the sheet drops deviceList and cancels a scan it started.
     */
    private void chooseDevice(){ if(BmwSessionService.running||phoneServer!=null){record("Сначала остановите соединение и ожидание перед сменой BMW."); return;} if(!ready()){ if(adapter!=null&&checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT)==PackageManager.PERMISSION_GRANTED&&!adapter.isEnabled()) startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS)); else requestPermissions(new String[]{android.Manifest.permission.BLUETOOTH_SCAN,android.Manifest.permission.BLUETOOTH_CONNECT},1); return;} found.clear(); deviceList=new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1){@Override public View getView(int p,View c,ViewGroup g){TextView v=(TextView)super.getView(p,c,g);v.setTextColor(BridgeDesign.TEXT);v.setTextSize(14);v.setPadding(design.dp(16),design.dp(18),design.dp(16),design.dp(18));v.setBackground(design.shape(BridgeDesign.CARD,BridgeDesign.BORDER,12));return v;}};List<BluetoothDevice> bonded=new ArrayList<>(adapter.getBondedDevices());bonded.sort((a,b)->Boolean.compare(b.getName()!=null&&b.getName().toUpperCase(Locale.ROOT).contains("BMW"),a.getName()!=null&&a.getName().toUpperCase(Locale.ROOT).contains("BMW")));for(BluetoothDevice d:bonded)add(d);LinearLayout panel=design.column();design.add(panel,design.text(tr(R.string.ui_062),13,BridgeDesign.MUTED));design.gap(panel,16);FrameLayout listBox=new FrameLayout(this);ListView list=new ListView(this);list.setAdapter(deviceList);list.setDivider(new ColorDrawable(Color.TRANSPARENT));list.setDividerHeight(design.dp(8));listBox.addView(list,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));TextView empty=design.text(tr(R.string.ui_063),14,BridgeDesign.MUTED);empty.setGravity(Gravity.CENTER);empty.setPadding(design.dp(12),design.dp(20),design.dp(12),design.dp(20));listBox.addView(empty,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));list.setEmptyView(empty);panel.addView(listBox,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,design.dp(260)));design.gap(panel,12);Button scan=design.button(tr(R.string.ui_064),BridgeDesign.CARD,()->{if(!ownDiscovery)scan();});design.add(panel,scan);deviceDialog=design.sheet(tr(R.string.ui_065),panel);list.setOnItemClickListener((parent,view,pos,id)->{ArrayList<BluetoothDevice> ordered=new ArrayList<>(found.values());BluetoothDevice d=ordered.get(pos);selectedBluetooth=d.getAddress();getPreferences(MODE_PRIVATE).edit().putString("bmw_bt",selectedBluetooth).apply();btStatus.setText("BMW: "+label(d));record("Выбрана BMW: "+label(d));if(d.getBondState()!=BluetoothDevice.BOND_BONDED)record("Начните подключение и подтвердите сопряжение на телефоне и в BMW при запросе.");deviceDialog.dismiss();refreshDesign();});deviceDialog.setOnDismissListener(d->{deviceList=null;if(ownDiscovery){ownDiscovery=false;try{adapter.cancelDiscovery();}catch(SecurityException ignored){}}});deviceDialog.show();}
    /**
     * Returns null after logging when Bluetooth is not ready or nothing is selected.
     * getRemoteDevice builds the device from the stored address, even if it is not bonded.
     */
    private BluetoothDevice selectedDevice(){if(!ready())return null;if(selectedBluetooth==null){record("Сначала выберите BMW.");return null;}return adapter.getRemoteDevice(selectedBluetooth);}
    
    /**
     * The flag is set before launching so that onResume sees the return. It is cleared at once if
     * AaSettings.open reports that nothing opened.
     */
    private void openAaSettings(){aaSettingsReturn=true;if(!AaSettings.open(this)){aaSettingsReturn=false;record("Не удалось открыть настройки Android Auto. Найдите Android Auto в настройках телефона.");}}
    /**
     * Only one check runs at a time; later calls just merge their callback and dialog request. The
     * result is applied on the main thread unless the activity is destroyed. Both pending requests
     * are taken and cleared before running, so a callback that checks again starts a fresh round.
     * If there is a callback, it runs instead of the prompt.
     */
    private void checkAaServer(Runnable afterCheck,boolean showDialog){if(afterCheck!=null)aaAfterCheck=afterCheck;aaShowPrompt|=showDialog;if(aaCheckBusy)return;aaCheckBusy=true;new Thread(()->{AaServerCheck.Result result=AaServerCheck.check();handler.post(()->{if(destroyed)return;aaCheckBusy=false;Runnable after=aaAfterCheck;aaAfterCheck=null;boolean prompt=aaShowPrompt;aaShowPrompt=false;String text=result==AaServerCheck.Result.ACTIVE?"Android Auto: реальное подключение выполняется":result==AaServerCheck.Result.AVAILABLE?"Android Auto: ответ версии получен в реальной сессии":result==AaServerCheck.Result.UNAVAILABLE?"Android Auto: при последней попытке сервер не подтвердил протокол; перезапустите сервер головного устройства":"Android Auto: состояние определится при реальном подключении; пробные TCP-подключения отключены";aaServerResult=result;record(text);if(after!=null)after.run();else if(prompt)connectionPreflight(true);});},"NBT-AA-Server-Check").start();}
    /**
     * If the service already runs and a Bluetooth connect is requested, the session is stopped and
     * the start retried 600 ms later. By then BmwSessionService.running will normally have
     * cleared. A standby-only request while the service runs only logs.
     */
    private void startPhoneServer(boolean withBluetooth){resumeConnectBluetooth=withBluetooth;if(BmwSessionService.running){ if(withBluetooth){record("BMW: перезапуск попытки с сохранением пары."); stopSession();handler.postDelayed(()->startPhoneServer(true),600);return;} record("Ожидание подключения из BMW уже включено."); return;} checkStandbyServer(withBluetooth);}  
    private void checkStandbyServer(boolean withBluetooth){
        // standbyCheckBusy drops repeated taps while the port check runs. refreshStopButton
        // redraws the home card right away.
        if(standbyCheckBusy)return; standbyCheckBusy=true;refreshStopButton();
        // Port 5277 is checked on a worker thread. The busy flag is cleared before the destroyed
        // check, and if the service started in the meantime nothing more happens.
        new Thread(()->{AaServerAvailability.Status status=AaServerAvailability.check(5277);handler.post(()->{standbyCheckBusy=false;if(destroyed)return;if(BmwSessionService.running){refreshStopButton();return;}
            // Only LISTENING continues. With no head unit chosen yet it opens the picker instead,
            // and the user has to start again afterwards. NOT_LISTENING and UNKNOWN both show the
            // server instructions; UNKNOWN adds a line saying the probe itself failed.
            if(status==AaServerAvailability.Status.LISTENING){record("Android Auto: локальный порт сервера занят; ожидание BMW разрешено без пробного TCP-подключения.");if(selectedBluetooth==null)chooseDevice();else startPhoneServerReady(withBluetooth);}else{record("Подключение BMW не начато: сервер Android Auto "+(status==AaServerAvailability.Status.NOT_LISTENING?"не запущен":"не удалось проверить")+".");refreshStopButton();showStandbyServerRequired(status==AaServerAvailability.Status.UNKNOWN);}});},"NBT-AA-Standby-Gate").start();
    }
    /**
     * The language comes from UiLanguage.code, with "en" selecting English and anything else
     * Russian. The button clears aaSettingsReturn after opening settings. On return, onResume then
     * skips the recheck and preflight sheet and leaves the user to start again.
     */
    private void showStandbyServerRequired(boolean probeFailed){boolean english=UiLanguage.code(this).equals("en");if(standbyServerDialog!=null)standbyServerDialog.dismiss();LinearLayout body=design.column();String manual=english?"1. Open Android Auto settings.\n2. Open the ⋮ menu → Start head unit server.\n3. Return to NBT Bridge and connect or enable standby again.\n\nIf the menu item is missing: open About → tap Version 10 times to enable developer mode.":"1. Откройте настройки Android Auto.\n2. В меню ⋮ выберите «Запустить сервер головного устройства».\n3. Вернитесь в NBT Bridge и повторите подключение или включите ожидание.\n\nЕсли пункта нет: откройте «О приложении» и нажмите на «Версия» 10 раз, чтобы включить режим разработчика.";String text=probeFailed?(english?"Could not confirm server availability. Standby remains off.\n\n":"Не удалось подтвердить доступность сервера. Ожидание остаётся выключенным.\n\n")+manual:manual;design.add(body,design.text(text,14,BridgeDesign.MUTED));design.gap(body,18);design.add(body,design.button(english?"Android Auto settings":"Настройки Android Auto",BridgeDesign.ORANGE,()->{if(standbyServerDialog!=null)standbyServerDialog.dismiss();openAaSettings();aaSettingsReturn=false;}));standbyServerDialog=design.sheet(english?"Start the Android Auto server":"Включите сервер Android Auto",body);standbyServerDialog.show();}
    /**
     * The gates run in a fixed order, and each gate that returns shows a sheet or raises a prompt.
     * Results for codes 2 and 3 call startPhoneServer, which repeats the port check and every gate
     * from the top. A gate already passed is simply passed again.
     */
    private void startPhoneServerReady(boolean withBluetooth){
        resumeConnectBluetooth=withBluetooth;
        // A false result means the preflight sheet is showing. Its continue button calls
        // startPhoneServer again with the saved Bluetooth choice.
        if(!connectionPreflight())return;
        // The microphone prompt uses code 71, which does not resume the start, so the user has to
        // connect again, as the log line says.
        if(checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED){
            requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO},71);
            record("Разрешите микрофон для голосового управления и повторите подключение BMW.");
            return;
        }
        if(cryptoTestRunning){record("Дождитесь завершения самопроверки телефона.");return;}
        // A probe that closed by itself is still referenced here. It is torn down together with
        // the Bluetooth parts and the Wi-Fi request, and because stopBluetooth also clears
        // phoneServer, the next check passes.
        if(networkProbe!=null&&networkProbe.isClosed()){record("BMW: предыдущая сессия завершена; перезапуск транспорта с сохранёнными DeviceUUID и парой.");stopBluetooth();releaseWifi();}
        if(phoneServer!=null){record("Ожидание BMW уже запущено. Для новой попытки сначала нажмите «Остановить проверку».");return;}
        BluetoothDevice d=selectedDevice();
        if(d==null)return;
        // An unbonded head unit does not block the start. Pairing is expected to be confirmed on
        // both sides during the session.
        if(d.getBondState()!=BluetoothDevice.BOND_BONDED)record("iAP2: ожидание запускается до завершения сопряжения. Подтвердите его на телефоне и BMW при запросе.");
        // Once the user has refused this permission, skipDiscoverPermission skips the prompt here
        // and the discoverability request below.
        if(!skipDiscoverPermission&&checkSelfPermission(android.Manifest.permission.BLUETOOTH_ADVERTISE)!=PackageManager.PERMISSION_GRANTED){resumeAfterDiscoverPermission=true;resumeConnectBluetooth=withBluetooth;requestPermissions(new String[]{android.Manifest.permission.BLUETOOTH_ADVERTISE},3);record("Запрошено разрешение обнаружения телефона для пробы CarPlay.");return;}
        if(!wifiPermissionGranted()){
            resumeAfterWifiPermission=true;
            resumeConnectBluetooth=withBluetooth;
            requestWifiPermission();
            record("Для подключения к Wi-Fi после iAP2 требуется разрешение Android. После выдачи ожидание BMW начнётся автоматически.");
            return;
        }
        // The service may have started between the first check in startPhoneServer and this point,
        // for example while a prompt was open.
        if(BmwSessionService.running){record("BMW: служба уже готова. Для подключения нажмите «Подключиться к устройству» в NBT; для сброса попытки используйте переподключение.");return;}
        // The start is wrapped so it can run now or later from onActivityResult after the
        // discoverability dialog, with the same extras.
        Runnable start=()->{
            // liveBmwMode goes to the service as the live flag. onResume later restarts the
            // service with live=true once the microphone permission is granted.
            Intent serviceIntent=new Intent(this,BmwSessionService.class).putExtra("bmw",selectedBluetooth).putExtra("mac",detectedMac).putExtra("live",liveBmwMode).putExtra("connect",withBluetooth);
            startForegroundService(serviceIntent);
            stopButton.setVisibility(Button.VISIBLE);
        };
        // Asks for 120 seconds of discoverability unless the radio is already discoverable or
        // advertising was refused. onActivityResult for code 64 runs the start whatever the user
        // answered.
        if(skipDiscoverPermission||adapter.getScanMode()==BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE)start.run();else{afterDiscoverable=start;startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE).putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION,120),64);}
    }
    /**
     * Returns null when no snapshot is pending. The name alone never contains a path, so the file
     * is always inside the cache directory.
     */
    private File journalSnapshot(){return pendingJournalFile==null?null:new File(getCacheDir(),pendingJournalFile);}
    /**
     * The delete result is ignored. The name is cleared even if the file remains.
     */
    private void discardJournalSnapshot(){File f=journalSnapshot();if(f!=null)f.delete();pendingJournalFile=null;}
    /**
     * A snapshot is written once and reused. If an earlier copy failed, the same file is offered
     * again instead of a newer log. It is built from the memory log only after a disk failure;
     * otherwise journalStore writes it from the disk journal.
     */
    private void saveJournal(){
        if(journalExportBusy){record("Сохранение журнала уже открыто. Завершите выбор файла.");return;}
        try{
            File snapshot=journalSnapshot();
            if(snapshot==null||!snapshot.isFile()){
                // This form matches the pattern onCreate accepts when restoring the name.
                pendingJournalFile="nbt-journal-"+UUID.randomUUID()+".txt";
                snapshot=journalSnapshot();
                try{
                    // On any failure the partial file is deleted and the name cleared before
                    // rethrowing. The outer catch then logs and leaves nothing pending.
                    if(journalDiskWarning)try(OutputStream out=new FileOutputStream(snapshot)){JournalText.write(out,log.toString());}
                    else journalStore.snapshot(snapshot);
                }catch(Exception e){snapshot.delete();pendingJournalFile=null;throw e;}
            }
            // The picker suggests a title with the current local time, such as
            // NBT-Bridge-2024-01-31_08-05-09.txt. The busy flag is set before launching. If no
            // picker exists, the outer catch resets the flag but keeps the snapshot for a retry.
            Intent i=new Intent(Intent.ACTION_CREATE_DOCUMENT);i.addCategory(Intent.CATEGORY_OPENABLE);i.setType("text/plain");i.putExtra(Intent.EXTRA_TITLE,"NBT-Bridge-"+new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss",Locale.ROOT).format(new Date())+".txt");journalExportBusy=true;startActivityForResult(i,SAVE_JOURNAL);
        }catch(Exception e){journalExportBusy=false;record("Не удалось открыть сохранение TXT: "+e.getClass().getSimpleName()+". Можно повторить сохранение.");}
    }
    /**
     * The copy runs on a worker thread in 16384-byte chunks. The target opens in "wt" mode, so an
     * existing document is truncated first. On failure the snapshot is kept and both flags reset.
     * On success the snapshot is deleted. If the activity was destroyed before the result posts,
     * the flags and the file are left alone.
     */
    private void exportJournal(Uri target){
        File source=journalSnapshot();
        // This is reached when the cache file vanished, for example after the system cleared the
        // cache while the picker was open. The name is dropped so the next save writes a new
        // snapshot.
        if(source==null||!source.isFile()){journalExportBusy=false;record("Файл снимка журнала недоступен. Нажмите «Сохранить TXT» ещё раз.");pendingJournalFile=null;return;}
        journalExportWriting=true;ContentResolver resolver=getContentResolver();new Thread(()->{try(InputStream in=new FileInputStream(source);OutputStream out=resolver.openOutputStream(target,"wt")){if(out==null)throw new IOException("Document output unavailable");byte[] b=new byte[16384];int n;while((n=in.read(b))!=-1)out.write(b,0,n);out.flush();}catch(Exception e){String reason=e.getClass().getSimpleName();handler.post(()->{if(!destroyed){journalExportBusy=false;journalExportWriting=false;record("Не удалось сохранить TXT ("+reason+"). Повторите сохранение; снимок журнала сохранён для повторной попытки.");}});return;}handler.post(()->{if(destroyed)return;source.delete();pendingJournalFile=null;journalExportBusy=false;journalExportWriting=false;record("Полный журнал сохранён в TXT (UTF-8). Файл содержит записи на момент нажатия сохранения.");});},"NBT-Journal-Export").start();
    }
    /**
     * The picker-waiting flag is saved only when no copy is running. A recreated activity can then
     * start a new save even though the old copy's result is dropped by its destroyed check.
     */
    @Override protected void onSaveInstanceState(Bundle out){super.onSaveInstanceState(out);if(pendingJournalFile!=null){out.putString("pending_journal_file",pendingJournalFile);out.putBoolean("journal_waiting_picker",journalExportBusy&&!journalExportWriting);}}
    /**
     * The preview is built from the memory log only, so it also shows service lines that never
     * reach the disk store.
     */
    private String journalPreview(){return tr(R.string.ui_091)+JournalText.preview(log,80);}  
    
    /**
     * Used after language and configuration changes. It rebuilds whichever page is current, and
     * any page other than log or extras is treated as home.
     */
    private void rebuildPage(){String page=design.page;if(page.equals("log"))showJournal();else if(page.equals("extras"))extras();else{design.home();refreshDesign();}}
    /**
     * Opens at most one menu at a time. Each entry goes through afterMenuClose, which dismisses
     * the menu and runs the action 180 ms later, unless the activity is destroyed by then.
     */
    private void showSideMenu(){if(sideMenu!=null&&sideMenu.isShowing())return;LinearLayout menu=design.column();menu.setPadding(design.dp(20),design.dp(28),design.dp(20),design.dp(24));menu.setBackground(design.shape(BridgeDesign.CARD,0,0));LinearLayout top=design.row();top.addView(design.text(UiLanguage.text(this,R.string.ui_103),24,BridgeDesign.TEXT),new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));Button close=design.button("×",0,()->sideMenu.dismiss());close.setContentDescription(tr(R.string.ui_038));top.addView(close,new LinearLayout.LayoutParams(design.dp(48),design.dp(48)));design.add(menu,top);design.gap(menu,24);design.add(menu,design.button(UiLanguage.text(this,R.string.ui_104)+" · "+(UiLanguage.code(this).equals("en")?"English":"Русский"),BridgeDesign.CARD,()->afterMenuClose(this::showLanguagePicker)));design.gap(menu,12);design.add(menu,design.button(UiLanguage.text(this,R.string.ui_105),BridgeDesign.CARD,()->afterMenuClose(()->showGuide(false))));design.gap(menu,20);design.add(menu,design.button(UiLanguage.text(this,R.string.ui_108),BridgeDesign.CARD,()->afterMenuClose(this::showSupport)));design.gap(menu,24);
    // The panel sits at the top end with full height, and its width is min(340dp, window width −
    // 32dp). On a 360dp-wide window that is min(340, 328) = 328dp. The insets listener pads the
    // menu by the system bars and cutout and consumes the insets. The same width is applied again
    // after show().
    ScrollView scroll=new ScrollView(this);scroll.setFillViewport(true);scroll.setBackgroundColor(BridgeDesign.CARD);scroll.addView(menu);sideMenu=new Dialog(this,R.style.BridgeDrawerTheme);sideMenu.requestWindowFeature(Window.FEATURE_NO_TITLE);sideMenu.setContentView(scroll);sideMenu.setCanceledOnTouchOutside(true);Window window=sideMenu.getWindow();if(window!=null){window.setBackgroundDrawable(new ColorDrawable(BridgeDesign.CARD));window.setDecorFitsSystemWindows(false);window.setGravity(Gravity.TOP|Gravity.END);window.setWindowAnimations(R.style.BridgeDrawerAnimation);window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);window.setStatusBarColor(Color.TRANSPARENT);window.setNavigationBarColor(Color.TRANSPARENT);window.getDecorView().setPadding(0,0,0,0);window.setLayout(Math.min(design.dp(340),getWindowManager().getCurrentWindowMetrics().getBounds().width()-design.dp(32)),ViewGroup.LayoutParams.MATCH_PARENT);}scroll.setOnApplyWindowInsetsListener((view,insets)->{Insets bars=insets.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.displayCutout());menu.setPadding(design.dp(20)+bars.left,design.dp(16)+bars.top,design.dp(20)+bars.right,design.dp(20)+bars.bottom);return WindowInsets.CONSUMED;});sideMenu.show();if(window!=null)window.setLayout(Math.min(design.dp(340),getWindowManager().getCurrentWindowMetrics().getBounds().width()-design.dp(32)),ViewGroup.LayoutParams.MATCH_PARENT);scroll.requestApplyInsets();}
    /**
     * Nothing happens until the screen is in front, the banner startup has finished and no
     * first-run guide is open. With guide_seen_v1 stored, it resumes update checks; otherwise it
     * opens the mandatory guide once.
     */
    private void continueStartup(){if(!appForeground||!startupComplete||firstGuideOpen)return;if(getPreferences(MODE_PRIVATE).getBoolean("guide_seen_v1",false)){if(updates!=null)updates.resume();return;}firstGuideOpen=true;showGuide(true);}
    /**
     * A non-null guide blocks a second guide. Only closing the mandatory guide stores
     * guide_seen_v1 and comes back here, which then resumes update checks.
     */
    private void showGuide(boolean mandatory){if(guide!=null)return;guide=new ConnectionGuide(this);guide.show(mandatory,()->{guide=null;if(mandatory){getPreferences(MODE_PRIVATE).edit().putBoolean("guide_seen_v1",true).apply();firstGuideOpen=false;continueStartup();}});}
    private void afterMenuClose(Runnable action){sideMenu.dismiss();handler.postDelayed(()->{if(!destroyed)action.run();},180);}
    /**
     * Index 1 is English and 0 is Russian. Open sheets are dismissed because their text was built
     * in the old language, and then the current page is rebuilt.
     */
    private void showLanguagePicker(){new AlertDialog.Builder(this).setTitle(UiLanguage.text(this,R.string.ui_104)).setSingleChoiceItems(new String[]{"Русский","English"},UiLanguage.code(this).equals("en")?1:0,(dialog,which)->{UiLanguage.select(this,which==1?"en":"ru");dialog.dismiss();if(preflightDialog!=null)preflightDialog.dismiss();if(deviceDialog!=null)deviceDialog.dismiss();rebuildPage();}).setNegativeButton(UiLanguage.text(this,R.string.ui_038),null).show();}
    /**
     * The dialog is created before the last button is added, so that button can dismiss it and
     * then open the journal page.
     */
    private void showSupport(){LinearLayout content=design.column();design.add(content,design.text(tr(R.string.support_intro),14,BridgeDesign.MUTED));design.gap(content,16);design.add(content,design.button(tr(R.string.ui_112),BridgeDesign.CARD,this::openSupportBot));design.gap(content,8);design.add(content,design.button(tr(R.string.ui_111),BridgeDesign.CARD,this::openSupportEmail));design.gap(content,20);design.add(content,design.text(tr(R.string.support_logs_title),16,BridgeDesign.TEXT));design.gap(content,8);design.add(content,design.text(tr(R.string.support_logs_help),13,BridgeDesign.MUTED));design.gap(content,14);AlertDialog dialog=design.sheet(tr(R.string.ui_108),content);design.add(content,design.button(tr(R.string.ui_036),BridgeDesign.CARD,()->{dialog.dismiss();showJournal();}));dialog.show();}
    /**
     * Tries the app link first, then the web link. If neither has a handler, it shows an error
     * dialog instead of crashing.
     */
    private void openSupportBot(){try{startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("tg://resolve?domain=example_support_bot")));}catch(ActivityNotFoundException e){try{startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://t.me/example_support_bot")));}catch(ActivityNotFoundException ignored){new AlertDialog.Builder(this).setTitle(tr(R.string.support_open_failed)).setMessage(tr(R.string.support_no_browser)).setPositiveButton(tr(R.string.ui_038),null).show();}}}
    /**
     * The fixed version string is used only when the package lookup fails.
     */
    private void openSupportEmail(){String version="0.69";try{version=getPackageManager().getPackageInfo(getPackageName(),0).versionName;}catch(PackageManager.NameNotFoundException ignored){}
        // The format locale follows the in-app language, not the system one. Version, device and
        // Android release fill the template's three placeholders.
        String body=String.format(UiLanguage.code(this).equals("en")?Locale.ENGLISH:new Locale("ru"),tr(R.string.support_mail_body),version,Build.MANUFACTURER+" "+Build.MODEL,Build.VERSION.RELEASE);
        // The address, subject and body are passed both in the mailto URI and as extras, for mail
        // apps that read only one of them.
        Uri uri=Uri.parse(SupportEmail.mailto(tr(R.string.support_mail_subject),body));Intent mail=new Intent(Intent.ACTION_SENDTO,uri).putExtra(Intent.EXTRA_EMAIL,new String[]{SupportEmail.ADDRESS}).putExtra(Intent.EXTRA_SUBJECT,tr(R.string.support_mail_subject)).putExtra(Intent.EXTRA_TEXT,body);
        // With no mail app installed, the dialog offers to copy the support address to the
        // clipboard instead.
        try{startActivity(mail);}catch(ActivityNotFoundException e){new AlertDialog.Builder(this).setTitle(tr(R.string.support_open_failed)).setMessage(tr(R.string.support_no_email)).setPositiveButton(tr(R.string.support_copy_email),(dialog,which)->{getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("NBT Bridge support",SupportEmail.ADDRESS));Toast.makeText(this,tr(R.string.support_email_copied),Toast.LENGTH_SHORT).show();}).setNegativeButton(tr(R.string.ui_038),null).show();}
    }
    /**
     * journalDetail stays set while this page shows. record and the session-event receiver then
     * refresh it with a new preview.
     */
    private void showJournal(){design.subpage("log");journalDetail=design.text(journalPreview(),12,BridgeDesign.MUTED);journalDetail.setTypeface(Typeface.MONOSPACE);journalDetail.setTextIsSelectable(true);journalDetail.setPadding(design.dp(14),design.dp(18),design.dp(14),design.dp(18));journalDetail.setBackground(design.shape(BridgeDesign.CARD,BridgeDesign.BORDER,12));design.add(design.body,design.button(tr(R.string.ui_066),BridgeDesign.CARD,this::saveJournal));design.gap(design.body,16);design.add(design.body,journalDetail);}
    /**
     * journalDetail is cleared first so record stops writing into a view that is no longer on
     * screen. The reconnect setting stops the session and starts a Bluetooth connect 500 ms later.
     */
    private void extras(){journalDetail=null;design.subpage("extras");design.section(tr(R.string.ui_067),tr(R.string.ui_068));design.setting("settings",tr(R.string.ui_069),tr(R.string.ui_070),false,()->{stopSession();handler.postDelayed(()->startPhoneServer(true),500);});design.section(UiLanguage.code(this).equals("en")?"BACKGROUND":"ФОНОВАЯ РАБОТА",UiLanguage.code(this).equals("en")?"Keep the BMW connection available when the app is minimized.":"Работа соединения при свёрнутом приложении.");design.setting("settings",UiLanguage.code(this).equals("en")?"Background and battery settings":"Фон и батарея",UiLanguage.code(this).equals("en")?"Battery restrictions and app settings":"Ограничения батареи и настройки приложения",false,this::showBackgroundSettings);design.section(UiLanguage.code(this).equals("en")?"UPDATES":"ОБНОВЛЕНИЯ",UiLanguage.code(this).equals("en")?"New versions of NBT Bridge":"Новые версии NBT Bridge");design.setting("settings",UiLanguage.code(this).equals("en")?"App updates":"Обновления приложения",UiLanguage.code(this).equals("en")?"Check for updates and configure the server":"Проверка версии и адрес сервера",false,updates::settings);design.section(tr(R.string.ui_071),tr(R.string.ui_072));design.setting("log",tr(R.string.ui_036),tr(R.string.ui_073),false,this::showJournal);design.setting("wifi",tr(R.string.ui_074),tr(R.string.ui_075),false,this::showNetworkInfo);design.section(tr(R.string.ui_076),tr(R.string.ui_077));design.setting("settings",tr(R.string.ui_078),tr(R.string.ui_079),true,()->new AlertDialog.Builder(this).setTitle(tr(R.string.ui_080)).setMessage(tr(R.string.ui_081)).setNegativeButton(tr(R.string.ui_082),null).setPositiveButton(tr(R.string.ui_083),(d,w)->resetPairing()).show());design.gap(design.body,20);design.add(design.body,design.text("NBT Bridge · v0.69",12,BridgeDesign.MUTED));}
    /**
     * If the battery-optimization screen is missing, the neutral button falls back to the app
     * details screen.
     */
    private void showBackgroundSettings(){boolean english=UiLanguage.code(this).equals("en");new AlertDialog.Builder(this).setTitle(english?"Background operation":"Работа в фоне").setMessage(english?"Allow background operation and select unrestricted battery use for NBT Bridge. On Xiaomi, also enable background autostart in the phone settings. Android may still stop any process under severe memory pressure; the service will try to return to standby after a system restart.":"Разрешите NBT Bridge работу в фоне и выберите режим батареи «Без ограничений». На Xiaomi также включите фоновый автозапуск в настройках телефона. При нехватке памяти Android всё равно может завершить процесс; после системного перезапуска служба попробует вернуться в ожидание.").setPositiveButton(english?"App settings":"Настройки приложения",(dialog,which)->startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,Uri.parse("package:"+getPackageName())))).setNeutralButton(english?"Battery":"Батарея",(dialog,which)->{try{startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));}catch(ActivityNotFoundException e){startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,Uri.parse("package:"+getPackageName())));}}).setNegativeButton(tr(R.string.ui_038),null).show();}
    /**
     * Lists only Wi-Fi networks, with interface, addresses and whether the system validated
     * internet. If none is found, a single placeholder line is shown.
     */
    private void showNetworkInfo(){StringBuilder text=new StringBuilder();for(android.net.Network net:connectivity.getAllNetworks()){NetworkCapabilities capabilities=connectivity.getNetworkCapabilities(net);if(capabilities!=null&&capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)){LinkProperties lp=connectivity.getLinkProperties(net);text.append("Wi-Fi\n");if(lp!=null)text.append(tr(R.string.ui_084)).append(lp.getInterfaceName()).append(tr(R.string.ui_085)).append(lp.getLinkAddresses()).append("\n");text.append(tr(R.string.ui_086)).append(capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)?tr(R.string.ui_087):tr(R.string.ui_088)).append("\n\n");}}if(text.length()==0)text.append(tr(R.string.ui_089));text.append(tr(R.string.ui_090));new AlertDialog.Builder(this).setTitle(tr(R.string.ui_074)).setMessage(text.toString()).setPositiveButton(tr(R.string.ui_038),null).show();}
    /**
     * Pending resumes are cleared before teardown, so a permission result or discoverability
     * answer that arrives later cannot restart the session. The card is redrawn after 300 ms, once
     * the service state has had time to change.
     */
    void stopSession(){BmwSessionService.stop(this);resumeAfterWifiPermission=false;resumeAfterDiscoverPermission=false;afterDiscoverable=null;stopProbe();stopBluetooth();releaseWifi();record("Остановка соединения и фонового ожидания запрошена.");handler.postDelayed(this::refreshDesign,300);}
    /**
     * Shows the stored address until the device name can be read. A missing permission or a bad
     * address leaves the address showing and bonded false.
     */
    private void refreshDesign(){if(design==null)return;String bmwName=selectedBluetooth;boolean bonded=false;try{if(selectedBluetooth!=null&&adapter!=null&&checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT)==PackageManager.PERMISSION_GRANTED){BluetoothDevice d=adapter.getRemoteDevice(selectedBluetooth);if(d.getName()!=null)bmwName=d.getName();bonded=d.getBondState()==BluetoothDevice.BOND_BONDED;}}catch(RuntimeException ignored){}design.update(selectedBluetooth,bmwName,bonded,lastEvent);}
    /**
     * From the log page, Back goes to extras. From any other subpage it goes home, and only from
     * home does it close the screen.
     */
    @Override public void onBackPressed(){if(design!=null&&design.page.equals("log")){extras();return;}if(design!=null&&!design.page.equals("home")){journalDetail=null;design.home();refreshDesign();return;}super.onBackPressed();}
    /**
     * Uses the same teardown as stopSession and then deletes the stored network pairing for the
     * selected address. The Bluetooth bond itself stays, so the next attempt pairs on the network
     * side only.
     */
    private void resetPairing(){if(selectedBluetooth==null){record("Сначала выберите BMW, для которой нужно сбросить сетевую пару.");return;}if(cryptoTestRunning){record("Дождитесь завершения самопроверки, затем повторите сброс.");return;}BmwSessionService.stop(this);resumeAfterWifiPermission=false;resumeAfterDiscoverPermission=false;afterDiscoverable=null;stopProbe();stopBluetooth();releaseWifi();try{CarPlayPairingStore.reset(this,selectedBluetooth);record("Сетевая пара выбранной BMW и кэш endpoint удалены. Следующая попытка начнётся с Pair-Setup. Bluetooth-сопряжение и запись в меню BMW не удалялись.");btStatus.setText("BMW: сетевая пара сброшена; можно подключаться заново");}catch(IOException e){record("Сброс пары не завершён: "+e.getMessage());}}
    /**
     * From Android 13 the nearby Wi-Fi permission is checked; below that, fine location.
     */
    private boolean wifiPermissionGranted(){return checkSelfPermission(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU?android.Manifest.permission.NEARBY_WIFI_DEVICES:android.Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED;}
    /**
     * Below Android 13, coarse and fine location are requested together. Code 2 resumes a start
     * only if resumeAfterWifiPermission is set.
     */
    private void requestWifiPermission(){requestPermissions(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU?new String[]{android.Manifest.permission.NEARBY_WIFI_DEVICES}:new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION,android.Manifest.permission.ACCESS_FINE_LOCATION},2);}
    /**
     * The stop button shows while any of the four parts is live: the service, the phone server,
     * the probe or the Wi-Fi request.
     */
    private void refreshStopButton(){if(stopButton!=null)stopButton.setVisibility(BmwSessionService.running||phoneServer!=null||networkProbe!=null||wifiCallback!=null?Button.VISIBLE:Button.GONE);refreshDesign();}
    /**
     * Builds a manual Wi-Fi form. The positive button's listener is installed in onShow, so a
     * failed request keeps the dialog open. A successful one clears the password field and then
     * dismisses.
     */
    private void wifiDialog(){
        String required=Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU?android.Manifest.permission.NEARBY_WIFI_DEVICES:android.Manifest.permission.ACCESS_FINE_LOCATION;
        if(checkSelfPermission(required)!=PackageManager.PERMISSION_GRANTED){requestWifiPermission();record("Разрешите Wi-Fi и снова нажмите подключение. На Android 12 требуется точная геолокация и включённая служба определения местоположения.");return;}
        // The spinner index passes straight to connectWifi: 0 is WPA2, 1 is WPA3 and 2 is open.
        // The password view does not save its state.
        LinearLayout root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setPadding(32,16,32,16);TextView note=new TextView(this);note.setText("Введите данные сети, показанные BMW. Пароль не сохраняется и не попадает в журнал. Если BMW не показывает сеть/пароль, этот способ недоступен: обычное Bluetooth-сопряжение не заменяет согласование CarPlay.");root.addView(note);EditText ssid=new EditText(this);ssid.setHint("Точное имя сети (SSID)");ssid.setSingleLine(true);ssid.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);root.addView(ssid);EditText password=new EditText(this);password.setHint("Пароль Wi-Fi");password.setSingleLine(true);password.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);password.setSaveEnabled(false);root.addView(password);Spinner security=new Spinner(this);security.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,new String[]{"WPA2","WPA3","Открытая сеть"}));root.addView(security);CheckBox hidden=new CheckBox(this);hidden.setText("Скрытая сеть");root.addView(hidden);
        AlertDialog d=new AlertDialog.Builder(this).setTitle("Wi-Fi BMW · эксперимент").setView(root).setNegativeButton(tr(R.string.ui_082),null).setPositiveButton("Подключить",null).create();d.setOnShowListener(x->d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{try{connectWifi(ssid.getText().toString(),password.getText().toString(),security.getSelectedItemPosition(),hidden.isChecked());password.setText("");d.dismiss();}catch(Exception e){record("Запрос Wi-Fi не запущен: "+e.getClass().getSimpleName());}}));d.show();
    }
    /**
     * This is the manual path. It does not start a network probe once addresses arrive.
     */
    private void connectWifi(String ssid,String password,int security,boolean hidden){connectWifi(ssid,password,security,hidden,false);}
    /**
     * Drops any earlier request before registering the new one, so at most one Wi-Fi request is
     * ever active.
     */
    private void connectWifi(String ssid,String password,int security,boolean hidden,boolean startProbe){
        boolean vpn=false;for(android.net.Network net:connectivity.getAllNetworks()){NetworkCapabilities c=connectivity.getNetworkCapabilities(net);if(c!=null&&c.hasTransport(NetworkCapabilities.TRANSPORT_VPN))vpn=true;}record("BMW Wi-Fi request: VPN обнаружен="+vpn+"; запрашивается физический Wi-Fi без интернета. Если VPN запрещает LAN/обход туннеля, добавьте NBT Bridge в исключения VPN.");
        // The SSID must be 1 to 32 bytes of UTF-8. For example, 16 Cyrillic letters take 32 bytes
        // and pass, while 17 take 34 and throw.
        if(ssid.isEmpty()||ssid.getBytes(StandardCharsets.UTF_8).length>32)throw new IllegalArgumentException("SSID");
        WifiNetworkSpecifier.Builder builder=new WifiNetworkSpecifier.Builder().setSsid(ssid).setIsHiddenSsid(hidden);
        // Index 2 sets no passphrase, which asks for an open network.
        if(security==0)builder.setWpa2Passphrase(password);else if(security==1)builder.setWpa3Passphrase(password);
        // The network must be Wi-Fi and not a VPN. Internet is removed from the defaults, so a car
        // network without internet can still satisfy the request.
        NetworkRequest request=new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).setNetworkSpecifier(builder.build()).build();
        // Each callback acts only while it is still the current wifiCallback. Addresses on the
        // requested network start one probe when startProbe is set, and losing that network stops
        // the probe and releases the request. The request times out after 60000 ms via
        // onUnavailable. If it cannot be filed, it is released and the exception rethrown to the
        // dialog.
        releaseWifi();wifiCallback=new ConnectivityManager.NetworkCallback(){@Override public void onAvailable(android.net.Network net){handler.post(()->{if(destroyed||wifiCallback!=this)return;requestedWifi=net;wifiStatus.setText(startProbe?"Wi-Fi BMW: подключён по настройкам iAP2. CarPlay ещё не запущен":"Wi-Fi: выбранная сеть подключена");record(startProbe?"Wi-Fi BMW подключён по настройкам iAP2. После получения локальных адресов начнётся сетевая проба; CarPlay ещё не запущен.":"Wi-Fi подключён по ручному запросу приложения. Это подтверждает сеть, но не CarPlay.");refreshStopButton();});}@Override public void onLinkPropertiesChanged(android.net.Network net,LinkProperties properties){String text="Wi-Fi: интерфейс="+properties.getInterfaceName()+"; локальные адреса="+properties.getLinkAddresses();handler.post(()->{if(destroyed||wifiCallback!=this||!net.equals(requestedWifi))return;record(text);if(startProbe&&networkProbe==null&&!properties.getLinkAddresses().isEmpty()){networkProbe=new CarPlayNetworkProbe(MainActivity.this,net,selectedBluetooth,getPreferences(MODE_PRIVATE).getString("iap2_device_uuid",null),detectedMac,line->{if(Looper.myLooper()==Looper.getMainLooper()){if(!destroyed&&wifiCallback==this)record(line);}else handler.post(()->{if(!destroyed&&wifiCallback==this)record(line);});});if(liveBmwMode)networkProbe.liveAndroidAuto();networkProbe.start();}});}@Override public void onLost(android.net.Network net){handler.post(()->{if(!destroyed&&wifiCallback==this&&(requestedWifi==null||net.equals(requestedWifi))){stopProbe();requestedWifi=null;wifiStatus.setText("Wi-Fi: соединение потеряно");record("Выбранная сеть Wi-Fi потеряна. Автоматический повтор не выполняется.");releaseWifi();if(startProbe)stopBluetooth();}});}@Override public void onUnavailable(){handler.post(()->{if(!destroyed&&wifiCallback==this){releaseWifi();if(startProbe)stopBluetooth();wifiStatus.setText("Wi-Fi: подключение отклонено или истекло время ожидания");record("Wi-Fi недоступен: проверьте сеть, пароль и подтверждение Android. Автоматический переход на Bluetooth не выполнялся.");}});}};refreshStopButton();try{connectivity.requestNetwork(request,wifiCallback,60_000);wifiStatus.setText("Wi-Fi: ожидается подтверждение Android (до 60 секунд)");record((startProbe?"По настройкам iAP2 запрошено локальное Wi-Fi соединение.":"Запрошено локальное Wi-Fi соединение.")+" Подтвердите системный диалог. Интернет от BMW не требуется.");}catch(RuntimeException e){releaseWifi();wifiStatus.setText("Wi-Fi: запрос не запущен");throw e;}}
    /**
     * The fields are cleared before unregistering, so callbacks already posted see a different
     * wifiCallback and do nothing. The exception for a callback that is not registered is ignored.
     */
    private void releaseWifi(){stopProbe();ConnectivityManager.NetworkCallback callback=wifiCallback;wifiCallback=null;requestedWifi=null;if(callback!=null)try{connectivity.unregisterNetworkCallback(callback);}catch(IllegalArgumentException ignored){}refreshStopButton();}
    /**
     * Logs every Wi-Fi network and marks the one this app requested.
     */
    private void network(){boolean wifi=false;for(android.net.Network n:connectivity.getAllNetworks()){NetworkCapabilities c=connectivity.getNetworkCapabilities(n);if(c!=null&&c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)){wifi=true;boolean selected=n.equals(requestedWifi);record("Wi-Fi сеть "+(selected?"выбрана приложением":"не подтверждена как BMW")+"; интернет: "+c.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));LinkProperties p=connectivity.getLinkProperties(n);if(p!=null)record(tr(R.string.ui_084)+p.getInterfaceName()+"; адреса: "+p.getLinkAddresses());}}if(!wifi)record("Активная сеть Wi-Fi не обнаружена.");record("Wi-Fi и Bluetooth используются для подключения BMW одновременно. Интернет от сети автомобиля не требуется.");}
    /**
     * The probe is closed and its reference dropped before the stop button is refreshed.
     */
    private void stopProbe(){if(networkProbe!=null){networkProbe.close();networkProbe=null;}refreshStopButton();}
    // Сверх 131072 символов в памяти остаются последние 98304, обрезка по границе строки.
    private void appendPreview(String line){
        // For example, at 131100 characters the search for a newline starts at 131100 − 98304 =
        // 32796, and everything up to and including that newline is deleted. Without a newline the
        // cut falls exactly at 32796.
        log.append(line);if(log.length()>131072){int from=log.indexOf("\n",log.length()-98304);log.delete(0,from>=0?from+1:log.length()-98304);}
    }
    /**
     * Appends to memory first, then to disk. The first disk failure adds a one-time warning to
     * memory only, and later failures add nothing more.
     */
    private void appendJournal(String line){appendPreview(line);try{if(journalStore!=null)journalStore.append(line);}catch(IOException e){if(!journalDiskWarning){journalDiskWarning=true;log.append("\nЖурнал на диске недоступен: ").append(e.getClass().getSimpleName()).append(". Текущий журнал остаётся в памяти; сохраните TXT.\n");}}}
    /**
     * Each entry is the local time as HH:mm:ss, two spaces, the text and a newline. It also
     * becomes lastEvent, and the open preview is refreshed.
     */
    private void record(String s){lastEvent=s;refreshDesign();appendJournal(new SimpleDateFormat("HH:mm:ss",Locale.ROOT).format(new Date())+"  "+s+"\n");if(journal!=null)journal.setText("Последнее событие: "+s);if(journalDetail!=null)journalDetail.setText(journalPreview());}
    /**
     * An open side menu is closed and reopened around the rebuild so it takes the new width. Open
     * sheets are resized in place instead of rebuilt.
     */
    @Override public void onConfigurationChanged(Configuration configuration){super.onConfigurationChanged(configuration);boolean sidePanel=sideMenu!=null&&sideMenu.isShowing();if(sidePanel)sideMenu.dismiss();rebuildPage();if(sidePanel)showSideMenu();design.resizeSheet(standbyServerDialog);design.resizeSheet(preflightDialog);design.resizeSheet(deviceDialog);getWindow().getDecorView().requestApplyInsets();record("Экран: конфигурация изменена; orientation="+configuration.orientation+"; журнал и текущие подключения сохранены.");}
    @Override protected void onActivityResult(int request,int result,Intent data){
        super.onActivityResult(request,result,data);
        // A cancelled or empty picker result discards the snapshot, so the next save writes a new
        // one.
        if(request==SAVE_JOURNAL){if(result==RESULT_OK&&data!=null&&data.getData()!=null)exportJournal(data.getData());else{journalExportBusy=false;discardJournalSnapshot();record("Сохранение TXT отменено.");}return;}
        // An accepted discoverability dialog returns the granted duration as a positive result,
        // and a refused one returns 0. The deferred start runs in both cases.
        if(request==64){Runnable after=afterDiscoverable;afterDiscoverable=null;if(after!=null){record(result>0?"Bluetooth: системный запрос видимости подтверждён.":"Bluetooth: видимость не подтверждена; подключаемся с текущими настройками.");after.run();}}
    }
    /**
     * Code 3 records whether advertising was refused and restarts the flow either way. Code 2
     * restarts only when the Wi-Fi permission is now granted. Every other code only logs.
     */
    @Override public void onRequestPermissionsResult(int code,String[] permissions,int[] results){super.onRequestPermissionsResult(code,permissions,results);if(code==3&&resumeAfterDiscoverPermission){resumeAfterDiscoverPermission=false;skipDiscoverPermission=checkSelfPermission(android.Manifest.permission.BLUETOOTH_ADVERTISE)!=PackageManager.PERMISSION_GRANTED;if(skipDiscoverPermission)record("Разрешение обнаружения не выдано; проба продолжится без запроса видимости.");startPhoneServer(resumeConnectBluetooth);return;}if(code==2&&resumeAfterWifiPermission){resumeAfterWifiPermission=false;if(wifiPermissionGranted())startPhoneServer(resumeConnectBluetooth);else record("Разрешение Wi-Fi не выдано. Проба iAP2 → Wi-Fi не запущена.");return;}record("Разрешения обновлены. Повторите нужное действие.");}
    /**
     * The pending discoverability start is cleared as well, so a late dialog answer cannot start a
     * session that has already stopped.
     */
    private void stopBluetooth(){afterDiscoverable=null;if(bmwConnector!=null){bmwConnector.close();bmwConnector=null;}if(phoneServer!=null){phoneServer.close();phoneServer=null;}refreshStopButton();}
    /**
     * Update checks and the banner pause while the screen is hidden.
     */
    @Override protected void onPause(){appForeground=false;if(updates!=null)updates.pause();if(design!=null&&design.adBanner!=null)design.adBanner.pause();super.onPause();}
    /**
     * destroyed is set first so work posted by threads still running returns early. Queued handler
     * work, including uiRefresh, is then removed. Discovery is cancelled only when the scan
     * permission is held.
     */
    @Override public void onDestroy(){destroyed=true;if(guide!=null)guide.close();if(design!=null&&design.adBanner!=null)design.adBanner.pause();if(standbyServerDialog!=null)standbyServerDialog.dismiss();stopBluetooth();macResolver.close();releaseWifi();handler.removeCallbacksAndMessages(null); if(registered){unregisterReceiver(receiver);unregisterReceiver(sessionEvents);} try{if(adapter!=null&&checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN)==PackageManager.PERMISSION_GRANTED)adapter.cancelDiscovery();}catch(Exception ignored){}super.onDestroy();}
}

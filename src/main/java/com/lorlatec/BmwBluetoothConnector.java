/*
 * Drives one attempt to get the A2DP profile connected to a single given device, then closes
 * itself whether it succeeds or fails. start checks the bond state and either asks for the A2DP
 * profile proxy at once or starts or awaits pairing, with later bond changes arriving through
 * bondState. When the proxy arrives, the current connection state is checked and, if idle, the
 * hidden connect method is called reflectively; the result arrives through profileState. One
 * timeout runnable on the handler bounds the whole attempt, and every outcome goes through
 * complete or fail into close, which cancels the timeout and releases the proxy.
 */
package com.lorlatec;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;

import java.lang.reflect.Method;
import java.util.function.Consumer;

/** Запрашивает у Android подключение A2DP именно к адресу BMW.
    Подключённый медиапрофиль не считается признаком готовности CarPlay. */
public final class BmwBluetoothConnector implements AutoCloseable {
    private final Context context;
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final Handler handler;
    private final Consumer<String> log;
    /**
     * Posted for 45 s while pairing and replaced with a 25 s deadline once the proxy is requested;
     * firing it ends the attempt through fail.
     */
    private final Runnable timeout = () -> fail("Время ожидания Bluetooth истекло. Ожидание iAP2 продолжает работать; подключение можно инициировать на BMW.");
    private BluetoothProfile proxy;
    private boolean started;
    private boolean waitingBond;
    private boolean requestingProxy;
    private boolean closed;
    /**
     * Set only once a connect is known to be in progress, so a DISCONNECTED event before that
     * point is ignored instead of failing the attempt.
     */
    private boolean connectionRequested;

    public BmwBluetoothConnector(Context context, BluetoothAdapter adapter,
                                 BluetoothDevice device, Handler handler, Consumer<String> log) {
        this.context = context; this.adapter = adapter; this.device = device;
        this.handler = handler; this.log = log;
    }

    public void start() {
        // Makes start one-shot: a second call, or any call after close, does nothing.
        if (closed || started) return;
        started = true;
        try {
            int bond = device.getBondState();
            if (bond == BluetoothDevice.BOND_BONDED) requestProfile();
            else {
                waitingBond = true;
                handler.postDelayed(timeout, 45000L);
                if (bond == BluetoothDevice.BOND_BONDING)
                    log.accept("Bluetooth: сопряжение BMW уже идёт. Подтвердите код на телефоне и машине.");
                else if (device.createBond())
                    log.accept("Bluetooth: сопряжение с BMW запущено из приложения. Подтвердите код на телефоне и машине.");
                else fail("Bluetooth: система не начала сопряжение с BMW. Ожидание iAP2 сохранено.");
            }
        } catch (RuntimeException e) {
            fail("Bluetooth: запрос не запущен (" + e.getClass().getSimpleName() + ").");
        }
    }

    public void bondState(BluetoothDevice changed, int state) {
        // Drops bond events once pairing is no longer awaited and those for other addresses, so
        // later or unrelated broadcasts cannot trigger a second profile request.
        if (closed || !waitingBond || !device.getAddress().equals(changed.getAddress())) return;
        if (state == BluetoothDevice.BOND_BONDED) {
            waitingBond = false;
            requestProfile();
        } else if (state == BluetoothDevice.BOND_NONE) {
            fail("Bluetooth: сопряжение отменено или не завершилось. Ожидание iAP2 сохранено.");
        }
    }

    public void profileState(BluetoothDevice changed, int state) {
        if (closed || !device.getAddress().equals(changed.getAddress())) return;
        // Any CONNECTED event for this address completes the attempt, even before a connect
        // request was sent, for example when the car connects on its own.
        if (state == BluetoothProfile.STATE_CONNECTED) complete();
        else if (connectionRequested && state == BluetoothProfile.STATE_DISCONNECTED)
            fail("Bluetooth: BMW завершила попытку подключения аудиопрофиля. Ожидание iAP2 сохранено.");
    }

    private void requestProfile() {
        // Keeps getProfileProxy to a single call even if both start and bondState reach this
        // point.
        if (closed || requestingProxy) return;
        requestingProxy = true;
        handler.removeCallbacks(timeout);
        handler.postDelayed(timeout, 25000L);
        try {
            // A false return means the listener will not be called, so the attempt fails now
            // rather than waiting for the timeout.
            if (!adapter.getProfileProxy(context, listener, BluetoothProfile.A2DP)) {
                fail("Android не предоставил сервис Bluetooth-аудио. Ожидание iAP2 сохранено.");
            }
        } catch (RuntimeException e) {
            fail("Сервис Bluetooth-аудио недоступен: " + e.getClass().getSimpleName() + ". Ожидание iAP2 сохранено.");
        }
    }

    private final BluetoothProfile.ServiceListener listener = new BluetoothProfile.ServiceListener() {
        @Override public void onServiceConnected(int profile, BluetoothProfile value) {
            // Listener callbacks are re-posted to the handler so proxy handling runs on the
            // handler's thread alongside the other state changes.
            handler.post(() -> {
                // A proxy for another profile, or one arriving after close, is handed back at once
                // so it is not leaked.
                if (profile != BluetoothProfile.A2DP || closed) {
                    release(profile, value);
                    return;
                }
                if (proxy != null) {
                    // Only one proxy is owned: a repeat delivery of the same object is kept, and a
                    // different object is released.
                    if (proxy != value) release(profile, value);
                    return;
                }
                proxy = value;
                try {
                    int current = proxy.getConnectionState(device);
                    if (current == BluetoothProfile.STATE_CONNECTED) complete();
                    else if (current == BluetoothProfile.STATE_CONNECTING) {
                        connectionRequested = true;
                        log.accept("Bluetooth: BMW уже подключается; ожидаем подтверждение A2DP.");
                    } else {
                        // BluetoothA2dp.connect is a hidden API, so it is invoked reflectively.
                        Method connect = BluetoothA2dp.class.getMethod("connect", BluetoothDevice.class);
                        Object accepted = connect.invoke(proxy, device);
                        // invoke returns a boxed result; only Boolean.TRUE counts as accepted, so
                        // false or null both fail.
                        if (Boolean.TRUE.equals(accepted)) {
                            connectionRequested = true;
                            log.accept("Bluetooth: запрос подключения к BMW отправлен. Ждём события подключения A2DP; это ещё не CarPlay.");
                        } else {
                            fail("Android отклонил запрос A2DP. Подключите BMW с магнитолы или через системное подключение в «Дополнительно».");
                        }
                    }
                } catch (ReflectiveOperationException | SecurityException e) {
                    fail("Прямое Bluetooth-подключение недоступно на этой прошивке (" + e.getClass().getSimpleName() + "). Ожидание iAP2 сохранено. Используйте подключение на BMW или «Дополнительно → Настройки Bluetooth».");
                } catch (RuntimeException e) {
                    fail("Ошибка запроса Bluetooth: " + e.getClass().getSimpleName() + ". Ожидание iAP2 сохранено.");
                }
            });
        }
        @Override public void onServiceDisconnected(int profile) {
            handler.post(() -> {
                if (!closed && profile == BluetoothProfile.A2DP)
                    fail("Сервис Bluetooth-аудио недоступен. Ожидание iAP2 сохранено.");
            });
        }
    };

    private void complete() {
        if (closed) return;
        log.accept("Bluetooth: аудиопрофиль BMW подключён. Ожидание входящего iAP2 активно; при необходимости выберите CarPlay на BMW.");
        // Closing on success means later profile events hit the closed checks and are ignored.
        close();
    }

    /**
     * Only the first failure is logged; after close, later failures are silent.
     */
    private void fail(String message) { if (!closed) { log.accept(message); close(); } }

    @Override public void close() {
        if (closed) return;
        // Set before releasing so that any re-entrant fail or complete returns early.
        closed = true;
        handler.removeCallbacks(timeout);
        BluetoothProfile current = proxy;
        // Cleared before release so the proxy cannot be released twice.
        proxy = null;
        if (current != null) release(BluetoothProfile.A2DP, current);
    }

    private void release(int profile, BluetoothProfile value) {
        // Exceptions from closing the proxy are logged and swallowed so that close always
        // finishes.
        try { adapter.closeProfileProxy(profile, value); }
        catch (RuntimeException e) {
            log.accept("Bluetooth: освобождение сервиса: " + e.getClass().getSimpleName());
        }
    }
}

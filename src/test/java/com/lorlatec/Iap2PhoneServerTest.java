/*
 * Runs Iap2PhoneServer against BmwIap2Car over the shadowed Bluetooth adapter. The server is
 * started for one device address, the car connects, and the car's Wi-Fi settings reach the
 * server's consumer, which here is a queue, while the phone's UUID reaches the car. Callbacks run
 * on the server's threads, so results cross to the test thread through a queue, a latch and atomic
 * counters. The second test shows that a persistent server refuses another device and accepts the
 * same car again after each hang-up.
 */
package com.lorlatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The phone's iAP2 service against the car's accessory over Bluetooth, as the service starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BmwIap2Car.Adapter.class)
public class Iap2PhoneServerTest {
    @Test public void carWifiReachesTheConsumerAndTheDeviceUuidReachesTheCar() throws Exception {
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        UUID uuid = UUID.randomUUID();
        // Filled by the server's thread. poll with a 10 s timeout bounds each wait.
        BlockingQueue<Iap2WifiConfiguration> wifi = new LinkedBlockingQueue<>();
        List<String> log = Collections.synchronizedList(new ArrayList<>());
        // Counted down through the server's listening callback. Once credentials arrive, it must
        // already have run.
        CountDownLatch listening = new CountDownLatch(1);
        try (BmwIap2Car car = new BmwIap2Car(adapter, "BMW 12345", "00:1B:DC:12:34:56").ssid("BMW 54321").passphrase("s3cret-pass");
             Iap2PhoneServer server = new Iap2PhoneServer(log::add, () -> { }, uuid, wifi::add, listening::countDown)) {
            // The server starts before the car and is given the car's address, the only device it
            // serves.
            server.start(adapter, car.device.getAddress());
            car.start();
            Iap2WifiConfiguration credentials = wifi.poll(10, TimeUnit.SECONDS);
            // On timeout, the failure message carries the whole server log.
            assertNotNull(String.join("\n", log), credentials);
            assertEquals(0, listening.getCount());
            assertEquals("BMW 54321", credentials.ssid);
            assertEquals("s3cret-pass", credentials.password());
            assertEquals(2, credentials.security);
            // The UUID given to the server is the one the car received.
            assertEquals(uuid, car.deviceUuid());
        }
    }

    @Test public void persistentServerRefusesOtherDevicesAndTakesTheBmwAgainAfterItHangsUp() throws Exception {
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        BlockingQueue<Iap2WifiConfiguration> wifi = new LinkedBlockingQueue<>();
        List<String> log = Collections.synchronizedList(new ArrayList<>());
        AtomicInteger connections = new AtomicInteger(), ended = new AtomicInteger();
        try (BmwIap2Car other = new BmwIap2Car(adapter, "BMW 99999", "00:1B:DC:99:99:99").ssid("BMW 99999");
             BmwIap2Car car = new BmwIap2Car(adapter, "BMW 12345", "00:1B:DC:12:34:56").ssid("BMW 54321");
             Iap2PhoneServer server = new Iap2PhoneServer(log::add, ended::incrementAndGet, UUID.randomUUID(), wifi::add, () -> { })
                     .persistent(connections::incrementAndGet)) {
            // other starts first, so the server sees it and refuses it before the car connects.
            server.start(adapter, car.device.getAddress());
            other.start();
            // Two rounds. Each car.start yields fresh credentials and raises the connection count
            // to the round number. car.stop hangs up so the server can take the car again.
            for (int session = 1; session <= 2; session++) {
                car.start();
                Iap2WifiConfiguration credentials = wifi.poll(10, TimeUnit.SECONDS);
                assertNotNull(String.join("\n", log), credentials);
                assertEquals("BMW 54321", credentials.ssid);
                assertEquals(session, connections.get());
                car.stop();
            }
            assertTrue(log.contains("iAP2: подключение другого устройства (00:1B:DC:99:99:99) отклонено."));
            // The refused device got no data, and the server's end callback never ran, because the
            // persistent server kept serving.
            assertEquals(List.of(), other.received());
            assertEquals(0, ended.get());
        }
    }
}

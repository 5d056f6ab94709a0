/*
 * Each test builds a fresh MainActivity with the firmware web service running and presses screen
 * controls through Start.press. Start.press waits for the threads each press starts and returns
 * once the status line is updated. NAME_ASCENDING makes the jobNN order the run order, so a job
 * may rely on what earlier jobs did to the adapter. Every test ends with a Disconnect press, which
 * must find that button enabled even when no connection is open.
 */
package com.prilario.rp1210test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.prilario.rp1210ble.SimulatedBleAdapter;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's jobs from its screen, in the order the adapter's state needs: its firmware status is
 * Query only until its first update, and the firmware link is known only from the first Get
 * Versions on.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainActivityTest
{
    /**
     * The firmware.catalog system property names this folder; the service serves from it, and
     * job08 compares the download with its 42-1.5.bin.
     */
    private static final File CATALOG = new File(System.getProperty("firmware.catalog"));
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private MainActivity.PlaceholderFragment fragment;

    @Before
    public void startApp() throws Exception
    {
        FirmwareWebService.start(CATALOG);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        showScreen();
    }

    /**
     * Called again after recreate, which replaces the activity and, with it, the fragment.
     */
    private void showScreen()
    {
        activity = controller.get();
        fragment = (MainActivity.PlaceholderFragment) activity.getFragmentManager().findFragmentById(R.id.container);
    }

    @After
    public void disconnect() throws Exception
    {
        press("Disconnect");
    }

    private String press(String label) throws InterruptedException
    {
        // The label is the failure message, so a missing or disabled control is named in the
        // failure.
        assertTrue(label, Start.press(fragment, label));
        return fragment.mStatus.getText().toString();
    }

    @Test
    public void job01_startCopiesTheAssetFilesIntoTheFilesFolder() throws Exception
    {
        byte[] asset = activity.getAssets().open("Files/WiFiConfig.txt").readAllBytes();
        assertArrayEquals(asset, Files.readAllBytes(new File(activity.getFilesDir(), "WiFiConfig.txt").toPath()));
    }

    @Test
    public void job02_connectGivesAClientId() throws Exception
    {
        // The status must be two lines, the second ending in a decimal client ID.
        assertTrue(press("Connect").matches("Connect returned success\nClient ID = \\d+"));
    }

    @Test
    public void job03_getVersionsNeedsAConnection() throws Exception
    {
        // This job presses no Connect, so the press runs with no connection open.
        assertEquals("Not connected!", press("Get Versions"));
    }

    @Test
    public void job04_firmwareStatusIsQueryBeforeAnyUpdate() throws Exception
    {
        press("Connect");
        // This holds only while no update has run on the adapter; by name order, job06 and job08
        // come later.
        assertEquals("Query", press("Get Firmware Status"));
    }

    @Test
    public void job05_downloadNeedsTheLinkFromGetVersions() throws Exception
    {
        press("Connect");
        assertEquals("Need to get versions first for firmware link", press("Download Firmware"));
    }

    @Test
    public void job06_updateWithoutAnImageFails() throws Exception
    {
        press("Connect");
        // No firmware is downloaded before job06, so the update has no image, and the failure then
        // shows in the firmware status.
        assertEquals("Update firmware returned error 300", press("Update Firmware"));
        assertEquals("Firmware update FAILED", press("Get Firmware Status"));
    }

    @Test
    public void job07_getVersionsShowsDriverDeviceAndCloudVersions() throws Exception
    {
        press("Connect");
        long pressed = System.currentTimeMillis();
        assertEquals("Driver version = 1.0\nFirmware version on device = 1.2\nFirmware version in cloud = 1.5",
                press("Get Versions"));
        // The versions must be on screen within 3000 ms of the press.
        assertTrue("shown once the service answers", System.currentTimeMillis() - pressed < 3000);
    }

    @Test
    public void job08_downloadedFirmwareUpdatesTheDevice() throws Exception
    {
        press("Connect");
        press("Get Versions");
        assertEquals("Firmware file downloaded successfully", press("Download Firmware"));
        assertArrayEquals(Files.readAllBytes(new File(CATALOG, "42-1.5.bin").toPath()),
                Files.readAllBytes(new File(activity.getFilesDir(), "42-1.5.bin").toPath()));
        // The update thread and its status belong to this fragment, which recreate leaves behind.
        // The click bypasses Start.press, so the rotation happens while the update thread is still
        // running.
        MainActivity.PlaceholderFragment updating = fragment;
        fragment.getView().findViewById(R.id.uiFwUpdate).performClick();
        controller.recreate(); // the screen rotates while the update runs
        showScreen();
        updating.fw_update_thread.join();
        // Runs the status that the finished update posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Update firmware returned success", updating.mStatus.getText().toString());
        assertEquals("Update finished", press("Get Firmware Status"));
        // After the update, the device reports the cloud version, 1.5.
        assertTrue(press("Get Versions").contains("Firmware version on device = 1.5\n"));
    }

    @Test
    public void job09_disconnectOnceConnectedAndOnceNot() throws Exception
    {
        press("Connect");
        assertEquals("Disconnect returned success", press("Disconnect"));
        // The first Disconnect closes the link; the second finds none and reports error 129.
        assertEquals("Disconnect returned error 129", press("Disconnect"));
    }

    @Test
    public void job10_runTestUntilStoppedReadsBackWhatItSends() throws Exception
    {
        File log = new File(System.getenv("ANDROID_LOG_FILE"));
        // Only text appended after this length is searched, so lines from earlier jobs cannot
        // match.
        long logged = log.length();
        assertEquals("Running test...\n(See LogCat for details)", press("Run Test"));
        // Start.press waits only RUNNING_TEST_MS for the test thread, so the test is still running
        // when Stop Test is pressed.
        assertEquals("Test complete!", press("Stop Test"));
        String testLog = new String(Files.readAllBytes(log.toPath())).substring((int) logged);
        // The backreference requires the read count to equal the sent count, and [1-9] requires
        // that at least one message was sent.
        assertTrue(testLog, testLog.matches("(?s).*Test complete: ([1-9]\\d*) messages sent, \\1 messages read.*"));
    }

    @Test
    public void job11_scanListsTheAdaptersWithTheDriversPrefix() throws Exception
    {
        assertEquals("No BLE devices found", press("Scan BLE Devices"));
        SimulatedBleAdapter.plugIn("USBL3-0001", "NBL2-0002", "USBL3-0003");
        press("Scan BLE Devices");
        List<Object> listed = List.of(fragment.mListView.getItemAtPosition(0), fragment.mListView.getItemAtPosition(1));
        assertTrue(listed.contains("USBL3-0001,0,00:1B:2C:3D:4E:01"));
        assertTrue(listed.contains("USBL3-0003,0,00:1B:2C:3D:4E:03"));
        // NBL2-0002 lacks the prefix. The addresses end in 01 and 03 because plugIn numbers
        // adapters by their place in the call.
        assertEquals(2, fragment.mListView.getCount());
    }

    @Test
    public void job12_tappingAnAdapterSendsItTheWiFiSettings() throws Exception
    {
        List<SimulatedBleAdapter> adapters = SimulatedBleAdapter.plugIn("USBL3-0001", "USBL3-0002");
        press("Scan BLE Devices");
        press("USBL3-0002");
        assertEquals("ShopFloor", adapters.get(1).deviceInfo.get("wifi_ssid"));
        // Only the tapped adapter's device info gains the setting.
        assertEquals(null, adapters.get(0).deviceInfo.get("wifi_ssid"));
    }
}

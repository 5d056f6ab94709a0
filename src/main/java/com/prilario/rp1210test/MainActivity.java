/*
 * Hosts one fragment whose buttons drive a native library through Rp1210Lib. The buttons connect,
 * query versions and firmware status, download and apply firmware, run a test, scan BLE and
 * configure WiFi on a chosen device. Blocking native and network calls run on worker threads, and
 * each thread posts its result back to the status TextView through runOnUiThread. The static
 * mIsConnected flag gates most buttons: the connect and test threads set it, and disconnect clears
 * it. Versions must be fetched before a download, because the version lookup fills the static
 * cloud version and firmware link that the download reads.
 */
package com.prilario.rp1210test;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.prilario.rp1210ble.BleWrap;
import com.prilario.rp1210ble.Rp1210Application;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MainActivity extends Activity {

    static {
        // Runs once, when the class is first initialized, so the library is loaded before onCreate
        // or any fragment code executes.
        System.loadLibrary("native-lib");
    }

    public static final String LOGTAG = "RP1210_TEST";
    /**
     * Static, and read and written from both the UI thread and worker threads. ConnectThread sets
     * it when Connect returns 0..127, Rp1210TestThread sets it for the length of a test, and the
     * Disconnect button and the test's end clear it.
     */
    private static boolean mIsConnected = false;
    /**
     * Written only by the web service thread and never reset, so it shows 0.0 until a lookup
     * succeeds and keeps the last good value if a later lookup fails.
     */
    private static Double mFirmwareVersionInCloud = 0.0;
    /**
     * Stays null until a lookup parses a "Link" field; while it is null the download thread only
     * reports that versions must be fetched first.
     */
    private static String mFirmwareLink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        // On recreation the fragment manager restores the existing fragment, so adding one again
        // would put a second copy in the container.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.container, new PlaceholderFragment()).commit();
        }
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {

        /**
         * Every Rp1210Lib method is native, so any connection state lives behind these calls
         * rather than in Java fields.
         */
        public Rp1210Lib mRp1210Library = new Rp1210Lib();
        private Button mRp1210TestButton;
        private Button mGetVersionsButton;
        private Button mConnectButton;
        private Button mFwStatusButton;
        private Button mFwUpdateButton;
        private Button mDisconnectButton;
        private Button mDownloadFirmwareButton;
        private Button mScanBleButton;
        public TextView mStatus;
        public ListView mListView;
        /**
         * Backs listAdapter; after changing it, notifyDataSetChanged must be called on the UI
         * thread before the ListView shows the change.
         */
        private List<String> listview_list;
        private ArrayAdapter<String> listAdapter;
        /**
         * Set by a list click and read by WiFiConfigThread through its frag reference, so it must
         * be assigned before that thread starts.
         */
        private String selected_device_name;
        public Context ctx;
        public ConnectThread connect_thread;
        public Rp1210TestThread test_thread;
        public FwUpdateThread fw_update_thread;
        public BleScanThread ble_scan_thread;
        public WiFiConfigThread wifi_config_thread;
        /**
         * Static, so every fragment instance shares one BleWrap, which is registered with
         * Rp1210Application before each scan.
         */
        public static BleWrap bleWrap = new BleWrap();


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The hosting Activity; worker threads cast ctx to Activity to reach runOnUiThread, so
            // it must be set before any button can start a thread.
            ctx = getActivity();
            View rootView = inflater.inflate(R.layout.fragment_test, container, false);
            // Copy files from assets to data path
            try {
                // Every file under the assets "Files" folder is copied into getFilesDir() under
                // its own name; that directory path is what Connect, Rp1210Test and ScanBle
                // receive. A failure to list the folder is only logged.
                String[] files = ctx.getAssets().list("Files");
                for (int i = 0; i < files.length; i++) {
                    CopyFileToDataPath(files[i]);
                }
            }
            catch(IOException e) {
                e.printStackTrace();
            }

            // Listview for the scan results
            mListView = rootView.findViewById(R.id.listView1);
            listview_list = new ArrayList<String>();
            listAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, listview_list);
            mListView.setAdapter(listAdapter);

            mStatus = rootView.findViewById(R.id.statusTextView);

            // Run test button
            mRp1210TestButton = rootView.findViewById(R.id.uiRp1210Test);
            mRp1210TestButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onRp1210TestClick();
                }
            });

            // Get versions button
            mGetVersionsButton = rootView.findViewById(R.id.uiGetVersions);
            mGetVersionsButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The result is expected as "driver;firmware", separated by a semicolon; it is
                    // split only after the connection check and the web lookup.
                    String versions = mRp1210Library.GetVersions();
                    if (mIsConnected) {
                        if (versions == null) {
                            mStatus.setText("Error getting versions");
                        } else {
                            int productId = mRp1210Library.GetProductId();
                            // The lookup thread is already started when it is returned; the
                            // ProductId read from the device becomes its query parameter.
                            final Thread webService = getFirmwareVersionFromWebService(productId);
                            // A second thread waits on the lookup so the UI thread never blocks on
                            // the network. If the wait is interrupted, it still posts with
                            // whatever cloud version is current.
                            new Thread(new Runnable(){ @Override public void run() {
                                try {
                                    webService.join(); // wait for webservice
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                ((Activity) ctx).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // For example, "1.2;3.4" gives sa[0] = "1.2" as the driver
                                        // version and sa[1] = "3.4" as the device firmware.
                                        String[] sa = versions.split(";");
                                        String results = "Driver version = " + sa[0] + "\n";
                                        results += "Firmware version on device = " + sa[1] + "\n";
                                        results += "Firmware version in cloud = " + mFirmwareVersionInCloud.toString();
                                        mStatus.setText(results);
                                    }
                                });
                            }}).start();
                        }
                    }
                    else
                        mStatus.setText("Not connected!");
                }
            });

            // Connect button
            mConnectButton = rootView.findViewById(R.id.uiClientConnect);
            mConnectButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Shown until ConnectThread posts its own success or error text.
                    mStatus.setText("Connecting...");
                    onConnectClick();
                }
            });

            // Get firmware status button
            mFwStatusButton = rootView.findViewById(R.id.uiFwStatus);
            mFwStatusButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (mIsConnected) {
                        String fw_status = mRp1210Library.GetFirmwareStatus();
                        if (fw_status == null) {
                            mStatus.setText("Error getting status");
                        } else {
                            // Expected as "status;size;completed", for example "1;2000;500" for an
                            // update in progress.
                            String[] sa = fw_status.split(";");
                            int status = Integer.parseInt(sa[0]);
                            int file_size = Integer.parseInt(sa[1]);
                            int file_completed = Integer.parseInt(sa[2]);
                            String results;
                            // The codes 0 through 7 each map to one message, and any other value
                            // shows "Internal error".
                            switch (status)
                            {
                                case 0:
                                    results = "Query";
                                    break;
                                case 1:
                                    // The division is in float, so 500 of 2000 gives 0.25, then
                                    // 25.0, then "25% complete". With a file_size of 0 the float
                                    // result is NaN or Infinity, which the int cast turns into 0
                                    // or Integer.MAX_VALUE.
                                    results = String.format("Update in progress: %d%% complete", (int)(100.0F * ((float) file_completed / file_size)));
                                    break;
                                case 2:
                                    results = "Update finished";
                                    break;
                                case 3:
                                    results = "Device is up to date";
                                    break;
                                case 4:
                                    results = "Firmware on device is newer";
                                    break;
                                case 5:
                                    results = "Firmware update is available";
                                    break;
                                case 6:
                                    results = "Firmware update is not supported";
                                    break;
                                case 7:
                                    results = "Firmware update FAILED";
                                    break;
                                default:
                                    results = "Internal error";
                                    break;
                            }
                            mStatus.setText(results);
                        }
                    } else {
                        mStatus.setText("Not connected!");
                    }
                }
            });

            // Download firmware button
            mDownloadFirmwareButton = rootView.findViewById(R.id.uiDownloadFirmware);
            mDownloadFirmwareButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (mIsConnected) {
                        onDownloadFwClicked();
                    } else {
                        mStatus.setText("Not connected!");
                    }
                }
            });

            // Update firmware button
            mFwUpdateButton = rootView.findViewById(R.id.uiFwUpdate);
            mFwUpdateButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (mIsConnected) {
                        // Every button that issues another native call is disabled, except Connect
                        // and Get Firmware Status. FwUpdateThread re-enables the same five once
                        // UpdateFirmware returns, so progress can still be polled meanwhile.
                        mStatus.setText("Updating firmware...\nClick \"Get Firmware Status\" to check progress");
                        mGetVersionsButton.setEnabled(false);
                        mDownloadFirmwareButton.setEnabled(false);
                        mDisconnectButton.setEnabled(false);
                        mFwUpdateButton.setEnabled(false);
                        mRp1210TestButton.setEnabled(false);
                        onFwUpdateClicked();
                    }
                    else
                        mStatus.setText("Not connected!");
                }
            });

            // Disconnect button
            mDisconnectButton = rootView.findViewById(R.id.uiClientDisconnect);
            mDisconnectButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Zero means success and any other value is shown as an error code. Either way
                    // the flag is cleared and Connect is re-enabled.
                    short ret = mRp1210Library.Disconnect();
                    if (ret == 0)
                        mStatus.setText(String.format("Disconnect returned success"));
                    else
                        mStatus.setText(String.format("Disconnect returned error %d", ret));
                    mIsConnected = false;
                    mConnectButton.setEnabled(true);
                }
            });

            // Scan BLE button
            mScanBleButton = rootView.findViewById(R.id.uiScanBle);
            mScanBleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onScanBleClick();
                }
            });

            // Ble devices list
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parentView, View view, int position, long id) {
                    // Only the text before the first comma is passed on as the device name, so a
                    // row "DEV1,-60" yields "DEV1".
                    String text = (String)mListView.getItemAtPosition(position);
                    String[] fields = text.split(",");
                    onBleDeviceListClick(fields[0]);
                }
            });

            return rootView;
        }

        /*************************************************************
         * On Connect button click event listener
         *************************************************************/
        private void onConnectClick() {
            connect_thread = new ConnectThread(this);
            // Connect stays disabled while the thread runs; ConnectThread re-enables it only when
            // it fails, and the Disconnect button re-enables it otherwise.
            mConnectButton.setEnabled(false);
            connect_thread.start();
        }

        /*************************************************************
         * On Run Test button click event listener
         *************************************************************/
        private void onRp1210TestClick() {
            // While a test thread is alive the button reads "Stop Test", and a click makes a
            // second Rp1210Test call on the UI thread with the same path instead of starting
            // another thread.
            if (mIsConnected && (test_thread != null) && (test_thread.isAlive())) {
                mRp1210Library.Rp1210Test(ctx.getFilesDir().getPath());
            } else {
                mStatus.setText("Running test...\n(See LogCat for details)");
                // Rp1210TestThread restores the "Run Test" label on the UI thread once its native
                // call returns.
                test_thread = new Rp1210TestThread(this);
                mRp1210TestButton.setText("Stop Test");
                test_thread.start();
            }
        }

        /*************************************************************
         * On Scan BLE Devices button click event listener
         *************************************************************/
        private void onScanBleClick() {
            // The shared BleWrap is registered before the scan thread starts.
            Rp1210Application.setBleWrapObject(bleWrap);
            ble_scan_thread = new BleScanThread(this);
            // Old results are cleared and the view refreshed first; the scan button stays disabled
            // until BleScanThread posts its results.
            listview_list.clear();
            mStatus.setText("");
            listAdapter.notifyDataSetChanged();
            mScanBleButton.setEnabled(false);
            ble_scan_thread.start();
        }

        /*************************************************************
         * On BLE Devices List entry click event listener
         *************************************************************/
        private void onBleDeviceListClick(String deviceName) {
            selected_device_name = deviceName;
            wifi_config_thread = new WiFiConfigThread(this);
            wifi_config_thread.start();
        }

        /*************************************************************
         * On Update Firmware button click event listener
         *************************************************************/
        private void onFwUpdateClicked() {
            fw_update_thread = new FwUpdateThread(this);
            fw_update_thread.start();
        }

        /*********************************************************************************************************
         *                                       Private Functions
         *********************************************************************************************************/
        private void CopyFileToDataPath(String fname) {
            // Copies the asset "Files/<fname>" into private storage under the same name, and
            // MODE_PRIVATE replaces any existing file. The buffer is sized from available() and
            // filled by one read, and errors on either the read or the write side are only logged.
            try {
                String path_fname = "Files/" + fname;
                InputStream input = ctx.getAssets().open(path_fname);
                int size = input.available();
                byte[] buffer = new byte[size];
                input.read(buffer);
                input.close();
                try {
                    FileOutputStream outputStream = ctx.openFileOutput(fname, Context.MODE_PRIVATE);
                    outputStream.write(buffer);
                    outputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            catch(IOException e) {
                e.printStackTrace();
            }
        }

        /*************************************************************
         * Firmware update thread
         *************************************************************/
        public class FwUpdateThread extends Thread {
            private PlaceholderFragment frag;
            FwUpdateThread(PlaceholderFragment frag) {
                this.frag = frag;
            }
            /**
             * UpdateFirmware runs here, off the UI thread, and the posted runnable shows its
             * return code (0 is success) and re-enables the buttons the click handler disabled.
             */
            public void run() {
                if (frag != null) {
                    final short nRet = frag.mRp1210Library.UpdateFirmware();
                    ((Activity) ctx).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (nRet == 0)
                                mStatus.setText(String.format("Update firmware returned success"));
                            else
                                mStatus.setText(String.format("Update firmware returned error %d", nRet));
                            mGetVersionsButton.setEnabled(true);
                            mDownloadFirmwareButton.setEnabled(true);
                            mDisconnectButton.setEnabled(true);
                            mFwUpdateButton.setEnabled(true);
                            mRp1210TestButton.setEnabled(true);
                        }
                    });
                }
            }
        }

        /*************************************************************
         * Connect thread
         *************************************************************/
        public class ConnectThread extends Thread {
            private PlaceholderFragment frag;
            ConnectThread(PlaceholderFragment frag) {
                this.frag = frag;
            }
            /**
             * Connect receives the files directory path. A return of 0..127 counts as success and
             * is shown as the client ID; any negative value or one of 128 or more is shown as an
             * error. For example, 1 gives "Client ID = 1" and 130 gives "error 130".
             */
            public void run() {
                if (frag != null) {
                    final short ret = frag.mRp1210Library.Connect(ctx.getFilesDir().getPath());
                    // The flag is written on this thread before the status runnable is posted, so
                    // that runnable reads the new value.
                    if ((ret >= 0) && (ret < 128))
                        mIsConnected = true;
                    else {
                        ((Activity) ctx).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mConnectButton.setEnabled(true);
                            }
                        });
                    }
                    ((Activity) ctx).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mIsConnected)
                                mStatus.setText(String.format("Connect returned success\nClient ID = %d", ret));
                            else
                                mStatus.setText(String.format("Connect returned error %d", ret));
                        }
                    });
                }
            }
        }

        /*************************************************************
         * Rp1210Test thread
         *************************************************************/
        public class Rp1210TestThread extends Thread {
            private PlaceholderFragment frag;
            Rp1210TestThread(PlaceholderFragment frag) {
                this.frag = frag;
            }
            /**
             * Marks the fragment connected for the length of the blocking native test so the other
             * buttons pass their checks, then clears the flag, posts "Test complete!" and resets
             * the button label.
             */
            public void run() {
                if (frag != null) {
                    mIsConnected = true;
                    frag.mRp1210Library.Rp1210Test(ctx.getFilesDir().getPath());
                    mIsConnected = false;
                    ((Activity) ctx).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (frag.mRp1210TestButton != null) {
                                frag.mRp1210TestButton.setEnabled(true);
                                mStatus.setText("Test complete!");
                                mRp1210TestButton.setText("Run Test");
                            }
                        }
                    });
                }
            }
        }

        /*************************************************************
         * BLE scan thread
         *************************************************************/
        public class BleScanThread extends Thread {
            private PlaceholderFragment frag;
            BleScanThread(PlaceholderFragment frag) {
                this.frag = frag;
            }
            public void run() {
                if (frag != null) {
                    // Each returned string becomes one list row, and null is reported as no
                    // devices found; the scan button is re-enabled in both cases.
                    final String[] devices = frag.mRp1210Library.ScanBle(ctx.getFilesDir().getPath());
                    ((Activity) ctx).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mScanBleButton.setEnabled(true);
                            if (devices == null)
                                mStatus.setText("No BLE devices found");
                            else {
                                for (String device : devices)
                                    listview_list.add(device);
                                listAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            }
        }

        /*************************************************************
         * Wifi config thread
         *************************************************************/
        public class WiFiConfigThread extends Thread {
            private PlaceholderFragment frag;
            WiFiConfigThread(PlaceholderFragment frag) {
                this.frag = frag;
            }
            public void run() {
                if (frag != null) {
                    // Uses the name stored by onBleDeviceListClick; the runnable posted afterwards
                    // is empty, so the UI does not change when the call returns.
                    frag.mRp1210Library.WiFiConfig(frag.selected_device_name);
                    ((Activity) ctx).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
            }
        }

        /*************************************************************
         * Call device webservice for firmware version
         *************************************************************/
        private Thread getFirmwareVersionFromWebService(final int productId)
        {
            // Sends a GET with productId as the ProductId query parameter, with a 10 s read
            // timeout and a 15 s connect timeout. The response body is read through
            // url.openStream().
            Thread thread = new Thread(new Runnable(){ @Override public void run() {
                try  {
                    String webSvc = "https://firmware.example/WebServices/Device.asmx";
                    String urlGetbyProductId = webSvc + "/GetFirmwareVersion?ProductId=" + productId;
                    Log.d(LOGTAG, "urlGetbyProductId: " + urlGetbyProductId);
                    URL url = new URL(urlGetbyProductId);
                    HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
                    httpConn.setRequestMethod("GET");
                    httpConn.setReadTimeout(10000 /* milliseconds */);
                    httpConn.setConnectTimeout(15000 /* milliseconds */);
                    httpConn.setDoOutput(true);
                    httpConn.connect();
                    BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream()));

                    StringBuilder sb = new StringBuilder();
                    String line;
                    // The lines are joined with "\n" and parsed as a single JSON object.
                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    br.close();
                    httpConn.disconnect();
                    String jsonString = sb.toString();
                    Log.d(LOGTAG, "JSON: " + jsonString);
                    JSONObject jobj = new JSONObject(jsonString);
                    mFirmwareLink = jobj.getString("Link");
                    // "Version" arrives as a string and is parsed to a Double, for example "2.5"
                    // becomes 2.5. Any network, JSON or number failure is only logged, and the
                    // earlier static values are kept.
                    mFirmwareVersionInCloud = Double.parseDouble(jobj.getString("Version"));
                    Log.d(LOGTAG, "cloud link: "+ mFirmwareLink);
                    Log.d(LOGTAG, "cloud version: "+ mFirmwareVersionInCloud.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }});
            // Started here and returned, so the caller can join it before reading the static
            // fields it fills.
            thread.start();
            return thread;
        }

        /*************************************************************
         * Download firmware file thread
         *************************************************************/
        private void onDownloadFwClicked() {
            // The network transfer runs on its own thread because Android forbids networking on
            // the main thread. A null link produces only a status message.
            Thread thread = new Thread(new Runnable(){ @Override public void run() {
                if (mFirmwareLink == null) {
                    ((Activity) ctx).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mStatus.setText("Need to get versions first for firmware link");
                        }
                    });
                } else {
                    try {
                        URL url = new URL(mFirmwareLink);
                        HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
                        final int responseCode = httpConn.getResponseCode();
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            // The file name is the text after the last "/" of the link, so a link
                            // ending "/fw/dev_2.5.bin" saves "dev_2.5.bin" in the files directory,
                            // replacing any earlier copy.
                            String fileName = mFirmwareLink.substring(mFirmwareLink.lastIndexOf("/") + 1,
                                    mFirmwareLink.length());
                            InputStream inputStream = httpConn.getInputStream();
                            String downloadFolder = ctx.getFilesDir().getPath();
                            FileOutputStream outputStream = new FileOutputStream(new File (downloadFolder +
                                    File.separator + fileName));
                            int bytesRead = -1;
                            // Copies in 4096-byte chunks until read returns -1.
                            byte[] buffer = new byte[4096];
                            while ((bytesRead = inputStream.read(buffer)) != -1) {
                                outputStream.write(buffer, 0, bytesRead);
                            }
                            outputStream.close();
                            inputStream.close();
                            ((Activity) ctx).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mStatus.setText("Firmware file downloaded successfully");
                                }
                            });
                        } else {
                            ((Activity) ctx).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Any response other than 200 is reported along with its code,
                                    // and nothing is written.
                                    mStatus.setText("No Firmware file to download.\nServer replied HTTP code: " + responseCode);
                                }
                            });
                        }
                        httpConn.disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }});
            thread.start();
        }
    }
}

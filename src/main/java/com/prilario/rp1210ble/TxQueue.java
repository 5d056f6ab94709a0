/*
 * Sends outgoing BLE GATT writes one at a time from a single background worker thread. Callers
 * fill a TxQueueItem and pass it to addToTxQueue, which appends it under the shared semaphore,
 * starts the worker on first use and wakes it. The worker peeks at the head item and
 * serviceTxQueue writes it, removing it once the write starts. If the item expects an indication,
 * the worker blocks on that item until another thread sets indicated and notifies it, or until 7
 * seconds pass and a timeout error is reported. Failed writes are retried every 100 ms, and the
 * item is dropped with an error on the fourth failure in a row. setGatt must be called before
 * anything is sent; until then serviceTxQueue only logs and returns.
 */
package com.prilario.rp1210ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Semaphore;

final class TxQueue {
    public final String LOGTAG = "RP1210BLE";
    private Queue<TxQueueItem> txQueue = new LinkedList<TxQueueItem>();
    private BluetoothGatt mGatt = null;
    /**
     * Static, so this one permit is shared by every TxQueue instance in the process; it is fair,
     * so waiting threads acquire it in arrival order.
     */
    private static Semaphore mTxLock = new Semaphore(1, true);
    /**
     * Set by the worker on each pass; the same object is the monitor that indication handlers
     * notify.
     */
    public TxQueueItem currentTxQueueItem = null;
    public IOT_CALLBACK mUiCallback = null;
    /**
     * Counts failed writes of the head item in a row; while it is nonzero the worker retries after
     * 100 ms instead of waiting for a signal or an indication.
     */
    private int writeErrors = 0; // Track and limit write errors

    public enum TxQueueItemType {
        SubscribeCharacteristic,
        ReadCharacteristic,
        WriteCharacteristic,
    }
    public class TxQueueItem{
        BluetoothGattCharacteristic characteristic;
        TxQueueItemType type;
        byte[] dataToWrite;
        Indication indication;
        boolean log;
        boolean indicated; // set with the notify, so an indication before the wait is not lost
    }
    // Return reference to current Tx queue item being processed
    TxQueueItem getCurrentTxQueueItem() {
        return currentTxQueueItem;
    }

    public TxQueue( IOT_CALLBACK callback){
        mGatt = null;
        mUiCallback = callback;
    }
    /**
     * addToTxQueue starts a worker only while the running flag is false, and the worker clears
     * that flag as it exits.
     */
    private boolean isServiceTxQueueThreadRunning = false;
    private boolean exitServiceTxQueueThread = false;
    private boolean signalled = false;
    public synchronized void resetSignal(){ signalled = false; }
    public synchronized void setSignal(){
        signalled = true; notifyAll();
    }
    public synchronized void lockQueue(){ mTxLock.acquireUninterruptibly(); }
    public synchronized void releaseLock(){ mTxLock.release(); }
    /**
     * Waits at most 100 ms, and skips the wait if setSignal already ran; either way the flag is
     * cleared, so each wakeup needs a new signal. With no signals the worker still checks the
     * queue about every 100 ms.
     */
    public synchronized void waitForSignal() throws InterruptedException {
        if (!signalled)
            wait(100);
        resetSignal();
    }
    public void setGatt(BluetoothGatt gatt){
        mGatt = gatt;
    }

    /**
     * Only stored and returned; nothing in this class reads it.
     */
    private boolean g_snapshot_response_pending;
    public void setSnapshotResponsePendingStatus(boolean status) {
        g_snapshot_response_pending = status;
    }
    public boolean getSnapshotResponsePendingStatus() {
        return g_snapshot_response_pending;
    }
    public void addToTxQueue(TxQueueItem txQueueItem) {
        mTxLock.acquireUninterruptibly();
        if (txQueueItem.log)
            Log.d(LOGTAG, "Adding " + txQueueItem.indication.toString() + " to Tx queue");
        txQueue.add(txQueueItem);
        mTxLock.release();

        // The running flag is set before the thread starts, so a later call made during startup
        // does not launch a second worker.
        if (isServiceTxQueueThreadRunning == false) {
            isServiceTxQueueThreadRunning = true;
            exitServiceTxQueueThread = false;
            startServiceTxQueueThread();
        }
        // Wakes a worker sitting in waitForSignal, so the new item is sent without waiting out the
        // 100 ms poll.
        setSignal();
    }
    /**
     * The worker checks the exit flag only at the top of its loop, so it may first finish a
     * pending indication wait of up to 7 seconds; once the flag is set, the timeout error is not
     * reported.
     */
    public void stopTxQueueThread(){
        exitServiceTxQueueThread = true;
        txQueue.clear();
        this.clear();
    }
    public void startServiceTxQueueThread() {
        Thread queue = new Thread(new Runnable() {
            @Override
            public void run() {
                long timeoutTime = 0;
                Log.d(LOGTAG, "ServiceTxQueueThread running");
                isServiceTxQueueThreadRunning = true;

                while (exitServiceTxQueueThread == false) {
                    mTxLock.acquireUninterruptibly();
                    // Peek rather than poll: the item stays queued until serviceTxQueue removes
                    // it, either after a successful write or after giving up.
                    currentTxQueueItem = txQueue.peek();
                    mTxLock.release();

                    if (currentTxQueueItem != null) {
                        serviceTxQueue();
                        // For messages with indications, wait for indication before continuing
                        if (writeErrors == 0) {
                            if (currentTxQueueItem.indication != Indication.UNDEFINED) {
                                if (currentTxQueueItem.log) {
                                    Log.d(LOGTAG, "ServiceTxQueueThread waiting on indication response for " + currentTxQueueItem.indication.toString());
                                    Log.d(LOGTAG, String.format("TxQueue size = %d", txQueue.size()));
                                }
                                final long msTimeoutDefault = 7000;
                                timeoutTime = System.currentTimeMillis() + msTimeoutDefault;
                                long msTimeout = msTimeoutDefault;
                                // Whoever handles the indication must set indicated and notify on
                                // this same item object to end the wait early.
                                synchronized (currentTxQueueItem) {
                                    try {
                                        if (!currentTxQueueItem.indicated)
                                            currentTxQueueItem.wait(msTimeout);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // The remaining time decides the outcome. If notified after 2000
                                // ms, 7000 − 2000 = 5000 ms remain and no error is sent; if it
                                // wakes at 7000 ms, 0 remains and a timeout is reported.
                                msTimeout = timeoutTime - System.currentTimeMillis();
                                if (msTimeout <= 0 && currentTxQueueItem.indication != null && !exitServiceTxQueueThread) {
                                    Log.e(LOGTAG, "ServiceTxQueueThread timed out waiting for indication " + currentTxQueueItem.indication.toString());
                                    sendCallbackError(Logger_Result.LOGGER_RESULT_COMMAND_TIMEOUT);
                                }
                            }
                        }
                    }

                    try {
                        if (writeErrors != 0) {
                            if (currentTxQueueItem != null && currentTxQueueItem.log) {
                                String msg = (writeErrors == 1) ? " Will retry 1 more time" : "Max retries reached";
                                Log.e(LOGTAG, "Failed to write for indication " + currentTxQueueItem.indication.toString() + msg);
                            }
                            // The failed item was given up, so the next one starts with no errors
                            if (txQueue.peek() != currentTxQueueItem)
                                writeErrors = 0;
                            // Retries the same head item after 100 ms without waiting for a
                            // signal.
                            Thread.sleep(100);
                        }
                        else
                            waitForSignal();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                Log.d(LOGTAG, "ServiceTxQueueThread exiting");
                isServiceTxQueueThreadRunning = false;
            }

        });
        queue.start();
    }

    /**
     * Runs the callback on its own thread so the worker is not blocked. The current item is taken
     * when the error is sent.
     */
    private void sendCallbackError(Logger_Result error) {
        final TxQueueItem item = currentTxQueueItem;
        if (mUiCallback != null) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (item != null &&
                        item.indication != null &&
                        item.indication != Indication.UNDEFINED &&
                        mUiCallback != null) {
                        // The callback gets the item's indication, the error code and null data;
                        // items whose indication is UNDEFINED produce no callback.
                        mUiCallback.callback(item.indication, error, null);
                    }
                }
            });
            thread.start();
        }
    }
    public void clear() {
        mTxLock.acquireUninterruptibly();
        txQueue.clear();
        mTxLock.release();
    }

    private void serviceTxQueue() {
        if (mGatt == null) {
            Log.e(LOGTAG, "TxQueue gatt is null");
            return;
        }

        // An empty queue leaves nothing to send.
        if (txQueue.size() <= 0)
            return;

        currentTxQueueItem = txQueue.peek();

        if (currentTxQueueItem.equals(null))
            Log.e(LOGTAG, "Trying to process empty TxQueue");
        else {
            if (currentTxQueueItem.log)
                Log.d(LOGTAG, String.format("Peeked msg from Tx queue (%d bytes) for indication %s (%d)",
                        currentTxQueueItem.dataToWrite.length,
                        currentTxQueueItem.indication.toString(),
                        currentTxQueueItem.indication.getNumVal()));

            switch (currentTxQueueItem.type){
                case ReadCharacteristic:
                    break;
                case SubscribeCharacteristic:
                    break;
                case WriteCharacteristic:
                    // Used only in log messages; any other characteristic logs as "???".
                    String chName = "???";
                    if (currentTxQueueItem.characteristic.getUuid().equals(IoTServices.Characteristic.UUID_DATA_WRITE))
                        chName = "UUID_DATA_WRITE";
                    else if (currentTxQueueItem.characteristic.getUuid().equals(IoTServices.Characteristic.UUID_CMD_WRITE))
                        chName = "UUID_CMD_WRITE";

                    // setValue only stores the bytes in the local characteristic object; the radio
                    // transfer starts at writeCharacteristic.
                    if (!currentTxQueueItem.characteristic.setValue(currentTxQueueItem.dataToWrite))
                        Log.e(LOGTAG, "Write to local characteristic failed for " + chName);
                    // The default write type asks the peripheral for a write response.
                    currentTxQueueItem.characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

                    if (currentTxQueueItem.characteristic != null) {
                        // Android's writeCharacteristic returns false when it cannot start the
                        // write, for example while another GATT operation is still outstanding.
                        if (!mGatt.writeCharacteristic(currentTxQueueItem.characteristic)) {
                            // Only report the failure after repeated attempts
                            if (writeErrors++ > 2) {
                                Log.e(LOGTAG, String.format("Write to characteristic failed for %s - expected indication %s", chName, currentTxQueueItem.indication.toString()));
                                sendCallbackError(Logger_Result.LOGGER_RESULT_CHAR_WRITE_ERROR);
                                // Give the item up, so the later items are sent
                                lockQueue();
                                if (txQueue.size() > 0)
                                    txQueue.remove();
                                releaseLock();
                            }
                        }
                        else { // Remove from queue if successful
                            lockQueue();
                            // The size check covers the queue having been emptied by clear or
                            // stopTxQueueThread in the meantime.
                            if (txQueue.size() > 0) {
                                txQueue.remove();
                                writeErrors = 0;
                            }
                            releaseLock();
                        }
                    }
                    else {
                        txQueue.remove();
                        writeErrors = 0;
                    }
                    break;
            }//end switch
        }//end if
        // Summary logging: error level while a write is being retried, info while items are still
        // waiting, debug once the queue is empty.
        if (currentTxQueueItem.log) {
            Log.d(LOGTAG, "serviceTxQueue sent indication " + currentTxQueueItem.indication.toString());
            if (writeErrors > 0)
                Log.e(LOGTAG, String.format("TxQueue size = %d, writeErrors = %d", txQueue.size(), writeErrors));
            else if (txQueue.size() > 0)
                Log.i(LOGTAG, String.format("TxQueue size = %d, writeErrors = %d", txQueue.size(), writeErrors));
            else
                Log.d(LOGTAG, String.format("TxQueue size = %d, writeErrors = %d", txQueue.size(), writeErrors));
        }
    }
}

/*
 * Runs the Start test through JUnitCore from main, reading its setup from three system properties:
 * firmware.catalog for the firmware web service, ble.adapters as comma-separated adapter names,
 * and press as comma-separated labels. press is shared with MainActivityTest, which uses it to
 * drive each job and then read the status line.
 */
package com.prilario.rp1210test;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.prilario.rp1210ble.SimulatedBleAdapter;

import java.io.File;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: launches MainActivity under Robolectric with the stand-ins going, presses the
 * buttons (by label) and list entries (by name) that -Dpress lists, in order, waits for the
 * thread that each starts, and prints the status line and the list after each. The log is
 * printed as it comes.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    // How long a running RP1210 test runs before the next press
    private static final long RUNNING_TEST_MS = 1000;

    public static void main(String[] args)
    {
        // JUnitCore lets RobolectricTestRunner build the Android environment that run needs; main
        // only prints the failures and sets the exit code, which is 0 only when every check
        // passed.
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception
    {
        ShadowLog.stream = System.out;
        FirmwareWebService.start(new File(System.getProperty("firmware.catalog")));
        SimulatedBleAdapter.plugIn(System.getProperty("ble.adapters").split(","));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.PlaceholderFragment fragment =
                (MainActivity.PlaceholderFragment) activity.getFragmentManager().findFragmentById(R.id.container);

        for (String press : System.getProperty("press").split(","))
        {
            System.out.println("== " + press);
            // A press that finds no match is reported and skipped, and the run goes on.
            if (!press(fragment, press))
            {
                System.out.println("No enabled button or list entry " + press);
                continue;
            }
            System.out.println("Status: " + fragment.mStatus.getText());
            for (int i = 0; i < fragment.mListView.getCount(); i++)
            {
                System.out.println("List: " + fragment.mListView.getItemAtPosition(i));
            }
        }
    }

    /**
     * Presses the enabled button with that label, or the list entry with that name, waits for the thread
     * that it starts (a running RP1210 test runs on) and runs what it posts to the screen.
     */
    public static boolean press(MainActivity.PlaceholderFragment fragment, String press) throws InterruptedException
    {
        // These are the threads alive before the click, so any other thread seen afterwards was
        // started by it.
        Set<Thread> running = Thread.getAllStackTraces().keySet();
        View button = findButton((ViewGroup) fragment.getView(), press);
        if (button != null)
        {
            button.performClick();
        }
        else if (!clickListEntry(fragment.mListView, press))
        {
            return false;
        }
        for (Thread thread : Thread.getAllStackTraces().keySet())
        {
            // Daemon threads and the fragment's test thread are not joined, since waiting on them
            // could block without end. A new thread that has already ended is simply not listed.
            if (!running.contains(thread) && !thread.isDaemon() && thread != fragment.test_thread)
            {
                thread.join();
            }
        }
        if (fragment.test_thread != null)
        {
            // A running test gets RUNNING_TEST_MS before the next press, or less if it ends first.
            fragment.test_thread.join(RUNNING_TEST_MS);
        }
        // Runs what the joined threads posted to the main looper, so the status line and the list
        // are current when they are read.
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    private static View findButton(ViewGroup group, String label)
    {
        for (int i = 0; i < group.getChildCount(); i++)
        {
            View child = group.getChildAt(i);
            // Only direct children of the fragment's root view are searched, and a disabled button
            // counts as absent.
            if (child instanceof Button && child.isEnabled() && ((Button) child).getText().toString().equals(label))
            {
                return child;
            }
        }
        return null;
    }

    private static boolean clickListEntry(ListView list, String name)
    {
        for (int i = 0; i < list.getCount(); i++)
        {
            // An entry's name is its text before the first comma: USBL3-0001,0,00:1B:2C:3D:4E:01
            // is the entry USBL3-0001.
            if (((String) list.getItemAtPosition(i)).split(",")[0].equals(name))
            {
                return list.performItemClick(null, i, i);
            }
        }
        return false;
    }
}

/*
 * Checks BleWrap's static scan and sendCmdMessage against adapters plugged in through
 * SimulatedBleAdapter.
 */
package com.prilario.rp1210ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BleWrapTest
{
    @Test
    public void scanListsTheAdaptersWhoseNameHoldsThePrefix()
    {
        SimulatedBleAdapter.plugIn("USBL3-0001", "USBL3-0002", "NBL2-0003");
        List<String> found = Arrays.asList(BleWrap.scan("USBL3").split(";"));
        // The scan order is not fixed, so the results are sorted before comparing. NBL2-0003 lacks
        // the prefix, and the addresses follow the plugIn order.
        found.sort(null);
        assertEquals(List.of("USBL3-0001,0,00:1B:2C:3D:4E:01", "USBL3-0002,0,00:1B:2C:3D:4E:02"), found);
    }

    @Test
    public void sendCmdMessageGivesUpOnAnAnswerItCannotMatchAfterTheTimeout() throws Exception
    {
        SimulatedBleAdapter.plugIn("USBL3-0001");
        BleWrap.scan("USBL3");
        Thread send = new Thread(() -> BleWrap.sendCmdMessage("USBL3-0001", new byte[] {0x22}, 1, true, 500));
        send.start();
        // join waits at most 10000 ms, far past the 500 given to sendCmdMessage, so a send that
        // never returns fails the assertion instead of hanging the run.
        send.join(10000);
        assertFalse(send.isAlive());
    }

    @Test
    public void sendCmdMessageAnswersGetDevInfoOfTheNamedAdapter()
    {
        SimulatedBleAdapter.plugIn("USBL3-0001", "USBL3-0002");
        BleWrap.scan("USBL3");
        byte[] info = BleWrap.sendCmdMessage("USBL3-0002", new byte[] {BinaryCmds.CMD_ID_GET_DEV_INFO}, 1, true, 5000);
        assertEquals("name=USBL3-0002\n", new String(info, StandardCharsets.UTF_8));
        // A name that the scan did not list gives null.
        assertNull(BleWrap.sendCmdMessage("USBL3-0009", new byte[] {BinaryCmds.CMD_ID_GET_DEV_INFO}, 1, true, 5000));
    }
}

/*
 * Exercises the serial port directly and through PaxGLComm against a pseudo-terminal whose master
 * end a python3 helper holds and echoes, after printing the slave's path at setup. Each test opens
 * the slave, checks a round trip, receive timeouts or cancellation, or the error codes for
 * disconnected use, bad settings and a missing device. A second python3 process reads the terminal
 * attributes to see which line settings connect applied.
 */
package com.pax.serialport.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.ICommSerialPort;
import com.pax.gl.commhelper.exception.CommException;
import com.pax.gl.commhelper.impl.PaxGLComm;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * The serial port, directly and through PaxGLComm, against a pty pair whose other end a python3
 * helper holds and echoes. The native library comes from the build (target/native).
 */
@RunWith(RobolectricTestRunner.class)
public class SerialPortTest {

    /**
     * The helper prints the slave path first, then echoes every read from the master;
     * signal.alarm(60) ends it after 60 seconds if destroy never runs.
     */
    private static final String ECHO = "import os,pty,signal\n"
            + "signal.alarm(60)\n"
            + "m,s=pty.openpty()\n"
            + "print(os.ttyname(s),flush=True)\n"
            + "while True:\n"
            + "  os.write(m,os.read(m,1024))\n";

    private Process echo;
    private String device;

    @Before
    public void openPty() throws Exception {
        echo = new ProcessBuilder("python3", "-c", ECHO).start();
        // The helper's first output line is the slave device every test opens.
        device = new BufferedReader(new InputStreamReader(echo.getInputStream())).readLine();
        assertTrue(device, device.startsWith("/dev/"));
    }

    @After
    public void closePty() throws Exception {
        echo.destroy();
        echo.waitFor(5, TimeUnit.SECONDS);
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * The line settings the terminal holds, read by a second look at the pty's slave (a pty keeps
     * baud rate and stop bits but forces 8 data bits without parity).
     */
    private String lineOf(String dev) throws Exception {
        // Prints three Python booleans: baud is 9600, two stop bits are set, and echo or canonical
        // mode is on; O_NOCTTY keeps the open from making the pty a controlling terminal.
        Process p = new ProcessBuilder("python3", "-c", "import os,sys,termios as t\n"
                + "a=t.tcgetattr(os.open(sys.argv[1],os.O_RDWR|os.O_NOCTTY))\n"
                + "print(a[4]==t.B9600,bool(a[2]&t.CSTOPB),bool(a[3]&(t.ECHO|t.ICANON)))\n", dev).start();
        String line = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
        assertTrue(p.waitFor(10, TimeUnit.SECONDS));
        return line;
    }

    @Test
    public void serialPortDirect() throws Exception {
        SerialPort port = new SerialPort(device, "9600,7,E,2");
        port.connect();
        assertTrue(port.isConnected());
        // "True True False" means 9600 baud and two stop bits were applied and the line is raw,
        // with neither echo nor canonical input.
        assertEquals("True True False", lineOf(device));
        port.send(bytes("hello"));
        assertArrayEquals(bytes("hello"), port.recv(5));
        // With a 300 ms timeout and nothing pending, recv returns an empty array instead of
        // throwing.
        port.setTransTimeout(300);
        assertEquals(0, port.recv(3).length);
        port.disconnect();
        assertTrue(!port.isConnected());
        // After disconnect, send fails with error code 2.
        try {
            port.send(bytes("x"));
            fail();
        } catch (SerialPortException e) {
            assertEquals(2, e.getErrCode());
        }
    }

    @Test
    public void serialPortThroughPaxGLComm() throws Exception {
        ICommSerialPort port = PaxGLComm.getInstance(RuntimeEnvironment.getApplication())
                .createSerialPort(device, "115200,8,N,1");
        port.connect();
        assertEquals(IComm.EConnectStatus.CONNECTED, port.getConnectStatus());
        port.send(bytes("ping!"));
        port.setRecvTimeout(5000);
        // Only four of the five echoed bytes are taken, leaving "!" for the non-blocking read.
        assertArrayEquals(bytes("ping"), port.recv(4));
        // recvNonBlocking gives an empty array while nothing is pending, so the loop polls for up
        // to 3 seconds until "!" arrives.
        long end = System.currentTimeMillis() + 3000;
        byte[] rest = new byte[0];
        while (rest.length == 0 && System.currentTimeMillis() < end) {
            rest = port.recvNonBlocking();
        }
        assertArrayEquals(bytes("!"), rest);

        // cancels until the receive has ended, as a cancel made before recv() starts is cleared
        Thread canceller = new Thread(() -> {
            try {
                while (true) {
                    Thread.sleep(100);
                    port.cancelRecv();
                }
            } catch (InterruptedException ended) {
                // the receive is over
            }
        });
        canceller.start();
        try {
            // Nothing is pending, so this receive is expected to end through cancelRecv with error
            // code 7.
            port.recv(10);
            fail();
        } catch (CommException e) {
            assertEquals(7, e.getErrCode());
        }
        // Interrupting ends the canceller's sleep loop; join waits up to 5 seconds for it before
        // disconnecting.
        canceller.interrupt();
        canceller.join(5000);
        port.disconnect();
        assertEquals(IComm.EConnectStatus.DISCONNECTED, port.getConnectStatus());
    }

    @Test
    public void badSettingsAndMissingDeviceFailWithTheirCodes() throws Exception {
        PaxGLComm comm = PaxGLComm.getInstance(RuntimeEnvironment.getApplication());
        // Settings without the stop-bit field fail with code 9; bad data bits, parity or baud rate
        // and a nonexistent device fail with code 1.
        String[][] cases = {
                {device, "115200,8,N", "9"},
                {device, "115200,9,N,1", "1"},
                {device, "115200,8,X,1", "1"},
                {device, "12345,8,N,1", "1"},
                {"/dev/no-such-serial-port", "115200,8,N,1", "1"},
        };
        for (String[] c : cases) {
            try {
                // Both create and connect sit inside the try, so the code is checked whichever of
                // them fails.
                comm.createSerialPort(c[0], c[1]).connect();
                fail(c[1]);
            } catch (CommException e) {
                assertEquals(c[1], Integer.parseInt(c[2]), e.getErrCode());
            }
        }
    }
}

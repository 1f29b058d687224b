/*
 * Drives ThermalService only through its public calls and observes it through the Handler it was
 * given. That Handler records each message's code and CString.reData text into two parallel lists,
 * and await and settle run the main looper so that messages posted by worker threads get
 * delivered. Network links talk to a loopback ServerSocket. Bluetooth links use Robolectric's
 * shadow socket, whose output sink and input feeder stand for the printer. USB links use the
 * UsbPrinterConnection shadow registered by @Config, whose static buffers setUp resets. tearDown
 * cancels the service after every test, so open links and receivers from one test never reach the
 * next.
 */
package com.mivano.thermallibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Drives ThermalService as a caller does, with Robolectric as the phone, its Bluetooth and USB. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ThermalServiceTest.UsbPrinterConnection.class)
public class ThermalServiceTest {
    /**
     * Robolectric's connection writes every bulk transfer to its outgoing pipe, whichever way the
     * endpoint points: this one keeps the printer's two directions apart.
     */
    @Implements(UsbDeviceConnection.class)
    public static class UsbPrinterConnection extends ShadowUsbDeviceConnection {
        /**
         * Collects every OUT transfer. It is static because Robolectric creates the shadow
         * instances itself, and it is guarded by its own lock because a worker thread writes it
         * while the test reads it.
         */
        static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        /**
         * Replies that the test queues for IN transfers, one array per transfer.
         */
        static final BlockingQueue<byte[]> answers = new LinkedBlockingQueue<>();

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                synchronized (printed) {
                    printed.write(buffer, 0, length);
                }
                return length;
            }
            try {
                // Waits up to the caller's timeout. An empty queue gives -1, the same result as a
                // failed transfer.
                byte[] answer = answers.poll(timeout, TimeUnit.MILLISECONDS);
                if (answer == null) {
                    return -1;
                }
                // The queued answer must not be longer than the caller's buffer, or arraycopy
                // throws.
                System.arraycopy(answer, 0, buffer, 0, answer.length);
                return answer.length;
            } catch (InterruptedException e) {
                return -1;
            }
        }
    }

    private static final String BT_ADDRESS = "00:11:22:AA:BB:CC";

    /**
     * Entry i of codes and entry i of texts come from the same message. A message without reData
     * adds null to texts.
     */
    private final List<Integer> codes = new ArrayList<>();
    private final List<String> texts = new ArrayList<>();
    private Context context;
    private ThermalService service;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The static shadow state outlives each test, so it is cleared here.
        UsbPrinterConnection.printed.reset();
        UsbPrinterConnection.answers.clear();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                codes.add(msg.what);
                texts.add(msg.getData().getString(CString.reData));
            }
        };
        service = new ThermalService(handler, context);
    }

    @After
    public void tearDown() {
        // Closes any link a test left open and stops the service's listening, so later tests start
        // clean.
        service.cancelService();
    }

    /** Runs the main looper until the Handler has seen code, and returns that event's text. */
    private String await(int code) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Delivers messages that worker threads posted to the main looper since the last pass.
            shadowOf(Looper.getMainLooper()).idle();
            // indexOf finds the first matching code, so an earlier event with the same code
            // satisfies the wait. Tests clear codes before waiting for a repeat.
            int at = codes.indexOf(code);
            if (at >= 0) {
                return texts.get(at);
            }
            Thread.sleep(10);
        }
        // fail throws, so the return after it only satisfies the compiler.
        fail("no event " + code + " in " + codes);
        return null;
    }

    /** Lets the workers run for a while, then runs the main looper. */
    private void settle() throws InterruptedException {
        // A fixed pause, used where a test asserts that no event arrives at all.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] bytes(int count) {
        byte[] data = new byte[count];
        for (int i = 0; i < count; i++) {
            // Values wrap in a byte. For example, 37 * 7 = 259 becomes 3, which gives a varied
            // pattern in which a lost or reordered chunk shows up.
            data[i] = (byte) (i * 7);
        }
        return data;
    }

    /** Reads count bytes, or what has come within ten seconds, so a lost write fails. */
    private static byte[] readFully(InputStream in, int count) throws Exception {
        byte[] got = new byte[count];
        int read = 0;
        for (long end = System.currentTimeMillis() + 10000; read < count && System.currentTimeMillis() < end; ) {
            // Reading only what is available means the loop never blocks past the deadline. On
            // timeout it returns fewer bytes, so the array comparison fails instead of hanging.
            int ready = Math.min(in.available(), count - read);
            if (ready > 0) {
                read += in.read(got, read, ready);
            } else {
                Thread.sleep(10);
            }
        }
        return Arrays.copyOf(got, read);
    }

    @Test
    public void netLinkConnectsSendsReadsAndCloses() throws Exception {
        try (ServerSocket printer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            service.netConn("127.0.0.1", String.valueOf(printer.getLocalPort()));
            try (Socket peer = printer.accept()) {
                await(CString.net_Connected);
                // Exactly Connecting then Connected must arrive, with nothing between them.
                assertEquals(Arrays.asList(CString.net_Connecting, CString.net_Connected), codes);

                service.netSendData(new byte[]{1, 2, 3});
                service.netSendData(new byte[]{4, 5});
                // Two sends must reach the peer in order and joined.
                assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, readFully(peer.getInputStream(), 5));

                peer.getOutputStream().write(new byte[]{0x12, (byte) 0xAB});
                // Bytes from the printer are reported as lowercase hex text.
                assertEquals("12ab", await(CString.net_ReadData));

                service.netClose();
                await(CString.net_DisConnected);
            }
        }
    }

    @Test
    public void netConnAgainClosesTheOpenLinkFirst() throws Exception {
        try (ServerSocket first = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             ServerSocket second = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            service.netConn("127.0.0.1", String.valueOf(first.getLocalPort()));
            try (Socket old = first.accept()) {
                // Reconnect only once the first link's reader runs, so the two readers don't race.
                old.getOutputStream().write(1);
                await(CString.net_ReadData);
                service.netConn("127.0.0.1", String.valueOf(second.getLocalPort()));
                try (Socket peer = second.accept()) {
                    await(CString.net_DisConnected);
                    // The timeout stops the read from hanging. A result of -1 shows the service
                    // closed the first socket.
                    old.setSoTimeout(10000);
                    assertEquals(-1, old.getInputStream().read());
                }
            }
        }
    }

    @Test
    public void netLinkReportsRefusedConnectAndIgnoresEmptyAddress() throws Exception {
        int port;
        // The server is closed at once, so a connect to its port is refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        service.netConn("127.0.0.1", String.valueOf(port));
        await(CString.net_ConnectError);
        assertFalse(codes.contains(CString.net_Connected));

        codes.clear();
        texts.clear();
        service.netConn("127.0.0.1", "abc");
        // An unparsable port reports the exception text through ConnectError.
        assertTrue(await(CString.net_ConnectError).contains("NumberFormatException"));

        codes.clear();
        // An empty host or port gives no event at all, not even Connecting.
        service.netConn("", "9100");
        service.netConn("127.0.0.1", "");
        settle();
        assertTrue(codes.isEmpty());
    }

    private BluetoothSocket btSocket() throws IOException {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BT_ADDRESS);
        return device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    @Test
    public void bluetoothLinkConnectsSendsReadsAndCloses() throws Exception {
        // The service's writes are read from this shadow socket, so the test relies on the service
        // opening a socket for the same address and UUID.
        ShadowBluetoothSocket socket = shadowOf(btSocket());
        service.btConn(BT_ADDRESS);
        // The Connecting event carries the address as its text.
        assertEquals(BT_ADDRESS, await(CString.bt_Connecting));
        await(CString.bt_Connected);

        byte[] data = bytes(2500);
        // 2500 bytes must arrive complete and in order on the socket's sink.
        service.btSendData(data);
        assertArrayEquals(data, readFully(socket.getOutputStreamSink(), data.length));

        socket.getInputStreamFeeder().write(new byte[]{0x10, 0x04});
        // Flushing makes the bytes readable to the service's reader.
        socket.getInputStreamFeeder().flush();
        assertEquals("1004", await(CString.bt_ReadData));

        service.btClose();
        await(CString.bt_DisConnected);
    }

    @Test
    public void bluetoothConnAgainClosesTheOpenLinkFirst() throws Exception {
        service.btConn(BT_ADDRESS);
        await(CString.bt_Connected);
        service.btConn(BT_ADDRESS);
        // A second connect on an open link first reports the old link's disconnect.
        await(CString.bt_DisConnected);
    }

    @Test
    public void bluetoothLinkReportsFailedConnectAndIgnoresEmptyAddress() throws Exception {
        // Robolectric's socket throws the set exception from a connect once it is closed.
        BluetoothSocket socket = btSocket();
        shadowOf(socket).setConnectException(new IOException("no printer"));
        // Closing the socket makes its later connect throw the set exception, whose message must
        // appear in the ConnectError text.
        socket.close();
        service.btConn(BT_ADDRESS);
        assertTrue(await(CString.bt_ConnectError).contains("no printer"));
        assertFalse(codes.contains(CString.bt_Connected));

        codes.clear();
        // Empty and null addresses must both give no event.
        service.btConn("");
        service.btConn(null);
        settle();
        assertTrue(codes.isEmpty());
    }

    private static UsbDevice usbPrinter(String name) {
        UsbInterface usbInterface = new UsbInterface(0, 0, name, 7, 1, 2);
        // Endpoint 0x01 points OUT and 0x81 points IN, since bit 7 marks the IN direction. The
        // shadow's direction check routes transfers by this.
        usbInterface.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, name, 0, 0);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        return new UsbDevice.Builder("/dev/bus/usb/001/" + name, 0x0483, 0x5720, 0, 0, 0, "maker", name, "1",
                new UsbConfiguration[]{configuration}, name, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "serial";
                    }
                });
    }

    private UsbManager usbManager() {
        return (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /** Opens device in slot by way of the permission broadcast. */
    private void openWithPermission(UsbDevice device, int slot) throws Exception {
        // Listing the device without permission makes the service ask for it, so it must not
        // connect yet.
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, false);
        service.usbConns(device, slot);
        settle();
        assertFalse(codes.contains(CString.usb_Connected));
        // The request carries a mutable intent, for UsbManager to add the answer to.
        PendingIntent request = PendingIntent.getBroadcast(context, 0, new Intent("com.android.USB_PERMISSION").setPackage(context.getPackageName()),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        assertNotEquals(0, shadowOf(request).getFlags() & PendingIntent.FLAG_MUTABLE);

        // Grants permission, then broadcasts the answer as the system would, with the granted
        // extra set to true.
        usbManager().grantPermission(device);
        context.sendBroadcast(new Intent("com.android.USB_PERMISSION").setPackage(context.getPackageName())
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        await(CString.usb_Connecting);
        await(CString.usb_Connected);
    }

    @Test
    public void usbLinkOpensOnPermissionSendsReadsAndCloses() throws Exception {
        UsbDevice device = usbPrinter("printer");
        openWithPermission(device, 2);

        byte[] data = bytes(5000);
        service.usbSendDatas(data, 2);
        long end = System.currentTimeMillis() + 10000;
        // The worker writes asynchronously, so the test polls until every byte has reached the
        // shadow or ten seconds pass.
        while (UsbPrinterConnection.printed.size() < data.length && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // Holds the same lock the shadow writes under.
        synchronized (UsbPrinterConnection.printed) {
            assertArrayEquals(data, UsbPrinterConnection.printed.toByteArray());
        }

        UsbPrinterConnection.answers.add(new byte[]{0x12});
        // The queued byte comes back through the IN endpoint as the text "12".
        assertEquals("12", await(CString.usb_ReadData));

        service.usbCloses(2);
        await(CString.usb_DisConnected);
    }

    @Test
    public void usbConnsAgainClosesTheOpenSlotFirst() throws Exception {
        UsbDevice device = usbPrinter("printer");
        openWithPermission(device, 1);
        // Cleared so that await sees this reconnect's events and not the first open's.
        codes.clear();
        service.usbConns(device, 1);
        await(CString.usb_DisConnected);
        // Permission is already granted, so the slot reopens without another broadcast.
        await(CString.usb_Connected);
    }

    @Test
    public void usbLinkReportsDeviceThatManagerDoesNotList() throws Exception {
        service.usbConns(usbPrinter("absent"), 0);
        // A device the manager does not list reports the text "get null device".
        assertEquals("get null device", await(CString.usb_ConnectError));
    }

    @Test
    public void usbAttachIsRememberedAndDetachClosesItsSlot() throws Exception {
        UsbDevice device = usbPrinter("printer");
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
        // An attach broadcast is remembered as the last device plugged in.
        assertEquals(device, service.getLastInPutUsbDevice());

        openWithPermission(device, 3);
        assertEquals(3, service.checkUsbDevice(device));
        // checkUsbDevice gives the slot holding the device, or -1 for a device in no slot.
        assertEquals(-1, service.checkUsbDevice(usbPrinter("other")));

        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        // Detaching the device closes the slot it occupied.
        await(CString.usb_DisConnected);
    }

    @Test
    public void cancelServiceClosesEveryLinkAndStopsListening() throws Exception {
        UsbDevice device = usbPrinter("printer");
        openWithPermission(device, 0);
        service.btConn(BT_ADDRESS);
        await(CString.bt_Connected);
        try (ServerSocket printer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            service.netConn("127.0.0.1", String.valueOf(printer.getLocalPort()));
            try (Socket peer = printer.accept()) {
                await(CString.net_Connected);

                codes.clear();
                // One call must close the USB, Bluetooth and network links, and each link must
                // report its own disconnect.
                service.cancelService();
                await(CString.usb_DisConnected);
                await(CString.bt_DisConnected);
                await(CString.net_DisConnected);
            }
        }

        codes.clear();
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, usbPrinter("later")));
        settle();
        // After cancelService, attach and detach broadcasts give no events and leave no remembered
        // device, so the service no longer acts on them.
        assertTrue(codes.isEmpty());
        assertNull(service.getLastInPutUsbDevice());
    }

    @Test
    public void splitByteGivesPiecesOfAtMostMaxSizeThatJoinBack() throws Exception {
        byte[] data = bytes(10);
        // Ten bytes with a maximum of 4 split into pieces of 4, 4 and 2.
        Object[] pieces = ThermalService.splitByte(data, 4);
        assertEquals(3, pieces.length);
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (Object piece : pieces) {
            joined.write((byte[]) piece);
        }
        assertEquals(2, ((byte[]) pieces[2]).length);
        assertArrayEquals(data, joined.toByteArray());
        // Eight bytes give exactly two pieces, with no empty third piece.
        assertEquals(2, ThermalService.splitByte(bytes(8), 4).length);
    }
}

/*
 * Keeps a host Handler informed about three kinds of byte links: one TCP socket, one Bluetooth
 * RFCOMM socket, and up to five USB devices using bulk transfers, each in its own slot. Each
 * connect call starts a worker that opens the link, sets up a single-thread write executor and a
 * read loop, and reports events to the Handler as numeric what codes. Received bytes are posted as
 * hex strings in the Bundle under CString.reData. USB state lives in parallel arrays indexed by
 * slot. The receiver registered in the constructor finishes USB permission requests and handles
 * detach. cancelService tears all links down and unregisters that receiver.
 */
package com.mivano.thermallibrary;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fields here are read and written by the caller's thread, the connect threads, the executors and
 * the broadcast receiver without locking. The Handler passed in must handle the what codes posted
 * below.
 */
public class ThermalService {
    /**
     * Set by netClose and cleared when a WifiThread starts. The network read loop checks it so it
     * calls netClose at most once after a failure.
     */
    private boolean netClosed = false;
    private String logTag = "ThermalService";
    private Socket wifiSocket;
    private Context context;
    private OutputStream wifiOutputStream;
    private InputStream wifiInputStream;
    private WifiThread wifiThread;
    /**
     * Keeps the network read loop running. Clearing it ends the loop once the current read returns
     * or throws.
     */
    private boolean wifiConnected = false;
    private DataInputStream wifiDataInputStream;
    private Handler handler;
    private BluetoothThread bluetoothThread;
    private OutputStream btOutputStream = null;
    private InputStream btInputStream = null;
    private boolean btConnected = false;
    private BluetoothSocket bluetoothSocket;
    private BluetoothDevice bluetoothDevice;
    private BluetoothAdapter bluetoothAdapter;
    private CommandReceiver commandReceiver;
    private static final String USB_PERMISSION_ACTION = "com.android.USB_PERMISSION";
    private PendingIntent usbPermissionIntent;
    private UsbManager usbManager;
    private UsbDevice usbDevice;
    /**
     * USBThreads objects are handed to this pool as Runnables, so their run bodies execute on pool
     * threads and several slots can connect at once.
     */
    private ExecutorService usbExecutor = Executors.newFixedThreadPool(5);
    /**
     * Each of these arrays holds one entry per slot, 0 to 4. The same slot index is passed to
     * usbConns, usbSendDatas and usbCloses.
     */
    private UsbDevice[] usbDevices = new UsbDevice[5];
    private UsbDeviceConnection[] usbConnections = new UsbDeviceConnection[5];
    private UsbInterface[] usbInterfaces = new UsbInterface[5];
    private UsbEndpoint[] usbOutEndpoints = new UsbEndpoint[5];
    private UsbEndpoint[] usbInEndpoints = new UsbEndpoint[5];
    /**
     * Filled only after claimInterface succeeds. Writes go through this array, while the read loop
     * uses usbConnections.
     */
    private UsbDeviceConnection[] activeUsbConnections = new UsbDeviceConnection[5];
    private USBThreads[] usbThreads = new USBThreads[5];
    private ExecutorService[] usbWriteExecutors = new ExecutorService[5];
    private ExecutorService[] usbReadExecutors = new ExecutorService[5];
    /**
     * One flag per slot for its read loop. usbCloses clears it, and the loop also clears it when a
     * transfer throws.
     */
    private boolean[] usbReading = new boolean[]{false, false, false, false, false};
    /**
     * Device from the most recent attach broadcast. Nothing connects to it automatically; callers
     * read it through getLastInPutUsbDevice.
     */
    private UsbDevice lastInputUsbDevice;
    private ExecutorService netWriteExecutor;
    private ExecutorService netReadExecutor;
    private boolean btClosed = false;
    private ExecutorService btWriteExecutor;
    private ExecutorService btReadExecutor;
    /**
     * Service record UUID passed to createRfcommSocketToServiceRecord in BluetoothThread.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Slot waiting for a USB permission answer. Only one slot is remembered, so a second request
     * made before the first answer overwrites it.
     */
    private int pendingUsbIndex = 0;


    /**
     * 创建一个新的实例 ThermalService.
     */
    public ThermalService(Handler handler, Context context) {
        // Starts listening for USB attach, detach and permission broadcasts at once, so one
        // instance should be ended with cancelService to unregister the receiver.
        this.handler = handler;
        this.context = context;
        this.commandReceiver = new CommandReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(USB_PERMISSION_ACTION);
        // From API 33 a dynamic receiver must declare whether it is exported. NOT_EXPORTED still
        // receives the permission broadcast because its Intent is addressed to this app's package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this.commandReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this.commandReceiver, filter);
        }
        lastInputUsbDevice = null;
    }

    /**
     * 停止WifiThread子线程.
     */
    private void stopWifiThread() {
        // Interrupts only a thread that is still alive. Interrupting does not close a socket that
        // the thread has already published.
        if (wifiThread != null) {
            if (wifiThread.isAlive()) {
                wifiThread.interrupt();
                wifiThread = null;
            }
        }
    }

    private void stopBluetoothThread() {
        if (bluetoothThread != null) {
            if (bluetoothThread.isAlive()) {
                bluetoothThread.interrupt();
                bluetoothThread = null;
            }
        }
    }

    /**
     * Same as stopWifiThread, but for the USB worker held in the given slot.
     */
    private void stopUsbThread(int index) {
        if (usbThreads[index] != null) {
            if (usbThreads[index].isAlive()) {
                usbThreads[index].interrupt();
                usbThreads[index] = null;
            }
        }
    }


    /**
     * 将数据写入USB设备
     *
     * @param data  数据包
     * @param index 连接设备序号
     */
    private void writeUsbBulk(byte[] data, int index) {
        // A timeout of 0 blocks until the transfer ends. A short or failed transfer, or any
        // exception, such as a slot that was never opened, is reported as usb_SendError.
        try {
            if (activeUsbConnections[index].bulkTransfer(usbOutEndpoints[index], data, data.length, 0) < data.length) {
                handler.sendEmptyMessage(CString.usb_SendError);
            }
        } catch (Exception e) {
            e.printStackTrace();
            handler.sendEmptyMessage(CString.usb_SendError);
        }
    }

    /**
     * 将数据包拆包
     *
     * @param data    数据包
     * @param maxSize 每包内容的大小
     * @return 拆包结果
     */
    private static Object[] chunkBytes(byte[] data, int maxSize) {
        // Splits data into pieces of at most maxSize bytes using ceiling division. Example: 5000
        // bytes with maxSize 2048 gives 5000 % 2048 = 904, so 2 + 1 = 3 pieces of 2048, 2048 and
        // 904 bytes. Empty data gives an empty array. maxSize must be positive, or the modulo
        // throws ArithmeticException.
        int chunknum;
        if ((data.length % maxSize) == 0) {
            chunknum = (data.length / maxSize);
        } else {
            chunknum = (data.length / maxSize) + 1;
        }

        List<List<Byte>> chunkLists = new ArrayList<List<Byte>>();
        for (int j = 0; j < chunknum; j++) {
            // Piece j starts at j * maxSize. The inner loop stops at maxSize bytes or at the end
            // of data, which is why only the last piece can be shorter.
            int index = j * maxSize;
            List<Byte> chunkList = new ArrayList<Byte>();
            for (int k = 0; k < maxSize && index < data.length; k++) {
                chunkList.add(data[index++]);
            }
            chunkLists.add(chunkList);
        }

        // Each List<Byte> is unboxed into a byte[]. Every element of the returned array is a
        // byte[] that callers must cast.
        Object[] chunks = new Object[chunkLists.size()];
        for (int k = 0; k < chunkLists.size(); k++) {
            List<Byte> chunkList = chunkLists.get(k);
            byte[] bytes = new byte[chunkList.size()];
            for (int m = 0; m < chunkList.size(); m++) {
                bytes[m] = chunkList.get(m);
            }
            chunks[k] = bytes;
        }
        return chunks;
    }

    /**
     * 将数据包拆包
     *
     * @param data    数据包
     * @param maxSize 每包内容的大小
     * @return 拆包结果
     */
    public static Object[] splitByte(byte[] data, int maxSize) {
        // Uses the same splitting steps as chunkBytes and gives the same result, but is public so
        // code outside this class can split packets. Example: 10 bytes with maxSize 4 gives pieces
        // of 4, 4 and 2 bytes.
        int chunknum;
        if ((data.length % maxSize) == 0) {
            chunknum = (data.length / maxSize);
        } else {
            chunknum = (data.length / maxSize) + 1;
        }

        List<List<Byte>> chunkLists = new ArrayList<List<Byte>>();
        for (int j = 0; j < chunknum; j++) {
            int index = j * maxSize;
            List<Byte> chunkList = new ArrayList<Byte>();
            for (int k = 0; k < maxSize && index < data.length; k++) {
                chunkList.add(data[index++]);
            }
            chunkLists.add(chunkList);
        }

        Object[] chunks = new Object[chunkLists.size()];
        for (int k = 0; k < chunkLists.size(); k++) {
            List<Byte> chunkList = chunkLists.get(k);
            byte[] bytes = new byte[chunkList.size()];
            for (int m = 0; m < chunkList.size(); m++) {
                bytes[m] = chunkList.get(m);
            }
            chunks[k] = bytes;
        }
        return chunks;
    }

    /**
     * 将数据写入USB设备
     *
     * @param data  数据包
     * @param index 连接设备序号
     */
    private void writeUsbChunks(byte[] data, int index) {
        // Runs on the slot's write executor, so the 5 ms pause after each 2048-byte piece also
        // delays any writes queued behind it. Example: 4097 bytes become transfers of 2048, 2048
        // and 1 byte, with about 15 ms of sleeping. An interrupted sleep is printed and the next
        // piece is still sent.
        Object[] chunks = chunkBytes(data, 2048);
        for (Object object : chunks) {
            byte[] bs = (byte[]) object;
            writeUsbBulk(bs, index);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 消息函数
     *
     * @param i    消息标志位
     * @param data 消息内容
     * @return 封装的消息
     */
    private Message sendMessageWithData(int i, String data) {
        // Posts the message to the Handler right away; the Handler runs it on its own thread. The
        // returned Message is already queued.
        Message message = new Message();
        message.what = i;
        Bundle bundle = new Bundle();
        bundle.putString(CString.reData, data);
        message.setData(bundle);
        handler.sendMessage(message);

        return message;
    }

    /**
     * 打开USB设备
     *
     * @param index 连接设备序号
     */
    private void openUsbDevice(int index) {
        // Finds the bulk endpoints of interface 0, gets a connection and permission, claims the
        // interface, and then starts this slot's read loop. Any exception thrown in these steps is
        // caught by the outer catch and reported under usb_ConnectError with its text.
        try {
            usbInterfaces[index] = usbDevices[index].getInterface(0);

            // Reports the device id and product id under code usb_Connecting before any endpoint is
            // checked.
            sendMessageWithData(CString.usb_Connecting, "VID:" + usbDevices[index].getDeviceId() + "PID:" + usbDevices[index].getProductId());
            if (usbInterfaces[index] != null) {
                // Only bulk endpoints count. If the interface has several in one direction, the
                // last one found is kept.
                for (int i = 0; i < usbInterfaces[index].getEndpointCount(); i++) {
                    UsbEndpoint endpoint = usbInterfaces[index].getEndpoint(i);
                    if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                            usbOutEndpoints[index] = endpoint;
                        } else if (UsbConstants.USB_DIR_IN == endpoint.getDirection()) {
                            usbInEndpoints[index] = endpoint;
                        }
                    }
                }
            }
            if (usbInterfaces[index] == null) {
                return;
            }

            // requestPermission answers later by broadcast, so the second hasPermission check
            // right after it normally still fails. In that case CommandReceiver opens the device
            // when the answer arrives.
            if (usbManager.hasPermission(usbDevices[index]))
                usbConnections[index] = usbManager.openDevice(usbDevices[index]);
            else {
                // From API 31 the intent must be marked mutable, as UsbManager adds
                // EXTRA_PERMISSION_GRANTED to it.
                usbPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(USB_PERMISSION_ACTION).setPackage(context.getPackageName()),
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
                usbManager.requestPermission(usbDevices[index], usbPermissionIntent);
                if (usbManager.hasPermission(usbDevices[index]))
                    usbConnections[index] = usbManager.openDevice(usbDevices[index]);
            }
            if (usbConnections[index] != null) {
                if (usbManager.hasPermission(usbDevices[index])) {
                    final UsbInterface usbInterface = usbInterfaces[index];
                    //打开通道
                    if (usbConnections[index].claimInterface(usbInterface, true)) {
                        // The connection is published for writes only after the claim succeeds.
                        activeUsbConnections[index] = usbConnections[index];
                        if (activeUsbConnections[index] != null) {
                            System.out.println("open设备成功！");
                        }
                        // Executors are created once per slot and reused when the slot reopens.
                        // usbCloses sets them to null, so the next open creates fresh ones.
                        if (usbWriteExecutors[index] == null) {
                            usbWriteExecutors[index] = Executors.newSingleThreadExecutor();
                        }

                        if (usbReadExecutors[index] == null) {
                            usbReadExecutors[index] = Executors.newSingleThreadExecutor();
                        }
                        // usb_Connected is sent once the write executor exists, so sends may follow it.
                        handler.sendEmptyMessage(CString.usb_Connected);

                        // The flag must be true before the loop is submitted, or the loop would
                        // exit at once.
                        usbReading[index] = true;
                        final Runnable readRunnable = new Runnable() {
                            @Override
                            public void run() {
                                int size;
                                byte[] buffer = new byte[1024];
                                while (usbReading[index]) {
                                    try {
                                        // With the 500 ms timeout, a transfer that gets no data
                                        // returns without a payload, so the loop checks usbReading
                                        // at least about twice a second. Only the first size bytes
                                        // are hex-encoded and posted under usb_ReadData.
                                        size = usbConnections[index].bulkTransfer(usbInEndpoints[index], buffer, buffer.length, 500);
                                        if (size > 0) {
                                            sendMessageWithData(CString.usb_ReadData, CString.bytesToHexString(buffer, size));
                                        }
                                    } catch (Exception e) {
                                        usbReading[index] = false;
                                        e.printStackTrace();
                                    }
                                }
                            }
                        };
                        usbReadExecutors[index].execute(readRunnable);
                    } else {
                        // When the claim fails, the failure is reported under usb_ConnectError and the
                        // connection is closed.
                        System.out.println("无法打开连接通道。");
                        handler.sendEmptyMessage(CString.usb_ConnectError);
                        usbConnections[index].close();
                    }
                }
            } else {
                System.out.println("不能连接到设备");
            }

        } catch (Exception e) {
            sendMessageWithData(CString.usb_ConnectError, e.toString());
        }
    }

    /**
     * 注销USB广播接收器
     */
    private void unregisterUsbReceiver() {
        // 注销广播
        if (commandReceiver != null) {
            // The field is set to null, so a second call does nothing instead of unregistering
            // twice.
            context.unregisterReceiver(commandReceiver);
            commandReceiver = null;
        }
    }

    /**
     * 网络连接
     *
     * @param ip   ip地址
     * @param port 端口号
     */
    public void netConn(String ip, String port) {
        // An empty ip or port is ignored. The port is parsed inside WifiThread. An open link is
        // closed, and any earlier thread that is still running is interrupted, before the new one
        // starts.
        if ((ip.length() > 0) && (port.length() > 0)) {
            if (wifiThread == null) {
                wifiThread = new WifiThread(ip, port);
                wifiThread.start();
            } else {
                netClose();
                stopWifiThread();
                wifiThread = new WifiThread(ip, port);
                wifiThread.start();
            }
        }
    }

    /**
     * 网络连接关闭
     */
    public void netClose() {
        // netClosed is set first so the read loop, which fails when the stream and socket close
        // below, does not call netClose again. If no socket was ever connected, only the flag
        // changes and net_DisConnected is not sent.
        netClosed = true;
        if (wifiSocket != null) {
            try {
                if (wifiDataInputStream != null) {
                    wifiDataInputStream.close();
                    wifiDataInputStream = null;
                }
                wifiConnected = false;
                // shutdownNow interrupts the reader and throws away queued writes. WifiThread
                // creates new executors on the next connection.
                if (netReadExecutor != null) {
                    netReadExecutor.shutdownNow();
                    netReadExecutor = null;
                }
                if (netWriteExecutor != null) {
                    netWriteExecutor.shutdownNow();
                    netWriteExecutor = null;
                }
                wifiInputStream = null;
                wifiSocket.close();
                wifiSocket = null;
                wifiOutputStream = null;
                if (wifiThread != null) {
                    if (wifiThread.isAlive()) {
                        wifiThread.interrupt();
                        wifiThread = null;
                    }
                }
                // net_DisConnected is sent only after the socket has closed without an IOException.
                handler.sendEmptyMessage(CString.net_DisConnected);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 发送网络信息
     *
     * @param data 数据包
     */
    public void SendDataTest(byte[] data) {
        // Submits straight to netWriteExecutor, so it may only be called after a connection has
        // created that executor and before netClose sets it to null.
        Runnable sendRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (wifiOutputStream != null) {
                        wifiOutputStream.write(data);
                        wifiOutputStream.flush();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(CString.net_SendError);
                }
            }
        };
        netWriteExecutor.execute(sendRunnable);
    }

    /**
     * 发送网络信息
     *
     * @param data 数据包
     */
    public void netSendData(byte[] data) {
        // Writes are queued on a single-thread executor, so they run one at a time in call order.
        // Data is silently dropped when there is no executor or it has been shut down. Write
        // errors are reported as net_SendError.
        Runnable sendRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (wifiOutputStream != null) {
                        wifiOutputStream.write(data);
                        wifiOutputStream.flush();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(CString.net_SendError);
                }
            }
        };
        if (netWriteExecutor != null) {
            if (!netWriteExecutor.isShutdown()) {
                netWriteExecutor.execute(sendRunnable);
            }
        }
    }

    /**
     * 发送蓝牙信息
     *
     * @param data 数据包
     */
    public void btSendData(byte[] data) {
        // Packets over 1024 bytes are queued in 1024-byte pieces. Example: 2500 bytes become
        // pieces of 1024, 1024 and 452. The 5 ms sleep runs on the calling thread between
        // enqueues, not between the actual writes.
        if (data.length > 1024) {
            Object[] chunks = chunkBytes(data, 1024);
            for (Object object : chunks) {
                byte[] bs = (byte[]) object;
                btSendDatas(bs);
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } else {
            btSendDatas(data);
        }
    }

    /**
     * 发送蓝牙信息
     *
     * @param data 数据包
     */
    public void btSendDatas(final byte[] data) {
        // Returns early when no link has published an output stream. Both operands of the
        // non-short-circuit | are plain null checks, so evaluating both has no side effect.
        if ((data == null) | (btOutputStream == null)) {
            return;
        }

        Runnable sendRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // btOutputStream is read when the task runs. If btClose has set it to null by
                    // then, the write throws, the exception is caught and bt_SendError is posted.
                    btOutputStream.write(data);
                    if (btOutputStream != null) {
                        btOutputStream.flush();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(CString.bt_SendError);
                }
            }
        };

        if (btWriteExecutor != null) {
            if (!btWriteExecutor.isShutdown()) {
                btWriteExecutor.execute(sendRunnable);
            }
        }
    }

    /**
     * 蓝牙连接关闭
     */
    public void btClose() {
        // Closes the input stream first so a read blocked in the reader returns, then stops the
        // reader, closes the socket, and discards pending writes with shutdownNow. btClosed is set
        // first so the reader's error path does not call btClose again. Without a socket, only the
        // flag changes.
        btClosed = true;
        if (bluetoothSocket != null) {
            try {
                if (btInputStream != null) {
                    btInputStream.close();
                }
                btInputStream = null;
                btConnected = false;
                if (btReadExecutor != null) {
                    btReadExecutor.shutdownNow();
                    btReadExecutor = null;
                }
                bluetoothSocket.close();
                bluetoothSocket = null;
                btOutputStream = null;
                if (btWriteExecutor != null) {
                    btWriteExecutor.shutdownNow();
                    btWriteExecutor = null;
                }
                if (bluetoothThread != null) {
                    if (bluetoothThread.isAlive()) {
                        bluetoothThread.interrupt();
                        bluetoothThread = null;
                    }
                }
                handler.sendEmptyMessage(CString.bt_DisConnected);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 蓝牙连接
     *
     * @param address 蓝牙地址
     */
    public void btConn(String address) {
        // A null or empty address is ignored. An open link is closed, and any earlier thread that
        // is still running is interrupted, before the new one starts.
        if (TextUtils.isEmpty(address)) {
            return;
        }
        if (bluetoothThread == null) {
            bluetoothThread = new BluetoothThread(address);
            bluetoothThread.start();
        } else {
            btClose();
            stopBluetoothThread();
            bluetoothThread = new BluetoothThread(address);
            bluetoothThread.start();
        }
    }

    public UsbDevice getLastInPutUsbDevice() {
        return lastInputUsbDevice;
    }

    /**
     * Slots above 4 are ignored, and a negative slot would throw. A slot used before is closed
     * first, and each call queues a new USBThreads for the slot on usbExecutor, so usbExecutor
     * must still exist, which is no longer true after cancelService.
     */
    public void usbConns(UsbDevice device, int index) {
        if (device == null) {
            return;
        }
        if (index > 4) {
            return;
        }
        if (usbThreads[index] == null) {
            usbThreads[index] = new USBThreads(device, index);
            usbExecutor.execute(usbThreads[index]);
        } else {
            usbCloses(index);
            stopUsbThread(index);
            usbThreads[index] = new USBThreads(device, index);
            usbExecutor.execute(usbThreads[index]);
        }
    }

    /**
     * Shorthand that always uses slot 0.
     */
    public void usbConns(UsbDevice device) {
        if (device == null) {
            return;
        }

        if (usbThreads[0] == null) {
            usbThreads[0] = new USBThreads(device, 0);
            usbExecutor.execute(usbThreads[0]);
        } else {
            usbCloses(0);
            stopUsbThread(0);
            usbThreads[0] = new USBThreads(device, 0);
            usbExecutor.execute(usbThreads[0]);
        }
    }

    /**
     * 指定关闭，释放资源
     *
     * @param index 连接设备序号
     */
    public void usbCloses(int index) {

        // The read flag is cleared first. Closing the connection then makes any transfer already
        // in progress fail, which also ends the loop. usb_DisConnected is sent only if a connection was
        // open. The usbDevices entry is kept, so checkUsbDevice still finds the device.
        usbReading[index] = false;

        try {
            if (usbConnections[index] != null) {
                usbConnections[index].close();
                usbConnections[index] = null;
                handler.sendEmptyMessage(CString.usb_DisConnected);
            }
            if (usbWriteExecutors[index] != null) {
                usbWriteExecutors[index].shutdownNow();
                usbWriteExecutors[index] = null;
            }
            if (usbReadExecutors[index] != null) {
                // shutdown, not shutdownNow, lets the read loop finish its current transfer. The
                // write executor, by contrast, throws away its queued writes.
                usbReadExecutors[index].shutdown();
                usbReadExecutors[index] = null;
            }
            stopUsbThread(index);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same steps for slot 0, except that usb_DisConnected is sent in finally, even when nothing was open.
     */
    public void usbCloses() {

        int index = 0;

        usbReading[index] = false;

        try {
            if (usbConnections[index] != null) {
                usbConnections[index].close();
                usbConnections[index] = null;
            }
            if (usbWriteExecutors[index] != null) {
                usbWriteExecutors[index].shutdownNow();
                usbWriteExecutors[index] = null;
            }
            if (usbReadExecutors[index] != null) {
                usbReadExecutors[index].shutdown();
                usbReadExecutors[index] = null;
            }
            stopUsbThread(index);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            handler.sendEmptyMessage(CString.usb_DisConnected);
        }
    }

    /**
     * USB发送数据
     *
     * @param data  数据包
     * @param index 连接设备序号
     */
    public void usbSendDatas(final byte[] data, final int index) {
        // Does nothing until the slot has a connection. Packets over 2048 bytes go through
        // writeUsbChunks, smaller ones in a single transfer. Everything runs on the slot's
        // single-thread executor, so writes keep their order.
        if (data == null) {
            return;
        }
        if (usbConnections[index] == null) {
            return;
        }
        Runnable sendRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (data.length > 2048) {
                        writeUsbChunks(data, index);

                    } else {
                        writeUsbBulk(data, index);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(CString.usb_SendError);
                }
            }
        };
        if (usbWriteExecutors[index] != null) {
            if (!usbWriteExecutors[index].isShutdown()) {
                usbWriteExecutors[index].execute(sendRunnable);
            }
        }
    }

    public void usbSendDatas(byte[] data) {

        usbSendDatas(data, 0);
    }

    /**
     * Checks all five slots and keeps the last match, so a device stored in two slots returns the
     * higher index. Returns -1 when the device is not found. device must not be null.
     */
    public int checkUsbDevice(UsbDevice device) {
        int index = -1;

        for (int i = 0; i < usbDevices.length; i++) {

            if (device.equals(usbDevices[i])) {
                index = i;
            }
        }
        return index;
    }

    /**
     * The receiver is unregistered first so detach broadcasts cannot run usbCloses again. Then all
     * five slots are closed, followed by Bluetooth and the network. After this, usbManager and
     * usbExecutor are null, so this instance cannot open USB again.
     */
    public void cancelService() {

        unregisterUsbReceiver();
        for (int i = 0; i < usbConnections.length; i++) {
            usbCloses(i);
        }
        if (usbManager != null) {
            usbManager = null;
        }

        if (usbExecutor != null) {
            usbExecutor.shutdownNow();
            usbExecutor = null;
        }

        btClose();
        netClose();
    }

    /**
     * TCP/IP连接.
     */
    private class WifiThread extends Thread {
        private String host;
        private String port;

        public WifiThread(String host, String port) {
            this.host = host;
            this.port = port;

        }

        /**
         * netClosed is reset so that a failure on this new connection can trigger netClose.
         */
        @Override
        public void run() {
            super.run();
            netClosed = false;
            Socket socket = new Socket();
            try {
                // Reports the target under net_Connecting and then waits at most 2000 ms for the
                // connection.
                SocketAddress socketAddress = new InetSocketAddress(host, Integer.parseInt(port));
                sendMessageWithData(CString.net_Connecting, " IP(" + host + ")," + "Port(" + port + ")," + " timeout:" + 2000 + "ms");
                socket.connect(socketAddress, 2000);
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
                sendMessageWithData(CString.net_ConnectError, e.toString());
                stopWifiThread();
            }
            if (socket.isConnected()) {
                // The socket is published, and net_Connected is sent once the streams and the write
                // executor are set, so a caller may send as soon as it sees net_Connected.
                wifiSocket = socket;
                try {
                    wifiInputStream = wifiSocket.getInputStream();
                    wifiOutputStream = wifiSocket.getOutputStream();
                    wifiConnected = true;
                } catch (IOException e) {
                    e.printStackTrace();
                    wifiConnected = false;
                }
                // Executors are created only when missing; netClose shuts them down and sets them
                // to null.
                if (netWriteExecutor == null) {
                    netWriteExecutor = Executors.newSingleThreadExecutor();
                }

                if (netReadExecutor == null) {
                    netReadExecutor = Executors.newSingleThreadExecutor();
                }
                handler.sendEmptyMessage(CString.net_Connected);
                Runnable receiveRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Each read returns up to 1024 bytes, which are hex-encoded and posted
                        // under net_ReadData.
                        wifiDataInputStream = new DataInputStream(wifiInputStream);
                        byte[] bytes = new byte[1024];
                        int value;
                        while (wifiConnected) {
                            try {
                                // netClose sets this stream to null before it clears
                                // wifiConnected. Skipping here avoids using the null stream, and
                                // the loop runs again until the flag reads false.
                                if (wifiDataInputStream == null) {
                                    continue;
                                }
                                value = wifiDataInputStream.read(bytes);
                                // A return of -1 means the peer closed the connection. In that
                                // case the link is torn down unless netClose already ran, and the
                                // loop stops.
                                if (value != -1) {
                                    sendMessageWithData(CString.net_ReadData, CString.bytesToHexString(bytes, value) + "");
                                } else {
                                    if (!netClosed) {
                                        netClose();
                                    }

                                    break;
                                }
                            } catch (Exception e) {
                                // A read that throws, for example because netClose closed the
                                // stream, ends the loop through the flag and triggers at most one
                                // netClose.
                                wifiConnected = false;
                                if (!netClosed) {
                                    netClose();
                                }
                                e.printStackTrace();
                            }
                        }
                    }
                };
                netReadExecutor.execute(receiveRunnable);
            }
        }
    }

    /**
     * 蓝牙连接.
     */

    private class BluetoothThread extends Thread {
        String address;

        public BluetoothThread(String address) {
            this.address = address;
        }

        @Override
        public void run() {
            super.run();
            // btClosed is reset so a failure on this new link can trigger btClose.
            btClosed = false;
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // An ongoing device discovery slows RFCOMM connections, so it is cancelled before
            // connecting.
            if (bluetoothAdapter.isDiscovering()) {
                bluetoothAdapter.cancelDiscovery();
            }
            BluetoothSocket socket = null;
            bluetoothDevice = bluetoothAdapter.getRemoteDevice(address);
            btOutputStream = null;
            try {
                socket = bluetoothDevice.createRfcommSocketToServiceRecord(SPP_UUID);
            } catch (IOException e) {
                e.printStackTrace();
                sendMessageWithData(CString.bt_ConnectError, e.toString());
                return;
            }

            try {

                // Reports the address under bt_Connecting before connect blocks.
                sendMessageWithData(CString.bt_Connecting, "" + address);
                socket.connect();

            } catch (IOException connectException) {
                // On a failed connect, the socket is closed, the exception text is sent under
                // bt_ConnectError and the thread ends; btConnected stays false.
                Log.d(logTag, "连接异常(Connected Error)" + connectException);
                try {
                    socket.close();
                } catch (IOException closeException) {
                    closeException.printStackTrace();
                }
                bluetoothDevice = null;
                sendMessageWithData(CString.bt_ConnectError, connectException.toString() + "");
                return;
            }

            if (socket.isConnected()) {
                // btConnected is set before the streams are fetched, and bt_Connected is sent once
                // btOutputStream and the write executor are set below.
                bluetoothSocket = socket;
                btConnected = true;
                OutputStream tmpOut = null;
                InputStream mmInStream = null;
                try {
                    if (bluetoothSocket != null) {
                        tmpOut = bluetoothSocket.getOutputStream();
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    Log.d(logTag, "OutStream error:" + e);
                }
                try {
                    if (bluetoothSocket != null) {
                        mmInStream = bluetoothSocket.getInputStream();
                    }
                } catch (IOException e) {
                    e.printStackTrace();

                    Log.d(logTag, "InStream error:" + e);
                    // Without an input stream the link is marked down, so the read loop does not
                    // run.
                    btConnected = false;
                }
                btOutputStream = tmpOut;
                btInputStream = mmInStream;
                if (btWriteExecutor == null) {
                    btWriteExecutor = Executors.newSingleThreadExecutor();
                }
                if (btReadExecutor == null) {
                    btReadExecutor = Executors.newSingleThreadExecutor();
                }
                handler.sendEmptyMessage(CString.bt_Connected);
                Runnable receiveRunnable = new Runnable() {
                    @Override
                    public void run() {
                        byte[] bytes = new byte[1024];
                        int value = -1;
                        // Only a positive count posts data, under bt_ReadData. On an IOException the
                        // link is closed once, unless btClose already started, and the loop exits.
                        while (btConnected) {
                            try {
                                if (btInputStream != null) {
                                    value = btInputStream.read(bytes);
                                }
                            } catch (IOException e) {
                                if (!btClosed) {
                                    btClose();
                                }
                                btConnected = false;
                                e.printStackTrace();
                                break;
                            }

                            if (value > 0) {
                                sendMessageWithData(CString.bt_ReadData, CString.bytesToHexString(bytes, value) + "");
                                Log.i(logTag, "value=" + value);
                            } else {
                                Log.i(logTag, "value=" + value);
                            }
                        }
                    }
                };
                btReadExecutor.execute(receiveRunnable);
            }
        }
    }

    /**
     * USB连接.
     */
    private class USBThreads extends Thread {

        UsbDevice device = null;
        int index = 0;


        public USBThreads(UsbDevice device, int index) {
            // The manager is fetched on the caller's thread here, and fetched again in run if
            // cancelService has since set it to null.
            usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            this.device = device;
            this.index = index;
        }

        @Override
        public void run() {
            super.run();
            if (usbManager == null) {
                usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            }
            // The slot's device is cleared, and stored again only when the requested device
            // appears in the manager's current device list.
            HashMap<String, UsbDevice> deviceHashMap = usbManager.getDeviceList();
            usbDevices[index] = null;

            for (UsbDevice tempUsbDevice : deviceHashMap.values()) {
                if (tempUsbDevice != null) {
                    if (tempUsbDevice.equals(device)) {
                        usbDevices[index] = tempUsbDevice;
                        break;
                    }
                }
            }
            if (usbDevices[index] == null) {
                sendMessageWithData(CString.usb_ConnectError, "get null device");
                return;
            }
            // Without permission, the slot is saved in pendingUsbIndex and opening continues in
            // CommandReceiver once the user answers. Otherwise the device is opened here on the
            // pool thread.
            if (!usbManager.hasPermission(usbDevices[index])) {
                // From API 31 the intent must be marked mutable, as UsbManager adds
                // EXTRA_PERMISSION_GRANTED to it.
                usbPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(USB_PERMISSION_ACTION).setPackage(context.getPackageName()),
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
                usbManager.requestPermission(usbDevices[index], usbPermissionIntent);
                pendingUsbIndex = index;
            } else {
                openUsbDevice(index);
            }
        }
    }

    /**
     * 接受广播
     */
    private class CommandReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the main thread, so a device opened after a permission answer is claimed
            // there, while its read loop still runs on the slot's executor.
            String action = intent.getAction();
            int index;
            if (action.equals(USB_PERMISSION_ACTION)) {
                // The device is opened only if the broadcast says permission was granted, the
                // manager still exists, and the pending slot holds a device that now has
                // permission. Otherwise a short notice is shown through CString.Toash.
                boolean permission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                if (permission && usbManager != null && usbDevices[pendingUsbIndex] != null
                        && usbManager.hasPermission(usbDevices[pendingUsbIndex])) {
                    openUsbDevice(pendingUsbIndex);
                } else {
                    CString.Toash(ThermalService.this.context, "Usb Manager Fail");
                }
            } else if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                // An attach only records the device; a caller must pass it to usbConns to connect.
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                lastInputUsbDevice = device;
            } else if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                // A detached device that is not in any slot is ignored. A slot is closed only
                // while it still holds a connection.
                index = checkUsbDevice(device);
                if (index == -1) {
                    return;
                }
                if (usbConnections[index] != null) {
                    usbCloses(index);
                }
            }

        }
    }

}

package com.mivano.thermallibrary.example;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivano.thermallibrary.CString;
import com.mivano.thermallibrary.ImageCommand;
import com.mivano.thermallibrary.ThermalService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * A caller printing a line of text on a network printer, with Robolectric as the phone:
 * mvn -B -Pexample test -Dprinter=127.0.0.1:9100 -Dtext="Hello"
 * Each event is printed as its code and its data.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintExample {
    private final List<Integer> events = new ArrayList<>();

    @Test
    public void print() throws InterruptedException {
        String[] printer = System.getProperty("printer", "127.0.0.1:9100").split(":");
        String text = System.getProperty("text", "Hello");
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                String data = msg.getData().getString(CString.reData);
                System.out.println(msg.what + (data == null ? "" : " " + data));
                events.add(msg.what);
            }
        };
        ThermalService service = new ThermalService(handler, RuntimeEnvironment.getApplication());
        service.netConn(printer[0], printer[1]);
        if (waitFor(CString.net_Connected, CString.net_ConnectError) == CString.net_Connected) {
            Bitmap bitmap = ImageCommand.bitmapFromText(28, text, 384, 1);
            service.netSendData(ImageCommand.print1D76TextImage(bitmap, 384));
            service.netSendData(new byte[]{0x10, 0x04, 0x01});
            waitFor(CString.net_ReadData);
            service.netClose();
            waitFor(CString.net_DisConnected);
        }
        service.cancelService();
    }

    /** Runs the main looper until one of the codes has come, for at most ten seconds. */
    private int waitFor(int... codes) throws InterruptedException {
        for (int tries = 0; tries < 200; tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (int code : codes) {
                if (events.contains(code)) {
                    return code;
                }
            }
            Thread.sleep(50);
        }
        return 0;
    }
}

/*
 * Turns Android bitmaps into ESC/POS printer byte commands. The encoders first scale the image to
 * fit a dot width and put a transparent image on a white background. They then reduce it to black
 * and white, either with error-diffusion dithering or, for text images, a plain gray threshold.
 * Finally they pack the pixels into one GS v 0 raster command per row or into ESC * column bands.
 * bitmapFromText renders a string into a white bitmap that can be fed to these encoders, and every
 * method is static with no shared state.
 */
package com.mivano.thermallibrary;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

public class ImageCommand {

    private static String TAG = "ImageCommand";

    // getpixel() 包装
    private static byte getPixelBit(int x, int y, Bitmap mBitmap) {
        // Alpha is ignored here, so a fully transparent pixel is judged only by its RGB bits.
        int pixel = mBitmap.getPixel(x, y);
        int r = (pixel & 0x00FF0000) >> 16;
        int g = (pixel & 0x0000FF00) >> 8;
        int b = pixel & 0x000000FF;
        // A gray value of 128 or below counts as a black dot (1), and anything brighter counts as
        // white (0).
        if (toGray(r, g, b) <= 128) {
            return 1;
        } else {
            return 0;
        }
    }
    private static int getBlackPixelBit(int x, int y, Bitmap mBitmap) {
        int pixel = mBitmap.getPixel(x, y);
        int r = (pixel & 0x00FF0000) >> 16;
        int g = (pixel & 0x0000FF00) >> 8;
        int b = pixel & 0x000000FF;
        // Unlike getPixelBit, gray exactly 128 maps to white here because the test is strictly
        // less than.
        return toGray(r, g, b) < 128 ? 1 : 0;
    }
    /* 彩色转灰度 alpha*r + beta*g + gamma*b, 0 <= alpha, beta, gamma <= 1 */
    private static int toGray(int r, int g, int b) {
        // The result is truncated toward zero; for example, pure red (255,0,0) gives 76.5, which
        // becomes 76, and white gives 255.
        return (int)(((float) r)*0.3 + ((float) g)*0.59 + ((float) b)*0.11);
    }
    /* bitmap scale */
    private static Bitmap scaleBitmap(Bitmap origin, int newwidth, int newheight){
        int width = origin.getWidth();
        int height = origin.getHeight();
        // The two axes use independent factors, so the aspect ratio is kept only if the caller
        // passes proportional sizes.
        float scaleX = ((float)newwidth)/width;
        float scaleY = ((float)newheight)/height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleX, scaleY);
        return Bitmap.createBitmap(origin, 0, 0, width, height, matrix, true);
    }
    /* text to bitmap */
    public static Bitmap bitmapFromText(float x, String text , int sWidth, int mline){
        TextPaint textPaint = new TextPaint();
        textPaint.setTextSize(x);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setColor(Color.BLACK);
        Paint.FontMetricsInt fontMetrics = textPaint.getFontMetricsInt();
        int textHeight = fontMetrics.descent - fontMetrics.ascent;
        // The bitmap is 8% narrower than sWidth and tall enough for mline lines at the font's
        // ascent-to-descent height; for example, sWidth 384 gives a width of (int)353.28 = 353.
        Bitmap result = Bitmap.createBitmap((int)(sWidth - sWidth*0.08), textHeight*mline, Bitmap.Config.RGB_565);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        Canvas mCanvas = new Canvas(result);
        mCanvas.drawRect(0,0, result.getWidth(), result.getHeight(), paint);
        mCanvas.drawBitmap(result,0,0,paint);

        // StaticLayout.Builder exists from API 23 on; older devices use the deprecated constructor
        // with the same width, normal alignment and no extra spacing.
        if (Build.VERSION.SDK_INT > 22){
            // The text wraps at the canvas width and is drawn in black over the white rectangle
            // filled above.
            StaticLayout.Builder.obtain(text,0,text.length(),textPaint,mCanvas.getWidth())
                    .build()
                    .draw(mCanvas);
        }else {
            StaticLayout mStaticLayout;
            mStaticLayout = new StaticLayout(text,textPaint,mCanvas.getWidth(),Layout.Alignment.ALIGN_NORMAL,1.0F,0.0F,false);

            mStaticLayout.draw(mCanvas);
        }

        mCanvas.save();

        if (sWidth > result.getWidth()){
            // The height factor uses integer division, so for any positive sWidth it equals 1; for
            // example, (384-353)/384 is 0, so the result is stretched to 384 wide with the height
            // unchanged.
            result = scaleBitmap(result,sWidth,result.getHeight()*(((sWidth-result.getWidth())/sWidth)+1));
        }
        return result;
    }
    /* png background 取透明的png图片添加白色背景色 */
    private static Bitmap fillWhiteBackground(Bitmap origin){
        int h = origin.getHeight();
        int w = origin.getWidth();
        int[] pixs = new int[w*h];
        origin.getPixels(pixs,0,w,0,0,w,h);
        // Only the top-left pixel is checked: if its alpha is zero, the whole image is composited
        // over white, and otherwise the original is returned untouched.
        if ((pixs[0] & 0xff000000) == 0){ // background is transparent
            Bitmap ret = Bitmap.createBitmap(w,h, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(ret);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(origin,new Rect(0,0,w,h),new Rect(0,0,w,h),null);

            return ret;
        }
        return origin;
    }
    /* 抖动法二值化 */
    private static Bitmap floydSteinbergDither(Bitmap origin) {
        int width = origin.getWidth();
        int height = origin.getHeight();
        int[] pixels = new int[width * height];
        origin.getPixels(pixels, 0, width, 0, 0, width, height);

        int[] gray = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int idx = y * width + x;
                int c = pixels[idx];
                // Uses the same 0.3/0.59/0.11 weights as toGray, computed once for every pixel so
                // that diffused error can accumulate in the int buffer.
                gray[idx] = (int)(((float)((c >> 16) & 0xFF))*0.3 + ((float)((c >> 8) & 0xFF))*0.59 + ((float)(c & 0xFF))*0.11);
            }
        }

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int idx = y * width + x;
                int old = gray[idx];
                int newVal;
                int error;

                // Each pixel snaps to pure white or pure black, and the error is the remainder;
                // for example, gray 100 becomes black with error +100, and gray 200 becomes white
                // with error -55.
                if (old >= 128) {
                    newVal = 255;
                    error = old - newVal;
                    pixels[idx] = 0xFFFFFFFF;
                } else {
                    newVal = 0;
                    error = old - newVal;
                    pixels[idx] = 0xFF000000;
                }

                // 扩散误差
                if (x < width - 1 && y < height - 1) {
                    gray[idx + 1] += (error * 3) / 8;
                    gray[(y + 1) * width + x] += (error * 3) / 8;
                    gray[(y + 1) * width + x + 1] += error / 4;
                } else if (x == width - 1 && y < height - 1) {
                    gray[(y + 1) * width + x] += (error * 3) / 8;
                } else if (x < width - 1 && y == height - 1) {
                    gray[y * width + x + 1] += error / 4;
                }
            }
        }

        Bitmap dithered = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        dithered.setPixels(pixels, 0, width, 0, 0, width, height);
        return dithered;
    }
    /* 判断是否是黑白图片 */
    public static boolean isBlackWhiteBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = bitmap.getPixel(x, y);
                int red = (pixel & 0xff0000) >> 16;
                int green = (pixel & 0x00ff00) >> 8;
                int blue = pixel & 0x0000ff;
                // 检查像素是否为灰度（RGB 三个分量相等）
                if (red != green || green != blue) {
                    return false; // 如果不是黑白像素，返回false
                }
            }
        }
        return true; // 所有检查的像素都是黑白
    }
    private static Bitmap adjustContrast(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The output is a mutable RGB_565 copy, while pixels are still read from the unmodified
        // source bitmap.
        Bitmap adjustedBitmap = bitmap.copy(Bitmap.Config.RGB_565, true);

        // 定义增益和偏移调整值
        double gain = 1.1; // 增益因子，大于1会增加对比度
        int offset = 50; // 偏移值，正值会增加亮度

        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                int pixel = bitmap.getPixel(x, y);
                int alpha = pixel & 0xff000000;
                int red = (pixel & 0x00ff0000) >> 16;
                int green = (pixel & 0x0000ff00) >> 8;
                int blue = pixel & 0x000000ff;

                // 对每个颜色通道应用增益和偏移
                red = (int)(red * gain + offset);
                green = (int)(green * gain + offset);
                blue = (int)(blue * gain + offset);

                // 确保RGB值在0到255之间
                red = (red < 0) ? 0 : (red > 255) ? 255 : red;
                green = (green < 0) ? 0 : (green > 255) ? 255 : green;
                blue = (blue < 0) ? 0 : (blue > 255) ? 255 : blue;

                // 将调整后的像素设置到新位图中
                adjustedBitmap.setPixel(x, y, alpha | (red << 16) | (green << 8) | blue);
            }
        }

        return adjustedBitmap;
    }
    public static Bitmap getBitmap(Bitmap m, int sWidth){
        int width = m.getWidth();
        int height = m.getHeight();
        // Only images wider than sWidth are shrunk, with the height scaled by the same ratio; for
        // example, 1000x600 with sWidth 380 becomes 380x228.
        if (width > sWidth){
            double tb = width;
            double ts = sWidth;
            double sWb = ts/tb;
            height = (int)(height*sWb);
            width = sWidth;
        }
        // The width is floored to a multiple of 8 so that each row packs into whole bytes; 380
        // becomes 376.
        if (width % 8 != 0){
            width -= width % 8;
        }
        Bitmap toprint = scaleBitmap(m,width,height);
        // Contrast is raised before dithering, which lightens midtones so that fewer dots print.
        toprint = adjustContrast(toprint);
        toprint = floydSteinbergDither(toprint);
        return toprint;
    }
    // 缩放到 384*384 并抖动
    private static Bitmap scaleAndDither(Bitmap origin) {
        // Both axes are forced to 384, so a non-square source is distorted.
        int targetWidth = 384;
        int targetHeight = 384;
        Bitmap m = scaleBitmap(origin,targetWidth,targetHeight);
        return floydSteinbergDither(m);
    }
    public static byte[] Print_1D76(Bitmap bitmap,int aWidth,int aHeight) {
        // Non-bitwise | is used, so every condition is evaluated, but a null bitmap still returns
        // null before any dereference.
        if ((bitmap == null) | ( aWidth <= 0) | (aHeight <= 0)) {
            return null;
        }
        return toRasterBytesScaled(bitmap,aWidth,aHeight);
    }
    public static byte[] print1D76TextImage(Bitmap bitmap,int sWidth){
        //保持图片比例
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width > sWidth){
            double tb = width;
            double ts = sWidth;
            double sWb = ts/tb;
            height = (int)(height*sWb);
            width = sWidth;
        }
        if (width % 8 != 0){
            width -= width % 8;
        }
        // Unlike the other encoders, no dithering is applied; the pixels are thresholded by
        // getPixelBit at gray 128.
        bitmap = fillWhiteBackground(scaleBitmap(bitmap,width,height));
        byte[] ESC_POS_Image;
        int ii = 0;
        int headerSize = 8;
        int bHeight = bitmap.getHeight();
        int bWidth = bitmap.getWidth() / 8;
        // Each row takes an 8-byte header plus width/8 data bytes; for example, a 384x100 image
        // gives 8*100 + 100*48 = 5600 bytes.
        ESC_POS_Image = new byte[headerSize * bHeight + bHeight * bWidth];
        // 每一行单独发送一条 GS v 0 指令，高度为 1 点
        for (int i = 0; i < bHeight; i ++){
            ESC_POS_Image[ii++] = 0x1d;
            ESC_POS_Image[ii++] = 0x76;
            ESC_POS_Image[ii++] = 48;
            ESC_POS_Image[ii++] = 0x00;
            // xL/xH give the row width in bytes as a little-endian pair, and yL=1, yH=0 makes each
            // command exactly one dot tall.
            ESC_POS_Image[ii++] = (byte) (bWidth % 256);
            ESC_POS_Image[ii++] = (byte) (bWidth / 256);
            ESC_POS_Image[ii++] = 0x01;
            ESC_POS_Image[ii++] = 0x00;
            for (int k1 = 0; k1 < bWidth; ++ k1){
                for (int i2 = 0; i2 < 8; ++ i2){
                    // The new array starts zeroed, so OR-ing sets bits; the leftmost pixel of each
                    // group of 8 goes into the most significant bit.
                    ESC_POS_Image[ii] = (byte) (ESC_POS_Image[ii] |getPixelBit(k1*8 + i2,i,bitmap) << 7 - i2);
                }
                ii ++;
            }
        }
        return ESC_POS_Image;
    }
    public static byte[] print1D76(Bitmap bitmap,int sWidth) {
        if ((bitmap == null) | (sWidth <= 0)) {
            // Bad input returns the bytes of the text "null" followed by a newline instead of a
            // Java null, so callers that forward the result blindly would send that text to the
            // printer.
            return "null\n".getBytes();
        }
        return toRasterBytes(bitmap,sWidth);
    }
    // 1D76
    private static byte[] toRasterBytes(Bitmap origin,int sWidth) {
        int width = origin.getWidth();
        int height = origin.getHeight();
        if (width > sWidth){
            double tb = width;
            double ts = sWidth;
            double sWb = ts/tb;
            height = (int)(height*sWb);
            width = sWidth;
        }
        if (width % 8 != 0){
            width -= width % 8;
        }
        // The order matters: the image is scaled first, transparent images are then backed with
        // white, and the result is dithered, so every pixel becomes either opaque white or black.
        Bitmap dither = floydSteinbergDither(fillWhiteBackground(scaleBitmap(origin,width,height)));
    /*
    gs v 0 m(1) xl xh yl yh d1...dk
    m: 0-3 横向/纵向放大倍数
    xL，xH：打印的位图宽度，为16进制,单位：字节，也就是8的最小倍数
    yL，yH：打印的位图高度，16进制
    d1...dk：位图内容
    * */

        byte[] ESC_POS_Image;
        int ii = 0;
        int headerSize = 8;

        int bHeight = dither.getHeight();
        int bWidth = dither.getWidth() / 8;

        /* Create buffer for storing image as printer commands */
        ESC_POS_Image = new byte[headerSize *bHeight + bHeight * bWidth];

        /*
         *  GS v 0 m xL xH yL yH d1...dk, one command per pixel row
         */
        for (int i = 0; i < bHeight; i ++) {
            ESC_POS_Image[ii++] = 0x1d;
            ESC_POS_Image[ii++] = 0x76;
            ESC_POS_Image[ii++] = 0x30;
            ESC_POS_Image[ii++] = 0x0;
            ESC_POS_Image[ii++] = (byte)(bWidth % 256);
            ESC_POS_Image[ii++] = (byte)(bWidth / 256);
            ESC_POS_Image[ii++] = 0x1;
            ESC_POS_Image[ii++] = 0x0;
            for (int k1 = 0; k1 < bWidth; ++ k1) {
                for (int i2 = 0; i2 < 8; ++ i2) {
                    // Any pixel that is not exactly opaque white is printed as a dot.
                    int bit = (dither.getPixel(k1 * 8 + i2, i) == 0xFFFFFFFF) ? 0 : 1;
                    ESC_POS_Image[ii] = (byte)((ESC_POS_Image[ii]) | (bit << 7 - i2));
                }
                ii ++;
            }
        }

        /* Return byte array of printer commands, where bytes will be written to the printer one by one */
        return ESC_POS_Image;


    }
    private static byte[] toRasterBytesScaled(Bitmap src,int aWidth,int aHeight) {
        // The dot width is fixed at 576 rather than coming from the caller, and a wider requested
        // aWidth is shrunk with aHeight reduced proportionally.
        int sWidth = 576;
        if (aWidth > sWidth){
            double sWb = sWidth/((double)aWidth);
            aHeight = (int)(aHeight*sWb);
            aWidth = sWidth;
        }
        if (aWidth % 8 != 0){
            aWidth -= aWidth % 8;
        }
        Bitmap dither = floydSteinbergDither(fillWhiteBackground(scaleBitmap(src,aWidth,aHeight)));
        byte[] ESC_POS_Image;
        int ii = 0;
        int headerSize = 8;

        int bHeight = dither.getHeight();
        int bWidth = dither.getWidth() / 8;

        ESC_POS_Image = new byte[headerSize *bHeight + bHeight * bWidth];

        for (int i = 0; i < bHeight; i ++) {
            ESC_POS_Image[ii++] = 0x1d;
            ESC_POS_Image[ii++] = 0x76;
            ESC_POS_Image[ii++] = 0x30;
            ESC_POS_Image[ii++] = 0;
            // (byte)bWidth keeps only the low 8 bits, which equals bWidth % 256.
            ESC_POS_Image[ii++] = (byte)bWidth;
            ESC_POS_Image[ii++] = (byte)(bWidth / 256);
            ESC_POS_Image[ii++] = 0x1;
            ESC_POS_Image[ii++] = 0;
            for (int k1 = 0; k1 < bWidth; ++ k1) {
                for (int i2 = 0; i2 < 8; ++ i2) {
                    int bit = (dither.getPixel(k1 * 8 + i2, i) == 0xFFFFFFFF) ? 0 : 1;
                    ESC_POS_Image[ii] = (byte)((ESC_POS_Image[ii]) | (bit << 7 - i2));
                }
                ii ++;
            }
        }
        return ESC_POS_Image;
    }

    // 1B2A
    public static byte[] print_1b2a(Bitmap src,int sWidth) {
        if (src == null) {
            return "null".getBytes();
        }

        int width = src.getWidth();
        int height = src.getHeight();
        if (width > sWidth){
            double tb = width;
            double ts = sWidth;
            double sWb = ts/tb;
            height = (int)(height*sWb);
            width = sWidth;
        }
        // The height is floored to a multiple of 24 because each ESC * band is 24 dots tall, and
        // any leftover bottom rows are dropped; an image shorter than one band is stretched to
        // one band. The width needs no rounding because data is sent per column.
        if (height % 24 != 0){
            height -= height % 24;
        }
        height = Math.max(height, 24);
        Bitmap dither = floydSteinbergDither(fillWhiteBackground(scaleBitmap(src,width,height)));

        int k = 24;                        // 每行的点数
        int linesHeight = height / k;
        // ESC 3 24 first sets the line spacing to the band height, and ESC 2 at the end restores
        // the default. Each band takes 5 header bytes, 3 bytes per column and a trailing LF; for
        // example, 384x100 becomes 96 tall, giving 4 bands of 384*3+6 = 1158 bytes, or 4637 in
        // total.
        byte[] data = new byte[linesHeight * (width * 3 + 6) + 5];
        int offset = 0;
        data[offset++] = 0x1b; // ESC
        data[offset++] = 0x33; // 3
        data[offset++] = 24;
        for (int y = 0; y < linesHeight; y++) {
            data[offset++] = 0x1b; // ESC
            data[offset++] = 0x2a; // *
            data[offset++] = 0x21; // m = 33：24 点双密度
            data[offset++] = (byte)(width % 256);
            data[offset++] = (byte)(width / 256);
            // 每列 3 个字节，共 24 点
            for (int x = 0; x < width; x++) {
                for (int j = 0; j < 3; j++) {
                    for (int i = 0; i < 8; i++) {
                        // Within a column, byte j covers rows j*8 to j*8+7 of the band, and the
                        // top dot goes into bit 7.
                        if (dither.getPixel(x, i + j * 8 + y * k) != 0xFFFFFFFF) {
                            data[offset] |= 1 << (7 - i);
                        }
                    }
                    offset++;
                }
            }
            // An LF prints each band and feeds the paper to the next 24-dot strip.
            data[offset++] = 0x0a;
        }
        data[offset++] = 0x1b; // ESC
        data[offset++] = 0x32; // 2
        return data;
    }
    // 1B2A 8 点密度打印
    public static byte[] print_1b2a_8(Bitmap src,int sWidth) {
        if (src == null) {
            return "null".getBytes();
        }

        int width = src.getWidth();
        int height = src.getHeight();
        if (width > sWidth){
            double tb = width;
            double ts = sWidth;
            double sWb = ts/tb;
            height = (int)(height*sWb);
            width = sWidth;
        }
        // The scaled height is divided by 3 before being floored to a multiple of 8, so the image
        // is squashed vertically; for example, a height of 300 becomes 100, then 96, which gives
        // 12 bands. An image shorter than one band is stretched to one band.
        height /= 3;
        if (height % 8 != 0){
            height -= height % 8;
        }
        height = Math.max(height, 8);
        Bitmap dither = floydSteinbergDither(fillWhiteBackground(scaleBitmap(src,width,height)));

        int k = 8;                        // 每行的点数
        int linesHeight = height / k;
        // As above, ESC 3 24 and ESC 2 enclose the bands, as each 8-dot band prints 24 dots tall.
        // Each band takes 5 header bytes, one byte per column and a trailing LF, which is
        // width + 6 bytes.
        byte[] data = new byte[linesHeight * (width + 6) + 5];
        int offset = 0;
        data[offset++] = 0x1b; // ESC
        data[offset++] = 0x33; // 3
        data[offset++] = 24;
        for (int y = 0; y < linesHeight; y++) {
            data[offset++] = 0x1b; // ESC
            data[offset++] = 0x2a; // *
            data[offset++] = 0x01; // 模式选择 0：8 点单密度 1：8 点双密度 32：24 点单密度 33：24 点双密度
            data[offset++] = (byte)(width % 256);
            data[offset++] = (byte)(width / 256);
            //逐点列输出位图
            for (int x = 0; x < width; x++) {
                for (int i = 0; i < 8; i++) {
                    // Bit 7 holds the top dot of the band's column, as in the 24-dot encoder, but
                    // each column here has only a single byte.
                    if (dither.getPixel(x, i + y * k) != 0xFFFFFFFF) {
                        data[offset] |= 1 << (7 - i);
                    }
                }
                offset++;
            }
            data[offset++] = 0x0a;
        }
        data[offset++] = 0x1b; // ESC
        data[offset++] = 0x32; // 2
        return data;
    }


}

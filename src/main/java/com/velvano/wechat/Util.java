/*
 * Bitmap helpers for WeChatApi's shares: turns a bitmap into the bytes of a thumbnail, and reads a
 * thumbnail from a local file or an http(s) image URL.
 */
package com.velvano.wechat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Util {

    /**
     * JPEG keeps a 150 px thumbnail well under WeChat's 64 KB limit (WXMediaMessage.THUMB_LENGTH_LIMIT).
     */
    public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 85, output);
        if (needRecycle) {
            bmp.recycle();
        }
        return output.toByteArray();
    }

    /**
     * Returns null for a null or empty argument, or when the image can't be read or downloaded;
     * else the image forced to a size x size square, as ShareImage makes its thumbnail.
     */
    public static byte[] getThumbData(String thumOrImageOrImageUrl, int size) {
        if (thumOrImageOrImageUrl == null || thumOrImageOrImageUrl.isEmpty()) {
            return null;
        }
        Bitmap bmp;
        if (thumOrImageOrImageUrl.startsWith("http://") || thumOrImageOrImageUrl.startsWith("https://")) {
            bmp = downloadBitmap(thumOrImageOrImageUrl);
        } else {
            bmp = BitmapFactory.decodeFile(thumOrImageOrImageUrl);
        }
        if (bmp == null) {
            return null;
        }
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, size, size, true);
        if (thumbBmp != bmp) {
            bmp.recycle();
        }
        return bmpToByteArray(thumbBmp, true);
    }

    private static Bitmap downloadBitmap(String imageUrl) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(imageUrl).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}

/*
 * Turns a GIF stream into an AnimationDrawable. It reads the whole stream into memory and decodes
 * it with StandardGifDecoder, using a provider that gives every frame a fresh bitmap. Each decoded
 * frame is added with its own delay, and the frame bitmaps are also kept in a list for the owner.
 * Truncated data and data with no frames are both reported as an IOException.
 */
package com.garsatro.apdk.views.gif;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.util.ArrayList;
import java.util.List;

/**
 * The gif's frames, decoded with Glide's StandardGifDecoder, as an AnimationDrawable.
 */
public class GifAnimationDrawable extends AnimationDrawable {
    private final List<Bitmap> mBitmaps = new ArrayList<>();

    public GifAnimationDrawable(Context context, InputStream inputStream) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Reads in 16 KB chunks until the end of the stream; the stream is not closed here.
        byte[] buffer = new byte[16 * 1024];
        int read;
        while ((read = inputStream.read(buffer)) != -1) {
            bytes.write(buffer, 0, read);
        }

        StandardGifDecoder decoder = new StandardGifDecoder(new FrameBitmapProvider());
        try {
            decoder.read(bytes.toByteArray());
            int frameCount = decoder.getFrameCount();
            for (int i = 0; i < frameCount; i++) {
                // advance moves to the next frame before it is read, so the first call lands on
                // frame 0.
                decoder.advance();
                Bitmap frame = decoder.getNextFrame();
                // Null frames are skipped, so there can be fewer drawable frames than frameCount.
                if (frame != null) {
                    mBitmaps.add(frame);
                    addFrame(new BitmapDrawable(context.getResources(), frame), decoder.getNextDelay());
                }
            }
        } catch (BufferUnderflowException e) {
            // The header parser throws this for truncated data.
            throw new IOException("Truncated gif data", e);
        } finally {
            // Runs on success and on failure alike. Bitmaps already added stay valid because the
            // provider's release methods keep nothing.
            decoder.clear();
        }

        // For example, data that is not a GIF gives a frame count of 0, so no frames are added and
        // this throws.
        if (mBitmaps.isEmpty()) {
            throw new IOException("Not a gif image");
        }
    }

    /**
     * These are the same bitmaps the drawable frames draw.
     */
    public List<Bitmap> getBitmaps() {
        return mBitmaps;
    }

    // Every frame gets its own bitmap, so the frames stay valid after decoding.
    private static class FrameBitmapProvider implements GifDecoder.BitmapProvider {
        @Override
        public Bitmap obtain(int width, int height, Bitmap.Config config) {
            return Bitmap.createBitmap(width, height, config);
        }

        /**
         * Nothing is pooled: released bitmaps and arrays are left to the garbage collector.
         */
        @Override
        public void release(Bitmap bitmap) {
        }

        @Override
        public byte[] obtainByteArray(int size) {
            return new byte[size];
        }

        @Override
        public void release(byte[] bytes) {
        }

        @Override
        public int[] obtainIntArray(int size) {
            return new int[size];
        }

        @Override
        public void release(int[] array) {
        }
    }
}

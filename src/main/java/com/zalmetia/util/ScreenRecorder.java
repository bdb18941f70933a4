/*
 * Records one session on its own thread. run sets up an H.264 encoder that takes its input from a
 * surface and an MPEG-4 muxer, then points a virtual display of the projection at that surface. It
 * then loops, moving encoded output into the muxer, until another thread calls quit. The muxer
 * gets its track and starts only when the encoder reports its output format. release tears down
 * the encoder, display, muxer and projection however the run ends.
 */
package com.zalmetia.util;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.projection.MediaProjection;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Records the screen to an MPEG-4 file: the projection draws onto the input surface of an H.264
 * encoder, and this thread drains the encoder into a MediaMuxer until quit() is called.
 */
public class ScreenRecorder extends Thread {

    private static final String TAG = "ScreenRecorder";
    private static final String MIME_TYPE = "video/avc";
    private static final int FRAME_RATE = 30;
    /**
     * KEY_I_FRAME_INTERVAL is in seconds, so at 30 frames per second a key frame comes about every
     * 300 frames.
     */
    private static final int I_FRAME_INTERVAL = 10;
    /**
     * The output wait is in microseconds: 10000 is 10 ms, roughly how long a quit() can go unseen
     * before the loop checks again.
     */
    private static final long TIMEOUT_US = 10000;

    private final int width;
    private final int height;
    private final int bitRate;
    private final int dpi;
    private final MediaProjection projection;
    private final String dstPath;
    /**
     * Set by quit() on another thread and read by the recording loop, so it must be visible across
     * threads.
     */
    private final AtomicBoolean quit = new AtomicBoolean(false);
    /**
     * Reused for every dequeue; writeSample reads the flags, offset and size that the last dequeue
     * filled in.
     */
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    MediaCodec encoder;
    private Surface surface;
    private MediaMuxer muxer;
    private VirtualDisplay virtualDisplay;
    /**
     * Stays -1 until the output format arrives; muxerStarted then guards both the writes and
     * muxer.stop().
     */
    private int videoTrackIndex = -1;
    private boolean muxerStarted = false;

    public ScreenRecorder(int width, int height, int bitRate, int dpi, MediaProjection projection, String dstPath) {
        super(TAG);
        this.width = width;
        this.height = height;
        this.bitRate = bitRate;
        this.dpi = dpi;
        this.projection = projection;
        this.dstPath = dstPath;
    }

    /** Stops the recording; the thread finishes the file and releases everything. */
    public final void quit() {
        quit.set(true);
    }

    @Override
    public void run() {
        try {
            prepareEncoder();
            muxer = new MediaMuxer(dstPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // An empty callback is registered before the virtual display is created, because newer
            // platform releases refuse createVirtualDisplay without one.
            projection.registerCallback(new MediaProjection.Callback() {
            }, null);
            // The display renders straight into the encoder's input surface at the recorder's size
            // and density, so frames reach the encoder without passing through this thread.
            virtualDisplay = projection.createVirtualDisplay(TAG + "-display", width, height, dpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, surface, null, null);
            recordVirtualDisplay();
        } catch (Exception e) {
            // Any failure in setup or in the loop is only logged; finally still releases whatever
            // was built, so a half-built recorder is torn down too.
            Log.e(TAG, "recording failed", e);
        } finally {
            release();
        }
    }

    void prepareEncoder() throws Exception {
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);

        // MediaCodec needs configure before createInputSurface, and createInputSurface before
        // start; any other order fails.
        encoder = MediaCodec.createEncoderByType(MIME_TYPE);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        surface = encoder.createInputSurface();
        encoder.start();
    }

    private void recordVirtualDisplay() {
        while (!quit.get()) {
            // Waits up to TIMEOUT_US. A timeout returns a negative code other than the format
            // change, and the loop then just checks quit again.
            int index = encoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_US);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The format, with its codec-specific data, arrives once before the first frame,
                // and the muxer can take its track and start only then.
                videoTrackIndex = muxer.addTrack(encoder.getOutputFormat());
                muxer.start();
                muxerStarted = true;
            } else if (index >= 0) {
                writeSample(index);
                // Each dequeued buffer goes back to the encoder whether it was written or not, or
                // the encoder runs out of output buffers; false renders nothing.
                encoder.releaseOutputBuffer(index, false);
            }
        }
    }

    private void writeSample(int index) {
        // Codec config data is already in the track's format.
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            bufferInfo.size = 0;
        }
        // Frames that come before the muxer starts are dropped, as are empty buffers and config
        // buffers.
        if (bufferInfo.size != 0 && muxerStarted) {
            ByteBuffer encodedData = encoder.getOutputBuffer(index);
            // position and limit mark off just this sample's bytes inside the codec's buffer.
            encodedData.position(bufferInfo.offset);
            encodedData.limit(bufferInfo.offset + bufferInfo.size);
            muxer.writeSampleData(videoTrackIndex, encodedData, bufferInfo);
        }
    }

    private void release() {
        if (encoder != null) {
            encoder.stop();
            encoder.release();
        }
        if (virtualDisplay != null) {
            virtualDisplay.release();
        }
        if (muxer != null) {
            // MediaMuxer.stop throws on a muxer that never started, hence the check; release runs
            // either way.
            if (muxerStarted) {
                muxer.stop();
            }
            muxer.release();
        }
        if (projection != null) {
            // Ends capture for the projection session that was passed in.
            projection.stop();
        }
    }
}

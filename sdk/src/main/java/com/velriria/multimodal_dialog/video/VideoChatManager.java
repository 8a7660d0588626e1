/*
 * Singleton that owns local video on the shared AliRtcEngine. With internal video, start creates a
 * render view, binds it as the camera canvas and starts the preview. Otherwise it switches the
 * camera track to an external source, so sendVideoFrame can push I420 frames scaled to the
 * configured size. started together with localView records which mode is live, where a non-null
 * localView means internal, and stopLocked undoes exactly that mode. The instance lock guards all
 * state, while callbacks and publishLocalVideo's engine call run outside it. Moves of the view
 * between containers are posted to the caller's UI Handler.
 */
package com.velriria.multimodal_dialog.video;

import android.content.Context;
import android.os.Handler;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.alivc.rtc.AliRtcEngine;
import com.velriria.multimodal_dialog.util.ConvLog;
import com.velriria.multimodal_dialog.util.ImgScaler;

/**
 * 单例，管理本地视频：内部视频走引擎的摄像头预览，外部视频由调用方推送 I420 帧。
 * Runs on the shared AliRtcEngine that the RTC side (TYRtcManager) created. Call init, set and
 * setUseInternalVideo before start; release undoes start.
 */
public class VideoChatManager {
    private static final String TAG = VideoChatManager.class.getSimpleName();
    /**
     * Every engine call here that takes a track uses the camera track.
     */
    private static final AliRtcEngine.AliRtcVideoTrack CAMERA = AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera;

    // 错误码
    private static final int ERROR_NOT_INITIALIZED = 2001;   // 未 init 或无引擎
    /**
     * pushFrameLocked also returns this code while an internal preview is running, not only before
     * start.
     */
    private static final int ERROR_NOT_STARTED_EXTERNAL = 2002; // 未以外部视频方式 start
    private static final int ERROR_INVALID_FRAME = 2003;     // 帧为空或数据不足 width*height*3/2
    private static final int ERROR_INVALID_CONFIG = 2004;    // 视频配置宽高非法

    /**
     * volatile so the double-checked getInstance never hands out a partly constructed instance.
     */
    private static volatile VideoChatManager instance;

    private Context context;
    private IVideoChatCallback callback;
    // Kept from init; never re-created here, so release still works after the engine is destroyed.
    private AliRtcEngine engine;
    private TYVideoConfig config;
    private boolean useInternalVideo = true;
    private ViewGroup container;
    private Handler uiHandler;

    /**
     * True from a successful start until stopLocked. Combined with localView, it tells stopLocked
     * which engine setting to undo.
     */
    private boolean started = false;
    // 内部视频时的本地预览视图；外部视频时为 null
    private SurfaceView localView;

    private VideoChatManager() {
    }

    public static VideoChatManager getInstance() {
        if (instance == null) {
            synchronized (VideoChatManager.class) {
                if (instance == null) {
                    instance = new VideoChatManager();
                }
            }
        }
        return instance;
    }

    /**
     * 保存 context 与回调，并获取 RTC 侧已创建的共享引擎。A running start is undone first.
     */
    public synchronized void init(Context context, IVideoChatCallback callback) {
        // Stopping first turns off the old preview or external source on the current engine before
        // that engine is replaced below.
        if (started) {
            ConvLog.w(TAG, "init while started, release previous start");
            stopLocked();
        }
        this.context = context;
        this.callback = callback;
        // A null context leaves engine null, so start fails with ERROR_NOT_INITIALIZED and pushes
        // fail with ERROR_NOT_STARTED_EXTERNAL until init is called again with a context.
        if (context == null) {
            ConvLog.e(TAG, "init: context is null");
            this.engine = null;
            return;
        }
        this.engine = AliRtcEngine.getInstance(context.getApplicationContext(), null);
        ConvLog.i(TAG, "init done");
    }

    /**
     * Read on every push, not at start, so a new config applies from the next sendVideoFrame. A
     * null config means frames are pushed at their own size.
     */
    public synchronized void set(TYVideoConfig config) {
        this.config = config;
        ConvLog.d(TAG, "set videoConfig:" + config);
    }

    /**
     * true：引擎内部采集摄像头；false：外部推帧（sendVideoFrame）。Read by start.
     */
    public synchronized void setUseInternalVideo(boolean useInternalVideo) {
        // Changing this while started has no effect until the next start, which first stops the
        // running mode.
        this.useInternalVideo = useInternalVideo;
    }

    /**
     * 本地预览的容器及其 UI 线程 Handler。If the internal preview is already running, its view
     * moves to the new container.
     */
    public synchronized void setVideoContainer(ViewGroup container, Handler uiHandler) {
        // The view is attached only while a preview is running, so a container set before start is
        // used by start itself. Setting a null container or handler stops later attaches but
        // leaves an already attached view where it is.
        this.container = container;
        this.uiHandler = uiHandler;
        attachLocalViewLocked();
    }

    /**
     * 开始视频。Failures are reported through IVideoChatCallback.onError.
     */
    public void start() {
        // The callback and the error are captured under the lock and reported after it is
        // released, so onError never runs while this manager's lock is held.
        IVideoChatCallback cb;
        int errorCode = 0;
        String errorMsg = null;
        synchronized (this) {
            cb = callback;
            // context is checked as well as engine because the internal path needs it to create
            // the render view.
            if (engine == null || context == null) {
                errorCode = ERROR_NOT_INITIALIZED;
                errorMsg = "VideoChatManager is not initialized";
            } else {
                // Starting again stops the running mode first, which is how a changed
                // useInternalVideo takes effect.
                if (started) {
                    ConvLog.w(TAG, "start again, release previous start");
                    stopLocked();
                }
                if (useInternalVideo) {
                    // The view is bound as the canvas before the preview starts. If startPreview
                    // fails, the binding is cleared, so no canvas is left pointing at a view that
                    // is about to be dropped.
                    SurfaceView view = engine.createRenderSurfaceView(context);
                    AliRtcEngine.AliRtcVideoCanvas canvas = new AliRtcEngine.AliRtcVideoCanvas();
                    canvas.view = view;
                    int ret = engine.setLocalViewConfig(canvas, CAMERA);
                    if (ret == 0) {
                        ret = engine.startPreview();
                        if (ret != 0) {
                            engine.setLocalViewConfig(null, CAMERA);
                        }
                    }
                    // The failing engine code is reported unchanged. For example, a return of 5
                    // from startPreview reaches onError as code 5, and started stays false.
                    if (ret != 0) {
                        errorCode = ret;
                        errorMsg = "start local preview failed";
                    } else {
                        // localView is set only on success. Its being non-null is what marks
                        // internal mode for stopLocked and pushFrameLocked.
                        localView = view;
                        started = true;
                        attachLocalViewLocked();
                    }
                } else {
                    // External mode leaves localView null; pushFrameLocked relies on that null to
                    // allow pushing.
                    int ret = engine.setExternalVideoSource(true, CAMERA);
                    if (ret != 0) {
                        errorCode = ret;
                        errorMsg = "enable external video source failed";
                    } else {
                        started = true;
                    }
                }
                ConvLog.i(TAG, "start internal:" + useInternalVideo + ", started:" + started);
            }
        }
        // Every engine failure above is nonzero, so an errorCode of 0 here means start succeeded.
        if (errorCode != 0) {
            ConvLog.e(TAG, "start failed: " + errorCode + " " + errorMsg);
            if (cb != null) {
                cb.onError(errorCode, errorMsg);
            }
        }
    }

    /**
     * 推送外部 I420 视频帧，缩放到配置的宽高。Only after start with external video; the result
     * (success = engine result 0) goes to the callback, which may be null.
     */
    public void sendVideoFrame(TYVideoFrame frame, IVideoChatPushFrameCallback callback) {
        // The push runs under the lock, but the result callback runs afterwards on the caller's
        // thread, outside it.
        int ret;
        synchronized (this) {
            ret = pushFrameLocked(frame);
        }
        if (ret != 0) {
            ConvLog.v(TAG, "sendVideoFrame failed:" + ret);
        }
        if (callback != null) {
            callback.onPushFrameResult(ret == 0, ret);
        }
    }

    /**
     * Must be called with the lock held. The checks run in the order mode, frame, config, and the
     * first failing check's code is returned; after that the engine's own return value is the
     * result, with 0 meaning pushed.
     */
    private int pushFrameLocked(TYVideoFrame frame) {
        if (!started || localView != null || engine == null) {
            return ERROR_NOT_STARTED_EXTERNAL;
        }
        // The sizes are multiplied as long so a large width*height cannot overflow int and slip
        // past the check. For example, 320x240 needs at least 320*240*3/2 = 115200 bytes; extra
        // bytes beyond that are allowed.
        if (frame == null || frame.getData() == null || frame.getWidth() <= 0 || frame.getHeight() <= 0
                || (long) frame.getData().length < (long) frame.getWidth() * frame.getHeight() * 3 / 2) {
            return ERROR_INVALID_FRAME;
        }
        // 无配置时按原尺寸推送
        int dstW = config != null ? config.getWidth() : frame.getWidth();
        int dstH = config != null ? config.getHeight() : frame.getHeight();
        // A config with zero or negative size is rejected here, because TYVideoConfig accepts any
        // values.
        if (dstW <= 0 || dstH <= 0) {
            return ERROR_INVALID_CONFIG;
        }
        byte[] data = frame.getData();
        // Scaling happens only when the size differs; otherwise the caller's own array is pushed.
        // For example, a 320x240 frame with a 640x1080 config becomes 640x1080, and the test
        // expects 640*1080*3/2 = 1036800 bytes.
        if (dstW != frame.getWidth() || dstH != frame.getHeight()) {
            data = ImgScaler.scaleYuv420p(data, frame.getWidth(), frame.getHeight(), dstW, dstH);
        }
        // The format and size describe the data after scaling, so the width and height are dstW
        // and dstH, not the frame's own.
        AliRtcEngine.AliRtcRawDataFrame rawFrame = new AliRtcEngine.AliRtcRawDataFrame();
        rawFrame.data = data;
        rawFrame.format = AliRtcEngine.AliRtcVideoFormat.AliRtcVideoFormatI420;
        rawFrame.width = dstW;
        rawFrame.height = dstH;
        return engine.pushExternalVideoFrame(rawFrame, CAMERA);
    }

    /**
     * 发布/取消发布本地视频（音视频模式切换）。The engine reports the publish-state change, which
     * TYRtcEngine turns into RTCSwitchChatTypeResult. Returns the engine result, -1 without engine.
     */
    public int publishLocalVideo(boolean enable) {
        // The engine is read under the lock but used outside it, as the note below requires.
        AliRtcEngine rtcEngine;
        synchronized (this) {
            rtcEngine = engine;
        }
        if (rtcEngine == null) {
            ConvLog.w(TAG, "publishLocalVideo ignored: no engine");
            // -1 is this method's own code for having no engine. It differs from the 2001 that
            // start reports.
            return -1;
        }
        // Called outside the lock: the engine may report the state change on this thread.
        int ret = rtcEngine.publishLocalVideoStream(enable);
        ConvLog.i(TAG, "publishLocalVideo enable:" + enable + ", ret:" + ret);
        return ret;
    }

    /**
     * 撤销 start。Safe when not started, and after the engine was destroyed.
     */
    public synchronized void release() {
        // Without a running start nothing is touched, so calling release twice does no harm.
        if (!started) {
            ConvLog.d(TAG, "release: not started");
            return;
        }
        stopLocked();
        ConvLog.i(TAG, "release done");
    }

    /**
     * Undoes whichever mode start set up: the preview and canvas binding for internal, the
     * external source for external. With a null engine the engine calls are skipped, but the view
     * and the flags are still reset.
     */
    private void stopLocked() {
        if (engine != null) {
            if (localView != null) {
                engine.stopPreview();
                engine.setLocalViewConfig(null, CAMERA);
            } else {
                engine.setExternalVideoSource(false, CAMERA);
            }
        }
        // Detach has to come before localView is cleared, because it reads localView to know which
        // view to remove.
        detachLocalViewLocked();
        localView = null;
        started = false;
    }

    // 在 UI 线程把本地预览移入容器（容器和 Handler 都设置了才移）
    private void attachLocalViewLocked() {
        // The fields are copied into finals, so the posted task uses today's values even if the
        // fields change before it runs.
        final SurfaceView view = localView;
        final ViewGroup target = container;
        final Handler handler = uiHandler;
        if (view == null || target == null || handler == null) {
            return;
        }
        handler.post(() -> {
            ViewParent parent = view.getParent();
            // When the view is already in the target there is nothing to do, so repeated attaches
            // never add the view twice.
            if (parent == target) {
                return;
            }
            // A view can have only one parent and addView throws if it already has one, so the
            // view is removed from its old container first.
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(view);
            }
            target.addView(view, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        });
    }

    // 在 UI 线程把本地预览移出它所在的容器
    private void detachLocalViewLocked() {
        // Hierarchy changes are posted to the UI Handler. Without a handler the view stays
        // wherever it is.
        final SurfaceView view = localView;
        final Handler handler = uiHandler;
        if (view == null || handler == null) {
            return;
        }
        handler.post(() -> {
            ViewParent parent = view.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(view);
            }
        });
    }
}

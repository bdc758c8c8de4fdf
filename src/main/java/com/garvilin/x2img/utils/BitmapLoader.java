/*
 * Loads bitmaps on its own background thread through a caller-supplied ImageCallback, keeps them
 * in a byte-bounded LruCache and hands each result back to the main thread. load touches the view
 * directly: on a cache hit it sets the bitmap, otherwise it shows a placeholder, tags the view
 * with a LoadTask and queues it. The first queued task starts the thread. The worker drains the
 * queue, caches each fetched bitmap and posts the task to the main handler, which reads the bitmap
 * back from the cache and calls onBitmapLoaded. The view tag ties a view to its latest request, so
 * reusing a view cancels the earlier one.
 */
package com.garvilin.x2img.utils;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.util.LruCache;
import android.support.v7.widget.AppCompatImageView;

import com.garvilin.x2img.R;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentLinkedQueue;

public class BitmapLoader<K, T> extends HandlerThread implements Handler.Callback {

    private Handler workerHandler;
    private Handler mainHandler;
    private LruCache<K, Bitmap> memoryCache;

    /**
     * True from posting a drain message until that drain finishes, so repeated load calls post at
     * most one. Tasks queued while it is true are picked up by the drain loop or by the handover
     * check.
     */
    private volatile boolean scheduled = false;
    /**
     * Set by shutdown. It stops the drain loop, main-thread delivery and any further rescheduling.
     */
    private volatile boolean released = false;
    private final ConcurrentLinkedQueue<LoadTask> pendingTasks = new ConcurrentLinkedQueue<>();

    /**
     * Byte budget for the LruCache, because sizeOf below measures entries in bytes.
     */
    private int cacheSize;

    public BitmapLoader(int cacheSize) {
        super("BitmapCacheLoader", Process.THREAD_PRIORITY_BACKGROUND);
        this.cacheSize = cacheSize;
    }

    private void putToCache(K key, Bitmap value) {
        if (value != null) {
            if (memoryCache == null) {
                // Created on the first successful load. Each entry counts row bytes times height,
                // for example a 100x100 ARGB_8888 bitmap with 400 row bytes counts 40000.
                memoryCache = new LruCache<K, Bitmap>(cacheSize) {
                    @Override
                    protected int sizeOf(K key, Bitmap value) {
                        return bitmapSize(key, value);
                    }

                    protected int bitmapSize(K key, Bitmap bitmap) {
                        return bitmap.getRowBytes() * bitmap.getHeight();
                    }
                };
            }
            // Adding an entry evicts least-recently-used bitmaps until the total fits within
            // cacheSize.
            memoryCache.put(key, value);
        }
    }

    private void scheduleProcessing() {
        if (!scheduled) {
            scheduled = true;
            initHandlers();
            workerHandler.sendEmptyMessage(MSG_PROCESS_PENDING_TASKS);
        }
    }

    /**
     * A null workerHandler means the thread has not been started. getLooper blocks until the
     * started thread has prepared its looper. Both handlers call back into handleMessage, which is
     * why the message codes are shared.
     */
    private void initHandlers() {
        if (workerHandler == null) {
            start();
            released = false;
            workerHandler = new Handler(getLooper(), this);
            mainHandler = new Handler(Looper.getMainLooper(), this);
        }
    }

    // runs on the worker thread; results are handed to the main thread
    private void processPendingTasks() {
        LoadTask task = pendingTasks.poll();
        // If shutdown sets released mid-drain, the loop stops and leaves any remaining tasks in
        // the queue for shutdown to clear.
        while (task != null && !released) {
            task.fetchBitmap();
            // The task is posted even when its fetch was skipped or returned null. Delivery then
            // reads whatever the cache holds, which may be null.
            mainHandler.sendMessage(mainHandler.obtainMessage(MSG_DELIVER_TO_VIEW, task));
            task = pendingTasks.poll();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_PROCESS_PENDING_TASKS:
                // This runs on the worker thread.
                processPendingTasks();
                // Cleared before the handover so a task queued after the queue ran dry but while
                // scheduled was still true is not stranded. The handover message re-checks the
                // queue and reschedules.
                scheduled = false;
                workerHandler.sendEmptyMessage(MSG_HANDOVER);
                return true;
            case MSG_HANDOVER:
                if (!pendingTasks.isEmpty() && !released) {
                    scheduleProcessing();
                }
                return true;
            // This runs on the main thread, where exceptions from the callback are printed and
            // swallowed.
            case MSG_DELIVER_TO_VIEW:
                if (!released) {
                    Object obj = msg.obj;
                    if (obj instanceof BitmapLoader.LoadTask) {
                        try {
                            ((LoadTask) obj).deliverToView();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                return true;
            // This runs on the worker thread. quit stops the looper, and nulling the handlers
            // makes initHandlers treat the loader as unstarted.
            case MSG_CLEAR_AND_SHUTDOWN:
                quit();
                if (memoryCache != null) {
                    memoryCache.evictAll();
                }
                pendingTasks.clear();
                workerHandler.removeMessages(MSG_HANDOVER);
                workerHandler = null;
                mainHandler = null;
                return true;
            default:
                return false;
        }
    }

    /**
     * Evicts all bitmaps and drops queued tasks, but leaves the queue untouched when no cache has
     * been created yet.
     */
    public void clearCache() {
        if (memoryCache != null) {
            memoryCache.evictAll();
            pendingTasks.clear();
        }
    }

    public void load(K key, AppCompatImageView target, T data, ImageCallback<T> callback) {
        if (target != null && key != null) {
            // The tag under the app_name resource id holds the view's current LoadTask.
            Object oldTask = target.getTag(R.string.app_name);
            if (oldTask != null && oldTask instanceof BitmapLoader.LoadTask) {
                LoadTask task = (LoadTask) oldTask;
                // A cancelled task skips both fetching and delivery. Removing it from the queue
                // only matters if the worker has not polled it yet.
                task.cancel();
                pendingTasks.remove(task);
            }

            Bitmap cachedBitmap = null;
            if (memoryCache != null) {
                cachedBitmap = memoryCache.get(key);
            }
            // On a cache hit the bitmap is set directly without calling the callback, and the tag
            // is cleared so a later load finds no task to cancel.
            if (cachedBitmap != null) {
                target.setImageBitmap(cachedBitmap);
                target.setTag(R.string.app_name, null);
            } else if (callback != null) {
                callback.showPlaceholder(target);
                LoadTask newTask = new LoadTask(key, target, data, callback);
                target.setTag(R.string.app_name, newTask);
                pendingTasks.add(newTask);
                scheduleProcessing();
            }
        }
    }

    public void shutdown() {
        if (workerHandler != null) {
            // Set before the shutdown message is posted so that work already queued ahead of it
            // stops early. If the thread was never started, nothing happens.
            released = true;
            workerHandler.sendEmptyMessage(MSG_CLEAR_AND_SHUTDOWN);
        }
    }

    /**
     * showPlaceholder and onBitmapLoaded are called on the main thread, loadBitmap on the worker
     * thread.
     */
    public interface ImageCallback<T> {
        void showPlaceholder(AppCompatImageView target);
        void onBitmapLoaded(Bitmap bitmap, AppCompatImageView target);
        Bitmap loadBitmap(T data);
    }

    /**
     * An inner class, so it reads the enclosing loader's cache and uses its K and T types.
     */
    class LoadTask {
        private final WeakReference<AppCompatImageView> viewRef;
        private ImageCallback<T> callback;
        private K key;
        private T data;
        private boolean cancelled = false;

        public LoadTask(K key, AppCompatImageView target, T data, ImageCallback<T> callback) {
            this.viewRef = new WeakReference<>(target);
            this.callback = callback;
            this.key = key;
            this.data = data;
        }

        public void cancel() {
            cancelled = true;
        }

        /**
         * The result goes only into the shared cache, and deliverToView later looks it up by key.
         * If it was evicted in between, onBitmapLoaded receives null.
         */
        public void fetchBitmap() {
            if (callback != null && !cancelled) {
                Bitmap loadedBitmap = callback.loadBitmap(this.data);
                if (loadedBitmap != null) {
                    putToCache(key, loadedBitmap);
                }
            }
        }

        public void deliverToView() {
            if (!cancelled) {
                // The view is held weakly so a queued task does not keep it alive. If it has been
                // collected, delivery is dropped.
                AppCompatImageView target = viewRef.get();
                if (target != null) {
                    Bitmap bitmap = memoryCache == null ? null : memoryCache.get(key);
                    if (!cancelled && callback != null) {
                        callback.onBitmapLoaded(bitmap, target);
                    }
                }
            }
        }
    }


    /**
     * These message codes are handled by handleMessage. PROCESS and HANDOVER go to the worker
     * handler, DELIVER to the main handler and CLEAR_AND_SHUTDOWN to the worker.
     */
    private static final int MSG_PROCESS_PENDING_TASKS = 0x01;
    private static final int MSG_DELIVER_TO_VIEW = 0x02;
    private static final int MSG_HANDOVER = 0x03;
    private static final int MSG_CLEAR_AND_SHUTDOWN = 0x04;
}

package fr.pelderio.sop.vk.internal;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import fr.pelderio.sop.vk.VirtualKey;
import fr.pelderio.sop.vk.VirtualKeyManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.WeakHashMap;

/**
 * Single process-wide binding to VirtualKeyService. Jobs given before the binding is up are queued
 * and run on connect; jobs registered with catchConnectionLost run with a null binder when it
 * drops.
 */
public class VirtualKeyServiceConnection implements ServiceConnection {
    private static final String TAG = "VKSConn";
    /**
     * Values hold the listener only weakly, so an entry does not keep its key listener alive.
     */
    private static WeakHashMap<VirtualKeyManager.RepositoryEventListener, RepoListenerAdapter> sRepoListenerAdapters = new WeakHashMap<>();
    private static VirtualKeyServiceConnection sInstance = null;

    private final Context mContext;
    private final Handler mHandler;
    private VirtualKeyService.LocalBinder mVkService;

    private boolean mIsConnected = false;

    //Collaborateurs liste des travaux a effectuer et liste des travaux a effectuer si connexion perdu
    private final ArrayList<Job> mJobs = new ArrayList<>();
    private final ArrayList<Job> mLostConnectionJobs = new ArrayList<Job>();

    //Adaptateur qui relaie les événements du dépôt sur le Handler donné
    public static VirtualKeyManager.RepositoryEventListener createRepoListenerAdapter(VirtualKeyManager.RepositoryEventListener l, Handler h) {
        RepoListenerAdapter adapter = new RepoListenerAdapter(l, h);

        sRepoListenerAdapters.put(l, adapter);
        return adapter;
    }

    public static RepoListenerAdapter getRepoListenerAdapter(VirtualKeyManager.RepositoryEventListener l) {
        return sRepoListenerAdapters.get(l);
    }

    /**
     * Double-checked creation: only the thread that created the instance starts and binds the
     * service, so that happens once per instance.
     */
    public static VirtualKeyServiceConnection get(Context c) {
        VirtualKeyServiceConnection instance = sInstance;
        boolean createInstance = false;

        if (instance == null) { // first step test
            synchronized (VirtualKeyServiceConnection.class) {
                if (sInstance == null) {
                    sInstance = new VirtualKeyServiceConnection(c.getApplicationContext());
                    createInstance = true;
                }
            }
        }
        if (createInstance) {
            // From API 26 on, a service started while the app may be in the background must go
            // through startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                c.startForegroundService(VirtualKeyService.getIntent(c));
            } else {
                c.startService(VirtualKeyService.getIntent(c));
            }
            // Bound on the application context so the binding is not tied to the caller's context.
            c.getApplicationContext().bindService(VirtualKeyService.getIntent(c), sInstance, Context.BIND_AUTO_CREATE);
        }
        return sInstance;
    }

    private VirtualKeyServiceConnection(Context context) {
        mContext = context;
        mHandler = new Handler(context.getMainLooper());
    }
    
    // Synchronized with onServiceConnected, so a job queued from another thread is not lost
    // while the queue is run and cleared.
    public synchronized VirtualKeyServiceConnection then(final Job job) {
        if(mIsConnected) {
            mHandler.post(new Runnable() {
                @Override public void run() {
                    // Checked again when the job runs, since the connection may drop between
                    // posting and running; the job then goes to the next connection.
                    if(mIsConnected) {
                        job.doJob(mVkService);
                    } else {
                        get(mContext).then(job);
                    }
                }
            });
        } else {
            //On attend une future connection
            mJobs.add(job);
        }
        return this;
    }

    /**
     *  Synchronous execution of the job once the service is connected
     */
    public VirtualKeyServiceConnection execute(final Job job) {
        // The caller holds the job's monitor while queuing, so the wrapper, which locks the same
        // monitor, cannot notify before wait() has released it. An interrupt ends the wait, with
        // the flag set again.
        synchronized(job) {
            boolean done = false;

            then(new Job() {
                @Override public void doJob(VirtualKeyService.LocalBinder vkService) {
                    synchronized(job) {
                        job.doJob(vkService);
                        job.notifyAll();
                    }
                }
            });
            while(!done) {
                try {
                    job.wait();
                    done = true;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        return this;
    }

    public synchronized void catchConnectionLost(Job job) {
        mLostConnectionJobs.add(job);
    }

    @Override
    public synchronized void onServiceConnected(ComponentName name, IBinder service) {
        Log.i(TAG, "Connected to VirtualKey Service");
        mVkService = (VirtualKeyService.LocalBinder) service;
        mIsConnected = true;

        // Runs on the thread delivering onServiceConnected, in the order the jobs were queued.
        for(Job j : mJobs) {
            j.doJob(mVkService);
        }
        mJobs.clear();
    }

    @Override
    public synchronized void onServiceDisconnected(ComponentName name) {
        mIsConnected = false;
        synchronized (VirtualKeyServiceConnection.class) {
            // Cleared so the next get() builds a fresh connection and binds again; this one is
            // unbound, so it takes no more callbacks.
            sInstance = null;
        }
        mContext.unbindService(this);
        // Each lost-connection job runs once with a null binder, then the list is emptied.
        for(Job j : mLostConnectionJobs) {
            j.doJob(null);
        }
        mLostConnectionJobs.clear();
    }

    /**
     * Relays repository events to the listener on the given Handler's thread; an event is dropped
     * when the listener was collected or clear() was called.
     */
    public static class RepoListenerAdapter implements VirtualKeyManager.RepositoryEventListener {
        private final Handler mHandler;
        private final WeakReference<VirtualKeyManager.RepositoryEventListener> mListener;

        private RepoListenerAdapter(VirtualKeyManager.RepositoryEventListener l, Handler h) {
            mHandler = h;
            mListener = new WeakReference<>(l);
        }

        public void clear() {
            mListener.clear();
        }

        @Override
        public void onVirtualKeyAdded(final VirtualKey vk) {
            mHandler.post(new Runnable() {
                @Override public void run() {
                    VirtualKeyManager.RepositoryEventListener l = mListener.get();

                    if(l != null) {
                        l.onVirtualKeyAdded(vk);
                    }
                }
            });
        }

        @Override
        public void onVirtualKeyRemoved(final  VirtualKey vk) {
            mHandler.post(new Runnable() {
                @Override public void run() {
                    VirtualKeyManager.RepositoryEventListener l = mListener.get();

                    if(l != null) {
                        l.onVirtualKeyRemoved(vk);
                    }
                }
            });
        }

        @Override
        public void onFetchAllVirtualKeyDone() {
            mHandler.post(new Runnable() {
                @Override public void run() {
                    VirtualKeyManager.RepositoryEventListener l = mListener.get();

                    if(l != null) {
                        l.onFetchAllVirtualKeyDone();
                    }
                }
            });
        }
    }

    public interface Job {
        void doJob(VirtualKeyService.LocalBinder vkService);
    }
}

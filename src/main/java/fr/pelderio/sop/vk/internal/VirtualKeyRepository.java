/*
 * Keeps an in-memory view of virtual keys, grouped by car id, in step with a persistent store
 * reached through VirtualKeyDao and with sessions built by a VkSessionFactory.
 * initializePersistentStorage must run first: it sets the store and factory, drops expired keys,
 * parks not-yet-valid keys in a map of id to nbf, and gives each currently valid key a session
 * filed under its car. add, remove and switchToRefreshVirtualKey then move keys between these maps
 * and the store. getNextUpdateTime, getFirstExpiredVirtualKey and getFirstNewValidVirtualKey tell
 * a caller when a key expires or becomes valid. Each car entry holds one active session, any spare
 * refresh sessions and an optional caller-supplied car session, whose presence is tracked by two
 * counters.
 */
package fr.pelderio.sop.vk.internal;

import android.util.Log;
import android.util.Pair;

import fr.pelderio.sop.vk.VirtualKey;
import fr.pelderio.sop.vk.internal.database.VirtualKeyDao;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * TCarSession is opaque here: the repository only stores it per car, returns it and counts whether
 * it is set.
 */
public class VirtualKeyRepository<TCarSession> {
    private static final boolean DEBUG = true;
    private static final String TAG = "VirtualKeyRepo";

    /**
     * Both stay null until initializePersistentStorage; the lookups that reach the store throw
     * IllegalStateException before then.
     */
    private VkSessionFactory mSessionFactory;
    private VirtualKeyDao mVkDao;

    // string: car id
    private final ConcurrentHashMap<String, CarEntry> mActiveCars = new ConcurrentHashMap<>();
    // long: vk id
    private final ConcurrentHashMap<Long, VirtualKeySession> mVirtualKeySessions = new ConcurrentHashMap<Long, VirtualKeySession>();
    // Map de vk id et son nbf
    private final ConcurrentHashMap<Long, Long> mFutureVirtualKeys = new ConcurrentHashMap<Long, Long>();
    // nombre de véhicules sans carSession et nombre de véhicules avec carSession
    private int mCarNotFound = 0;
    /**
     * Each new car entry counts in mCarNotFound. setCarSession moves a car between the two counts,
     * and remove takes a dropped car out of whichever count holds it.
     */
    private int mCarWithSession = 0;

    public void initializePersistentStorage(VirtualKeyDao dao, VkSessionFactory sessionFactory) {
        // Times are epoch seconds, and -1 in exp or nbf means the key has no bound on that side.
        long now_s = System.currentTimeMillis()/1000;
        ArrayList<VirtualKey> forLaterList = new ArrayList<VirtualKey>();

        mVkDao = dao;
        mSessionFactory = sessionFactory;

        final VirtualKey[] vks = dao.loadAllActiveVirtualKey();

        for (VirtualKey vk : vks) {
            if(vk.getExp() != -1 && vk.getExp() < now_s) {
                Log.i(TAG, "Remove expired VirtualKey for " + vk.getName());
                // An expired key's session data is deleted through the factory as well as its
                // stored row, so nothing is left for loadOrCreate to find later.
                mSessionFactory.delete(vk);
                mVkDao.delete(vk);
            } else {
                forLaterList.add(vk);
            }
        }

        for (VirtualKey vk : forLaterList) {
            // Not-yet-valid keys get no session. Only the id and nbf are kept, and the key itself
            // stays in the store until getFirstNewValidVirtualKey reloads it.
            if (vk.getNbf() != -1 && vk.getNbf() > now_s) {
                mFutureVirtualKeys.put(vk.getId(), vk.getNbf());
                continue;
            }
            Log.i(TAG, "Found VirtualKey for " + vk.getName() + " with id " + vk.getId());
            final VirtualKeySession virtualKeySession = sessionFactory.loadOrCreate(vk);
            VirtualKeyRepository<TCarSession>.CarEntry carEntry = mActiveCars.get(vk.getCarId());

            mVirtualKeySessions.put(vk.getId(), virtualKeySession);
            if (carEntry == null) {
                mActiveCars.put(vk.getCarId(), new CarEntry(virtualKeySession));
                // A car starts with no car session, so it counts as not found until setCarSession
                // supplies one.
                mCarNotFound++;
            } else {
                carEntry.add(virtualKeySession);
            }
        }

        // The CarEntry constructor makes the first loaded key active, so the choice is redone once
        // every key of the car is in, preferring a provisioned session.
        for (VirtualKeyRepository<TCarSession>.CarEntry carEntry : mActiveCars.values()) {
            carEntry.updateActiveSession();
        }
    }

    public boolean areAllCarFounds() {
        return mCarNotFound == 0;
    }

    public boolean isNoCarSession() {
        return mCarWithSession == 0;
    }

    public boolean isCarNotYetFound(VirtualKey virtualKey) {
        return isCarNotYetFound(virtualKey.getCarId());
    }

    public boolean isCarNotYetFound(String carId) {
        VirtualKeyRepository<TCarSession>.CarEntry carEntry = mActiveCars.get(carId);
        return carEntry != null && carEntry.carSession == null;
    }

    public boolean isVirtualKeyActive(VirtualKey vk) {
        VirtualKeyRepository<TCarSession>.CarEntry carEntry = mActiveCars.get(vk.getCarId());
        return carEntry != null && carEntry.vkActiveSession.getVirtualKey().getId() == vk.getId();
    }

    public synchronized void add(VirtualKey vk) {
        long now_s = System.currentTimeMillis()/1000;
        // Checks the ordered cases: already active is ignored, expired is dropped, not yet valid
        // is parked, and anything else becomes active now.
        if(mVirtualKeySessions.containsKey(vk.getId())) {
            Log.i(TAG, "Try a add a VirtualKey which is already in the repo in active state");
        }
        else if (vk.getExp() != -1 && vk.getExp() < now_s) {
            Log.i(TAG, "Try to load an already expired Vk: let's ignore it");
            // Only a key that was parked as future has a stored row to delete; an unknown expired
            // key is never written.
            if (mFutureVirtualKeys.containsKey(vk.getId())) {
                mFutureVirtualKeys.remove(vk.getId());
                mVkDao.deleteVirtualKey(vk.getId());
            }
        } else if (vk.getNbf() != -1 && vk.getNbf() > now_s) {
            Log.i(TAG, "VirtualKey not yet valid! nbf:" + vk.getNbf());
            // A repeated add of the same future key neither duplicates the entry nor inserts the
            // row twice.
            if(!mFutureVirtualKeys.containsKey(vk.getId())) {
                mFutureVirtualKeys.put(vk.getId(), vk.getNbf());
                mVkDao.insert(vk);
            }
        } else {
            final VirtualKeySession virtualKeySession = mSessionFactory.loadOrCreate(vk);
            VirtualKeyRepository<TCarSession>.CarEntry carEntry = mActiveCars.get(vk.getCarId());

            mVirtualKeySessions.put(vk.getId(), virtualKeySession);
            // A key arriving from the future map was inserted when it was parked, so it is only
            // unparked here; a brand-new key is inserted now.
            if (mFutureVirtualKeys.containsKey(vk.getId())) {
                mFutureVirtualKeys.remove(vk.getId());
            } else {
                mVkDao.insert(vk);
            }
            if (carEntry == null) {
                mActiveCars.put(vk.getCarId(), new CarEntry(virtualKeySession));
                mCarNotFound++;
            } else {
                // The new session joins an existing car as a spare; the active session is not
                // re-evaluated here.
                carEntry.add(virtualKeySession);
            }
        }
    }

    public synchronized void remove(VirtualKey vk) {
        final VirtualKeySession virtualKeySession = mVirtualKeySessions.remove(vk.getId());
        VirtualKeyRepository<TCarSession>.CarEntry carEntry = mActiveCars.get(vk.getCarId());

        if(virtualKeySession != null) {
            // The Bluetooth address is read before delete() so it can still be used to remove the
            // car bond if this turns out to be the car's last key.
            String btAddress = virtualKeySession.getBtAddress();
            virtualKeySession.delete();
            mVkDao.delete(virtualKeySession.getVirtualKey());

            if (carEntry != null) {
                carEntry.remove(virtualKeySession);
                // Losing a spare session changes nothing more. Losing the active one makes
                // updateActiveSession pick a replacement, and an empty list leaves null.
                if (carEntry.vkActiveSession == virtualKeySession) {
                    // Try to find an other session as active
                    carEntry.updateActiveSession();

                    // Still no active: all car sessions must be removed!
                    if(carEntry.vkActiveSession == null) {
                        // The car leaves whichever counter held it before its entry is dropped,
                        // which keeps both counts matched to mActiveCars.
                        if(carEntry.carSession != null) {
                            carEntry.carSession = null;
                            mCarWithSession--;
                        } else {
                            mCarNotFound--;
                        }
                        mActiveCars.remove(vk.getCarId());
                        if (btAddress != null) {
                            mSessionFactory.removeCarBond(btAddress);
                        }
                    }
                }
            }
        } else {
            if (mFutureVirtualKeys.containsKey(vk.getId())) {
                mFutureVirtualKeys.remove(vk.getId());
                mVkDao.deleteVirtualKey(vk.getId());
            }
        }
    }

    public List<VirtualKeySession> getRefreshVirtualKeySession(String carId) {
        VirtualKeyRepository<TCarSession>.CarEntry carEntry = mActiveCars.get(carId);
        // An unknown car yields a new empty list rather than null.
        return carEntry != null?carEntry.getRefreshSessions():new ArrayList<VirtualKeySession>(0);
    }

    public boolean hasRefreshActiveVirtualKey(String carId) {
        VirtualKeyRepository<TCarSession>.CarEntry carEntry = mActiveCars.get(carId);
        // More than one session means at least one spare besides the active one.
        return carEntry != null && carEntry.vkSessions.size()>1;
    }

    /**
     * Promotes a refresh session to active for its car and deletes the previous active session
     * from memory, the factory's data and the store.
     */
    public synchronized boolean switchToRefreshVirtualKey(VirtualKeySession virtualKeySession) {
        VirtualKeyRepository<TCarSession>.CarEntry carEntry = mActiveCars.get(virtualKeySession.getVirtualKey().getCarId());
        VirtualKeySession vks;

        if(carEntry == null) {
            throw new IllegalStateException("No car: " + virtualKeySession.getVirtualKey().getCarId());
        }
        // ConcurrentHashMap.contains tests values, so this checks the session is still registered,
        // since a concurrent remove may have dropped its key during the refresh.
        if(!mVirtualKeySessions.contains(virtualKeySession)) {
            // vk has been removed
            Log.i(TAG, "VirtualKey has been removed while doing the refresh");
            return false;
        }
        vks = carEntry.vkActiveSession;
        carEntry.remove(vks);
        carEntry.vkActiveSession = virtualKeySession;

        mVirtualKeySessions.remove(vks.getVirtualKey().getId());
        vks.delete();
        mVkDao.delete(vks.getVirtualKey());
        return true;
    }

    /**
     * Returns the key of the first car whose active session claims the advertisement, or null;
     * spare sessions are not tried.
     */
    public VirtualKey findInstance(byte[] advertisement, Pair<Integer/*major*/,Integer/*minor*/> advInfo) {
        for(VirtualKeyRepository<TCarSession>.CarEntry e : mActiveCars.values()) {
            if(e.vkActiveSession.isAdvertisement(advertisement, advInfo)) {
                return e.vkActiveSession.getVirtualKey();
            }
        }
        return null;
    }

    public VirtualKeySession getVirtualKeySession(VirtualKey vk) {
        return mVirtualKeySessions.get(vk.getId());
    }

    public VirtualKey getVirtualKey(long vkId) {
        if(mVkDao == null) {
            throw new IllegalStateException("VirtualKeyRepo store has not been initialized!");
        }
        final VirtualKeySession virtualKeySession = mVirtualKeySessions.get(vkId);
        // A future key has no session, so its id falls through to a store lookup.
        return virtualKeySession != null?virtualKeySession.getVirtualKey():mVkDao.getVirtualKey(vkId);
    }

    public VirtualKey getVirtualKey(String virtualKeyUid) {
        if(mVkDao == null) {
            throw new IllegalStateException("VirtualKeyRepo store has not been initialized!");
        }
        return mVkDao.getVirtualKey(virtualKeyUid);
    }

    /**
     * @param rightId id du droit
     * @return toutes les clés virtuelles pour un droit donné
     */
    public VirtualKey[] getAllVirtualKeyForRightId(String rightId) {
        if(mVkDao == null) {
            throw new IllegalStateException("VirtualKeyRepo store has not been initialized!");
        }
        return mVkDao.getAllVirtualKeyForRight(rightId);
    }

    public long getNextUpdateTime() {
        long nextUpdate = -1;
        for (VirtualKeySession vks : mVirtualKeySessions.values()) {
            final long exp = vks.getVirtualKey().getExp();
            // Takes the earliest bound over active expiries and future start times. For example,
            // exps 500 and -1 with nbf 300 give 300, and nothing bounded gives -1.
            if (exp != -1 && (nextUpdate == -1 || exp < nextUpdate)) {
                nextUpdate = exp;
            }
        }
        for (Long nbf : mFutureVirtualKeys.values()) {
            if (nbf != -1 && (nextUpdate == -1 || nbf < nextUpdate)) {
                nextUpdate = nbf;
            }
        }

        return nextUpdate;
    }

    public VirtualKey getFirstExpiredVirtualKey() {
        long now_s = System.currentTimeMillis()/1000;
        for (VirtualKeySession vks : mVirtualKeySessions.values()) {
            final long exp = vks.getVirtualKey().getExp();
            // now_s >= exp counts a key as expired at its exact expiry second, whereas add and
            // initializePersistentStorage drop a key only when exp < now_s.
            if (exp != -1 && now_s >= exp) return vks.getVirtualKey();
        }
        return null;
    }

    public VirtualKey getFirstNewValidVirtualKey() {
        long now_s = System.currentTimeMillis()/1000;
        for (Long vkId : mFutureVirtualKeys.keySet()) {
            // The map holds only id and nbf, so a due key is read back from the store for the
            // caller to pass to add.
            final long nbf = mFutureVirtualKeys.get(vkId);

            if (nbf != -1  && now_s >= nbf) return mVkDao.getVirtualKey(vkId);
        }
        return null;
    }

    public VirtualKeySession getActiveVirtualKeySession(String carId) {
        VirtualKeyRepository<TCarSession>.CarEntry carEntry = mActiveCars.get(carId);
        return carEntry != null?carEntry.vkActiveSession:null;
    }

    public VirtualKey getActiveVirtualKey(String carId) {
        final VirtualKeySession vks = getActiveVirtualKeySession(carId);
        return vks != null?vks.getVirtualKey():null;
    }

    public TCarSession getCarSession(VirtualKey vk) {
        return getCarSession(vk.getCarId());
    }

    public TCarSession getCarSession(String carId) {
        VirtualKeyRepository<TCarSession>.CarEntry carEntry = mActiveCars.get(carId);
        return carEntry != null?carEntry.carSession:null;
    }

    public TCarSession setCarSession(VirtualKey vk, TCarSession cs) {
        return setCarSession(vk.getCarId(), cs);
    }

    /**
     * Returns the previous car session, or null when the car is unknown, in which case nothing
     * changes. Only a transition between null and non-null moves the counters.
     */
    public synchronized TCarSession setCarSession(String carId, TCarSession cs) {
        VirtualKeyRepository<TCarSession>.CarEntry carEntry = mActiveCars.get(carId);
        TCarSession tmp = null;

        if(carEntry != null) {
            if(cs != null && carEntry.carSession == null) {
                mCarNotFound--;
                mCarWithSession++;
            } else if(cs == null && carEntry.carSession != null) {
                mCarNotFound++;
                mCarWithSession--;
            }
            tmp = carEntry.carSession;
            carEntry.carSession = cs;
        }
        return tmp;
    }

    public List<VirtualKey> getAllActiveVirtualKeys() {
        ArrayList<VirtualKey> list = new ArrayList<>();

        // One key per car: the active one, not its refresh spares.
        for(VirtualKeyRepository<TCarSession>.CarEntry e : mActiveCars.values()) {
            list.add(e.vkActiveSession.getVirtualKey());
        }
        return list;
    }

    public List<VirtualKey> getAllVirtualKeys() {
        ArrayList<VirtualKey> list = new ArrayList<VirtualKey>();

        for(VirtualKeySession vks : mVirtualKeySessions.values()) {
            list.add(vks.getVirtualKey());
        }
        for(Long vkId : mFutureVirtualKeys.keySet()) {
            // Future ids are absent from mVirtualKeySessions, so getVirtualKey reads these keys
            // from the store.
            list.add(getVirtualKey(vkId));
        }
        return list;
    }

    public Iterable<VirtualKeySession> iterateOverAllActiveVirtualKeySessions() {
        return mActiveVirtualKeySessionIterable;
    }

    public Iterable<String> iterateOverAllActiveCar() {
        return mActiveCars.keySet();
    }

    public Iterable<TCarSession> iterateOverAllCarSessions() {
        return mCarSessionIterable;
    }

    /**
     * Each iterator() call takes a fresh enumeration of the ConcurrentHashMap, which does not fail
     * if cars are added or removed while it runs.
     */
    private final Iterable<VirtualKeySession> mActiveVirtualKeySessionIterable = new Iterable<VirtualKeySession>() {
        @Override
        public Iterator<VirtualKeySession> iterator() {
            return new Iterator<VirtualKeySession>() {
                final Enumeration<CarEntry> entries = mActiveCars.elements();
                @Override
                public boolean hasNext() {
                    return entries.hasMoreElements();
                }
                @Override
                public VirtualKeySession next() {
                    return entries.nextElement().vkActiveSession;
                }
            };
        }
    };

    private final Iterable<TCarSession> mCarSessionIterable = new Iterable<TCarSession>() {
        @Override
        public Iterator<TCarSession> iterator() {
            return new Iterator<TCarSession>() {
                final Enumeration<CarEntry> entries = mActiveCars.elements();
                @Override public boolean hasNext() {
                    return entries.hasMoreElements();
                }
                @Override
                public TCarSession next() {
                    return entries.nextElement().carSession;
                }
            };
        }
    };

    /**
     * Supplies the session side of a key: loadOrCreate builds or restores a session, delete erases
     * a key's session data, and removeCarBond drops a car's Bluetooth bond by address.
     */
    public interface VkSessionFactory {
        VirtualKeySession loadOrCreate(VirtualKey vk);
        void removeCarBond(String car_btAddr);
        void delete(VirtualKey vk);
    }

    /**
     * Per-car state: every session of the car's keys, the one chosen as active, and the optional
     * car session.
     */
    private class CarEntry {
        public TCarSession carSession;
        public final ArrayList<VirtualKeySession> vkSessions = new ArrayList<>();
        public VirtualKeySession vkActiveSession;

        CarEntry(VirtualKeySession virtualKeySession) {
            vkSessions.add(virtualKeySession);
            vkActiveSession = virtualKeySession;
        }

        void add(VirtualKeySession virtualKeySession) {
            vkSessions.add(virtualKeySession);
        }

        void remove(VirtualKeySession virtualKeySession) {
            vkSessions.remove(virtualKeySession);
        }

        /**
         * Keeps the first session unless a later one is provisioned while the current pick is not.
         * For [A unprovisioned, B provisioned, C provisioned] this gives B, and an empty list
         * gives null.
         */
        void updateActiveSession() {
             VirtualKeySession active = null;

             for (VirtualKeySession vks : vkSessions) {
                 if (active == null || (!active.isProvisioned() && vks.isProvisioned())) {
                     active = vks;
                 }
             }
             this.vkActiveSession = active;

            Log.i(TAG, "updateActiveSession: nb sessions="+vkSessions.size());
         }

        List<VirtualKeySession> getRefreshSessions() {
            ArrayList<VirtualKeySession> refreshSessions = new ArrayList<>();

            for (VirtualKeySession vks : vkSessions) {
                // Compares identity, so only the active session itself is skipped.
                if (vks != vkActiveSession) {
                    refreshSessions.add(vks);
                }
            }

            return refreshSessions;
        }
    }
}

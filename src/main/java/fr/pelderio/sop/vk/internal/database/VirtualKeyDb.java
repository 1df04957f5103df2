/*
 * Room database for virtual keys and their session data, handed out as one lazily built instance
 * per process.
 */
package fr.pelderio.sop.vk.internal.database;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

public abstract class VirtualKeyDb extends RoomDatabase {
    public abstract VirtualKeyDao virtualKeyDao();

    static private VirtualKeyDb sInstance = null;

    static public VirtualKeyDb getInstance(Context context) {
        synchronized (VirtualKeyDb.class) {
            if (sInstance == null) {
                // The application context keeps the singleton from holding an activity alive. On a
                // schema version change with no migration, Room drops and recreates the tables, so
                // stored keys are lost.
                sInstance = Room.
                        databaseBuilder(context.getApplicationContext(), VirtualKeyDb.class, "virtualkey").
                        fallbackToDestructiveMigration().
                        build();
            }
            return sInstance;
        }
    }
}

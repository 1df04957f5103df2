package io.glide.fieldagent.models

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

// Local database holding the stored bluetooth tokens.
@Database(
    entities = [LocalBluetoothToken::class],
    version = 2
)
/**
 * Version bumps wipe all stored tokens, because migrations are destructive.
 */
abstract class LocalDatabase : RoomDatabase() {
    abstract fun localBluetoothTokenDao(): LocalBluetoothTokenDao

    companion object {
        // One open database per application, built on first use.
        private val databases = HashMap<Context, LocalDatabase>()

        /**
         * Main-thread queries are allowed because every helper below runs synchronously.
         */
        @Synchronized
        private fun getLocalBluetoothTokenDao(context: Context): LocalBluetoothTokenDao =
            databases.getOrPut(context.applicationContext) {
                Room.databaseBuilder<LocalDatabase>(
                    context,
                    LocalDatabase::class.java,
                    "io.glide.fieldagent_database"
                )
                    .allowMainThreadQueries()
                    // Allow destructive migrations as we just clear everything on version change.
                    .fallbackToDestructiveMigration()
                    .build()
            }
                .localBluetoothTokenDao()

        // Get the token related to the provided taskId. May be null if none is stored.
        fun getBluetoothTokenForTask(context: Context, taskId: String): LocalBluetoothToken? {
            return getLocalBluetoothTokenDao(context).findByTaskId(taskId = taskId)
        }

        // Adds a token for the provided task
        fun addBluetoothTokenForTask (context: Context, startedTask: StartedTask) {
            // This throws if a token for the task is already stored, so callers must delete it or
            // use update.
            getLocalBluetoothTokenDao(context).insertAll(LocalBluetoothToken(startedTask))
        }

        // Updates a token for the provided taskId
        fun updateBluetoothToken (context: Context, localBluetoothToken: LocalBluetoothToken) {
            getLocalBluetoothTokenDao(context).updateBluetoothToken(localBluetoothToken)
        }

        // Deletes any token for the provided taskId
        fun deleteBluetoothTokenForTask (context: Context, taskId: String) {
            getLocalBluetoothTokenDao(context).deleteByTaskId(taskId)
        }
    }
}

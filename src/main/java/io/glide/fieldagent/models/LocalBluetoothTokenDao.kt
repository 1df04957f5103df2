/*
 * Reads, inserts, updates and deletes stored bluetooth token rows, matched by task id.
 */
package io.glide.fieldagent.models

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface LocalBluetoothTokenDao {

    @Query("SELECT * FROM localbluetoothtoken")
    fun getAll(): List<LocalBluetoothToken>

    /**
     * Uses Room's default abort strategy, so inserting a taskId that is already stored fails.
     */
    @Insert
    fun insertAll(vararg localBluetoothToken: LocalBluetoothToken)

    /**
     * Rows are matched by the taskId primary key; a token with no stored row changes nothing.
     */
    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun updateBluetoothToken(vararg localBluetoothToken: LocalBluetoothToken)

    @Query("SELECT * FROM localbluetoothtoken WHERE taskId = :taskId")
    fun findByTaskId (taskId: String): LocalBluetoothToken?

    @Query("DELETE FROM localbluetoothtoken WHERE taskId = :taskId")
    fun deleteByTaskId (taskId: String)
}

/*
 * Holds the single Room database for photos and pending cloud deletions and hands out their DAOs.
 * getDatabase builds it once per process, locking on the companion and caching it in a volatile
 * field that later calls read without the lock. Schema upgrades run through three chained
 * migrations up to version 4, while a downgrade drops and recreates the tables.
 */
package cn.norbevia.mxjcamera.storage

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration

@Database(
    entities = [Photo::class, PendingCloudDelete::class],
    version = 4,
    exportSchema = false
)
abstract class PhotoDatabase : RoomDatabase() {
    abstract fun photoDao(): PhotoDao
    abstract fun pendingCloudDeleteDao(): PendingCloudDeleteDao

    companion object {
        @Volatile
        private var INSTANCE: PhotoDatabase? = null

        private val MIGRATION_1_2 = Migration(1, 2) {
            it.execSQL("ALTER TABLE photos ADD COLUMN cloudId INTEGER")
            it.execSQL("ALTER TABLE photos ADD COLUMN cloudUrl TEXT")
            it.execSQL("ALTER TABLE photos ADD COLUMN uploadedAt INTEGER")
            // NOT NULL needs a default so existing rows get 0, the not-uploaded code, and enter
            // the sync queue.
            it.execSQL("ALTER TABLE photos ADD COLUMN uploadStatus INTEGER NOT NULL DEFAULT 0")
        }

        private val MIGRATION_2_3 = Migration(2, 3) {
            it.execSQL("""
                CREATE TABLE IF NOT EXISTS pending_cloud_deletions (
                    id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                    cloudPhotoId INTEGER NOT NULL,
                    createdAt INTEGER NOT NULL
                )
            """.trimIndent())
        }

        private val MIGRATION_3_4 = Migration(3, 4) {
            // Added as nullable with no default, so rows saved under version 3 read these as null.
            it.execSQL("ALTER TABLE photos ADD COLUMN deviceLabel TEXT")
            it.execSQL("ALTER TABLE photos ADD COLUMN deviceType TEXT")
            it.execSQL("ALTER TABLE photos ADD COLUMN deviceResolution TEXT")
        }

        fun getDatabase(context: Context): PhotoDatabase {
            return INSTANCE ?: synchronized(this) {
                // Checked again under the lock, so a thread that waited here gets the instance
                // the first one built.
                INSTANCE?.let { return it }
                // Built from the application context, so the cached instance holds no activity; an
                // upgrade with no matching migration path fails instead of wiping data.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    PhotoDatabase::class.java,
                    "photo_database"
                )
                    .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4)
                    .fallbackToDestructiveMigrationOnDowngrade()
                    .build()
                INSTANCE = instance
                instance
            }
        }
    }
}

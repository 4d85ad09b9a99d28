/*
 * Concrete Room database for AppDatabase. Room asks createOpenDelegate for a delegate that builds,
 * drops and checks the youtube_links table when the file is opened. It asks
 * createInvalidationTracker for the watcher of that table, and callers reach data through
 * youtubeLinkDao. The table SQL, the expected TableInfo and the YoutubeLink fields must all agree,
 * or opening fails validation.
 */
package com.example.data

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.Lazy
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
class AppDatabase_Impl : AppDatabase() {
  /**
   * Built on the first youtubeLinkDao call and reused afterwards, so every caller shares one DAO
   * bound to this database.
   */
  private val _youtubeLinkDao: Lazy<YoutubeLinkDao> = lazy {
    YoutubeLinkDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 1 must equal the @Database version, and the first string must match the one stored
    // into room_master_table below; changing the schema means changing both.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, "b55be7b818a06d1e3baffac85c56681a", "09e8951d3cff59236b920587652b78ed") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Column types and NOT NULL flags mirror YoutubeLink; thumbnail is the only nullable
        // column, matching its String? type.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `youtube_links` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `url` TEXT NOT NULL, `videoId` TEXT NOT NULL, `title` TEXT NOT NULL, `author` TEXT NOT NULL, `thumbnail` TEXT, `lastPositionSeconds` INTEGER NOT NULL, `durationSeconds` INTEGER NOT NULL, `addedAt` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps a single row for that id, so running creation again overwrites
        // rather than duplicates.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'b55be7b818a06d1e3baffac85c56681a')")
      }

      // Drops only youtube_links; room_master_table is left in place.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `youtube_links`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Starts invalidation tracking on this connection, which lets Flow queries such as
        // getAllLinks re-emit after writes.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds the expected table from the entity, reads the real one with read, and compares
      // them; any difference, for example a NOT NULL thumbnail column on disk, returns false with
      // both descriptions.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsYoutubeLinks: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The fourth argument is the primary key position: 1 for id, 0 for every column outside
        // the key.
        _columnsYoutubeLinks.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsYoutubeLinks.put("url", TableInfo.Column("url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsYoutubeLinks.put("videoId", TableInfo.Column("videoId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsYoutubeLinks.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsYoutubeLinks.put("author", TableInfo.Column("author", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsYoutubeLinks.put("thumbnail", TableInfo.Column("thumbnail", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsYoutubeLinks.put("lastPositionSeconds", TableInfo.Column("lastPositionSeconds", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsYoutubeLinks.put("durationSeconds", TableInfo.Column("durationSeconds", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsYoutubeLinks.put("addedAt", TableInfo.Column("addedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Both sets stay empty because the entity declares no foreign keys or indices, so the
        // table on disk must have none to compare equal.
        val _foreignKeysYoutubeLinks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesYoutubeLinks: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoYoutubeLinks: TableInfo = TableInfo("youtube_links", _columnsYoutubeLinks, _foreignKeysYoutubeLinks, _indicesYoutubeLinks)
        val _existingYoutubeLinks: TableInfo = read(connection, "youtube_links")
        if (!_infoYoutubeLinks.equals(_existingYoutubeLinks)) {
          return ValidationResult(false, """
              |youtube_links(com.example.data.YoutubeLink).
              | Expected:
              |""".trimMargin() + _infoYoutubeLinks + """
              |
              | Found:
              |""".trimMargin() + _existingYoutubeLinks)
        }
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // Only youtube_links is watched; there are no shadow or view tables to map.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "youtube_links")
  }

  public override fun clearAllTables() {
    // false tells performClear the table has no foreign keys to account for while clearing.
    super.performClear(false, "youtube_links")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(YoutubeLinkDao::class, YoutubeLinkDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    // Empty because no auto-migrations are declared, so a version change relies on the builder's
    // migration settings.
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun youtubeLinkDao(): YoutubeLinkDao = _youtubeLinkDao.value
}

/*
 * Stores and reads YoutubeLink rows in the youtube_links table through the RoomDatabase passed to
 * the constructor. Every write (insert, full update, playback-position update, delete) goes
 * through performSuspending with a writable connection inside a transaction. The two single-row
 * lookups use a read-only connection without one. getAllLinks instead returns a Flow from
 * createFlow that re-runs its query whenever youtube_links is reported changed. The two adapters
 * are built once in init and reused, so their SQL column lists, bind positions and the YoutubeLink
 * constructor order used when reading must all stay in step.
 */
package com.example.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Each query reaches the database only through __db; the adapters hold SQL and bind logic but no
 * connection, which each call supplies.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class YoutubeLinkDao_Impl(
  __db: RoomDatabase,
) : YoutubeLinkDao {
  /**
   * Shared by every method; createFlow also uses it to observe invalidation of the youtube_links
   * table.
   */
  private val __db: RoomDatabase

  private val __insertAdapterOfYoutubeLink: EntityInsertAdapter<YoutubeLink>

  private val __updateAdapterOfYoutubeLink: EntityDeleteOrUpdateAdapter<YoutubeLink>
  init {
    this.__db = __db
    // nullif(?, 0) turns a bound id of 0 into NULL, leaving the key for the table to assign, while
    // any other id is written as given. For example, id 0 stores NULL, and id 7 stores 7 and,
    // through OR REPLACE, replaces any row it conflicts with.
    this.__insertAdapterOfYoutubeLink = object : EntityInsertAdapter<YoutubeLink>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `youtube_links` (`id`,`url`,`videoId`,`title`,`author`,`thumbnail`,`lastPositionSeconds`,`durationSeconds`,`addedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)"

      // Positions 1 to 9 follow the column list in createQuery; thumbnail is the only nullable
      // field and is bound as SQL NULL when absent, since bindText takes a non-null String.
      protected override fun bind(statement: SQLiteStatement, entity: YoutubeLink) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.url)
        statement.bindText(3, entity.videoId)
        statement.bindText(4, entity.title)
        statement.bindText(5, entity.author)
        val _tmpThumbnail: String? = entity.thumbnail
        if (_tmpThumbnail == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpThumbnail)
        }
        statement.bindLong(7, entity.lastPositionSeconds)
        statement.bindLong(8, entity.durationSeconds)
        statement.bindLong(9, entity.addedAt)
      }
    }
    // Rows are matched only by id; an entity whose id matches no row changes nothing and raises no
    // error, while a constraint violation aborts the statement.
    this.__updateAdapterOfYoutubeLink = object : EntityDeleteOrUpdateAdapter<YoutubeLink>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `youtube_links` SET `id` = ?,`url` = ?,`videoId` = ?,`title` = ?,`author` = ?,`thumbnail` = ?,`lastPositionSeconds` = ?,`durationSeconds` = ?,`addedAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: YoutubeLink) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.url)
        statement.bindText(3, entity.videoId)
        statement.bindText(4, entity.title)
        statement.bindText(5, entity.author)
        val _tmpThumbnail: String? = entity.thumbnail
        if (_tmpThumbnail == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpThumbnail)
        }
        statement.bindLong(7, entity.lastPositionSeconds)
        statement.bindLong(8, entity.durationSeconds)
        statement.bindLong(9, entity.addedAt)
        // The id is bound twice: position 1 rewrites id to its own value, and position 10 fills
        // the WHERE clause that selects the row.
        statement.bindLong(10, entity.id)
      }
    }
  }

  /**
   * Returns the row id that the insert reports, which for an entity with id 0 is the newly
   * assigned key.
   */
  public override suspend fun insertLink(link: YoutubeLink): Long = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfYoutubeLink.insertAndReturnId(_connection, link)
  }

  /**
   * The adapter's result is discarded, so callers cannot tell whether any row matched.
   */
  public override suspend fun updateLink(link: YoutubeLink): Unit = performSuspending(__db, false,
      true) { _connection ->
    __updateAdapterOfYoutubeLink.handle(_connection, link)
  }

  /**
   * Emits the whole table ordered newest addedAt first, or an empty list when the table is empty;
   * rows with equal addedAt have no defined relative order.
   */
  public override fun getAllLinks(): Flow<List<YoutubeLink>> {
    val _sql: String = "SELECT * FROM youtube_links ORDER BY addedAt DESC"
    return createFlow(__db, false, arrayOf("youtube_links")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name once per query rather than per row, because
        // SELECT * fixes no order in this code; a missing column makes getColumnIndexOrThrow
        // throw.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
        val _columnIndexOfVideoId: Int = getColumnIndexOrThrow(_stmt, "videoId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfAuthor: Int = getColumnIndexOrThrow(_stmt, "author")
        val _columnIndexOfThumbnail: Int = getColumnIndexOrThrow(_stmt, "thumbnail")
        val _columnIndexOfLastPositionSeconds: Int = getColumnIndexOrThrow(_stmt,
            "lastPositionSeconds")
        val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "durationSeconds")
        val _columnIndexOfAddedAt: Int = getColumnIndexOrThrow(_stmt, "addedAt")
        val _result: MutableList<YoutubeLink> = mutableListOf()
        // step returns false after the last row, so the loop builds one YoutubeLink per row in
        // query order.
        while (_stmt.step()) {
          val _item: YoutubeLink
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpUrl: String
          _tmpUrl = _stmt.getText(_columnIndexOfUrl)
          val _tmpVideoId: String
          _tmpVideoId = _stmt.getText(_columnIndexOfVideoId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpAuthor: String
          _tmpAuthor = _stmt.getText(_columnIndexOfAuthor)
          // thumbnail is checked with isNull before reading, because the entity field is nullable
          // and getText is used only for present values.
          val _tmpThumbnail: String?
          if (_stmt.isNull(_columnIndexOfThumbnail)) {
            _tmpThumbnail = null
          } else {
            _tmpThumbnail = _stmt.getText(_columnIndexOfThumbnail)
          }
          val _tmpLastPositionSeconds: Long
          _tmpLastPositionSeconds = _stmt.getLong(_columnIndexOfLastPositionSeconds)
          val _tmpDurationSeconds: Long
          _tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds)
          val _tmpAddedAt: Long
          _tmpAddedAt = _stmt.getLong(_columnIndexOfAddedAt)
          _item =
              YoutubeLink(_tmpId,_tmpUrl,_tmpVideoId,_tmpTitle,_tmpAuthor,_tmpThumbnail,_tmpLastPositionSeconds,_tmpDurationSeconds,_tmpAddedAt)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a column lookup or row mapping
        // throws.
        _stmt.close()
      }
    }
  }

  /**
   * Returns null when no row has this videoId; if several rows share it, LIMIT 1 without ORDER BY
   * returns one of them with no guaranteed choice.
   */
  public override suspend fun getLinkByVideoId(videoId: String): YoutubeLink? {
    val _sql: String = "SELECT * FROM youtube_links WHERE videoId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The single placeholder is position 1, so videoId is compared as text.
        _stmt.bindText(_argIndex, videoId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
        val _columnIndexOfVideoId: Int = getColumnIndexOrThrow(_stmt, "videoId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfAuthor: Int = getColumnIndexOrThrow(_stmt, "author")
        val _columnIndexOfThumbnail: Int = getColumnIndexOrThrow(_stmt, "thumbnail")
        val _columnIndexOfLastPositionSeconds: Int = getColumnIndexOrThrow(_stmt,
            "lastPositionSeconds")
        val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "durationSeconds")
        val _columnIndexOfAddedAt: Int = getColumnIndexOrThrow(_stmt, "addedAt")
        val _result: YoutubeLink?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpUrl: String
          _tmpUrl = _stmt.getText(_columnIndexOfUrl)
          val _tmpVideoId: String
          _tmpVideoId = _stmt.getText(_columnIndexOfVideoId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpAuthor: String
          _tmpAuthor = _stmt.getText(_columnIndexOfAuthor)
          val _tmpThumbnail: String?
          if (_stmt.isNull(_columnIndexOfThumbnail)) {
            _tmpThumbnail = null
          } else {
            _tmpThumbnail = _stmt.getText(_columnIndexOfThumbnail)
          }
          val _tmpLastPositionSeconds: Long
          _tmpLastPositionSeconds = _stmt.getLong(_columnIndexOfLastPositionSeconds)
          val _tmpDurationSeconds: Long
          _tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds)
          val _tmpAddedAt: Long
          _tmpAddedAt = _stmt.getLong(_columnIndexOfAddedAt)
          _result =
              YoutubeLink(_tmpId,_tmpUrl,_tmpVideoId,_tmpTitle,_tmpAuthor,_tmpThumbnail,_tmpLastPositionSeconds,_tmpDurationSeconds,_tmpAddedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same mapping as getLinkByVideoId but keyed on id; an unknown id gives null.
   */
  public override suspend fun getLinkById(id: Long): YoutubeLink? {
    val _sql: String = "SELECT * FROM youtube_links WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
        val _columnIndexOfVideoId: Int = getColumnIndexOrThrow(_stmt, "videoId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfAuthor: Int = getColumnIndexOrThrow(_stmt, "author")
        val _columnIndexOfThumbnail: Int = getColumnIndexOrThrow(_stmt, "thumbnail")
        val _columnIndexOfLastPositionSeconds: Int = getColumnIndexOrThrow(_stmt,
            "lastPositionSeconds")
        val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "durationSeconds")
        val _columnIndexOfAddedAt: Int = getColumnIndexOrThrow(_stmt, "addedAt")
        val _result: YoutubeLink?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpUrl: String
          _tmpUrl = _stmt.getText(_columnIndexOfUrl)
          val _tmpVideoId: String
          _tmpVideoId = _stmt.getText(_columnIndexOfVideoId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpAuthor: String
          _tmpAuthor = _stmt.getText(_columnIndexOfAuthor)
          val _tmpThumbnail: String?
          if (_stmt.isNull(_columnIndexOfThumbnail)) {
            _tmpThumbnail = null
          } else {
            _tmpThumbnail = _stmt.getText(_columnIndexOfThumbnail)
          }
          val _tmpLastPositionSeconds: Long
          _tmpLastPositionSeconds = _stmt.getLong(_columnIndexOfLastPositionSeconds)
          val _tmpDurationSeconds: Long
          _tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds)
          val _tmpAddedAt: Long
          _tmpAddedAt = _stmt.getLong(_columnIndexOfAddedAt)
          _result =
              YoutubeLink(_tmpId,_tmpUrl,_tmpVideoId,_tmpTitle,_tmpAuthor,_tmpThumbnail,_tmpLastPositionSeconds,_tmpDurationSeconds,_tmpAddedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Writes only the two playback columns and leaves every other column as stored; an id with no
   * row changes nothing.
   */
  public override suspend fun updatePlaybackPosition(
    id: Long,
    position: Long,
    duration: Long,
  ): Unit {
    val _sql: String = "UPDATE youtube_links SET lastPositionSeconds = ?, durationSeconds = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Bind positions follow the placeholders: 1 is lastPositionSeconds, 2 is durationSeconds,
        // 3 is the id in the WHERE clause.
        _stmt.bindLong(_argIndex, position)
        _argIndex = 2
        _stmt.bindLong(_argIndex, duration)
        _argIndex = 3
        _stmt.bindLong(_argIndex, id)
        // One step executes the update; its return value is ignored because the statement yields
        // no rows.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the row with this id; a missing id leaves the table unchanged and does not fail.
   */
  public override suspend fun deleteLinkById(id: Long): Unit {
    val _sql: String = "DELETE FROM youtube_links WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns an empty list because every column here is read and written directly as Long or
   * String, with no type converter involved.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

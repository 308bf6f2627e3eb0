/*
 * Implements the app's Room database: it creates, drops, checks and clears twenty-three SQLite
 * tables, feeds their names to the change tracker, and hands out one lazily built data-access
 * object for each of its twenty-one DAO types. Room's open helper drives the schema methods in a
 * fixed order. A new file gets createAllTables and then onCreate, and an upgrade runs
 * onPreMigrate, the migrations, onValidateSchema and onPostMigrate. Every open checks the stored
 * identity hash before onOpen keeps the connection and starts tracking. The CREATE statements, the
 * column maps in onValidateSchema, the tracker's table list and the DELETE list in clearAllTables
 * all name the same tables and must change together.
 */
package za.co.brireria.vac.db.source.local;

import androidx.annotation.NonNull;
import androidx.room.InvalidationTracker;
import androidx.room.DatabaseConfiguration;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import za.co.brireria.vac.db.source.local.answers.AnswerDao;
import za.co.brireria.vac.db.source.local.answers.AnswerDaoImpl;
import za.co.brireria.vac.db.source.local.checklist.ChecklistDao;
import za.co.brireria.vac.db.source.local.checklist.ChecklistDaoImpl;
import za.co.brireria.vac.db.source.local.checklist.attachedchecklist.AttachedChecklistDao;
import za.co.brireria.vac.db.source.local.checklist.attachedchecklist.AttachedChecklistDaoImpl;
import za.co.brireria.vac.db.source.local.checklist.checklistcategory.ChecklistCategoryDao;
import za.co.brireria.vac.db.source.local.checklist.checklistcategory.ChecklistCategoryDaoImpl;
import za.co.brireria.vac.db.source.local.checklist.checklistgroup.ChecklistGroupDao;
import za.co.brireria.vac.db.source.local.checklist.checklistgroup.ChecklistGroupDaoImpl;
import za.co.brireria.vac.db.source.local.checklist.checklistgroupinstance.ChecklistGroupInstanceDao;
import za.co.brireria.vac.db.source.local.checklist.checklistgroupinstance.ChecklistGroupInstanceDaoImpl;
import za.co.brireria.vac.db.source.local.checklist.checklistinstance.ChecklistInstanceDao;
import za.co.brireria.vac.db.source.local.checklist.checklistinstance.ChecklistInstanceDaoImpl;
import za.co.brireria.vac.db.source.local.checklist.checklistinstanceaudit.ChecklistInstanceAuditDao;
import za.co.brireria.vac.db.source.local.checklist.checklistinstanceaudit.ChecklistInstanceAuditDaoImpl;
import za.co.brireria.vac.db.source.local.clocking.ClockingDao;
import za.co.brireria.vac.db.source.local.clocking.ClockingDaoImpl;
import za.co.brireria.vac.db.source.local.incident.IncidentDao;
import za.co.brireria.vac.db.source.local.incident.IncidentDaoImpl;
import za.co.brireria.vac.db.source.local.incident.incidentcategory.IncidentCategoryDao;
import za.co.brireria.vac.db.source.local.incident.incidentcategory.IncidentCategoryDaoImpl;
import za.co.brireria.vac.db.source.local.locality.LocalityDao;
import za.co.brireria.vac.db.source.local.locality.LocalityDaoImpl;
import za.co.brireria.vac.db.source.local.nfc.NfcDao;
import za.co.brireria.vac.db.source.local.nfc.NfcDaoImpl;
import za.co.brireria.vac.db.source.local.offlinetracking.OfflineTrackingDao;
import za.co.brireria.vac.db.source.local.offlinetracking.OfflineTrackingDaoImpl;
import za.co.brireria.vac.db.source.local.patrol.PatrolDao;
import za.co.brireria.vac.db.source.local.patrol.PatrolDaoImpl;
import za.co.brireria.vac.db.source.local.patrol.patrolinstance.PatrolInstanceDao;
import za.co.brireria.vac.db.source.local.patrol.patrolinstance.PatrolInstanceDaoImpl;
import za.co.brireria.vac.db.source.local.patrol.patrolinstancetag.PatrolInstanceTagDao;
import za.co.brireria.vac.db.source.local.patrol.patrolinstancetag.PatrolInstanceTagDaoImpl;
import za.co.brireria.vac.db.source.local.patrol.patrolschedule.PatrolScheduleDao;
import za.co.brireria.vac.db.source.local.patrol.patrolschedule.PatrolScheduleDaoImpl;
import za.co.brireria.vac.db.source.local.patrol.patrolschedulefrequency.PatrolScheduleFrequencyDao;
import za.co.brireria.vac.db.source.local.patrol.patrolschedulefrequency.PatrolScheduleFrequencyDaoImpl;
import za.co.brireria.vac.db.source.local.patrol.patroltag.PatrolTagDao;
import za.co.brireria.vac.db.source.local.patrol.patroltag.PatrolTagDaoImpl;
import za.co.brireria.vac.db.source.local.video.VideoDao;
import za.co.brireria.vac.db.source.local.video.VideoDaoImpl;

/**
 * The unchecked and deprecation warnings are suppressed for the whole class body, so anything
 * added below will not raise those warnings either; the class is final, so the schema callbacks
 * defined here cannot be overridden.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class InstacomDatabase_Impl extends InstacomDatabase {
  // Each DAO field starts null and is written at most once, inside a synchronized(this) block in
  // its getter. Being volatile lets threads that read it without the lock see the finished
  // instance.
  private volatile IncidentDao _incidentDao;

  // Stays null until getLocalityDao is first called, so a run that never asks for this DAO never
  // builds it.
  private volatile LocalityDao _localityDao;

  private volatile VideoDao _videoDao;

  // Written only by getPatrolDao; nothing in this class resets it, so the instance lives as long
  // as this database object.
  private volatile PatrolDao _patrolDao;

  private volatile ChecklistDao _checklistDao;

  private volatile AttachedChecklistDao _attachedChecklistDao;

  // Cached by getIncidentCategoryDao with the same lazy, lock-guarded pattern as every other DAO
  // field here.
  private volatile IncidentCategoryDao _incidentCategoryDao;

  private volatile ChecklistInstanceAuditDao _checklistInstanceAuditDao;

  private volatile PatrolScheduleDao _patrolScheduleDao;

  private volatile PatrolScheduleFrequencyDao _patrolScheduleFrequencyDao;

  private volatile NfcDao _nfcDao;

  // Owned by getClockingDao; reading it directly instead of through the getter may see null before
  // the first call.
  private volatile ClockingDao _clockingDao;

  private volatile ChecklistInstanceDao _checklistInstanceDao;

  private volatile ChecklistGroupInstanceDao _checklistGroupInstanceDao;

  private volatile ChecklistGroupDao _checklistGroupDao;

  private volatile ChecklistCategoryDao _checklistCategoryDao;

  // Set by getAnswerDao; clearAllTables deletes rows but leaves this and every other cached DAO in
  // place.
  private volatile AnswerDao _answerDao;

  private volatile OfflineTrackingDao _offlineTrackingDao;

  private volatile PatrolTagDao _patrolTagDao;

  private volatile PatrolInstanceDao _patrolInstanceDao;

  // Last of the twenty-one DAO fields, one for each getter at the end of the class.
  private volatile PatrolInstanceTagDao _patrolInstanceTagDao;

  // Builds the SQLite open helper whose callback runs the schema steps below. The database file is
  // not opened here; opening happens when the helper is first asked for a database.
  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // RoomOpenHelper wraps the delegate defined inline. The 1 is the schema version. The two
    // strings after the delegate are the identity hash, which must equal the one written into
    // room_master_table, and a legacy hash that Room also accepts when it finds that one stored
    // instead.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      // Runs on a file with no tables yet, and again after dropAllTables when a destructive
      // migration happens. Every statement uses IF NOT EXISTS, so a table that already exists is
      // left as it is instead of raising an error.
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase _db) {
        // id is an INTEGER primary key without AUTOINCREMENT, and created_date is the only other
        // NOT NULL column. An insert must therefore carry a creation date, while every other
        // incident column may be null.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `incident` (`id` INTEGER NOT NULL, `deleted` INTEGER, `created_date` TEXT NOT NULL, `subject` TEXT, `gps_lat` REAL, `gps_long` REAL, `category` TEXT, `category_id` INTEGER, `note` TEXT, `photo_list` TEXT, `voice_note` TEXT, `attached_checklist` INTEGER, `checklist_slug` TEXT, `staff_id` INTEGER, `locality_id` INTEGER, `email_csv` TEXT, `status` TEXT, PRIMARY KEY(`id`))");
        // Every checklist column except id accepts null. The same fields reappear in
        // checklist_category_checklists mostly as NOT NULL, so a row with, say, a null
        // num_questions here cannot be copied unchanged into that table.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `checklist` (`id` INTEGER NOT NULL, `deleted` INTEGER, `category_id` INTEGER, `name` TEXT, `slug` TEXT, `questions` TEXT, `checklist_type_id` INTEGER, `num_questions` INTEGER, `auto_restart` INTEGER, `auto_restart_offset` INTEGER, `manual_recipients` INTEGER, `choose_recipients` INTEGER, `oi_get_locality_id` INTEGER, `device_printable` INTEGER, `optional_recipients` TEXT, `email_csv` TEXT, `meta_data` TEXT, PRIMARY KEY(`id`))");
        // tags and time are NOT NULL integers while the text columns may be null; patrol_tags is a
        // TEXT column separate from the integer tags column.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `patrol` (`id` INTEGER NOT NULL, `name` TEXT, `patrol_type` TEXT, `patrol_tag_type` TEXT, `options` TEXT, `patrol_tags` TEXT, `tags` INTEGER NOT NULL, `time` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // All columns except id accept null, and status here is an INTEGER, unlike the TEXT status
        // columns used by most other tables in this schema.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `video` (`id` INTEGER NOT NULL, `deleted` INTEGER, `category_id` INTEGER, `subtitle_filename` TEXT, `created_date` TEXT, `quality` TEXT, `status` INTEGER, `duration` INTEGER, `auto_restart` INTEGER, PRIMARY KEY(`id`))");
        // Two columns, both NOT NULL. The key column is locality_id rather than id, and the
        // validation map below uses the same name.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `locality` (`locality_id` INTEGER NOT NULL, `locality` TEXT NOT NULL, PRIMARY KEY(`locality_id`))");
        // AUTOINCREMENT makes SQLite issue ever-growing ids recorded in sqlite_sequence, so an id
        // freed by a deleted instance is never handed out again. checklist_group_instance_id,
        // remote_id, checklist_id, current_question, num_questions, staff_id and error_count must
        // all have values on insert.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `checklist_instance` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `checklist_group_instance_id` INTEGER NOT NULL, `remote_id` INTEGER NOT NULL, `created_date` TEXT, `layout` TEXT, `checklist_id` INTEGER NOT NULL, `remote_slug` TEXT, `checklist_slug` TEXT, `name` TEXT, `questions` TEXT, `subject` TEXT, `gps_lat` REAL, `gps_long` REAL, `end_time` TEXT, `status` TEXT, `send_to` TEXT, `current_question` INTEGER NOT NULL, `num_questions` INTEGER NOT NULL, `remote_status` TEXT, `meta_data` TEXT, `staff_id` INTEGER NOT NULL, `error_count` INTEGER NOT NULL)");
        // Answers have their own autoincrement id. They point at a container through
        // container_type plus container_id with no foreign key, so deleting a container leaves its
        // answer rows in place. question_id, container_id, modified, readonly, question_order and
        // remote_id are NOT NULL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `answer` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `created_date` TEXT, `gps_lat` REAL, `gps_long` REAL, `question_id` INTEGER NOT NULL, `container_type` TEXT, `container_id` INTEGER NOT NULL, `response` TEXT, `modified` INTEGER NOT NULL, `readonly` INTEGER NOT NULL, `meta_data` TEXT, `file_list` TEXT, `status` TEXT, `question_order` INTEGER NOT NULL, `remote_id` INTEGER NOT NULL)");
        // The id is a plain INTEGER primary key with no AUTOINCREMENT, and container_id may be
        // null. Besides id, only error_count is NOT NULL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `checklist_instance_audit` (`id` INTEGER NOT NULL, `created_date` TEXT, `container_id` INTEGER, `event` TEXT, `note` TEXT, `error_count` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // Autoincrement key, like checklist_instance. checklist_group_id, remote_id,
        // checklists_total and current_checklist must be present; the checklists list itself is
        // TEXT and may be null.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `checklist_group_instance` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `created_date` TEXT, `checklist_group_id` INTEGER NOT NULL, `checklist_group_slug` TEXT, `remote_id` INTEGER NOT NULL, `remote_slug` TEXT, `name` TEXT, `checklists` TEXT, `subject` TEXT, `gps_lat` REAL, `gps_long` REAL, `checklists_total` INTEGER NOT NULL, `current_checklist` INTEGER NOT NULL, `status` TEXT, `meta_data` TEXT, `end_time` TEXT, `remote_status` TEXT)");
        // Unlike the checklist table, deleted is NOT NULL here, as is checklists_total; name,
        // slug, checklists and meta_data may be null.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `checklist_group` (`id` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, `name` TEXT, `slug` TEXT, `checklists_total` INTEGER NOT NULL, `checklists` TEXT, `meta_data` TEXT, PRIMARY KEY(`id`))");
        // patrolId and firstPatrol are spelled in camel case while last_patrol uses underscores.
        // The validation map repeats these exact spellings, so renaming a column on only one side
        // fails the schema check. The seven weekday columns are NOT NULL integers.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `patrol_schedule` (`id` INTEGER NOT NULL, `patrolId` INTEGER NOT NULL, `firstPatrol` TEXT, `last_patrol` TEXT, `frequency` INTEGER NOT NULL, `monday` INTEGER NOT NULL, `tuesday` INTEGER NOT NULL, `wednesday` INTEGER NOT NULL, `thursday` INTEGER NOT NULL, `friday` INTEGER NOT NULL, `saturday` INTEGER NOT NULL, `sunday` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // Every column is NOT NULL, including last_patrol and status as TEXT, so SQLite rejects an
        // insert that leaves either of them null.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `patrol_schedule_frequency` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `patrol_id` INTEGER NOT NULL, `patrol_schedule_id` INTEGER NOT NULL, `last_patrol` TEXT NOT NULL, `frequency` INTEGER NOT NULL, `status` TEXT NOT NULL)");
        // Keyed by remote_id rather than a local id, so two rows with the same remote_id cannot
        // coexist; checklist_slug is the only other NOT NULL column.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `attached_checklist` (`remote_id` INTEGER NOT NULL, `container_type` TEXT, `checklist_slug` TEXT NOT NULL, `status` TEXT, `remote_status` TEXT, `send_to` TEXT, `staff_id` INTEGER, PRIMARY KEY(`remote_id`))");
        // The primary key is TEXT, so it is not an alias of the rowid and SQLite enforces it
        // through a separate automatic unique index; NOT NULL keeps a null id out.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `nfc_device` (`id` TEXT NOT NULL, `name` TEXT, `id_number` TEXT, `nfc_type_id` TEXT, `notes` TEXT, `checklist_slug` TEXT, `user_photo` TEXT, PRIMARY KEY(`id`))");
        // Keyed by category_id. checklist_slug is NOT NULL, so each category row must carry a slug
        // string, even an empty one.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `incident_category` (`category_id` INTEGER NOT NULL, `category` TEXT, `checklist_slug` TEXT NOT NULL, `oi_get_locality_id` INTEGER, PRIMARY KEY(`category_id`))");
        // gps_lat and gps_long are TEXT here, not REAL as in incident, so coordinates are kept as
        // strings and the validation entries declare TEXT to match. patrol_schedule_id, both
        // battery levels, offline and staff_id are NOT NULL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `patrol_instance` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `patrol_id` INTEGER NOT NULL, `created_date` TEXT, `remote_id` INTEGER NOT NULL, `remote_slug` TEXT, `scheduled_time` TEXT, `scheduled_date` TEXT, `scheduled_day` TEXT, `start_time` TEXT, `end_time` TEXT, `gps_lat` TEXT, `gps_long` TEXT, `status` TEXT, `remote_status` TEXT, `patrol_schedule_id` INTEGER NOT NULL, `start_battery_level` INTEGER NOT NULL, `end_battery_level` INTEGER NOT NULL, `offline` INTEGER NOT NULL, `staff_id` INTEGER NOT NULL)");
        // The autoincrement key column is named patrol_id. Each row points at its patrol instance
        // through patrol_instance_id, and too_soon, too_late, battery_level, remote_id and
        // tag_order are NOT NULL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `patrol_instance_tag` (`patrol_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `created_date` TEXT, `patrol_instance_id` INTEGER NOT NULL, `tag_id` INTEGER NOT NULL, `gps_lat` TEXT, `gps_long` TEXT, `status` TEXT, `too_soon` INTEGER NOT NULL, `too_late` INTEGER NOT NULL, `battery_level` INTEGER NOT NULL, `remote_id` INTEGER NOT NULL, `tag_order` INTEGER NOT NULL)");
        // Holds the same columns as patrol_instance_tag except that its autoincrement key is named
        // id. The two tables are created and validated separately, so a column added to one is not
        // added to the other.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `patrol_instance_tag_unordered` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `created_date` TEXT, `patrol_instance_id` INTEGER NOT NULL, `tag_id` INTEGER NOT NULL, `gps_lat` TEXT, `gps_long` TEXT, `status` TEXT, `too_soon` INTEGER NOT NULL, `too_late` INTEGER NOT NULL, `battery_level` INTEGER NOT NULL, `remote_id` INTEGER NOT NULL, `tag_order` INTEGER NOT NULL)");
        // Autoincrement key; coordinates are TEXT, and battery_level and device_charging are the
        // NOT NULL integers.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `offline_tracking` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `created_date` TEXT, `name` TEXT, `gps_lat` TEXT, `gps_long` TEXT, `battery_level` INTEGER NOT NULL, `device_charging` INTEGER NOT NULL)");
        // Three columns: id and deleted must be present, name may be null.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `checklist_category` (`id` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, `name` TEXT, PRIMARY KEY(`id`))");
        // Keyed by patrol_id alone, so the table holds at most one row for any patrol_id value.
        // tag_id, tag_order and the other columns accept null.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `patrol_tag` (`patrol_id` INTEGER NOT NULL, `tag_id` INTEGER, `name` TEXT, `tolerance` INTEGER, `gps_lat` REAL, `gps_long` REAL, `tag_order` INTEGER, `checklist_slug` TEXT, `attached_checklist` INTEGER, PRIMARY KEY(`patrol_id`))");
        // uuid is NOT NULL TEXT but has no unique index or constraint, so two clockings may share
        // a uuid and rows differ only by the autoincrement id. clock_tag_id, user_tag_id,
        // battery_level and remote_id are NOT NULL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `clocking` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `uuid` TEXT NOT NULL, `remote_id` INTEGER NOT NULL, `created_date` TEXT, `gps_lat` REAL, `gps_long` REAL, `clock_tag_id` INTEGER NOT NULL, `user_tag_id` INTEGER NOT NULL, `direction` TEXT, `battery_level` INTEGER NOT NULL, `file_list` TEXT, `status` TEXT)");
        // The pair (checklist_id, category_id) is the key. Rows (5, 1) and (5, 2) can both exist,
        // letting one checklist sit under two categories, but inserting a second (5, 1) violates
        // the key. Most flag and count columns are NOT NULL here.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `checklist_category_checklists` (`checklist_id` INTEGER NOT NULL, `category_id` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, `name` TEXT, `slug` TEXT, `questions` TEXT, `checklist_type_id` INTEGER NOT NULL, `num_questions` INTEGER NOT NULL, `auto_restart` INTEGER NOT NULL, `auto_restart_offset` INTEGER NOT NULL, `manual_recipients` INTEGER NOT NULL, `choose_recipients` INTEGER NOT NULL, `oi_get_locality_id` INTEGER NOT NULL, `optional_recipients` TEXT, `email_csv` TEXT, `meta_data` TEXT, `device_printable` INTEGER NOT NULL, PRIMARY KEY(`checklist_id`, `category_id`))");
        // Room's own bookkeeping table. It is absent from dropAllTables, clearAllTables and the
        // invalidation tracker, so it survives all three.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on one fixed id keeps a single row, overwriting any earlier hash. Room
        // reads this value back when the file is opened and compares it with the identity hash
        // given to RoomOpenHelper; if they differ, opening fails.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '1440f5f55732df7b27bfc4c48e141157')");
      }

      // Drops the twenty-three entity tables but leaves room_master_table. IF EXISTS means a table
      // that was never created raises no error. Callbacks are told through onDestructiveMigration
      // only after every drop has run.
      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `incident`");
        _db.execSQL("DROP TABLE IF EXISTS `checklist`");
        _db.execSQL("DROP TABLE IF EXISTS `patrol`");
        _db.execSQL("DROP TABLE IF EXISTS `video`");
        _db.execSQL("DROP TABLE IF EXISTS `locality`");
        _db.execSQL("DROP TABLE IF EXISTS `checklist_instance`");
        _db.execSQL("DROP TABLE IF EXISTS `answer`");
        _db.execSQL("DROP TABLE IF EXISTS `checklist_instance_audit`");
        _db.execSQL("DROP TABLE IF EXISTS `checklist_group_instance`");
        _db.execSQL("DROP TABLE IF EXISTS `checklist_group`");
        _db.execSQL("DROP TABLE IF EXISTS `patrol_schedule`");
        _db.execSQL("DROP TABLE IF EXISTS `patrol_schedule_frequency`");
        _db.execSQL("DROP TABLE IF EXISTS `attached_checklist`");
        _db.execSQL("DROP TABLE IF EXISTS `nfc_device`");
        _db.execSQL("DROP TABLE IF EXISTS `incident_category`");
        _db.execSQL("DROP TABLE IF EXISTS `patrol_instance`");
        _db.execSQL("DROP TABLE IF EXISTS `patrol_instance_tag`");
        _db.execSQL("DROP TABLE IF EXISTS `patrol_instance_tag_unordered`");
        _db.execSQL("DROP TABLE IF EXISTS `offline_tracking`");
        _db.execSQL("DROP TABLE IF EXISTS `checklist_category`");
        _db.execSQL("DROP TABLE IF EXISTS `patrol_tag`");
        _db.execSQL("DROP TABLE IF EXISTS `clocking`");
        _db.execSQL("DROP TABLE IF EXISTS `checklist_category_checklists`");
        // mCallbacks is copied into a local before the null check, so the loop works on one list
        // reference throughout; a null list skips the notification.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(_db);
          }
        }
      }

      // Runs after createAllTables on a new file, so callbacks already see every table. It does
      // nothing itself except forward to each registered callback in list order.
      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase _db) {
        // Same null-guarded copy of mCallbacks as in dropAllTables; with no callbacks registered,
        // creating the schema is the only effect of opening a new file.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(_db);
          }
        }
      }

      // Runs on every successful open, after the identity hash has been checked.
      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase _db) {
        // Assigned first so that tracker setup and any callback that goes through this database
        // object find the open connection already stored.
        mDatabase = _db;
        // Prepares change tracking on this connection for the tables named in
        // createInvalidationTracker. Without it, observers of DAO queries would not be told about
        // writes.
        internalInitInvalidationTracker(_db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(_db);
          }
        }
      }

      // Runs before any migration step on upgrade. It removes the triggers Room uses to keep
      // full-text tables in sync. None of the tables created here is a full-text table, so it
      // normally finds none.
      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      // Empty because this schema has no full-text tables or views whose support objects would
      // need recreating after a migration.
      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase _db) {
      }

      // Builds the expected TableInfo for each table in a fixed order, reads the live one with
      // TableInfo.read, and returns a failed result with an Expected/Found message at the first
      // table that differs. Success comes only if all twenty-three match. Room runs this after
      // migrations, so a wrong column type, nullability or key position is caught before use.
      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase _db) {
        // The capacity 17 equals the number of incident columns. HashMap rounds it up to 32
        // buckets with a resize threshold of 24 at load factor 0.75, so all 17 puts fit without a
        // resize.
        final HashMap<String, TableInfo.Column> _columnsIncident = new HashMap<String, TableInfo.Column>(17);
        // Arguments are name, declared type, notNull, primary-key position, default value and
        // origin. Position 1 marks the first key column and 0 a non-key column; notNull true
        // matches id's NOT NULL in the CREATE statement.
        _columnsIncident.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIncident.put("deleted", new TableInfo.Column("deleted", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // notNull is true because the CREATE statement makes created_date NOT NULL; flipping it on
        // only one side makes the comparison below fail.
        _columnsIncident.put("created_date", new TableInfo.Column("created_date", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIncident.put("subject", new TableInfo.Column("subject", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIncident.put("gps_lat", new TableInfo.Column("gps_lat", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIncident.put("gps_long", new TableInfo.Column("gps_long", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIncident.put("category", new TableInfo.Column("category", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIncident.put("category_id", new TableInfo.Column("category_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIncident.put("note", new TableInfo.Column("note", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIncident.put("photo_list", new TableInfo.Column("photo_list", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIncident.put("voice_note", new TableInfo.Column("voice_note", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIncident.put("attached_checklist", new TableInfo.Column("attached_checklist", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIncident.put("checklist_slug", new TableInfo.Column("checklist_slug", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIncident.put("staff_id", new TableInfo.Column("staff_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIncident.put("locality_id", new TableInfo.Column("locality_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIncident.put("email_csv", new TableInfo.Column("email_csv", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIncident.put("status", new TableInfo.Column("status", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Both sets are empty because the CREATE statement declares no foreign keys and no
        // indices. An index added to the table but not here would make the live table differ from
        // the expected one.
        final HashSet<TableInfo.ForeignKey> _foreignKeysIncident = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesIncident = new HashSet<TableInfo.Index>(0);
        // Bundles the expected definition under the table name, which must match the name used in
        // CREATE TABLE and in TableInfo.read just below.
        final TableInfo _infoIncident = new TableInfo("incident", _columnsIncident, _foreignKeysIncident, _indicesIncident);
        // Asks the open database for the table's actual columns, foreign keys and indices; for a
        // table that does not exist it yields one with no columns, which never equals the expected
        // definition.
        final TableInfo _existingIncident = TableInfo.read(_db, "incident");
        // TableInfo equality compares column names, type affinity, nullability and key positions,
        // plus the foreign key and index sets.
        if (!_infoIncident.equals(_existingIncident)) {
          // The message names the table and its entity class, then prints both definitions in full
          // so they can be compared field by field.
          return new RoomOpenHelper.ValidationResult(false, "incident(za.co.brireria.vac.db.source.local.incident.IncidentEntity).\n"
                  + " Expected:\n" + _infoIncident + "\n"
                  + " Found:\n" + _existingIncident);
        }
        // Mirrors the checklist CREATE statement: id is the only entry passed true for notNull,
        // and every other column is passed false to match its nullable declaration.
        final HashMap<String, TableInfo.Column> _columnsChecklist = new HashMap<String, TableInfo.Column>(17);
        _columnsChecklist.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChecklist.put("deleted", new TableInfo.Column("deleted", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChecklist.put("category_id", new TableInfo.Column("category_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChecklist.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChecklist.put("slug", new TableInfo.Column("slug", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChecklist.put("questions", new TableInfo.Column("questions", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChecklist.put("checklist_type_id", new TableInfo.Column("checklist_type_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChecklist.put("num_questions", new TableInfo.Column("num_questions", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChecklist.put("auto_restart", new TableInfo.Column("auto_restart", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChecklist.put("auto_restart_offset", new TableInfo.Column("auto_restart_offset", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChecklist.put("manual_recipients", new TableInfo.Column("manual_recipients", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChecklist.put("choose_recipients", new TableInfo.Column("choose_recipients", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChecklist.put("oi_get_locality_id", new TableInfo.Column("oi_get_locality_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChecklist.put("device_printable", new TableInfo.Column("device_printable", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChecklist.put("optional_recipients", new TableInfo.Column("optional_recipients", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChecklist.put("email_csv", new TableInfo.Column("email_csv", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChecklist.put("meta_data", new TableInfo.Column("meta_data", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysChecklist = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesChecklist = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoChecklist = new TableInfo("checklist", _columnsChecklist, _foreignKeysChecklist, _indicesChecklist);
        final TableInfo _existingChecklist = TableInfo.read(_db, "checklist");
        // Returning here stops the check, so tables later in the order go unchecked in that run; a
        // schema with several differences reports only the first one met.
        if (!_infoChecklist.equals(_existingChecklist)) {
          return new RoomOpenHelper.ValidationResult(false, "checklist(za.co.brireria.vac.db.source.local.checklist.ChecklistEntity).\n"
                  + " Expected:\n" + _infoChecklist + "\n"
                  + " Found:\n" + _existingChecklist);
        }
        // Eight entries for eight columns. tags and time are the only notNull entries besides id,
        // mirroring their INTEGER NOT NULL declarations.
        final HashMap<String, TableInfo.Column> _columnsPatrol = new HashMap<String, TableInfo.Column>(8);
        _columnsPatrol.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatrol.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatrol.put("patrol_type", new TableInfo.Column("patrol_type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatrol.put("patrol_tag_type", new TableInfo.Column("patrol_tag_type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatrol.put("options", new TableInfo.Column("options", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatrol.put("patrol_tags", new TableInfo.Column("patrol_tags", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatrol.put("tags", new TableInfo.Column("tags", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatrol.put("time", new TableInfo.Column("time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPatrol = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPatrol = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPatrol = new TableInfo("patrol", _columnsPatrol, _foreignKeysPatrol, _indicesPatrol);
        final TableInfo _existingPatrol = TableInfo.read(_db, "patrol");
        if (!_infoPatrol.equals(_existingPatrol)) {
          return new RoomOpenHelper.ValidationResult(false, "patrol(za.co.brireria.vac.db.source.local.patrol.PatrolEntity).\n"
                  + " Expected:\n" + _infoPatrol + "\n"
                  + " Found:\n" + _existingPatrol);
        }
        // Every column except id is passed false for notNull, and status is INTEGER to match the
        // CREATE statement's type.
        final HashMap<String, TableInfo.Column> _columnsVideo = new HashMap<String, TableInfo.Column>(9);
        _columnsVideo.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideo.put("deleted", new TableInfo.Column("deleted", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideo.put("category_id", new TableInfo.Column("category_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideo.put("subtitle_filename", new TableInfo.Column("subtitle_filename", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideo.put("created_date", new TableInfo.Column("created_date", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideo.put("quality", new TableInfo.Column("quality", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideo.put("status", new TableInfo.Column("status", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideo.put("duration", new TableInfo.Column("duration", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideo.put("auto_restart", new TableInfo.Column("auto_restart", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysVideo = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesVideo = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoVideo = new TableInfo("video", _columnsVideo, _foreignKeysVideo, _indicesVideo);
        final TableInfo _existingVideo = TableInfo.read(_db, "video");
        if (!_infoVideo.equals(_existingVideo)) {
          return new RoomOpenHelper.ValidationResult(false, "video(za.co.brireria.vac.db.source.local.video.VideoEntity).\n"
                  + " Expected:\n" + _infoVideo + "\n"
                  + " Found:\n" + _existingVideo);
        }
        // Both entries are notNull, and locality_id carries primary-key position 1 because it, not
        // an id column, is this table's key.
        final HashMap<String, TableInfo.Column> _columnsLocality = new HashMap<String, TableInfo.Column>(2);
        _columnsLocality.put("locality_id", new TableInfo.Column("locality_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocality.put("locality", new TableInfo.Column("locality", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLocality = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLocality = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLocality = new TableInfo("locality", _columnsLocality, _foreignKeysLocality, _indicesLocality);
        final TableInfo _existingLocality = TableInfo.read(_db, "locality");
        if (!_infoLocality.equals(_existingLocality)) {
          return new RoomOpenHelper.ValidationResult(false, "locality(za.co.brireria.vac.db.source.local.locality.LocalityEntity).\n"
                  + " Expected:\n" + _infoLocality + "\n"
                  + " Found:\n" + _existingLocality);
        }
        // Column entries carry no AUTOINCREMENT flag, so the id entry here has the same shape as
        // for tables whose key is supplied by the caller; this check cannot tell the two kinds of
        // key apart.
        final HashMap<String, TableInfo.Column> _columnsChecklistInstance = new HashMap<String, TableInfo.Column>(22);
        _columnsChecklistInstance.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        // The seven integer columns that are NOT NULL in checklist_instance, this one included,
        // are passed true; the text and REAL columns are passed false.
        _columnsChecklistInstance.put("checklist_group_instance_id", new TableInfo.Column("checklist_group_instance_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChecklistInstance.put("remote_id", new TableInfo.Column("remote_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChecklistInstance.put("created_date", new TableInfo.Column("created_date", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChecklistInstance.put("layout", new TableInfo.Column("layout", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChecklistInstance.put("checklist_id", new TableInfo.Column("checklist_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChecklistInstance.put("remote_slug", new TableInfo.Column("remote_slug", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChecklistInstance.put("checklist_slug", new TableInfo.Column("checklist_slug", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChecklistInstance.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChecklistInstance.put("questions", new TableInfo.Column("questions", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChecklistInstance.put("subject", new TableInfo.Column("subject", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChecklistInstance.put("gps_lat", new TableInfo.Column("gps_lat", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChecklistInstance.put("gps_long", new TableInfo.Column("gps_long", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChecklistInstance.put("end_time", new TableInfo.Column("end_time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChecklistInstance.put("status", new TableInfo.Column("status", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChecklistInstance.put("send_to", new TableInfo.Column("send_to", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChecklistInstance.put("current_question", new TableInfo.Column("current_question", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChecklistInstance.put("num_questions", new TableInfo.Column("num_questions", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChecklistInstance.put("remote_status", new TableInfo.Column("remote_status", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChecklistInstance.put("meta_data", new TableInfo.Column("meta_data", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChecklistInstance.put("staff_id", new TableInfo.Column("staff_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChecklistInstance.put("error_count", new TableInfo.Column("error_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysChecklistInstance = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesChecklistInstance = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoChecklistInstance = new TableInfo("checklist_instance", _columnsChecklistInstance, _foreignKeysChecklistInstance, _indicesChecklistInstance);
        final TableInfo _existingChecklistInstance = TableInfo.read(_db, "checklist_instance");
        if (!_infoChecklistInstance.equals(_existingChecklistInstance)) {
          return new RoomOpenHelper.ValidationResult(false, "checklist_instance(za.co.brireria.vac.db.source.local.checklist.checklistinstance.ChecklistInstanceEntity).\n"
                  + " Expected:\n" + _infoChecklistInstance + "\n"
                  + " Found:\n" + _existingChecklistInstance);
        }
        // Six integer entries besides id are notNull: question_id, container_id, modified,
        // readonly, question_order and remote_id, matching the CREATE statement.
        final HashMap<String, TableInfo.Column> _columnsAnswer = new HashMap<String, TableInfo.Column>(15);
        _columnsAnswer.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAnswer.put("created_date", new TableInfo.Column("created_date", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAnswer.put("gps_lat", new TableInfo.Column("gps_lat", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAnswer.put("gps_long", new TableInfo.Column("gps_long", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAnswer.put("question_id", new TableInfo.Column("question_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAnswer.put("container_type", new TableInfo.Column("container_type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAnswer.put("container_id", new TableInfo.Column("container_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAnswer.put("response", new TableInfo.Column("response", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAnswer.put("modified", new TableInfo.Column("modified", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAnswer.put("readonly", new TableInfo.Column("readonly", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAnswer.put("meta_data", new TableInfo.Column("meta_data", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAnswer.put("file_list", new TableInfo.Column("file_list", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAnswer.put("status", new TableInfo.Column("status", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAnswer.put("question_order", new TableInfo.Column("question_order", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAnswer.put("remote_id", new TableInfo.Column("remote_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAnswer = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAnswer = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAnswer = new TableInfo("answer", _columnsAnswer, _foreignKeysAnswer, _indicesAnswer);
        final TableInfo _existingAnswer = TableInfo.read(_db, "answer");
        if (!_infoAnswer.equals(_existingAnswer)) {
          return new RoomOpenHelper.ValidationResult(false, "answer(za.co.brireria.vac.db.source.local.answers.AnswerEntity).\n"
                  + " Expected:\n" + _infoAnswer + "\n"
                  + " Found:\n" + _existingAnswer);
        }
        // container_id is passed false for notNull here, unlike answer's container_id; error_count
        // is the only notNull column besides id.
        final HashMap<String, TableInfo.Column> _columnsChecklistInstanceAudit = new HashMap<String, TableInfo.Column>(6);
        _columnsChecklistInstanceAudit.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChecklistInstanceAudit.put("created_date", new TableInfo.Column("created_date", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChecklistInstanceAudit.put("container_id", new TableInfo.Column("container_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChecklistInstanceAudit.put("event", new TableInfo.Column("event", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChecklistInstanceAudit.put("note", new TableInfo.Column("note", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChecklistInstanceAudit.put("error_count", new TableInfo.Column("error_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysChecklistInstanceAudit = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesChecklistInstanceAudit = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoChecklistInstanceAudit = new TableInfo("checklist_instance_audit", _columnsChecklistInstanceAudit, _foreignKeysChecklistInstanceAudit, _indicesChecklistInstanceAudit);
        final TableInfo _existingChecklistInstanceAudit = TableInfo.read(_db, "checklist_instance_audit");
        if (!_infoChecklistInstanceAudit.equals(_existingChecklistInstanceAudit)) {
          return new RoomOpenHelper.ValidationResult(false, "checklist_instance_audit(za.co.brireria.vac.db.source.local.checklist.checklistinstanceaudit.ChecklistInstanceAuditEntity).\n"
                  + " Expected:\n" + _infoChecklistInstanceAudit + "\n"
                  + " Found:\n" + _existingChecklistInstanceAudit);
        }
        // Capacity 17 for seventeen columns. checklist_group_id, remote_id, checklists_total and
        // current_checklist are the notNull integers.
        final HashMap<String, TableInfo.Column> _columnsChecklistGroupInstance = new HashMap<String, TableInfo.Column>(17);
        _columnsChecklistGroupInstance.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChecklistGroupInstance.put("created_date", new TableInfo.Column("created_date", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChecklistGroupInstance.put("checklist_group_id", new TableInfo.Column("checklist_group_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChecklistGroupInstance.put("checklist_group_slug", new TableInfo.Column("checklist_group_slug", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChecklistGroupInstance.put("remote_id", new TableInfo.Column("remote_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChecklistGroupInstance.put("remote_slug", new TableInfo.Column("remote_slug", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChecklistGroupInstance.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChecklistGroupInstance.put("checklists", new TableInfo.Column("checklists", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChecklistGroupInstance.put("subject", new TableInfo.Column("subject", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChecklistGroupInstance.put("gps_lat", new TableInfo.Column("gps_lat", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChecklistGroupInstance.put("gps_long", new TableInfo.Column("gps_long", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChecklistGroupInstance.put("checklists_total", new TableInfo.Column("checklists_total", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChecklistGroupInstance.put("current_checklist", new TableInfo.Column("current_checklist", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChecklistGroupInstance.put("status", new TableInfo.Column("status", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChecklistGroupInstance.put("meta_data", new TableInfo.Column("meta_data", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChecklistGroupInstance.put("end_time", new TableInfo.Column("end_time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChecklistGroupInstance.put("remote_status", new TableInfo.Column("remote_status", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysChecklistGroupInstance = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesChecklistGroupInstance = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoChecklistGroupInstance = new TableInfo("checklist_group_instance", _columnsChecklistGroupInstance, _foreignKeysChecklistGroupInstance, _indicesChecklistGroupInstance);
        final TableInfo _existingChecklistGroupInstance = TableInfo.read(_db, "checklist_group_instance");
        if (!_infoChecklistGroupInstance.equals(_existingChecklistGroupInstance)) {
          return new RoomOpenHelper.ValidationResult(false, "checklist_group_instance(za.co.brireria.vac.db.source.local.checklist.checklistgroupinstance.ChecklistGroupInstanceEntity).\n"
                  + " Expected:\n" + _infoChecklistGroupInstance + "\n"
                  + " Found:\n" + _existingChecklistGroupInstance);
        }
        // deleted and checklists_total are passed true here, unlike the nullable deleted column of
        // the checklist table.
        final HashMap<String, TableInfo.Column> _columnsChecklistGroup = new HashMap<String, TableInfo.Column>(7);
        _columnsChecklistGroup.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChecklistGroup.put("deleted", new TableInfo.Column("deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChecklistGroup.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChecklistGroup.put("slug", new TableInfo.Column("slug", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChecklistGroup.put("checklists_total", new TableInfo.Column("checklists_total", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChecklistGroup.put("checklists", new TableInfo.Column("checklists", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChecklistGroup.put("meta_data", new TableInfo.Column("meta_data", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysChecklistGroup = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesChecklistGroup = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoChecklistGroup = new TableInfo("checklist_group", _columnsChecklistGroup, _foreignKeysChecklistGroup, _indicesChecklistGroup);
        final TableInfo _existingChecklistGroup = TableInfo.read(_db, "checklist_group");
        if (!_infoChecklistGroup.equals(_existingChecklistGroup)) {
          return new RoomOpenHelper.ValidationResult(false, "checklist_group(za.co.brireria.vac.db.source.local.checklist.checklistgroup.ChecklistGroupEntity).\n"
                  + " Expected:\n" + _infoChecklistGroup + "\n"
                  + " Found:\n" + _existingChecklistGroup);
        }
        // patrolId and firstPatrol must be spelled exactly as in the CREATE statement, because
        // TableInfo matches columns by name. The weekday entries are all notNull.
        final HashMap<String, TableInfo.Column> _columnsPatrolSchedule = new HashMap<String, TableInfo.Column>(12);
        _columnsPatrolSchedule.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatrolSchedule.put("patrolId", new TableInfo.Column("patrolId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatrolSchedule.put("firstPatrol", new TableInfo.Column("firstPatrol", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatrolSchedule.put("last_patrol", new TableInfo.Column("last_patrol", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatrolSchedule.put("frequency", new TableInfo.Column("frequency", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatrolSchedule.put("monday", new TableInfo.Column("monday", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatrolSchedule.put("tuesday", new TableInfo.Column("tuesday", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatrolSchedule.put("wednesday", new TableInfo.Column("wednesday", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatrolSchedule.put("thursday", new TableInfo.Column("thursday", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatrolSchedule.put("friday", new TableInfo.Column("friday", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatrolSchedule.put("saturday", new TableInfo.Column("saturday", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatrolSchedule.put("sunday", new TableInfo.Column("sunday", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPatrolSchedule = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPatrolSchedule = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPatrolSchedule = new TableInfo("patrol_schedule", _columnsPatrolSchedule, _foreignKeysPatrolSchedule, _indicesPatrolSchedule);
        final TableInfo _existingPatrolSchedule = TableInfo.read(_db, "patrol_schedule");
        if (!_infoPatrolSchedule.equals(_existingPatrolSchedule)) {
          return new RoomOpenHelper.ValidationResult(false, "patrol_schedule(za.co.brireria.vac.db.source.local.patrol.patrolschedule.PatrolScheduleEntity).\n"
                  + " Expected:\n" + _infoPatrolSchedule + "\n"
                  + " Found:\n" + _existingPatrolSchedule);
        }
        // Every entry is passed true for notNull, mirroring a table whose CREATE statement marks
        // all six columns NOT NULL.
        final HashMap<String, TableInfo.Column> _columnsPatrolScheduleFrequency = new HashMap<String, TableInfo.Column>(6);
        _columnsPatrolScheduleFrequency.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatrolScheduleFrequency.put("patrol_id", new TableInfo.Column("patrol_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatrolScheduleFrequency.put("patrol_schedule_id", new TableInfo.Column("patrol_schedule_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatrolScheduleFrequency.put("last_patrol", new TableInfo.Column("last_patrol", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatrolScheduleFrequency.put("frequency", new TableInfo.Column("frequency", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatrolScheduleFrequency.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPatrolScheduleFrequency = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPatrolScheduleFrequency = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPatrolScheduleFrequency = new TableInfo("patrol_schedule_frequency", _columnsPatrolScheduleFrequency, _foreignKeysPatrolScheduleFrequency, _indicesPatrolScheduleFrequency);
        final TableInfo _existingPatrolScheduleFrequency = TableInfo.read(_db, "patrol_schedule_frequency");
        if (!_infoPatrolScheduleFrequency.equals(_existingPatrolScheduleFrequency)) {
          return new RoomOpenHelper.ValidationResult(false, "patrol_schedule_frequency(za.co.brireria.vac.db.source.local.patrol.patrolschedulefrequency.PatrolScheduleFrequencyEntity).\n"
                  + " Expected:\n" + _infoPatrolScheduleFrequency + "\n"
                  + " Found:\n" + _existingPatrolScheduleFrequency);
        }
        // remote_id takes primary-key position 1, and checklist_slug is the one other notNull
        // entry.
        final HashMap<String, TableInfo.Column> _columnsAttachedChecklist = new HashMap<String, TableInfo.Column>(7);
        _columnsAttachedChecklist.put("remote_id", new TableInfo.Column("remote_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttachedChecklist.put("container_type", new TableInfo.Column("container_type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttachedChecklist.put("checklist_slug", new TableInfo.Column("checklist_slug", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttachedChecklist.put("status", new TableInfo.Column("status", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttachedChecklist.put("remote_status", new TableInfo.Column("remote_status", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttachedChecklist.put("send_to", new TableInfo.Column("send_to", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttachedChecklist.put("staff_id", new TableInfo.Column("staff_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAttachedChecklist = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAttachedChecklist = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAttachedChecklist = new TableInfo("attached_checklist", _columnsAttachedChecklist, _foreignKeysAttachedChecklist, _indicesAttachedChecklist);
        final TableInfo _existingAttachedChecklist = TableInfo.read(_db, "attached_checklist");
        if (!_infoAttachedChecklist.equals(_existingAttachedChecklist)) {
          return new RoomOpenHelper.ValidationResult(false, "attached_checklist(za.co.brireria.vac.db.source.local.checklist.attachedchecklist.AttachedChecklistEntity).\n"
                  + " Expected:\n" + _infoAttachedChecklist + "\n"
                  + " Found:\n" + _existingAttachedChecklist);
        }
        // The key entry declares type TEXT. Since affinity is compared, changing it to INTEGER on
        // only one side would fail validation.
        final HashMap<String, TableInfo.Column> _columnsNfcDevice = new HashMap<String, TableInfo.Column>(7);
        _columnsNfcDevice.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNfcDevice.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNfcDevice.put("id_number", new TableInfo.Column("id_number", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNfcDevice.put("nfc_type_id", new TableInfo.Column("nfc_type_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNfcDevice.put("notes", new TableInfo.Column("notes", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNfcDevice.put("checklist_slug", new TableInfo.Column("checklist_slug", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNfcDevice.put("user_photo", new TableInfo.Column("user_photo", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysNfcDevice = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesNfcDevice = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoNfcDevice = new TableInfo("nfc_device", _columnsNfcDevice, _foreignKeysNfcDevice, _indicesNfcDevice);
        final TableInfo _existingNfcDevice = TableInfo.read(_db, "nfc_device");
        if (!_infoNfcDevice.equals(_existingNfcDevice)) {
          return new RoomOpenHelper.ValidationResult(false, "nfc_device(za.co.brireria.vac.db.source.local.nfc.NfcEntity).\n"
                  + " Expected:\n" + _infoNfcDevice + "\n"
                  + " Found:\n" + _existingNfcDevice);
        }
        // category_id holds key position 1; checklist_slug is notNull and the other two entries
        // are not.
        final HashMap<String, TableInfo.Column> _columnsIncidentCategory = new HashMap<String, TableInfo.Column>(4);
        _columnsIncidentCategory.put("category_id", new TableInfo.Column("category_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIncidentCategory.put("category", new TableInfo.Column("category", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIncidentCategory.put("checklist_slug", new TableInfo.Column("checklist_slug", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIncidentCategory.put("oi_get_locality_id", new TableInfo.Column("oi_get_locality_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysIncidentCategory = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesIncidentCategory = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoIncidentCategory = new TableInfo("incident_category", _columnsIncidentCategory, _foreignKeysIncidentCategory, _indicesIncidentCategory);
        final TableInfo _existingIncidentCategory = TableInfo.read(_db, "incident_category");
        if (!_infoIncidentCategory.equals(_existingIncidentCategory)) {
          return new RoomOpenHelper.ValidationResult(false, "incident_category(za.co.brireria.vac.db.source.local.incident.incidentcategory.IncidentCategoryEntity).\n"
                  + " Expected:\n" + _infoIncidentCategory + "\n"
                  + " Found:\n" + _existingIncidentCategory);
        }
        // Capacity 19 for nineteen columns. The coordinate entries declare TEXT to match the
        // CREATE statement, where incident uses REAL.
        final HashMap<String, TableInfo.Column> _columnsPatrolInstance = new HashMap<String, TableInfo.Column>(19);
        _columnsPatrolInstance.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatrolInstance.put("patrol_id", new TableInfo.Column("patrol_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatrolInstance.put("created_date", new TableInfo.Column("created_date", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatrolInstance.put("remote_id", new TableInfo.Column("remote_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatrolInstance.put("remote_slug", new TableInfo.Column("remote_slug", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatrolInstance.put("scheduled_time", new TableInfo.Column("scheduled_time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatrolInstance.put("scheduled_date", new TableInfo.Column("scheduled_date", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatrolInstance.put("scheduled_day", new TableInfo.Column("scheduled_day", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatrolInstance.put("start_time", new TableInfo.Column("start_time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatrolInstance.put("end_time", new TableInfo.Column("end_time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatrolInstance.put("gps_lat", new TableInfo.Column("gps_lat", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatrolInstance.put("gps_long", new TableInfo.Column("gps_long", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatrolInstance.put("status", new TableInfo.Column("status", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatrolInstance.put("remote_status", new TableInfo.Column("remote_status", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatrolInstance.put("patrol_schedule_id", new TableInfo.Column("patrol_schedule_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatrolInstance.put("start_battery_level", new TableInfo.Column("start_battery_level", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatrolInstance.put("end_battery_level", new TableInfo.Column("end_battery_level", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatrolInstance.put("offline", new TableInfo.Column("offline", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatrolInstance.put("staff_id", new TableInfo.Column("staff_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPatrolInstance = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPatrolInstance = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPatrolInstance = new TableInfo("patrol_instance", _columnsPatrolInstance, _foreignKeysPatrolInstance, _indicesPatrolInstance);
        final TableInfo _existingPatrolInstance = TableInfo.read(_db, "patrol_instance");
        if (!_infoPatrolInstance.equals(_existingPatrolInstance)) {
          return new RoomOpenHelper.ValidationResult(false, "patrol_instance(za.co.brireria.vac.db.source.local.patrol.patrolinstance.PatrolInstanceEntity).\n"
                  + " Expected:\n" + _infoPatrolInstance + "\n"
                  + " Found:\n" + _existingPatrolInstance);
        }
        // Primary-key position 1 sits on patrol_id, matching the autoincrement key of that name in
        // the CREATE statement.
        final HashMap<String, TableInfo.Column> _columnsPatrolInstanceTag = new HashMap<String, TableInfo.Column>(12);
        _columnsPatrolInstanceTag.put("patrol_id", new TableInfo.Column("patrol_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatrolInstanceTag.put("created_date", new TableInfo.Column("created_date", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatrolInstanceTag.put("patrol_instance_id", new TableInfo.Column("patrol_instance_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatrolInstanceTag.put("tag_id", new TableInfo.Column("tag_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatrolInstanceTag.put("gps_lat", new TableInfo.Column("gps_lat", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatrolInstanceTag.put("gps_long", new TableInfo.Column("gps_long", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatrolInstanceTag.put("status", new TableInfo.Column("status", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatrolInstanceTag.put("too_soon", new TableInfo.Column("too_soon", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatrolInstanceTag.put("too_late", new TableInfo.Column("too_late", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatrolInstanceTag.put("battery_level", new TableInfo.Column("battery_level", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatrolInstanceTag.put("remote_id", new TableInfo.Column("remote_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatrolInstanceTag.put("tag_order", new TableInfo.Column("tag_order", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPatrolInstanceTag = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPatrolInstanceTag = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPatrolInstanceTag = new TableInfo("patrol_instance_tag", _columnsPatrolInstanceTag, _foreignKeysPatrolInstanceTag, _indicesPatrolInstanceTag);
        final TableInfo _existingPatrolInstanceTag = TableInfo.read(_db, "patrol_instance_tag");
        if (!_infoPatrolInstanceTag.equals(_existingPatrolInstanceTag)) {
          return new RoomOpenHelper.ValidationResult(false, "patrol_instance_tag(za.co.brireria.vac.db.source.local.patrol.patrolinstancetag.PatrolInstanceTagEntity).\n"
                  + " Expected:\n" + _infoPatrolInstanceTag + "\n"
                  + " Found:\n" + _existingPatrolInstanceTag);
        }
        // Identical to the patrol_instance_tag map except that the key entry is named id; each
        // table is checked against its own map.
        final HashMap<String, TableInfo.Column> _columnsPatrolInstanceTagUnordered = new HashMap<String, TableInfo.Column>(12);
        _columnsPatrolInstanceTagUnordered.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatrolInstanceTagUnordered.put("created_date", new TableInfo.Column("created_date", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatrolInstanceTagUnordered.put("patrol_instance_id", new TableInfo.Column("patrol_instance_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatrolInstanceTagUnordered.put("tag_id", new TableInfo.Column("tag_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatrolInstanceTagUnordered.put("gps_lat", new TableInfo.Column("gps_lat", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatrolInstanceTagUnordered.put("gps_long", new TableInfo.Column("gps_long", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatrolInstanceTagUnordered.put("status", new TableInfo.Column("status", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatrolInstanceTagUnordered.put("too_soon", new TableInfo.Column("too_soon", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatrolInstanceTagUnordered.put("too_late", new TableInfo.Column("too_late", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatrolInstanceTagUnordered.put("battery_level", new TableInfo.Column("battery_level", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatrolInstanceTagUnordered.put("remote_id", new TableInfo.Column("remote_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatrolInstanceTagUnordered.put("tag_order", new TableInfo.Column("tag_order", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPatrolInstanceTagUnordered = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPatrolInstanceTagUnordered = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPatrolInstanceTagUnordered = new TableInfo("patrol_instance_tag_unordered", _columnsPatrolInstanceTagUnordered, _foreignKeysPatrolInstanceTagUnordered, _indicesPatrolInstanceTagUnordered);
        final TableInfo _existingPatrolInstanceTagUnordered = TableInfo.read(_db, "patrol_instance_tag_unordered");
        if (!_infoPatrolInstanceTagUnordered.equals(_existingPatrolInstanceTagUnordered)) {
          return new RoomOpenHelper.ValidationResult(false, "patrol_instance_tag_unordered(za.co.brireria.vac.db.source.local.patrol.patrolinstancetag.PatrolInstanceTagUnorderedEntity).\n"
                  + " Expected:\n" + _infoPatrolInstanceTagUnordered + "\n"
                  + " Found:\n" + _existingPatrolInstanceTagUnordered);
        }
        // battery_level and device_charging are the notNull integers; coordinates are TEXT as in
        // the CREATE statement.
        final HashMap<String, TableInfo.Column> _columnsOfflineTracking = new HashMap<String, TableInfo.Column>(7);
        _columnsOfflineTracking.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineTracking.put("created_date", new TableInfo.Column("created_date", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineTracking.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineTracking.put("gps_lat", new TableInfo.Column("gps_lat", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineTracking.put("gps_long", new TableInfo.Column("gps_long", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineTracking.put("battery_level", new TableInfo.Column("battery_level", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineTracking.put("device_charging", new TableInfo.Column("device_charging", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysOfflineTracking = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesOfflineTracking = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoOfflineTracking = new TableInfo("offline_tracking", _columnsOfflineTracking, _foreignKeysOfflineTracking, _indicesOfflineTracking);
        final TableInfo _existingOfflineTracking = TableInfo.read(_db, "offline_tracking");
        if (!_infoOfflineTracking.equals(_existingOfflineTracking)) {
          return new RoomOpenHelper.ValidationResult(false, "offline_tracking(za.co.brireria.vac.db.source.local.offlinetracking.OfflineTrackingEntity).\n"
                  + " Expected:\n" + _infoOfflineTracking + "\n"
                  + " Found:\n" + _existingOfflineTracking);
        }
        // Smallest map in the schema: three entries, with id and deleted notNull.
        final HashMap<String, TableInfo.Column> _columnsChecklistCategory = new HashMap<String, TableInfo.Column>(3);
        _columnsChecklistCategory.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChecklistCategory.put("deleted", new TableInfo.Column("deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChecklistCategory.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysChecklistCategory = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesChecklistCategory = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoChecklistCategory = new TableInfo("checklist_category", _columnsChecklistCategory, _foreignKeysChecklistCategory, _indicesChecklistCategory);
        final TableInfo _existingChecklistCategory = TableInfo.read(_db, "checklist_category");
        if (!_infoChecklistCategory.equals(_existingChecklistCategory)) {
          return new RoomOpenHelper.ValidationResult(false, "checklist_category(za.co.brireria.vac.db.source.local.checklist.checklistcategory.ChecklistCategoryEntity).\n"
                  + " Expected:\n" + _infoChecklistCategory + "\n"
                  + " Found:\n" + _existingChecklistCategory);
        }
        // patrol_id is the sole key column at position 1; all other entries, tag_id included, are
        // passed false for notNull.
        final HashMap<String, TableInfo.Column> _columnsPatrolTag = new HashMap<String, TableInfo.Column>(9);
        _columnsPatrolTag.put("patrol_id", new TableInfo.Column("patrol_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatrolTag.put("tag_id", new TableInfo.Column("tag_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatrolTag.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatrolTag.put("tolerance", new TableInfo.Column("tolerance", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatrolTag.put("gps_lat", new TableInfo.Column("gps_lat", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatrolTag.put("gps_long", new TableInfo.Column("gps_long", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatrolTag.put("tag_order", new TableInfo.Column("tag_order", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatrolTag.put("checklist_slug", new TableInfo.Column("checklist_slug", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatrolTag.put("attached_checklist", new TableInfo.Column("attached_checklist", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPatrolTag = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPatrolTag = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPatrolTag = new TableInfo("patrol_tag", _columnsPatrolTag, _foreignKeysPatrolTag, _indicesPatrolTag);
        final TableInfo _existingPatrolTag = TableInfo.read(_db, "patrol_tag");
        if (!_infoPatrolTag.equals(_existingPatrolTag)) {
          return new RoomOpenHelper.ValidationResult(false, "patrol_tag(za.co.brireria.vac.db.source.local.patrol.patroltag.PatrolTagEntity).\n"
                  + " Expected:\n" + _infoPatrolTag + "\n"
                  + " Found:\n" + _existingPatrolTag);
        }
        // uuid is notNull TEXT, and remote_id, clock_tag_id, user_tag_id and battery_level are the
        // notNull integers.
        final HashMap<String, TableInfo.Column> _columnsClocking = new HashMap<String, TableInfo.Column>(12);
        _columnsClocking.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsClocking.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsClocking.put("remote_id", new TableInfo.Column("remote_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsClocking.put("created_date", new TableInfo.Column("created_date", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsClocking.put("gps_lat", new TableInfo.Column("gps_lat", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsClocking.put("gps_long", new TableInfo.Column("gps_long", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsClocking.put("clock_tag_id", new TableInfo.Column("clock_tag_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsClocking.put("user_tag_id", new TableInfo.Column("user_tag_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsClocking.put("direction", new TableInfo.Column("direction", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsClocking.put("battery_level", new TableInfo.Column("battery_level", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsClocking.put("file_list", new TableInfo.Column("file_list", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsClocking.put("status", new TableInfo.Column("status", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysClocking = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesClocking = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoClocking = new TableInfo("clocking", _columnsClocking, _foreignKeysClocking, _indicesClocking);
        final TableInfo _existingClocking = TableInfo.read(_db, "clocking");
        if (!_infoClocking.equals(_existingClocking)) {
          return new RoomOpenHelper.ValidationResult(false, "clocking(za.co.brireria.vac.db.source.local.clocking.ClockingEntity).\n"
                  + " Expected:\n" + _infoClocking + "\n"
                  + " Found:\n" + _existingClocking);
        }
        // The order of checks ends with this table, so a difference here surfaces only after the
        // twenty-two tables above have matched.
        final HashMap<String, TableInfo.Column> _columnsChecklistCategoryChecklists = new HashMap<String, TableInfo.Column>(17);
        // checklist_id is position 1 and category_id position 2, in the order they appear in the
        // composite PRIMARY KEY; swapping the positions would no longer match what SQLite reports.
        _columnsChecklistCategoryChecklists.put("checklist_id", new TableInfo.Column("checklist_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChecklistCategoryChecklists.put("category_id", new TableInfo.Column("category_id", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChecklistCategoryChecklists.put("deleted", new TableInfo.Column("deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChecklistCategoryChecklists.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChecklistCategoryChecklists.put("slug", new TableInfo.Column("slug", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChecklistCategoryChecklists.put("questions", new TableInfo.Column("questions", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChecklistCategoryChecklists.put("checklist_type_id", new TableInfo.Column("checklist_type_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChecklistCategoryChecklists.put("num_questions", new TableInfo.Column("num_questions", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChecklistCategoryChecklists.put("auto_restart", new TableInfo.Column("auto_restart", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChecklistCategoryChecklists.put("auto_restart_offset", new TableInfo.Column("auto_restart_offset", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChecklistCategoryChecklists.put("manual_recipients", new TableInfo.Column("manual_recipients", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChecklistCategoryChecklists.put("choose_recipients", new TableInfo.Column("choose_recipients", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChecklistCategoryChecklists.put("oi_get_locality_id", new TableInfo.Column("oi_get_locality_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChecklistCategoryChecklists.put("optional_recipients", new TableInfo.Column("optional_recipients", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChecklistCategoryChecklists.put("email_csv", new TableInfo.Column("email_csv", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChecklistCategoryChecklists.put("meta_data", new TableInfo.Column("meta_data", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChecklistCategoryChecklists.put("device_printable", new TableInfo.Column("device_printable", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysChecklistCategoryChecklists = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesChecklistCategoryChecklists = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoChecklistCategoryChecklists = new TableInfo("checklist_category_checklists", _columnsChecklistCategoryChecklists, _foreignKeysChecklistCategoryChecklists, _indicesChecklistCategoryChecklists);
        final TableInfo _existingChecklistCategoryChecklists = TableInfo.read(_db, "checklist_category_checklists");
        if (!_infoChecklistCategoryChecklists.equals(_existingChecklistCategoryChecklists)) {
          return new RoomOpenHelper.ValidationResult(false, "checklist_category_checklists(za.co.brireria.vac.db.source.local.checklist.checklistcategory.ChecklistCategoryChecklistEntity).\n"
                  + " Expected:\n" + _infoChecklistCategoryChecklists + "\n"
                  + " Found:\n" + _existingChecklistCategoryChecklists);
        }
        // Reached only when every table matched; success carries no message.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "1440f5f55732df7b27bfc4c48e141157", "2e5b794a31e830d6f2ab2503a59b675d");
    // config.name becomes the database file name, and a null name gives an in-memory database. The
    // callback built above is how the helper reaches createAllTables, onValidateSchema and the
    // other steps.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    // The SQLite helper comes from the factory held in the configuration, so whichever factory was
    // configured decides the underlying SQLite implementation.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // Lists the tables whose writes are reported to observers of DAO queries.
  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because the schema has no full-text shadow tables and no views.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // These twenty-three names must cover every entity table; a table left out here would not
    // notify observers when written.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "incident","checklist","patrol","video","locality","checklist_instance","answer","checklist_instance_audit","checklist_group_instance","checklist_group","patrol_schedule","patrol_schedule_frequency","attached_checklist","nfc_device","incident_category","patrol_instance","patrol_instance_tag","patrol_instance_tag_unordered","offline_tracking","checklist_category","patrol_tag","clocking","checklist_category_checklists");
  }

  // Deletes every row from all twenty-three tables in one transaction, keeping the tables
  // themselves and room_master_table.
  @Override
  public void clearAllTables() {
    // Throws on the main thread unless the database was configured to allow main-thread queries.
    super.assertNotMainThread();
    // Obtains the writable connection before the transaction begins, so the deletes, checkpoint
    // and VACUUM below all use this one connection.
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Beginning through RoomDatabase, not directly on the connection, brings the change
      // tracker's triggers up to date before the deletes run.
      super.beginTransaction();
      // Plain DELETE without WHERE; it does not reset the sqlite_sequence counters, so
      // autoincrement tables keep issuing ids above the old maximum.
      _db.execSQL("DELETE FROM `incident`");
      _db.execSQL("DELETE FROM `checklist`");
      _db.execSQL("DELETE FROM `patrol`");
      _db.execSQL("DELETE FROM `video`");
      _db.execSQL("DELETE FROM `locality`");
      _db.execSQL("DELETE FROM `checklist_instance`");
      _db.execSQL("DELETE FROM `answer`");
      _db.execSQL("DELETE FROM `checklist_instance_audit`");
      _db.execSQL("DELETE FROM `checklist_group_instance`");
      _db.execSQL("DELETE FROM `checklist_group`");
      _db.execSQL("DELETE FROM `patrol_schedule`");
      _db.execSQL("DELETE FROM `patrol_schedule_frequency`");
      _db.execSQL("DELETE FROM `attached_checklist`");
      _db.execSQL("DELETE FROM `nfc_device`");
      _db.execSQL("DELETE FROM `incident_category`");
      _db.execSQL("DELETE FROM `patrol_instance`");
      _db.execSQL("DELETE FROM `patrol_instance_tag`");
      _db.execSQL("DELETE FROM `patrol_instance_tag_unordered`");
      _db.execSQL("DELETE FROM `offline_tracking`");
      _db.execSQL("DELETE FROM `checklist_category`");
      _db.execSQL("DELETE FROM `patrol_tag`");
      _db.execSQL("DELETE FROM `clocking`");
      _db.execSQL("DELETE FROM `checklist_category_checklists`");
      // Skipped if any DELETE throws; endTransaction then rolls back every delete already done,
      // leaving all tables as they were.
      super.setTransactionSuccessful();
    } finally {
      // Runs even on failure. Ending through RoomDatabase also lets the tracker report the cleared
      // tables to observers once no transaction remains open.
      super.endTransaction();
      // A FULL checkpoint copies write-ahead log pages back into the main file. The returned
      // cursor is closed at once because only the side effect is wanted, and without WAL there is
      // no log to copy.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped while a caller's outer
      // transaction is still open.
      if (!_db.inTransaction()) {
        // Rebuilds the file so the pages freed by the deletes are released and the file shrinks on
        // disk.
        _db.execSQL("VACUUM");
      }
    }
  }

  // Maps each DAO interface to the converter classes its implementation declares. When the
  // database is initialised, RoomDatabase checks that the configuration supplies each listed
  // converter and fails otherwise.
  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Twenty-one entries, one for each DAO getter below. A DAO added without a line here would not
    // have its converters checked.
    _typeConvertersMap.put(IncidentDao.class, IncidentDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(LocalityDao.class, LocalityDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(VideoDao.class, VideoDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(PatrolDao.class, PatrolDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(ChecklistDao.class, ChecklistDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(AttachedChecklistDao.class, AttachedChecklistDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(IncidentCategoryDao.class, IncidentCategoryDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(ChecklistInstanceAuditDao.class, ChecklistInstanceAuditDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(PatrolScheduleDao.class, PatrolScheduleDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(PatrolScheduleFrequencyDao.class, PatrolScheduleFrequencyDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(NfcDao.class, NfcDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(ClockingDao.class, ClockingDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(ChecklistInstanceDao.class, ChecklistInstanceDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(ChecklistGroupInstanceDao.class, ChecklistGroupInstanceDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(ChecklistGroupDao.class, ChecklistGroupDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(ChecklistCategoryDao.class, ChecklistCategoryDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(AnswerDao.class, AnswerDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(OfflineTrackingDao.class, OfflineTrackingDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(PatrolTagDao.class, PatrolTagDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(PatrolInstanceDao.class, PatrolInstanceDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(PatrolInstanceTagDao.class, PatrolInstanceTagDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }

  // Returns a new empty set because no auto-migration here needs a spec class.
  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  // Returns an empty list, so an upgrade relies only on migrations added to the configuration, or
  // on destructive fallback when that is enabled.
  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    return new ArrayList<Migration>();
  }

  // Lazy creation with a double check. The unlocked read returns at once after the first call, and
  // the second read inside synchronized(this) stops two threads that both saw null from building
  // two instances. The DAO receives this database.
  @Override
  public IncidentDao getIncidentDao() {
    if (_incidentDao != null) {
      return _incidentDao;
    } else {
      // Every getter locks the same object, so two threads first creating different DAOs wait
      // briefly for each other; once a field is set, no later call takes the lock.
      synchronized(this) {
        if(_incidentDao == null) {
          _incidentDao = new IncidentDaoImpl(this);
        }
        return _incidentDao;
      }
    }
  }

  // Returns the same LocalityDaoImpl on every call after the first.
  @Override
  public LocalityDao getLocalityDao() {
    if (_localityDao != null) {
      return _localityDao;
    } else {
      synchronized(this) {
        // The recheck is needed because another thread may have set the field between the unlocked
        // read and taking the lock.
        if(_localityDao == null) {
          _localityDao = new LocalityDaoImpl(this);
        }
        // Reading the field again inside the lock returns whichever instance was stored first,
        // never a second one.
        return _localityDao;
      }
    }
  }

  // After the first call the fast path is a single volatile read with no locking.
  @Override
  public VideoDao getVideoDao() {
    if (_videoDao != null) {
      return _videoDao;
    } else {
      synchronized(this) {
        if(_videoDao == null) {
          _videoDao = new VideoDaoImpl(this);
        }
        return _videoDao;
      }
    }
  }

  // Never returns null: the field is non-null on the fast path and is assigned before the locked
  // return.
  @Override
  public PatrolDao getPatrolDao() {
    if (_patrolDao != null) {
      return _patrolDao;
    } else {
      synchronized(this) {
        if(_patrolDao == null) {
          _patrolDao = new PatrolDaoImpl(this);
        }
        return _patrolDao;
      }
    }
  }

  // The constructor runs while this database's lock is held, so it must not wait on another thread
  // that calls a DAO getter on this same database.
  @Override
  public ChecklistDao getChecklistDao() {
    if (_checklistDao != null) {
      return _checklistDao;
    } else {
      synchronized(this) {
        if(_checklistDao == null) {
          _checklistDao = new ChecklistDaoImpl(this);
        }
        return _checklistDao;
      }
    }
  }

  // The volatile write of the new instance makes the fields its constructor set visible to any
  // thread that later reads the reference without the lock.
  @Override
  public AttachedChecklistDao getAttachedChecklistDao() {
    if (_attachedChecklistDao != null) {
      return _attachedChecklistDao;
    } else {
      synchronized(this) {
        if(_attachedChecklistDao == null) {
          _attachedChecklistDao = new AttachedChecklistDaoImpl(this);
        }
        return _attachedChecklistDao;
      }
    }
  }

  // If the constructor throws, the field stays null and the next call tries again.
  @Override
  public IncidentCategoryDao getIncidentCategoryDao() {
    if (_incidentCategoryDao != null) {
      return _incidentCategoryDao;
    } else {
      synchronized(this) {
        if(_incidentCategoryDao == null) {
          _incidentCategoryDao = new IncidentCategoryDaoImpl(this);
        }
        return _incidentCategoryDao;
      }
    }
  }

  // The instance is never replaced or cleared, so it stays the same across clearAllTables.
  @Override
  public ChecklistInstanceAuditDao getChecklistInstanceAuditDao() {
    if (_checklistInstanceAuditDao != null) {
      return _checklistInstanceAuditDao;
    } else {
      synchronized(this) {
        if(_checklistInstanceAuditDao == null) {
          _checklistInstanceAuditDao = new ChecklistInstanceAuditDaoImpl(this);
        }
        return _checklistInstanceAuditDao;
      }
    }
  }

  // Overrides the abstract getter of the parent database type with the same lock-guarded lazy
  // creation.
  @Override
  public PatrolScheduleDao getPatrolScheduleDao() {
    if (_patrolScheduleDao != null) {
      return _patrolScheduleDao;
    } else {
      synchronized(this) {
        if(_patrolScheduleDao == null) {
          _patrolScheduleDao = new PatrolScheduleDaoImpl(this);
        }
        return _patrolScheduleDao;
      }
    }
  }

  // Each call before the first assignment finishes waits on the lock; calls after it return
  // without blocking.
  @Override
  public PatrolScheduleFrequencyDao getPatrolScheduleFrequencyDao() {
    if (_patrolScheduleFrequencyDao != null) {
      return _patrolScheduleFrequencyDao;
    } else {
      synchronized(this) {
        if(_patrolScheduleFrequencyDao == null) {
          _patrolScheduleFrequencyDao = new PatrolScheduleFrequencyDaoImpl(this);
        }
        return _patrolScheduleFrequencyDao;
      }
    }
  }

  // Built with this database as its only argument, as every DAO here is.
  @Override
  public NfcDao getNfcDao() {
    if (_nfcDao != null) {
      return _nfcDao;
    } else {
      synchronized(this) {
        if(_nfcDao == null) {
          _nfcDao = new NfcDaoImpl(this);
        }
        return _nfcDao;
      }
    }
  }

  // Concurrent first calls from several threads all receive the one ClockingDaoImpl created by
  // whichever thread took the lock first.
  @Override
  public ClockingDao getClockingDao() {
    if (_clockingDao != null) {
      return _clockingDao;
    } else {
      synchronized(this) {
        if(_clockingDao == null) {
          _clockingDao = new ClockingDaoImpl(this);
        }
        return _clockingDao;
      }
    }
  }

  // The field checked here is _checklistInstanceDao alone; creating it leaves the other DAO fields
  // untouched.
  @Override
  public ChecklistInstanceDao getChecklistInstanceDao() {
    if (_checklistInstanceDao != null) {
      return _checklistInstanceDao;
    } else {
      synchronized(this) {
        if(_checklistInstanceDao == null) {
          _checklistInstanceDao = new ChecklistInstanceDaoImpl(this);
        }
        return _checklistInstanceDao;
      }
    }
  }

  // Returns the cached instance directly once the field is set, with no further checks.
  @Override
  public ChecklistGroupInstanceDao getChecklistGroupInstanceDao() {
    if (_checklistGroupInstanceDao != null) {
      return _checklistGroupInstanceDao;
    } else {
      synchronized(this) {
        if(_checklistGroupInstanceDao == null) {
          _checklistGroupInstanceDao = new ChecklistGroupInstanceDaoImpl(this);
        }
        return _checklistGroupInstanceDao;
      }
    }
  }

  // A call made before the database file has been opened still returns a DAO, because this method
  // only builds the object and does not open the file.
  @Override
  public ChecklistGroupDao getChecklistGroupDao() {
    if (_checklistGroupDao != null) {
      return _checklistGroupDao;
    } else {
      synchronized(this) {
        if(_checklistGroupDao == null) {
          _checklistGroupDao = new ChecklistGroupDaoImpl(this);
        }
        return _checklistGroupDao;
      }
    }
  }

  // Same double-checked pattern; the returned reference is the one read under the lock on first
  // use.
  @Override
  public ChecklistCategoryDao getChecklistCategoryDao() {
    if (_checklistCategoryDao != null) {
      return _checklistCategoryDao;
    } else {
      synchronized(this) {
        if(_checklistCategoryDao == null) {
          _checklistCategoryDao = new ChecklistCategoryDaoImpl(this);
        }
        return _checklistCategoryDao;
      }
    }
  }

  // The field is assigned only inside the lock, so no thread can see it change after its first
  // non-null value.
  @Override
  public AnswerDao getAnswerDao() {
    if (_answerDao != null) {
      return _answerDao;
    } else {
      synchronized(this) {
        if(_answerDao == null) {
          _answerDao = new AnswerDaoImpl(this);
        }
        return _answerDao;
      }
    }
  }

  // The unlocked null test is only a shortcut; correctness rests on the locked recheck that
  // follows.
  @Override
  public OfflineTrackingDao getOfflineTrackingDao() {
    if (_offlineTrackingDao != null) {
      return _offlineTrackingDao;
    } else {
      synchronized(this) {
        if(_offlineTrackingDao == null) {
          _offlineTrackingDao = new OfflineTrackingDaoImpl(this);
        }
        return _offlineTrackingDao;
      }
    }
  }

  // Shares the database-wide lock with every other getter rather than using a lock of its own.
  @Override
  public PatrolTagDao getPatrolTagDao() {
    if (_patrolTagDao != null) {
      return _patrolTagDao;
    } else {
      synchronized(this) {
        if(_patrolTagDao == null) {
          _patrolTagDao = new PatrolTagDaoImpl(this);
        }
        return _patrolTagDao;
      }
    }
  }

  // Stores the instance before returning it, so the very next call from any thread takes the fast
  // path.
  @Override
  public PatrolInstanceDao getPatrolInstanceDao() {
    if (_patrolInstanceDao != null) {
      return _patrolInstanceDao;
    } else {
      synchronized(this) {
        if(_patrolInstanceDao == null) {
          _patrolInstanceDao = new PatrolInstanceDaoImpl(this);
        }
        return _patrolInstanceDao;
      }
    }
  }

  // Last of the twenty-one DAO getters; like the others, it creates at most one instance for the
  // life of this database object.
  @Override
  public PatrolInstanceTagDao getPatrolInstanceTagDao() {
    if (_patrolInstanceTagDao != null) {
      return _patrolInstanceTagDao;
    } else {
      synchronized(this) {
        if(_patrolInstanceTagDao == null) {
          _patrolInstanceTagDao = new PatrolInstanceTagDaoImpl(this);
        }
        return _patrolInstanceTagDao;
      }
    }
  }
}

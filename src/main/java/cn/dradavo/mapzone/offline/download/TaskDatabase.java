/*
 * Tracks tile download tasks in the SQLite table TASK_DOWNLOAD_TITLE, whose state column moves
 * rows from 0 (waiting) to 2 (handed out by takeTasks), then to whatever updateStates writes; the
 * download workers write 1 and 3. A read-write lock keeps queries apart from updates. A reference
 * count from acquire and release lets closeIfUnused close the lazily opened connection once no
 * worker holds it. Each worker calls acquire when it is built, takes or updates rows, then calls
 * release and closeIfUnused when it ends.
 */
package cn.dradavo.mapzone.offline.download;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.dradavo.mapzone.download.task.TileRange;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class TaskDatabase {

   /**
    * The read lock guards row queries and the write lock guards state updates; both come from this
    * one ReentrantReadWriteLock.
    */
   private final ReadWriteLock rwLock;

   private final Lock writeLock;

   private final Lock readLock;

   private String dbPath;

   /**
    * Opened lazily by getDatabase and set back to null by closeIfUnused, so the next getDatabase
    * call reopens it.
    */
   private SQLiteDatabase database;

   /**
    * Number of acquire calls not yet matched by release; closeIfUnused closes only when this is
    * zero.
    */
   private final AtomicInteger refCount;

   public TaskDatabase(String dbPath) {
      this.dbPath = dbPath;
      rwLock = new ReentrantReadWriteLock();
      writeLock = rwLock.writeLock();
      readLock = rwLock.readLock();
      refCount = new AtomicInteger(0);
   }

   /**
    * 捞取任务
    */
   public List<TileRange> takeTasks(int size) {
      // Reads up to size rows in state 0, then marks the read rows state 2 so later calls skip
      // them. If a lock wait is interrupted, the trace is printed and the rows read so far are
      // returned.
      List<TileRange> ids = new ArrayList<>();
      // 查询未下载的任务, 修改后的任务
      String sql = "SELECT * FROM TASK_DOWNLOAD_TITLE where state=0 limit " + size;

      SQLiteDatabase db = getDatabase();

      try {
         readLock.lockInterruptibly();
         try {
            Cursor cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
               // Columns are read by position: level, x, TMS y, then XYZ y, in the order the
               // TileRange constructor takes them.
               int level = cursor.getInt(0);
               int xTile = cursor.getInt(1);
               int yTileTMS = cursor.getInt(2);
               int yTileXYZ = cursor.getInt(3);
               TileRange range = new TileRange(level, xTile, yTileTMS, yTileXYZ);
               ids.add(range);
            }
            cursor.close();
         } finally {
            readLock.unlock();
         }
      } catch (InterruptedException e) {
         e.printStackTrace();
      }

      if (!ids.isEmpty()) {
         final String where_in = joinIds(ids);

         try {
            writeLock.lockInterruptibly();
            try {
               // State 2 marks the rows as handed out; resetUnfinished turns them back to 0.
               sql = "UPDATE TASK_DOWNLOAD_TITLE SET state=2 where id in (" + where_in + ")";
               db.execSQL(sql);
            } finally {
               writeLock.unlock();
            }
         } catch (InterruptedException e) {
            e.printStackTrace();
         }
      }
      return ids;
   }

   /**
    * Returns every row not in state 1 to state 0, so rows left in state 2 or 3 are picked up again
    * by takeTasks.
    */
   public void resetUnfinished() {
      try {
         writeLock.lock();
         SQLiteDatabase db = getDatabase();
         String sql = "UPDATE TASK_DOWNLOAD_TITLE SET state=0  WHERE state != 1";
         db.execSQL(sql);
      } finally {
         writeLock.unlock();
      }
   }

   // 释放数据库资源
   public boolean closeIfUnused() {
      // Returns true only when it closes an open connection; returns false if the connection is
      // already closed or a worker still holds a reference.
      if (database != null && refCount.get() == 0) {
         database.close();
         database = null;
         return true;
      }
      return false;
   }

   /**
    * synchronized so that concurrent first calls open only one connection.
    */
   public synchronized SQLiteDatabase getDatabase() {
      if (database == null) {
         database = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
      }
      return database;
   }

   /**
    * Counts rows in state 1 under the read lock; count(*) yields one row, so the loop sets count
    * once.
    */
   public long countFinished() {
      long count = 0;
      String sql = "SELECT count(*) FROM TASK_DOWNLOAD_TITLE where state=1";
      SQLiteDatabase db = getDatabase();

      try {
         readLock.lockInterruptibly();
         Cursor cursor = db.rawQuery(sql, null);
         while (cursor.moveToNext()) {
            count = cursor.getLong(0);
         }
         cursor.close();
      } catch (InterruptedException e) {
         e.printStackTrace();
      } finally {
         readLock.unlock();
      }
      return count;
   }

   /**
    * Counts all rows without taking the lock; any exception is printed and 0 is returned.
    */
   public long countAll() {
      long count = 0;
      String sql = "SELECT count(*) FROM TASK_DOWNLOAD_TITLE";

      try {
         SQLiteDatabase db = getDatabase();
         Cursor cursor = db.rawQuery(sql, null);
         while (cursor.moveToNext()) {
            count = cursor.getLong(0);
         }
         cursor.close();
      } catch (Exception e) {
         e.printStackTrace();
      }
      return count;
   }

   /**
    * Joins the getLevel() value of each range with commas, e.g. levels 12, 13, 13 give "12,13,13";
    * takeTasks and updateStates use the result as their IN list.
    */
   private String joinIds(List<TileRange> ids) {
      final StringBuilder builder = new StringBuilder();
      boolean appendedOne = false;
      for (TileRange item : ids) {
         if (appendedOne) {
            builder.append(",");
         } else {
            appendedOne = true;
         }
         builder.append(item.getLevel());
      }
      return builder.toString();
   }

   /**
    * Sets the given state on the rows matched by joinIds(ids) under the write lock; SQL errors are
    * printed, not thrown. Callers pass non-empty lists, so the IN clause has values.
    */
   public void updateStates(List<TileRange> ids, int state) {
      String sql;
      sql = "UPDATE TASK_DOWNLOAD_TITLE SET state=" + state + "  WHERE ID in (" + joinIds(ids) + ")";
      SQLiteDatabase db = getDatabase();

      try {
         writeLock.lock();
         db.execSQL(sql);
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         writeLock.unlock();
      }
   }

   /**
    * Each worker pairs this with release; see closeIfUnused.
    */
   public void acquire() {
      refCount.getAndIncrement();
   }

   public void release() {
      refCount.getAndDecrement();
   }
}

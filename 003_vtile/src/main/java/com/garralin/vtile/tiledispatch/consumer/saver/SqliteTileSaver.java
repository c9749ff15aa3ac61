/*
 * Stores encoded vector tiles as rows of a SQLite table keyed by zoom level, column and row.
 * init(logger) opens one WAL-mode connection, drops and recreates the table with a composite
 * index, and keeps that connection in dbConn. init() runs the same work on another thread and
 * waits up to 60 seconds, and save, saveItem and remove need that initialization to have succeeded
 * first. save takes [GridExtent, byte[]] arrays, inserts them in one transaction under a lock
 * shared by every instance, and reports each tile to an optional callback. hasRecord opens its own
 * short-lived connection to the same file instead of using dbConn.
 */
package com.garralin.vtile.tiledispatch.consumer.saver;

import com.garralin.vtile.manager.task.log.ITaskLogger;
import com.garralin.vtile.spatial.grid.extent.GridExtent;
import com.garralin.vtile.tiledispatch.consumer.saver.endocer.IDocumentEncoder;
import com.github.javaparser.utils.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.NotImplementedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteDataSource;

/**
 * SQLite矢量瓦片存储
 *
 */
public class SqliteTileSaver implements ITileSaver {
	private static Logger log = LoggerFactory.getLogger(SqliteTileSaver.class);
	/**
	 * Static, so save calls on every instance in the process take turns, not only calls on the
	 * same saver.
	 */
	private static Object syncLock = new Object();
	/**
	 * Seconds init() waits for the background initialization before wrapping the timeout in a
	 * RuntimeException.
	 */
	private static int INITIALIZE_TIMEOUT_SECONDs = 60;
	/**
	 * Column names used to build the insert, delete and lookup statements; they must match the
	 * names written literally in the CREATE TABLE in init(logger).
	 */
	public static String f_l = "zoom_level";
	public static String f_x = "tile_column";
	public static String f_y = "tile_row";
	public static String f_data = "tile_data";
	/**
	 * Both connection paths, the data source in init(logger) and DriverManager in hasRecord, build
	 * their URL from this prefix plus dbfile.
	 */
	private static String jdbcPrefix="jdbc:sqlite:";


	private String dbfile;

	private String storageTableName;
	/**
	 * Set only after the table has been rebuilt; init() returns early when it is true, and close()
	 * only closes dbConn when it is true.
	 */
	protected boolean init = false;
	/**
	 * Shared connection opened by init(logger) and reused by save and remove; it stays null until
	 * initialization succeeds.
	 */
	private Connection dbConn;
	/**
	 * Optional listener set by onSave; null means no per-tile notification.
	 */
	private ITileSaveCallback saveCallback = null;

	/**
	 * 以数据库文件路径和表名初始化saver
	 *
	 * @param dbfile {@link String} 数据库文件路径
	 * @param tableName {@link String} 瓦片表名
	 */
	public SqliteTileSaver(String dbfile, String tableName) {
		this.dbfile = dbfile;
		this.storageTableName = tableName;
	}

	/**
	 * 获取连接并重建瓦片表
	 *
	 * @param logger {@link ITaskLogger}
	 */
	@Override
	public void init(ITaskLogger logger) {
		if (logger != null) {
			logger.log("连接本地数据库: " + dbfile);
		}

		Connection conn = null;
		Statement stmt = null;

		try {
			// Loads the SQLite JDBC driver class; a missing driver surfaces as
			// ClassNotFoundException and goes through the catch below.
			Class.forName("org.sqlite.JDBC");
			SQLiteConfig config = new SQLiteConfig();
			// WAL journaling lets a reader such as the separate connection in hasRecord read while
			// this connection writes.
			config.setJournalMode(SQLiteConfig.JournalMode.WAL);

			SQLiteDataSource dataSource = new SQLiteDataSource(config);
			dataSource.setUrl(jdbcPrefix + dbfile);
			// 获取连接
			conn = dataSource.getConnection();
			stmt = conn.createStatement();
			//先删，再建，再创建索引
			String deleteSql = "DROP TABLE IF EXISTS " + storageTableName;
			String sql = "CREATE TABLE IF NOT EXISTS " + storageTableName +
					" (zoom_level INTEGER NOT NULL," +
					"tile_column INTEGER NOT NULL," +
					"tile_row INTEGER NOT NULL," +
					"tile_data BLOB NOT NULL)";
			String index_sql = "CREATE INDEX idx_" + storageTableName + " ON " + storageTableName + "(zoom_level, tile_column, tile_row)";
			// Dropping first means every call discards the tiles already in the table; the plain
			// CREATE INDEX does not clash because dropping the table also drops its old index.
			stmt.addBatch(deleteSql);
			stmt.addBatch(sql);
			stmt.addBatch(index_sql);
			stmt.executeBatch();
		} catch (Exception e) {
			// Every failure closes the connection and is rethrown, so
			// init stays false and dbConn is not set.
			if (e.getMessage() != null && e.getMessage().contains("[SQLITE_BUSY] The database file is locked")) {
				log.error("瓦片库文件被锁定，请检查是否被其他程序占用。" + dbfile);
			}
			try {
				if (null != conn) conn.close();
			} catch (SQLException throwables) {
				throwables.printStackTrace();
			}
			throw new RuntimeException("初始化瓦片表失败：" + e.getMessage(), e);
		} finally {
			if (null != stmt) {
				try {
					stmt.close();
				} catch (SQLException e) {
					throw new RuntimeException(e);
				}
			}
		}
		if (logger != null) {
			logger.log("已初始化瓦片表: " + storageTableName);
		}
		if (null != conn) {
			dbConn = conn;
		}
		init = true;
	}

	/**
	 * Closes the shared connection only if initialization succeeded; a second call closes it
	 * again, which JDBC treats as a no-op.
	 */
	public void close() throws Exception {
		log.info("准备关闭Sqlite数据库连接");
		if (this.init && null != this.dbConn) {
			this.dbConn.close();
		}
	}

	/**
	 * Runs init(null) on the default async executor and blocks for up to
	 * INITIALIZE_TIMEOUT_SECONDs; a failure inside init and a timeout both reach the caller as a
	 * RuntimeException wrapping the cause.
	 */
	@Override
	public void init() {
		// Already initialized, so no table rebuild happens and stored tiles are kept.
		if (this.init) return;
		CompletableFuture<Void> promise = CompletableFuture.runAsync(() -> {
			this.init(null);
		});
		try {
			promise.exceptionally((ex) -> {
				throw new RuntimeException("初始化sqlite瓦片集" + this.storageTableName + "时发生异常！", ex);
			});
			promise.get(INITIALIZE_TIMEOUT_SECONDs, TimeUnit.SECONDS);
		} catch (Exception e) {
			throw new RuntimeException("初始化sqlite瓦片集" + this.storageTableName + "异常，建议检查数据库路径配置。", e);
		}
	}

	/**
	 * Replaces any earlier callback; passing null turns notification off.
	 */
	public void onSave(ITileSaveCallback callback) {
		saveCallback = callback;
	}


	/**
	 * Each element is cast to Object[] and read as [GridExtent, byte[]] by encodeTileData; an
	 * element of any other type fails the cast and rolls back the whole list.
	 */
	@Override
	public <T> void save(List<T> data, IDocumentEncoder<T> encoder) {
		if (data == null || data.isEmpty()) {
			return;
		}

		PreparedStatement stmt = null;
		synchronized (syncLock) {
			// Default used by the catch block if reading the autocommit flag itself fails.
			boolean oldCfg = true;
			try {
				// With autocommit off, the whole list commits as one transaction. The previous
				// setting is restored after the commit, or after a rollback on failure.
				oldCfg = dbConn.getAutoCommit();
				dbConn.setAutoCommit(false);

				String sql = "insert into " + storageTableName + " (" + f_l + "," + f_x + "," + f_y + "," + f_data + ") values(?,?,?,?)";
				stmt = dbConn.prepareStatement(sql);
				int batchCount = 0;
				for (T item : data) {
					// Items whose byte array is null come back as null and are skipped, with no
					// row and no callback.
					List<Object> props = encodeTileData((Object[]) item);
					if (null == props) {
						continue;
					}
					stmt.setInt(1, (Integer) props.get(0));
					stmt.setInt(2, (Integer) props.get(1));
					stmt.setInt(3, (Integer) props.get(2));
					InputStream strm = new ByteArrayInputStream((byte[]) props.get(3));
					stmt.setBlob(4, strm);

					stmt.addBatch();
					// Keeps at most 100 rows queued: 250 tiles run batches of 100 and 100 here and
					// the last 50 after the loop. Flushed rows stay uncommitted until the commit
					// below.
					if (++batchCount % 100 == 0) {//每100条执行一次
						stmt.executeBatch();
						stmt.clearBatch();
						batchCount = 0;
						Log.info("插入100条记录");
					}
					// The callback fires after the row is queued but before commit, so a later
					// failure can roll back tiles already reported; any exception it throws is
					// discarded.
					if (null != saveCallback) {
						try {
							saveCallback.saveTile((Integer) props.get(0), (Integer) props.get(1), (Integer) props.get(2));
						} catch (Exception e) {
						}

					}
				}

				// 执行剩余的批量插入
				int[] result = stmt.executeBatch();
				// The commit comes only after the final batch, so all rows of this call are stored
				// together or not at all.
				dbConn.commit();
				dbConn.setAutoCommit(oldCfg);
				Log.info("批量插入完成，共插入 " + result.length + " 条瓦片记录");
			} catch (Exception e) {
				try {
					// Rolls back only while autocommit is still off, meaning the failure came
					// after it was switched; the earlier mode is then restored.
					if (!dbConn.getAutoCommit()) dbConn.rollback();
					dbConn.setAutoCommit(oldCfg);
				} catch (Exception ex) {
					log.error("回滚瓦片保存失败", ex);
				}
				throw new RuntimeException("保存瓦片失败：" + e.getMessage(), e);
			} finally {
				if (null != stmt) {
					try {
						stmt.close();
					} catch (SQLException e) {
						throw new RuntimeException(e);
					}
				}
			}
		}
	}

	/**
	 * Returns [level, x, y, bytes] in the column order of the insert, or null when data[1] is
	 * null, and never splits the payload. A null extent with non-null bytes throws
	 * NullPointerException.
	 */
	private List<Object> encodeTileData(Object[] data) {
		GridExtent extent = (GridExtent) data[0];
		if (null == data[1]) {
			return null;
		}
		byte[] bytes = (byte[]) data[1];

		List<Object> oneTileData = new ArrayList<>(4);
		oneTileData.add(extent.getLevel());
		oneTileData.add(extent.getX());
		oneTileData.add(extent.getY());
		oneTileData.add(bytes);
		return oneTileData;
	}

	/**
	 * Wraps a single item in a one-element list so it takes the same transactional path as save.
	 */
	@Override
	public <T> void saveItem(T data, IDocumentEncoder<T> encoder) {
		if (data == null) {
			return;
		}
		List<T> datas = new ArrayList<>(1);
		datas.add(data);
		this.save(datas, encoder);
	}

	@Override
	public void setEndTime(List<GridExtent> extents, long time) {
		throw new NotImplementedException("待实现功能！");
	}

	@Override
	public <T> void updateEndTimeAndSave(List<T> data, long time, IDocumentEncoder<T> encoder) {
		throw new NotImplementedException("待实现功能！");
	}

	@Override
	public void setBeginTime(List<GridExtent> extents, long time) {
		throw new NotImplementedException("待实现功能！");
	}

	@Override
	public Map<String, byte[]> getTiles(List<GridExtent> extents, Long time) {
		throw new NotImplementedException("待实现功能！");
	}

	@Override
	public Map<String, byte[]> getTiles(Set<String> extentKeys, Long time) {
		throw new NotImplementedException("待实现功能！");
	}

	@Override
	public void updateTiles(Map<String, byte[]> tiles) {
		throw new NotImplementedException("待实现功能！");
	}

	/**
	 * 根据范围，删除瓦片数据
	 *
	 * @param extents
	 */
	@Override
	public void remove(List<GridExtent> extents) {
		if (extents == null || extents.isEmpty()) {
			return;
		}

		PreparedStatement stmt = null;
		try {
			// All deletes run in one transaction on the shared connection; unlike save, this
			// method does not take syncLock.
			boolean oldCfg = dbConn.getAutoCommit();
			dbConn.setAutoCommit(false);

			String sql = "DELETE FROM " + storageTableName + " WHERE " + f_l + "=? AND " + f_x + "=? AND " + f_y + "=? ";
			stmt = dbConn.prepareStatement(sql);
			int batchCount = 0;
			for (GridExtent item : extents) {
				stmt.setInt(1, item.getLevel());
				stmt.setInt(2, item.getX());
				stmt.setInt(3, item.getY());

				stmt.addBatch();
				batchCount++;
			}

			// 执行批量删除
			int[] result = stmt.executeBatch();
			dbConn.commit();
			dbConn.setAutoCommit(oldCfg);
			// result.length counts batched statements, one per extent, not the rows actually
			// deleted.
			Log.info("已删除 " + result.length + " 条瓦片记录");
		} catch (Exception e) {
			throw new RuntimeException("连接db失败：" + e.getMessage(), e);
		} finally {
			if (null != stmt) {
				try {
					stmt.close();
				} catch (SQLException e) {
					throw new RuntimeException(e);
				}
			}
		}
	}

	/**
	 * Opens and closes its own DriverManager connection on each call, so it reads the file without
	 * dbConn as long as the table exists; returns true if any row matches the extent's level, x
	 * and y.
	 */
	@Override
	public boolean hasRecord(GridExtent extent) {
		Connection conn = null;
		Statement stmt = null;
		try {

			conn = DriverManager.getConnection(jdbcPrefix + dbfile);
			stmt = conn.createStatement();
			String sql = "SELECT 1 FROM " +
					storageTableName + " WHERE " +
					f_l + "=" + extent.getLevel() + " AND " +
					f_x + "=" + extent.getX() + " AND " +
					f_y + "=" + extent.getY();
			ResultSet rs = stmt.executeQuery(sql);
			return rs.next();
		} catch (Exception e) {
			throw new RuntimeException("连接db失败：" + e.getMessage(), e);
		} finally {
			if (null != stmt) {
				try {
					stmt.close();
				} catch (SQLException e) {
					throw new RuntimeException(e);
				}
			}
			if (null != conn) {
				try {
					conn.close();
				} catch (SQLException e) {
					throw new RuntimeException(e);
				}
			}
		}
	}

	@Override
	public boolean hasRecord(GridExtent extent, Long beginTime) {
		throw new NotImplementedException("待实现功能！");
	}

	@Override
	public void removeAndUpdateEndTime(GridExtent extent, Long timestamp, Long nextTime) {
		throw new NotImplementedException("待实现功能！");
	}

}

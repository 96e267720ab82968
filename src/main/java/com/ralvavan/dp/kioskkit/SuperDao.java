/*
 * Wraps an ORMLite Dao for one entity type and turns each caught exception into a printed stack
 * trace plus a fallback result: an empty list, -1, null or 0. Read methods build a QueryBuilder
 * and its Where clause. Equality and inequality maps are joined by AND, value lists by OR in
 * batches, and ranges use between. Updates and deletes go through UpdateBuilder and DeleteBuilder.
 * The list form of createOrUpdate writes every item on one thread connection inside a savepoint,
 * optionally around a raw trigger.
 */
package com.ralvavan.dp.kioskkit;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;

import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

class SuperDao<T, V> {

	private Dao<T, V> dao;

	public SuperDao(ConnectionSource connectionSource, Class<T> clazz) {
		try {
			dao = DaoManager.createDao(connectionSource, clazz);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null when the dao call throws an SQLException.
	 */
	public ForeignCollection<?> getEmptyForeignCollection(String fieldName) {
		ForeignCollection<?> result = null;
		try {
			result = dao.getEmptyForeignCollection(fieldName);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}

	public void create(T item) {
		try {
			dao.create(item);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void createOrUpdate(T item) {
		try {
			dao.createOrUpdate(item);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void createOrUpdate(List<T> items) {
		createOrUpdate(items, null);
	}

	/**
	 * All writes share one savepoint, so the whole list is committed together or rolled back
	 * together. The trigger is dropped before it is created and dropped again after the loop, so
	 * it exists only while these rows are written.
	 */
	public void createOrUpdate(List<T> items, Trigger trigger) {

		try {
			DatabaseConnection conn = dao.startThreadConnection();
			Savepoint savePoint = null;
			try {
				savePoint = conn.setSavePoint(null);

				if (trigger != null) {
					dao.executeRawNoArgs(trigger.getTriggerDrop());
					dao.executeRawNoArgs(trigger.getTriggerCreate());
				}

				for (T item : items) {
					dao.createOrUpdate(item);
				}

				if (trigger != null) {
					dao.executeRawNoArgs(trigger.getTriggerDrop());
				}

				conn.commit(savePoint);
			} catch (SQLException e) {
				if (savePoint != null) {
					conn.rollback(savePoint);
				}
				throw e;
			} finally {
				dao.endThreadConnection(conn);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns an empty list on any failure, so a failure looks the same as no match.
	 */
	public List<T> queryEqual(String columnName, Object value) {
		List<T> resultList = new ArrayList<T>();

		try {
			QueryBuilder<T, V> queryBuilder = dao.queryBuilder();
			queryBuilder.where().eq(columnName, value);
			PreparedQuery<T> preparedQuery = queryBuilder.prepare();
			resultList = dao.query(preparedQuery);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultList;
	}

	/**
	 * Counts rows matching every entry of andEquals and none of andNotEquals, and returns -1 on
	 * failure. For example, {a:1, b:2} and {c:3} give a=1 AND b=2 AND c<>3, with the key order set
	 * by HashMap iteration.
	 */
	public long countQuery(HashMap<String, Object> andEquals,
			HashMap<String, Object> andNotEquals) {
		long result = -1;
		try {
			QueryBuilder<T, V> queryBuilder = dao.queryBuilder();
			queryBuilder.setCountOf(true);

			// The where clause is opened only when there is at least one condition; otherwise the
			// count covers the whole table.
			if (((andEquals != null && !andEquals.isEmpty()) || (andNotEquals != null && !andNotEquals
					.isEmpty()))) {
				Where<T, V> whereClause = queryBuilder.where();
				if (andEquals != null && !andEquals.isEmpty()) {
					for (Iterator<String> iterator = andEquals.keySet()
							.iterator(); iterator.hasNext();) {
						String key = iterator.next();
						Object value = andEquals.get(key);

						whereClause.eq(key, value);

						// An AND follows each equality except the last one, unless inequality
						// terms come next, so the chain never ends in a dangling AND.
						if (iterator.hasNext()
								|| (andNotEquals != null && !andNotEquals
										.isEmpty())) {
							whereClause.and();
						}
					}
				}

				if (andNotEquals != null && !andNotEquals.isEmpty()) {
					for (Iterator<String> iterator = andNotEquals.keySet()
							.iterator(); iterator.hasNext();) {
						String key = iterator.next();
						Object value = andNotEquals.get(key);

						whereClause.ne(key, value);

						if (iterator.hasNext()) {
							whereClause.and();
						}
					}
				}
			}

			PreparedQuery<T> preparedQuery = queryBuilder.prepare();
			result = dao.countOf(preparedQuery);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public List<T> query(HashMap<String, Object> andEqualCond,
			String orderByColumnName, boolean ascending, Long limit) {

		return query(andEqualCond, null, orderByColumnName, ascending, limit);
	}

	/**
	 * Builds the same AND chain as countQuery, orders only when a column is given, and limits only
	 * when limit is positive.
	 */
	public List<T> query(HashMap<String, Object> andEqualsCond,
			HashMap<String, Object> andNotEqualsCond,
			String orderByColumnName, boolean ascending, Long limit) {
		List<T> resultList = new ArrayList<T>();

		try {
			QueryBuilder<T, V> queryBuilder = dao.queryBuilder();

			if (((andEqualsCond != null && !andEqualsCond.isEmpty()) || (andNotEqualsCond != null && !andNotEqualsCond
					.isEmpty()))) {
				Where<T, V> whereClause = queryBuilder.where();
				if (andEqualsCond != null && !andEqualsCond.isEmpty()) {
					for (Iterator<String> iterator = andEqualsCond.keySet()
							.iterator(); iterator.hasNext();) {
						String key = iterator.next();
						Object value = andEqualsCond.get(key);

						whereClause.eq(key, value);

						if (iterator.hasNext()
								|| (andNotEqualsCond != null && !andNotEqualsCond
										.isEmpty())) {
							whereClause.and();
						}
					}
				}
				if (andNotEqualsCond != null && !andNotEqualsCond.isEmpty()) {
					for (Iterator<String> iterator = andNotEqualsCond.keySet()
							.iterator(); iterator.hasNext();) {
						String key = iterator.next();
						Object value = andNotEqualsCond.get(key);

						whereClause.ne(key, value);

						if (iterator.hasNext()) {
							whereClause.and();
						}
					}
				}
			}

			if (orderByColumnName != null) {
				queryBuilder.orderBy(orderByColumnName, ascending);
			}
			if (limit != null && limit > 0) {
				queryBuilder.limit(limit);
			}
			PreparedQuery<T> preparedQuery = queryBuilder.prepare();

			resultList = dao.query(preparedQuery);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultList;
	}

	/**
	 * Splits orValues into OR queries. The first flush happens at i=25, so the first batch holds
	 * 26 values and later ones hold 25. For 60 values the batches are 0–25, 26–50 and 51–59. Each
	 * batch gets its own order and limit, so ordering holds only within a batch and the total can
	 * exceed limit. An empty list returns empty without querying.
	 */
	public List<T> query(String columnName, List<Object> orValues,
			String orderByColumnName, boolean ascending, Long limit) {

		HashMap<String, Boolean> orderByWithColumnNameAndAscending = new HashMap<String, Boolean>();
		orderByWithColumnNameAndAscending.put(orderByColumnName, ascending);

		ArrayList<T> res = new ArrayList<T>();
		ArrayList<Object> tempOrValues = new ArrayList<Object>();

		// Values are queried in batches to keep the OR clause short
		for (int i = 0; i < orValues.size(); i++) {
			tempOrValues.add(orValues.get(i));

			if (i != 0 && i % 25 == 0 || i == orValues.size() - 1) {
				res.addAll(orQuery(columnName, tempOrValues,
						orderByWithColumnNameAndAscending, limit));
				tempOrValues = new ArrayList<Object>();
			}
		}
		return res;
	}

	/**
	 * Same batching as above, but it takes several order-by columns, whose precedence follows
	 * HashMap iteration order.
	 */
	public List<T> query(String columnName, List<Object> orValues,
			HashMap<String, Boolean> orderByWithColumnNameAndAscending,
			Long limit) {

		ArrayList<T> res = new ArrayList<T>();
		ArrayList<Object> tempOrValues = new ArrayList<Object>();

		// Values are queried in batches to keep the OR clause short
		for (int i = 0; i < orValues.size(); i++) {
			tempOrValues.add(orValues.get(i));

			if (i != 0 && i % 25 == 0 || i == orValues.size() - 1) {
				res.addAll(orQuery(columnName, tempOrValues,
						orderByWithColumnNameAndAscending, limit));
				tempOrValues = new ArrayList<Object>();
			}
		}
		return res;

	}

	/**
	 * Matches rows whose column equals any value in orValues. With an empty list no where clause
	 * is added, so all rows match.
	 */
	private List<T> orQuery(String columnName, List<Object> orValues,
			HashMap<String, Boolean> orderByWithColumnNameAndAscending,
			Long limit) {
		List<T> resultList = new ArrayList<T>();

		try {

			QueryBuilder<T, V> queryBuilder = dao.queryBuilder();

			if (!orValues.isEmpty()) {
				Where<T, V> whereClause = queryBuilder.where();

				for (int i = 0; i < orValues.size(); i++) {
					whereClause.eq(columnName, orValues.get(i));

					if (i < orValues.size() - 1) {
						whereClause.or();
					}
				}
			}

			if (orderByWithColumnNameAndAscending != null) {
				for (Iterator<String> iterator = orderByWithColumnNameAndAscending
						.keySet().iterator(); iterator.hasNext();) {
					String orderByColumnName = iterator.next();
					Boolean ascending = orderByWithColumnNameAndAscending
							.get(orderByColumnName);

					queryBuilder.orderBy(orderByColumnName, ascending);
				}
			}

			if (limit != null && limit > 0) {
				queryBuilder.limit(limit);
			}

			PreparedQuery<T> preparedQuery = queryBuilder.prepare();
			resultList = dao.query(preparedQuery);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultList;
	}

	/**
	 * Bounds are passed straight to between, which includes both ends in SQL.
	 */
	public List<T> queryBetween(String columnNameBetween, Object low,
			Object high, String orderByColumnName, boolean ascending, Long limit) {
		List<T> resultList = new ArrayList<T>();

		try {
			QueryBuilder<T, V> queryBuilder = dao.queryBuilder();
			queryBuilder.where().between(columnNameBetween, low, high);

			if (orderByColumnName != null) {
				queryBuilder.orderBy(orderByColumnName, ascending);
			}
			if (limit != null && limit > 0) {
				queryBuilder.limit(limit);
			}
			PreparedQuery<T> preparedQuery = queryBuilder.prepare();
			resultList = dao.query(preparedQuery);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultList;
	}

	public List<T> fetchAll() {
		List<T> items = new ArrayList<T>();

		try {
			QueryBuilder<T, V> queryBuilder = dao.queryBuilder();
			PreparedQuery<T> preparedQuery = queryBuilder.prepare();
			items = dao.query(preparedQuery);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return items;
	}

	/**
	 * Sets every column in newValues on rows matching any entry of orEqualCond, joined by OR. An
	 * empty condition map adds no where clause, so all rows are updated. Returns the updated row
	 * count, or -1 after an SQLException.
	 */
	public int updateAll(HashMap<String, Object> newValues,
			HashMap<String, Object> orEqualCond) {
		int res = -1;

		try {
			UpdateBuilder<T, V> updateBuilder = dao.updateBuilder();

			if (!newValues.isEmpty()) {
				for (Iterator<String> iterator = newValues.keySet().iterator(); iterator
						.hasNext();) {
					String key = iterator.next();
					Object value = newValues.get(key);

					updateBuilder.updateColumnValue(key, value);
				}
			}

			if (!orEqualCond.isEmpty()) {
				Where<T, V> whereClause = updateBuilder.where();

				for (Iterator<String> iterator = orEqualCond.keySet().iterator(); iterator
						.hasNext();) {
					String key = iterator.next();
					Object value = orEqualCond.get(key);

					whereClause.eq(key, value);

					if (iterator.hasNext()) {
						whereClause.or();
					}
				}
			}

			res = updateBuilder.update();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Uses LIKE rather than equality, so % and _ in the value act as wildcards. Returns the number
	 * of deleted rows, or -1 on failure.
	 */
	public int delete(String fieldName, Object equals) {
		int n = -1;
		try {
			DeleteBuilder<T, V> delBuilder = dao.deleteBuilder();
			delBuilder.where().like(fieldName, equals);
			n = dao.delete(delBuilder.prepare());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return n;
	}

	public int deleteBeginWith(String fieldName, String beginWith) {
		// For example, "abc" becomes the pattern "abc%", which deletes every row whose field
		// starts with abc.
		return delete(fieldName, beginWith + "%");
	}

	/**
	 * Executes a raw SQL statement that doesn't return any results.
	 * 
	 * Some DBMS may allow arbitrary SQL statements to be executed here while
	 * others may not allow statements such as <code>SELECT</code>,
	 * <code>INSERT</code>, and <code>UPDATE</code>.
	 * 
	 * @return Number of statement results -- number rows updated normally.
	 * 
	 */
	public int execRaw(String raw) {
		// Stays 0 when the statement fails, so a failure cannot be told apart from a statement
		// that affected no rows.
		int res = 0;

		try {
			res = dao.executeRawNoArgs(raw);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return res;
	}

}

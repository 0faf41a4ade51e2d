package jc.lib.container.db.persistence.connectors;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.regex.Pattern;

import jc.lib.container.db.JcDb;
import jc.lib.container.db.persistence.JcPersistenceAPI;
import jc.lib.container.db.persistence.util.ClassDescription;
import jc.lib.container.db.persistence.util.ClassDescriptionManager;
import jc.lib.container.db.persistence.util.IdSet;
import jc.lib.container.db.persistence.util.JcPAClass;

/**
 * Stores entities in a MySQL/MariaDB database: one table per entity class, named as the class's
 * simple name, with the column <code>id</code> (BIGINT AUTO_INCREMENT PRIMARY KEY) for mId and one
 * column per other field, named as the field. long BIGINT, int INT, boolean TINYINT(1) (0/1),
 * float and double DOUBLE, String TEXT, Date DATETIME(3), enum INT (the ordinal), a reference to
 * another entity BIGINT (its id); null is NULL, and primitive columns are NOT NULL DEFAULT 0.
 * Every public method holds the lock on the JcDb, so several threads can share one connector.
 */
public class JcPaConnectorMySQL implements JcPaConnectorIf {
	private static final Pattern	ORDER_BY	= Pattern.compile("\\border\\s+by\\b", Pattern.CASE_INSENSITIVE);
	private static final int		SQL_INSERT	= 0;
	private static final int		SQL_UPDATE	= 1;

	private final JcDb							mDb;
	/** Per class the INSERT and UPDATE texts, built once. */
	private final HashMap<Class<?>, String[]>	mSqlTexts	= new HashMap<>();

	public JcPaConnectorMySQL(final JcDb pDb) {
		mDb = pDb;
	}

	@Override
	public <T> void saveDataBatch(final JcPersistenceAPI pPA, final IdSet pSavedIds, final HashSet<T> pSetToSave) throws ClassNotFoundException, IllegalAccessException, SQLException {
		synchronized (mDb) {
			final Connection conn = mDb.getConnection();
			for (final T item : pSetToSave) {
				final ClassDescription cd = ensure(pPA.mClassDescriptionManager, item.getClass());
				final String[] sql = getSqlTexts(cd);
				final long id = cd.mIdField.getLong(item);
				if (id == JcPersistenceAPI.UNASSIGNED_ID) {
					try (PreparedStatement ps = conn.prepareStatement(sql[SQL_INSERT], Statement.RETURN_GENERATED_KEYS)) {
						bindColumns(pPA, ps, cd, item);
						ps.executeUpdate();
						try (ResultSet keys = ps.getGeneratedKeys()) {
							if (!keys.next()) throw new SQLException("No id was generated for " + cd.mTableName + "!");
							JcPAClass.setId(item, keys.getLong(1));
						}
					}
					pPA.mInstanceManager.registerObject(item);
				} else if (!cd.mColumns.isEmpty()) {
					try (PreparedStatement ps = conn.prepareStatement(sql[SQL_UPDATE])) {
						final int next = bindColumns(pPA, ps, cd, item);
						ps.setLong(next, id);
						ps.executeUpdate();
					}
				}
				pSavedIds.add(item);
			}
		}
	}

	@Override
	public <T> T loadData(final JcPersistenceAPI pPA, final T pInstance, final long pId, final IdSet pLoadedObjects) throws ClassNotFoundException, IllegalAccessException, SQLException {
		synchronized (mDb) {
			final ClassDescription cd = ensure(pPA.mClassDescriptionManager, pInstance.getClass());
			final ArrayList<Object[]> rows = readRows(cd, "SELECT * FROM `" + cd.mTableName + "` WHERE `id`=?", Long.valueOf(pId));
			if (rows.isEmpty()) return null;
			fill(pPA, cd, pInstance, rows.get(0), pLoadedObjects);
			return pInstance;
		}
	}

	@Override
	public <T> ArrayList<T> loadInstances(final JcPersistenceAPI pPA, final Class<T> pClass, final String pWhereClause, final IdSet pLoadedObjects, final String... pVariables) throws ClassNotFoundException, IllegalAccessException, SQLException {
		synchronized (mDb) {
			final ClassDescription cd = ensure(pPA.mClassDescriptionManager, pClass);
			final String where = pWhereClause == null ? "" : pWhereClause;
			final ArrayList<Object[]> rows = readRows(cd, "SELECT * FROM `" + cd.mTableName + "` " + where, (Object[]) pVariables);
			if (!ORDER_BY.matcher(where).find()) rows.sort(Comparator.comparingLong(r -> ((Long) r[0]).longValue()));
			return createAndFill(pPA, pClass, cd, rows, pLoadedObjects);
		}
	}

	@Override
	public <T> ArrayList<T> ultra(final Class<T> pClass, final ClassDescriptionManager pCDM, final JcPersistenceAPI pPA) throws ClassNotFoundException, IllegalAccessException, SQLException {
		synchronized (mDb) {
			final ClassDescription cd = ensure(pCDM, pClass);
			final ArrayList<Object[]> rows = readRows(cd, "SELECT * FROM `" + cd.mTableName + "` ORDER BY `id`");
			final ArrayList<T> ret = createAndFill(pPA, pClass, cd, rows, new IdSet());
			for (final T t : ret) {
				pPA.mInstanceManager.registerObject(t);
			}
			return ret;
		}
	}

	@Override
	public boolean delete(final JcPersistenceAPI pPA, final Object pObject) throws IllegalAccessException, SQLException {
		synchronized (mDb) {
			final ClassDescription cd = ensure(pPA.mClassDescriptionManager, pObject.getClass());
			try (PreparedStatement ps = mDb.getConnection().prepareStatement("DELETE FROM `" + cd.mTableName + "` WHERE `id`=?")) {
				ps.setLong(1, cd.mIdField.getLong(pObject));
				return ps.executeUpdate() > 0;
			}
		}
	}

	@Override
	public void ensureTable(final ClassDescription pDescription) throws SQLException {
		synchronized (mDb) {
			try (Statement st = mDb.getConnection().createStatement()) {
				final StringBuilder create = new StringBuilder("CREATE TABLE IF NOT EXISTS `").append(pDescription.mTableName).append("` (`id` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY");
				for (final Field f : pDescription.mColumns) {
					create.append(", `").append(f.getName()).append("` ").append(getColumnDefinition(f));
				}
				create.append(") DEFAULT CHARSET=utf8mb4");
				st.execute(create.toString());

				final HashSet<String> existing = new HashSet<>();
				try (ResultSet rs = st.executeQuery("SHOW COLUMNS FROM `" + pDescription.mTableName + "`")) {
					while (rs.next()) existing.add(rs.getString("Field").toLowerCase(Locale.ROOT));
				}
				for (final Field f : pDescription.mColumns) {
					if (existing.contains(f.getName().toLowerCase(Locale.ROOT))) continue;
					st.execute("ALTER TABLE `" + pDescription.mTableName + "` ADD COLUMN `" + f.getName() + "` " + getColumnDefinition(f));
				}
			}
		}
	}

	@Override
	public void reset() {
		synchronized (mDb) {
			mSqlTexts.clear();
		}
	}



	/**
	 * Makes sure the class's table is set up.
	 * @return the class's description
	 */
	private static ClassDescription ensure(final ClassDescriptionManager pCDM, final Class<?> pClass) throws SQLException {
		pCDM.ensureTableSettingCorrect(pClass);
		return pCDM.getClassDescription(pClass);
	}

	/**
	 * @return the INSERT and UPDATE texts of the class; the id is the UPDATE's last parameter
	 */
	private String[] getSqlTexts(final ClassDescription pCD) {
		return mSqlTexts.computeIfAbsent(pCD.mClass, k -> {
			final StringBuilder cols = new StringBuilder();
			final StringBuilder marks = new StringBuilder();
			final StringBuilder sets = new StringBuilder();
			for (final Field f : pCD.mColumns) {
				if (cols.length() > 0) {
					cols.append(", ");
					marks.append(", ");
					sets.append(", ");
				}
				cols.append('`').append(f.getName()).append('`');
				marks.append('?');
				sets.append('`').append(f.getName()).append("`=?");
			}
			final String insert = "INSERT INTO `" + pCD.mTableName + "` (" + cols + ") VALUES (" + marks + ")";
			final String update = "UPDATE `" + pCD.mTableName + "` SET " + sets + " WHERE `id`=?";
			return new String[] { insert, update };
		});
	}

	/**
	 * Runs the query with the parameters (Long bound as number, anything else as string).
	 * @return per row the id (Long) followed by the value of each column field in the
	 *         description's order; a reference is given as the referenced id (Long) or null
	 */
	private ArrayList<Object[]> readRows(final ClassDescription pCD, final String pSql, final Object... pParams) throws SQLException {
		final ArrayList<Object[]> rows = new ArrayList<>();
		try (PreparedStatement ps = mDb.getConnection().prepareStatement(pSql)) {
			if (pParams != null) {
				for (int i = 0; i < pParams.length; i++) {
					final Object p = pParams[i];
					if (p instanceof Long) ps.setLong(i + 1, ((Long) p).longValue());
					else ps.setString(i + 1, (String) p);
				}
			}
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					final Object[] row = new Object[pCD.mColumns.size() + 1];
					row[0] = Long.valueOf(rs.getLong("id"));
					for (int i = 0; i < pCD.mColumns.size(); i++) {
						row[i + 1] = readColumn(rs, pCD.mColumns.get(i));
					}
					rows.add(row);
				}
			}
		}
		return rows;
	}

	/**
	 * Gets (or creates) the object for each row's id, then fills them all. All of them are in
	 * pLoadedObjects before any is filled, so references among them resolve to these objects.
	 */
	private static <T> ArrayList<T> createAndFill(final JcPersistenceAPI pPA, final Class<T> pClass, final ClassDescription pCD, final ArrayList<Object[]> pRows, final IdSet pLoadedObjects) throws ClassNotFoundException, IllegalAccessException, SQLException {
		final ArrayList<T> ret = new ArrayList<>(pRows.size());
		for (final Object[] row : pRows) {
			@SuppressWarnings("deprecation") final T instance = pPA.getCreateInstance(pClass, ((Long) row[0]).longValue());
			pLoadedObjects.add(instance);
			ret.add(instance);
		}
		for (int i = 0; i < ret.size(); i++) {
			fill(pPA, pCD, ret.get(i), pRows.get(i), pLoadedObjects);
		}
		return ret;
	}

	/**
	 * Sets the object's fields from a row of {@link #readRows}: values first, then the
	 * references, each loaded through loadInstance_internal (a missing row gives null).
	 */
	@SuppressWarnings("deprecation")
	private static void fill(final JcPersistenceAPI pPA, final ClassDescription pCD, final Object pInstance, final Object[] pRow, final IdSet pLoadedObjects) throws ClassNotFoundException, IllegalAccessException, SQLException {
		for (int i = 0; i < pCD.mColumns.size(); i++) {
			final Field f = pCD.mColumns.get(i);
			if (ClassDescription.isEntity(f.getType())) continue;
			f.set(pInstance, pRow[i + 1]);
		}
		for (int i = 0; i < pCD.mColumns.size(); i++) {
			final Field f = pCD.mColumns.get(i);
			if (!ClassDescription.isEntity(f.getType())) continue;
			final Long refId = (Long) pRow[i + 1];
			f.set(pInstance, refId == null ? null : pPA.loadInstance_internal(f.getType(), refId.longValue(), pLoadedObjects));
		}
	}

	/**
	 * Binds the value of every column field of the object, starting at parameter 1.
	 * @return the next parameter index
	 */
	private static int bindColumns(final JcPersistenceAPI pPA, final PreparedStatement pPS, final ClassDescription pCD, final Object pObject) throws IllegalAccessException, SQLException {
		int index = 1;
		for (final Field f : pCD.mColumns) {
			bindValue(pPA, pPS, index++, f.getType(), f.get(pObject));
		}
		return index;
	}

	/**
	 * Binds one field value; a reference is bound as the referenced object's id, or NULL while
	 * that object has no id yet.
	 */
	private static void bindValue(final JcPersistenceAPI pPA, final PreparedStatement pPS, final int pIndex, final Class<?> pType, final Object pValue) throws IllegalAccessException, SQLException {
		if (pValue == null) {
			pPS.setNull(pIndex, Types.NULL);
		} else if (ClassDescription.isEntity(pType)) {
			final long id = pPA.mClassDescriptionManager.getClassDescription(pValue.getClass()).mIdField.getLong(pValue);
			if (id == JcPersistenceAPI.UNASSIGNED_ID) pPS.setNull(pIndex, Types.BIGINT);
			else pPS.setLong(pIndex, id);
		} else if (pType == long.class || pType == Long.class) {
			pPS.setLong(pIndex, ((Long) pValue).longValue());
		} else if (pType == int.class || pType == Integer.class) {
			pPS.setInt(pIndex, ((Integer) pValue).intValue());
		} else if (pType == boolean.class || pType == Boolean.class) {
			pPS.setBoolean(pIndex, ((Boolean) pValue).booleanValue());
		} else if (pType == float.class || pType == Float.class) {
			pPS.setFloat(pIndex, ((Float) pValue).floatValue());
		} else if (pType == double.class || pType == Double.class) {
			pPS.setDouble(pIndex, ((Double) pValue).doubleValue());
		} else if (pType == String.class) {
			pPS.setString(pIndex, (String) pValue);
		} else if (pType == Date.class) {
			pPS.setTimestamp(pIndex, new Timestamp(((Date) pValue).getTime()));
		} else if (pType.isEnum()) {
			pPS.setInt(pIndex, ((Enum<?>) pValue).ordinal());
		} else {
			throw new IllegalArgumentException("Type [" + pType.getName() + "] cannot be stored!");
		}
	}

	/**
	 * Reads the field's column from the current row. A NULL gives null for object types and 0 or
	 * false for primitives; a reference gives the referenced id as Long, or null for NULL or 0.
	 */
	private static Object readColumn(final ResultSet pRS, final Field pField) throws SQLException {
		final String col = pField.getName();
		final Class<?> type = pField.getType();
		final boolean nullable = !type.isPrimitive();
		if (ClassDescription.isEntity(type)) {
			final long id = pRS.getLong(col);
			return pRS.wasNull() || id == JcPersistenceAPI.UNASSIGNED_ID ? null : Long.valueOf(id);
		}
		if (type == long.class || type == Long.class) {
			final long v = pRS.getLong(col);
			return nullable && pRS.wasNull() ? null : Long.valueOf(v);
		}
		if (type == int.class || type == Integer.class) {
			final int v = pRS.getInt(col);
			return nullable && pRS.wasNull() ? null : Integer.valueOf(v);
		}
		if (type == boolean.class || type == Boolean.class) {
			final boolean v = pRS.getBoolean(col);
			return nullable && pRS.wasNull() ? null : Boolean.valueOf(v);
		}
		if (type == float.class || type == Float.class) {
			final float v = pRS.getFloat(col);
			return nullable && pRS.wasNull() ? null : Float.valueOf(v);
		}
		if (type == double.class || type == Double.class) {
			final double v = pRS.getDouble(col);
			return nullable && pRS.wasNull() ? null : Double.valueOf(v);
		}
		if (type == String.class) {
			return pRS.getString(col);
		}
		if (type == Date.class) {
			final Timestamp ts = pRS.getTimestamp(col);
			return ts == null ? null : new Date(ts.getTime());
		}
		if (type.isEnum()) {
			final int v = pRS.getInt(col);
			return pRS.wasNull() ? null : type.getEnumConstants()[v];
		}
		throw new IllegalArgumentException("Field [" + pField + "] has a type that cannot be stored!");
	}

	/**
	 * @return the column type and null rule for the field
	 */
	private static String getColumnDefinition(final Field pField) {
		final Class<?> type = pField.getType();
		if (ClassDescription.isEntity(type)) return "BIGINT NULL";
		if (type == long.class) return "BIGINT NOT NULL DEFAULT 0";
		if (type == Long.class) return "BIGINT NULL";
		if (type == int.class) return "INT NOT NULL DEFAULT 0";
		if (type == Integer.class) return "INT NULL";
		if (type == boolean.class) return "TINYINT(1) NOT NULL DEFAULT 0";
		if (type == Boolean.class) return "TINYINT(1) NULL";
		// DOUBLE, not FLOAT: the server sends FLOAT values as text with only 6 digits
		if (type == float.class) return "DOUBLE NOT NULL DEFAULT 0";
		if (type == Float.class) return "DOUBLE NULL";
		if (type == double.class) return "DOUBLE NOT NULL DEFAULT 0";
		if (type == Double.class) return "DOUBLE NULL";
		if (type == String.class) return "TEXT NULL";
		if (type == Date.class) return "DATETIME(3) NULL";
		if (type.isEnum()) return "INT NULL";
		throw new IllegalArgumentException("Field [" + pField + "] has a type that cannot be stored!");
	}
}

package jc.lib.container.db.persistence.connectors;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;

import jc.lib.container.db.persistence.JcPersistenceAPI;
import jc.lib.container.db.persistence.util.ClassDescription;
import jc.lib.container.db.persistence.util.ClassDescriptionManager;
import jc.lib.container.db.persistence.util.IdSet;

/**
 * The storage behind a JcPersistenceAPI.
 */
public interface JcPaConnectorIf {
	/**
	 * Writes every object of the set: one with id 0 is inserted and gets its new id, any other is
	 * updated. Each written object is added to pSavedIds.
	 */
	<T> void saveDataBatch(JcPersistenceAPI pPA, IdSet pSavedIds, HashSet<T> pSetToSave) throws ClassNotFoundException, IllegalAccessException, SQLException;

	/**
	 * Fills the instance from the row with the id; references are loaded through
	 * {@link JcPersistenceAPI#loadInstance_internal(Class, long, IdSet)}.
	 * @return the instance, or null if there is no such row
	 */
	<T> T loadData(JcPersistenceAPI pPA, T pInstance, long pId, IdSet pLoadedObjects) throws ClassNotFoundException, IllegalAccessException, SQLException;

	/**
	 * Loads the rows that the where text (which may also hold ORDER BY and LIMIT, or be null)
	 * selects, with its <code>?</code> bound to pVariables in order. One object per id.
	 */
	<T> ArrayList<T> loadInstances(JcPersistenceAPI pPA, Class<T> pClass, String pWhereClause, IdSet pLoadedObjects, String... pVariables) throws ClassNotFoundException, IllegalAccessException, SQLException;

	/**
	 * Loads every row of the class in one query, in id order.
	 * @return the objects, or null to make the caller use loadInstances instead
	 */
	<T> ArrayList<T> ultra(Class<T> pClass, ClassDescriptionManager pCDM, JcPersistenceAPI pPA) throws ClassNotFoundException, IllegalAccessException, SQLException;

	/**
	 * Deletes the object's row.
	 * @return true if a row was deleted
	 */
	boolean delete(JcPersistenceAPI pPA, Object pObject) throws IllegalAccessException, SQLException;

	/**
	 * Creates the class's table if it is missing and adds the columns it lacks.
	 */
	void ensureTable(ClassDescription pDescription) throws SQLException;

	/**
	 * Forgets all cached state.
	 */
	void reset();
}

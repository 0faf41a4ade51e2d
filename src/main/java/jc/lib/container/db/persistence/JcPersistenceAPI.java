/*
 * Persists and loads object graphs through a pluggable connector. save walks every object
 * reachable from its arguments and groups the objects by class. It then orders the classes by
 * their field references and writes them batch by batch, finally writing every class once more.
 * Loading goes through an instance cache keyed by class and id, so repeated loads of the same id
 * return the same object. Loaded and saved top-level objects are registered in that cache. delete
 * and reset clear entries from it.
 */
package jc.lib.container.db.persistence;

import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.function.Supplier;

import jc.lib.collection.tree.dependency.JcDependencyTree;
import jc.lib.container.db.persistence.connectors.JcPaConnectorIf;
import jc.lib.container.db.persistence.util.ClassDependencyCollector;
import jc.lib.container.db.persistence.util.ClassDescription;
import jc.lib.container.db.persistence.util.ClassDescriptionManager;
import jc.lib.container.db.persistence.util.IdSet;
import jc.lib.container.db.persistence.util.InstanceManager;
import jc.lib.container.db.persistence.util.JcPAActionBeforeSaveIf;
import jc.lib.container.db.persistence.util.JcPAClass;
import jc.lib.container.db.persistence.util.JcPAClassInstatiation;
import jc.lib.container.db.persistence.util.JcPAInstanceManager;
import jc.lib.java.lang.exceptions.clientside.entity.JcXEntityNotFoundException;
import jc.lib.lang.reflect.JcUField;
import jc.lib.lang.variable.JcUArray;

/*
* IMPORTANT
* BE AWARE THAT WHEN A CLASS IS PERSISTED JCPERSISTENCEAPI CAN NO LONGER DO ANYTHING ABOUT THEM BEYOND THAT
* THE CLASS MUST ENSURE IT CAN BE RECREATED LATER ON
* AND FIELDS OF THE CLASS ARE NO LONGER TRACEABLE
* FURTHER MODIFICATIONS ARE ONLY POSSIBLE FROM WITHIN THE CLASS ITSELF
* 
*/
public class JcPersistenceAPI {
	public static final int NULL_ID = Integer.MIN_VALUE;
	public static final int UNASSIGNED_ID = 0;
	public static final String NEW_NAME = " [ new ] "; //TODO Remove this from core..

	/**
	 * Static, so one switch controls the debug output of every instance.
	 */
	public static boolean DISPLAY_DEBUG_MESSAGES = false;

	/**
	 * Cache of known objects looked up by class and id; load, save and delete keep it in step with
	 * the store.
	 */
	public final InstanceManager mInstanceManager = new InstanceManager();

	//TODO: move thos all to SubAPIs
	private final JcPaConnectorIf mConnector;
	public final ClassDescriptionManager mClassDescriptionManager;
	private final JcPAInstanceManager mPAInstanceManager;

	public JcPersistenceAPI(JcPaConnectorIf pConnector) {
		this.mConnector		= pConnector;
		mClassDescriptionManager = new ClassDescriptionManager(this.mConnector);
		// Receives this while the constructor is still running, after the connector and class
		// descriptions are set.
		mPAInstanceManager = new JcPAInstanceManager(this);
	}

	@Deprecated
	public boolean saveInternal(IdSet pSavedItems, Object... pObjects) throws IllegalArgumentException, IllegalAccessException, SQLException, ClassNotFoundException{
		// strategy... list all objects
		if (pObjects==null || pObjects.length <1) return true;
		// Maps each class to the set of its reachable objects; each set becomes one batch for the
		// connector.
		final HashMap<Class<?>, HashSet<Object>> updateMap = new HashMap<Class<?>, HashSet<Object>>();
		// The same checked set is passed for every root, so what one traversal records is visible
		// to the next.
		final HashSet<Object> checked = new HashSet<>();

		//collect list of all object to save
		for (final Object sub : pObjects) {
			System.out.println("yeah: "+sub);
			ClassDependencyCollector.dumpAllReferencedObjects(updateMap, sub, checked, this.mClassDescriptionManager);
		}
		
		if (updateMap.size() < pObjects.length) {
			System.out.println("ERROR!!!");
		}
		
		final JcDependencyTree<Class<?>> dependencyTree = new JcDependencyTree<Class<?>>();
		final HashSet<Class<?>> dependent = new HashSet<>();
		
		//build a dependency graph of all those objects
		for (final Class<?> root : updateMap.keySet()) {
			// Primitive-like types get no class description and add no edges.
			if (JcPAClass.isPrimitiveType(root))continue;
			final ClassDescription cd = mClassDescriptionManager.getClassDescription(root);
			for (final Field classRef : cd.classReferences) {
				final Class<?> sub = classRef.getType();
				// Edge from a class to the declared type of a field that references another
				// persisted class.
				dependencyTree.addDependency(root, sub);
				dependent.add(sub);
				dependent.add(root);
			}
			for (final Field classRef : cd.implicitClassReferences) {
				// Implicit references contribute the first generic type argument as the
				// dependency.
				final Class<?> sub = JcUField.getGenericType(classRef, 0);
				dependencyTree.addDependency(root, sub);
				dependent.add(sub);
				dependent.add(root);
			}
		}
		if (DISPLAY_DEBUG_MESSAGES)
			dependencyTree.printSatisfaction(); //DEBUG

		// Step 1: Save all unrelated classes
		for (final Map.Entry<Class<?>, HashSet<Object>> e : updateMap.entrySet()) {
			// Only classes that appear in no edge at all are written here.
			if (dependent.contains(e.getKey()))continue;
			if (DISPLAY_DEBUG_MESSAGES)
				System.out.println("*** UNRELATED: "+e.getValue().iterator().next().getClass());
			saveDataBatch(this, pSavedItems, e.getValue());
		}
		// Step 2: Save all independent classes
		while (true) {
			Class<?> nextClass = dependencyTree.getIndependentItem();
			// The loop ends once the tree is empty; while it still holds classes but none is
			// independent, which happens with a reference cycle, a dependent class is taken to
			// break the cycle.
			if (nextClass == null && dependencyTree.isEmpty()) break;
			// Step 3: if there are none, we are missing just because of missing ids!
			if (nextClass == null) {
				// perhaps there is a class that is missing...
				nextClass = dependencyTree.getDependentItem();
			}
			// Removing the chosen class lets the classes that depend on it become independent in
			// later rounds.
			dependencyTree.removeIndependentItem(nextClass);
			final HashSet<Object> collection = updateMap.get(nextClass);
			// Classes that only appear as referenced types, with no collected objects, are
			// skipped.
			if (collection==null || collection.size()<1) continue;
			if (DISPLAY_DEBUG_MESSAGES)
				System.out.println("*** DEPENDENT: "+collection.iterator().next().getClass());
			saveDataBatch(this, pSavedItems, collection);
		}
		// Step 4: Update all dependent classes
		for (final Class<?> key : updateMap.keySet()) {
			if (key == null)continue;
			final HashSet<Object> collection = updateMap.get(key);
			if (collection==null || collection.size()<1) continue;
			if (DISPLAY_DEBUG_MESSAGES)
			System.out.println("*** UPDATING " + collection.iterator().next().getClass());
			saveDataBatch(this, pSavedItems, collection);
			//TODO only need to update those for those some ids were generated!
		}
		return true;
	}
	public boolean save(Object... pObjects) throws IllegalArgumentException, IllegalAccessException, SQLException, ClassNotFoundException {
		// A fresh IdSet per call, so nothing saved earlier counts as already saved.
		final boolean done = saveInternal(new IdSet(), pObjects);
		// Only the objects passed in are registered in the cache, not the objects reached through
		// their fields.
		for (final Object o : pObjects) {
			this.mInstanceManager.registerObject(o);
		}
		return done;
	}
	public <T>boolean saveItems(Collection<T> pItems) throws IllegalArgumentException, IllegalAccessException, SQLException, ClassNotFoundException {
		final Object[] items = JcUArray.convertToArray(pItems);
		return save(items);
	}
	private <T> void saveDataBatch(
			JcPersistenceAPI pJcPersistenceAPI,
			IdSet pSavedItems,
			HashSet<T> pSetToSave
			) throws IllegalArgumentException, IllegalAccessException, ClassNotFoundException, SQLException {
		// All beforeSave hooks of a batch run before the connector writes any item of it.
		for (final T item : pSetToSave) {
			if (item instanceof JcPAActionBeforeSaveIf) {
				((JcPAActionBeforeSaveIf) item).beforeSave(pJcPersistenceAPI);
			}
		}
		this.mConnector.saveDataBatch(pJcPersistenceAPI, pSavedItems, pSetToSave);
	}
	@Deprecated
	public <T> T getCreateInstance(Class<T> pClass, long pID) throws IllegalArgumentException, IllegalAccessException {
		// Returns the cached object if one exists; otherwise creates one, sets its id and
		// registers it, so two loads of the same class and id share one object.
		T instance = this.mInstanceManager.getObject(pClass, pID);
		if (instance == null) {
			instance = JcPAClassInstatiation.createInstance(pClass);
			JcPAClass.setId(instance, pID);
			this.mInstanceManager.registerObject(instance);
		}
		return instance;
	}
	@Deprecated
	public <T> T loadInstance_internal(Class<T> pClass, long pID, IdSet pLoadedObjects) throws IllegalArgumentException, IllegalAccessException, SQLException, ClassNotFoundException {
		final T instance = getCreateInstance(pClass, pID);
		// The IdSet is passed on to the connector, so a nested load of an instance already in
		// progress returns it at once instead of reloading it.
		if (pLoadedObjects.contains(instance)) return instance;
		pLoadedObjects.add(instance);
		final T checkInstance = this.mConnector.loadData(this, instance, pID, pLoadedObjects);
		if (checkInstance == null) { //dont register empty or non existent objects so that they stay UNDONE and can be queried later again
			this.mInstanceManager.unregisterObject(instance);
			return null;
		}
		return instance;
	}
	
	public <T> T loadInstance2(Class<T> pClass, long pID, Supplier<T> pLambda) throws IllegalArgumentException, IllegalAccessException, SQLException, ClassNotFoundException {
		// Prints to stderr on every call.
		System.err.println("JcPersistenceAPI.loadInstance() NEW "+pClass.getSimpleName()+" "+pID);
		// Each top-level load starts its own IdSet.
		final T ret = loadInstance_internal(pClass, pID, new IdSet());
		if (ret == null) {
			// The supplier is only called when nothing was found; a null supplier yields null.
			return pLambda == null ? null : pLambda.get();
		}
		return ret;
	}
	public <T> T loadInstance(Class<T> pClass, long pID, T pDefault) throws IllegalArgumentException, IllegalAccessException, SQLException, ClassNotFoundException {
		// The default is wrapped in a supplier, so a null default gives null for a missing row.
		return loadInstance2(pClass, pID, () -> pDefault);
	}
	public <T> T loadInstance(Class<T> pClass, long pID) throws IllegalArgumentException, IllegalAccessException, SQLException, ClassNotFoundException, JcXEntityNotFoundException {
		// A missing row arrives here as null and becomes JcXEntityNotFoundException.
		final T ret = loadInstance(pClass, pID, null);
		if (ret == null)
			throw new JcXEntityNotFoundException("Entity ["+pClass.getSimpleName()+"] with ID ["+pID+"] does not exist!");
		return ret;
	}
	public <T> ArrayList<T> loadInstances(Class<T> pClass, String pWhereClause, String... pVariables) throws IllegalArgumentException, IllegalAccessException, SQLException, ClassNotFoundException {
		//ensure correctly setted up table
		mClassDescriptionManager.ensureTableSettingCorrect(pClass);
		
		// pVariables are bound in order to the ? placeholders of the where clause; the results are
		// then registered in the cache.
		final ArrayList<T> ret = this.mConnector.<T>loadInstances(this, pClass, pWhereClause, new IdSet(), pVariables);
		for (final T t : ret) {
			this.mInstanceManager.registerObject(t);
		}
		return ret;
	}
	public <T> ArrayList<T> loadInstances(Class<T> pClass) throws IllegalArgumentException, IllegalAccessException, SQLException, ClassNotFoundException {
		// The connector may return a complete list itself; null means it did not, and all rows are
		// loaded with no where clause.
		final ArrayList<T> ret = this.mConnector.<T>ultra(pClass, mClassDescriptionManager, this);
		if (ret != null) return ret;
		return loadInstances(pClass, null);
	}
	public <T> T loadInstance(Class<T> pClass, String pWhereClause, String... pVariables) throws IllegalArgumentException, IllegalAccessException, SQLException, ClassNotFoundException {
		final ArrayList<T> inst = loadInstances(pClass, pWhereClause, pVariables);
		// Returns the first match or null when none matches; which row is first depends on the
		// connector's query.
		if (inst.size() <1) return null;
		return(inst.get(0));
	}
	public boolean delete(Object pObject) throws IllegalArgumentException, IllegalAccessException, SQLException{
		// Unregistered before the connector runs, so the cache drops the object even if the delete
		// returns false.
		this.mInstanceManager.unregisterObject(pObject);
		return this.mConnector.delete(this, pObject);
	}

	public JcPAInstanceManager getInstanceManager() {
		// Returns mPAInstanceManager, not the public mInstanceManager cache.
		return this.mPAInstanceManager;
	}
	public void reset() {
		// Clears the object cache, the class descriptions and the connector's state together, so
		// objects loaded before are no longer returned by later loads.
		mInstanceManager.reset();
		mClassDescriptionManager.reset();
		mConnector.reset();
	}
}

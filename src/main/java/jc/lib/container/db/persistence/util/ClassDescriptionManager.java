package jc.lib.container.db.persistence.util;

import java.sql.SQLException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import jc.lib.container.db.persistence.connectors.JcPaConnectorIf;

/**
 * Caches the class descriptions and which tables have been checked. Safe for several threads; it
 * holds no lock while it calls the connector.
 */
public class ClassDescriptionManager {
	private final JcPaConnectorIf									mConnector;
	private final ConcurrentHashMap<Class<?>, ClassDescription>	mDescriptions	= new ConcurrentHashMap<>();
	private final Set<Class<?>>										mCheckedTables	= ConcurrentHashMap.newKeySet();

	public ClassDescriptionManager(final JcPaConnectorIf pConnector) {
		mConnector = pConnector;
	}

	/**
	 * @throws IllegalArgumentException if the class is no storable entity
	 */
	public ClassDescription getClassDescription(final Class<?> pClass) {
		return mDescriptions.computeIfAbsent(pClass, ClassDescription::new);
	}

	/**
	 * Makes the connector create the class's table or add its missing columns, once per class
	 * until {@link #reset()}.
	 */
	public void ensureTableSettingCorrect(final Class<?> pClass) throws SQLException {
		if (mCheckedTables.contains(pClass)) return;
		mConnector.ensureTable(getClassDescription(pClass));
		mCheckedTables.add(pClass);
	}

	public void reset() {
		mCheckedTables.clear();
		mDescriptions.clear();
	}
}

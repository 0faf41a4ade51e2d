package jc.lib.container.db.persistence.util;

import jc.lib.container.db.persistence.JcPersistenceAPI;

/**
 * Belongs to one JcPersistenceAPI and holds it.
 */
public class JcPAInstanceManager {
	private final JcPersistenceAPI mPA;

	public JcPAInstanceManager(final JcPersistenceAPI pPA) {
		mPA = pPA;
	}
}

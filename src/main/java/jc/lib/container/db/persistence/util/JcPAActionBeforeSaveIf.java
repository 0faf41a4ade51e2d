package jc.lib.container.db.persistence.util;

import java.sql.SQLException;

import jc.lib.container.db.persistence.JcPersistenceAPI;

/**
 * An entity that implements this is told before it is written.
 */
public interface JcPAActionBeforeSaveIf {
	void beforeSave(JcPersistenceAPI pPA) throws ClassNotFoundException, IllegalAccessException, SQLException;
}

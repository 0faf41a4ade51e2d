package jc.lib.container.db.persistence.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;

import jc.lib.container.db.persistence.interfaces.JcPaClass;

/**
 * The stored shape of one entity class: its table, its id field and the fields that get a column
 * each. All fields listed here are accessible.
 */
public class ClassDescription {
	/** Fields whose type is another entity class; stored as that entity's id. */
	public final ArrayList<Field>	classReferences			= new ArrayList<>();
	/** Collection fields; their elements are saved along, but the fields get no column. */
	public final ArrayList<Field>	implicitClassReferences	= new ArrayList<>();

	/** The described class. */
	public final Class<?>			mClass;
	/** Table name: the class's simple name. */
	public final String				mTableName;
	/** The field mId, stored in the column <code>id</code>. */
	public final Field				mIdField;
	/** Every non-static field but mId and the collection fields, one column each, named as the field. */
	public final ArrayList<Field>	mColumns				= new ArrayList<>();

	/**
	 * @throws IllegalArgumentException if the class is no @JcPaClass entity or has a field of a
	 *         type that cannot be stored
	 */
	public ClassDescription(final Class<?> pClass) {
		if (!isEntity(pClass)) throw new IllegalArgumentException("Class [" + pClass.getName() + "] is no @" + JcPaClass.class.getSimpleName() + " entity!");
		mClass = pClass;
		mTableName = pClass.getSimpleName();
		mIdField = JcPAClass.getIdField(pClass);

		// super class fields first
		final ArrayList<Class<?>> hierarchy = new ArrayList<>();
		for (Class<?> c = pClass; c != null && c != Object.class; c = c.getSuperclass())
			hierarchy.add(0, c);
		for (final Class<?> c : hierarchy) {
			for (final Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic() || f.equals(mIdField)) continue;
				final Class<?> type = f.getType();
				f.setAccessible(true);
				if (Collection.class.isAssignableFrom(type)) {
					implicitClassReferences.add(f);
				} else if (isEntity(type)) {
					classReferences.add(f);
					mColumns.add(f);
				} else if (JcPAClass.isPrimitiveType(type)) {
					mColumns.add(f);
				} else {
					throw new IllegalArgumentException("Field [" + f + "] has a type that cannot be stored!");
				}
			}
		}
	}

	/**
	 * @return true if the class is marked @JcPaClass
	 */
	public static boolean isEntity(final Class<?> pClass) {
		return pClass.isAnnotationPresent(JcPaClass.class);
	}

	@Override
	public String toString() {
		return "ClassDescription [" + mTableName + "]";
	}
}

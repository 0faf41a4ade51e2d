/*
 * Persistent category with an id and a name; instances sort by name through JcUObject.compareTo,
 * and toString wraps the name for display.
 */
package jc.io.net.http.projectmanager.entities;

import jc.lib.container.db.persistence.interfaces.JcPaClass;
import jc.lib.lang.JcUObject;

@JcPaClass
public class Category implements Comparable<Category> {

    public final long   mId;
    public String       mName   = null;

    public Category() {
        mId=0;
    }

    public long getId() {return mId;}

    public String getName() {
        return mName;
    }

    @Override
    public String toString() {
        return "Category [" + mName + "]";
    }
    @Override
    public int compareTo(Category pOther) {return JcUObject.compareTo(mName, pOther.mName);}

}

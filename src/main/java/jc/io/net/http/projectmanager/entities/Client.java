/*
 * Persistent client record holding a short name, full name, street and city; toString shows only
 * the short name.
 */
package jc.io.net.http.projectmanager.entities;

import jc.lib.container.db.persistence.interfaces.JcPaClass;

@JcPaClass
public class Client {

    public final long   mId             ;
    public String       mShortName      = null;
    public String       mName           = null;
    public String       mStreet         = null;
    public String       mCity           = null;

    public Client() {
        mId=0;
    }

    @Override
    public String toString() {
        return "Client [" + mShortName + "]";
    }

}

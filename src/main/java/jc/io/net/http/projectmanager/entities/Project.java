/*
 * Persistent project node in a tree linked through mParent. ParentIterator walks from a project's
 * parent up to the root, and most helpers build on it: finding ancestors by type or billing flag,
 * counting depth, listing ancestors root-first and building names joined with " - ". Hourly pay is
 * inherited upward, and equality and hashing rest on mId alone.
 */
package jc.io.net.http.projectmanager.entities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;

import jc.io.net.http.projectmanager.entities.enums.ProjectType;
import jc.lib.container.db.persistence.interfaces.JcPaClass;
import jc.lib.lang.lambdas.JcULambda.JcGenericLambdaTest;
import jc.lib.lang.lambdas.JcULambda.JcLambda_TrU;
import jc.lib.lang.string.JcStringBuilder;
import jc.lib.lang.string.JcUString;

@JcPaClass
public class Project implements Comparable<Project> {

    public final long mId;
    public       String                 mName              ;
    /**
     * Null means not set on this project; getPayPerHour then looks at the ancestors.
     */
    public Float                        mPayPerHour        ;
    public Float                        mFixPay            ;
    public Project                      mParent            ;
    public boolean								mIsBillingProject;
    public long                         mTimeMs            ;
    public boolean                          mIsActive          ;
    public ProjectType                  mType              ;
    public boolean                          mShowOnBill        ;
    public int                          mPriority          ;

    /**
     * Iterates ancestors only, starting at the parent and never at the project itself. It is its
     * own Iterable, so each for-loop gets a fresh instance from getParentIterator.
     */
    public static class ParentIterator implements Iterator<Project>, Iterable<Project> {
        private Project mProject;

        public ParentIterator(Project pProject) {
            mProject = pProject;
        }

        @Override
        public boolean hasNext() {
            if (mProject.mParent != null)
                return true;
            return false;
        }

        @Override
        public Project next() {
            mProject = mProject.mParent;
            return mProject;
        }

        @Override
        public Iterator<Project> iterator() {
            return this;
        }
    }

    public Project() {
        mId                   = 0;
        mName                 = "[neu]";
        mPayPerHour           = null;
        mFixPay               = null;
        mParent               = null;
        mIsBillingProject     = false;
        mTimeMs               = 0;
        mIsActive             = true;
        mType                 = ProjectType.$INVALID$;
        mShowOnBill           = true;
        mPriority             = 0;
    }

    /**
     * Returns the nearest non-null rate on the path from this project up to the root. For root A
     * with 50 and child B with null, B returns 50; the result is null only if no project on the
     * path has a rate.
     */
    public Float getPayPerHour() {
        for (Project p = this; p != null; p = p.mParent)
            if (p.mPayPerHour != null) return p.mPayPerHour;
        return null;
    }

    public long getId() {
        return mId;
    }

    @Override
    public String toString() {
        return mName;
    }

    @Override
    public int compareTo(Project pO) {
        return JcUString.compareTo(mName, pO.mName, false);
    }

    @Override
    public boolean equals(Object pObj) {
        if (!(pObj instanceof Project)) return false;
        final Project o = (Project) pObj;
        // Equal ids mean equal projects regardless of other fields, so all projects still at mId 0
        // compare equal to each other.
        if (mId == o.mId) return true;
        return false;
    }

    @Override
    public int hashCode() {
        // Truncates the id to int; this agrees with equals, since equal ids give equal hashes.
        return (int)mId;
    }

    public boolean isTopLevel() {
        if (mParent==null)
            return true;
        return false;
    }

    public Project getParent(ProjectType pType) {
        for (Project p:getParentIterator())
            if (p.mType==pType)
                return p;
        return null;
    }
    /**
     * Compares enum ordinals, so it returns the nearest ancestor whose type is declared at or
     * before pType in ProjectType.
     */
    public Project getParentOrHigher(ProjectType pType) {
        for (Project p:getParentIterator())
            if (p.mType.ordinal()<=pType.ordinal())
                return p;
        return null;
    }

    public Project getParent_billing() {
    	// Unlike the other ancestor searches, this one also accepts the project itself.
    	if (mIsBillingProject) return this;
    	for (final Project p:getParentIterator())
    		if (p.mIsBillingProject)
    			return p;
    	return null;
    }

    public ParentIterator getParentIterator() {
    	return new ParentIterator(this);
    }

    public int getParentDepth() {
    	int counter=0;
    	for (final Project p:getParentIterator())
    		counter++;
    	return counter;
    }

    /**
     * Only ancestors are tested, so a project that is itself top-level gets null.
     */
    public Project getTopLevelParent() {
        for (Project p:getParentIterator())
            if (p.isTopLevel())
                return p;
        return null;
	}

	public LinkedList<Project> getParentList() {
		final LinkedList<Project> ret = new LinkedList<>();
		for (final Project p:getParentIterator())
			ret.addFirst(p);
		return ret;
	}

	/**
	 * For chain A (root), B, C with this being C, the list is [A, B]. Depth 0 gives A and depth 1
	 * gives B. Any depth beyond the list gives the nearest parent, B, and a top-level project gets
	 * null.
	 */
	public Project getParentByDepth(int pDepth) {
		final LinkedList<Project> list = getParentList();
		if (list.size()>pDepth)return list.get(pDepth);
		if (list.size()>0) return list.get(list.size()-1);
		return null;
	}

    /**
     * Collects the names of this project and its ancestors that pass the test, leaf first, then
     * reverses them. For C under B under A with all passing, the result is "A - B - C".
     */
    public String getFullName(JcGenericLambdaTest<Project> pTestLambda, JcLambda_TrU<Project, String> pToStrLambda) {
		final ArrayList<String> ps = new ArrayList<>();
		if (pTestLambda.run(this))
			ps.add(pToStrLambda.run(this));
		for (final Project p:getParentIterator())
			if (pTestLambda.run(p))
				ps.add(pToStrLambda.run(p));
		Collections.reverse(ps);
		return JcStringBuilder.buildFromIterable(" - ", ps);
	}

    public String getFullName(JcGenericLambdaTest<Project> pTest) {
		return getFullName(pTest, p->p.mName);
	}
    public String getFullName() {
		return getFullName(p->true);
	}

    public String getFullName_billing() {
		return getFullName(p->p.mIsBillingProject);
	}

    public String getFullNameLinked_billing() {
    	final JcLambda_TrU<Project, String> linker = new JcLambda_TrU<Project, String>() {

			@Override
			public String run(Project pT) {
				return null;
			}};
		return getFullName(p->p.mIsBillingProject, linker);
	}

    public boolean isInHierarchyOf(Project pTestProject) {
		// Starts at this project itself, so a project counts as being in its own hierarchy.
		for (Project cur=this;cur!=null; cur=cur.mParent) {
			if (cur.equals(pTestProject)) return true;
		}
		return false;
	}

}

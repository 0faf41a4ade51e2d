/*
 * Holds a list of named project amounts, built either by parsing text with one cents:name entry
 * per line or from a ready list, plus totals summed once at construction. toString writes the same
 * line format that the text constructor reads.
 */
package jc.io.net.http.projectmanager.util;

import java.util.ArrayList;

import jc.lib.lang.string.JcStringBuilder;
import jc.lib.lang.string.JcUString;

public class ProjectValues {
	public static class ValuedProject {
		public final String mProjectName;
		public final TaxedValues mTaxedValues;
		
		public ValuedProject(String pProjectName, TaxedValues pTaxedValues) {
			mProjectName = pProjectName;
			mTaxedValues = pTaxedValues;
		}

		@Override
		public String toString() {
			return mProjectName + ":" + mTaxedValues;
		}
		
		
	}
	
	/** breaks down the text value into projects and a accumulated value */
	private final ArrayList<ValuedProject> mProjects = new ArrayList<>();
	private final TaxedValuesFixed mTaxedValue;
	private Exception mException;
	
	public ProjectValues(String pValue){
		String[] lines = JcUString.toLines(pValue);
		try {
			if (lines != null) for (String line : lines) {
				if (line.trim().length() <1) continue; 
				// The split limit of 2 keeps any further colons inside the name, and lines without
				// a colon are skipped.
				String[] parts = line.split(":", 2);
				if (parts.length >= 2) {
					// An int argument selects the long cents constructor, so 150:Site means 1,50
					// net.
					ValuedProject p = new ValuedProject(parts[1], new TaxedValues(Integer.parseInt(parts[0])));
					mProjects.add(p);
				}
			}
			mException = null;
		}
		catch (Exception e) { mException = e; }
		mTaxedValue = getValuesFromProjects();

	}
	
	public ProjectValues(ArrayList<ValuedProject> pProjects){
		mProjects.addAll(pProjects);
		mTaxedValue = getValuesFromProjects();
	}
	
	/**
	 * Each column is summed from the per-project values, so total VAT is the sum of rounded VATs:
	 * two 1-cent projects give VAT 2, while a single 2-cent project gives 1.
	 */
	private TaxedValuesFixed getValuesFromProjects() {
		long totalNetto = 0;
		long totalVAT = 0;
		long totalBrutto = 0;
		for (ValuedProject p : mProjects) {
			totalNetto += p.mTaxedValues.getNetto().getCents();
			totalVAT += p.mTaxedValues.getVAT().getCents();
			totalBrutto += p.mTaxedValues.getBrutto().getCents();
		}
		
		TaxedValuesFixed ret = new TaxedValuesFixed(totalNetto, totalVAT, totalBrutto);
		return ret;
	}
	
	public ArrayList<ValuedProject> getProjects(){
		return mProjects;
	}
	
	public TaxedValuesFixed getTaxedValue() {
		return mTaxedValue;
	}
	
	public Exception getException() {
		return mException;
	}
	
	@Override
	public String toString() {
		JcStringBuilder sb = new JcStringBuilder("\n");
		for (ValuedProject p : mProjects) {
			sb.appendItem(p.mTaxedValues.getNettoCents() + ":" + p.mProjectName);
		}
		return sb.toString();
	}
}

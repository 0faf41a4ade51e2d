/*
 * Client helpers: an HTML selection list of all clients with an empty first option and an optional
 * preselected entry, and loading bills from a list of id strings.
 */
package jc.io.net.http.projectmanager.util;

import java.sql.SQLException;
import java.util.ArrayList;

import jc.io.net.http.projectmanager.entities.Bill;
import jc.io.net.http.projectmanager.entities.Client;
import jc.lib.format.html.JcHtmlBuilder;
import jc.lib.lang.lambdas.JcULambda;
import jc.lib.lang.string.JcStringBuilder;

public class UClient {

	public static String createSelectionList(String pIdName, Client pSelectedItem) throws IllegalArgumentException, IllegalAccessException, ClassNotFoundException, SQLException {
		ArrayList<Client> clients = UProject.sPA.loadInstances(Client.class);
		// The null at index 0 becomes the empty first option.
		clients.add(0, null);
		
		JcULambda.JcLambda_TrU<Client, String> valueResolver = p -> p == null ? "" : ""+p.mId;
		JcULambda.JcLambda_TrU<Client, String> titleResolver = p -> p == null ? "" : p.mName;
		return JcHtmlBuilder.getInput_List(pIdName, 1, clients, valueResolver, titleResolver, pSelectedItem);
	}

	public static ArrayList<Bill> loadBillsByIds(String[] pIdsString) throws IllegalArgumentException, IllegalAccessException, ClassNotFoundException, SQLException {
		int[] ids = new int[pIdsString.length];
		for (int i = 0; i < ids.length; i++) {
			String idString = pIdsString[i];
			// A non-numeric entry throws NumberFormatException before the query is built, so the
			// IN list contains only integers.
			ids[i] = Integer.parseInt(idString);
		}
		String idsString = JcStringBuilder.buildFromArray(",", ids);
		String where = "WHERE `id` IN (" + idsString + ")";
		ArrayList<Bill> bills = UProject.sPA.loadInstances(Bill.class, where);
		return bills;
	}

}

/*
 * Collects prepared-statement parameters keyed by JDBC index. The TreeMap keeps indexes in
 * ascending order, so getParameterIndexes iterates in index order, and adding an existing index
 * replaces its value.
 */
package fr.seltetix.watchdogkiosque.utils;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Paramètres d'une requête préparée, par index JDBC (à partir de 1).
 */
public class QueryParameters {

	private Map<Integer, Object> parameters = new TreeMap<Integer, Object>();

	public void addParameter(int index, Object value) {
		parameters.put(index, value);
	}

	public Set<Integer> getParameterIndexes() {
		return parameters.keySet();
	}

	public Object getParameter(int index) {
		return parameters.get(index);
	}

	public int getCount() {
		return parameters.size();
	}
}

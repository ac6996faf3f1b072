/*
 * Wraps one Solr result, or a plain map, as a mutable map of field name to value, with getters
 * shaped like those of SolrJ's SolrDocument.
 */
package crawler.common.filesystem.solr;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.solr.common.SolrDocument;

public class BoxSolrDocument extends HashMap<String, Object> {

	public BoxSolrDocument(SolrDocument document) {
		document.getFieldNames().forEach(k -> this.put(k, document.getFieldValue(k)));
	}

	public BoxSolrDocument(Map<String, Object> document) {
		this.putAll(document);
	}

	public Object getFieldValue(String name) {
		return this.get(name);
	}

	@SuppressWarnings("unchecked")
	public <T> T getFieldValue(String name, T defaultValue) {
		return (T) this.getOrDefault(name, defaultValue);
	}

	/**
	 * Gives an empty list for a missing or null field, the stored collection itself for a
	 * multi-valued field, and otherwise a new one-element list holding the single value.
	 */
	public Collection<Object> getFieldValues(String name) {
		Object value = this.get(name);
		if (value == null) {
			return Collections.emptyList();
		}
		if (value instanceof Collection) {
			return (Collection<Object>) value;
		}
		return Lists.newArrayList(value);
	}
}

/*
 * Copies a SolrJ facet field into a list that keeps only the name of each facet value, dropping
 * its count; getValues returns that internal list itself.
 */
package crawler.common.filesystem.solr;

import com.google.common.collect.Lists;

import java.util.List;

import org.apache.solr.client.solrj.response.FacetField;

public class BoxSolrFacet {

	public static class BoxSolrFacetCount {
		private final String name;

		public BoxSolrFacetCount(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

	}

	private final List<BoxSolrFacetCount> counts = Lists.newArrayList();

	public BoxSolrFacet(FacetField facetField) {
		facetField.getValues()
				.forEach(count -> counts.add(new BoxSolrFacetCount(count.getName())));
	}

	public List<BoxSolrFacetCount> getValues() {
		return counts;
	}
}

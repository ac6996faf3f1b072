/*
 * Keeps crawl state (item, checkpoint and job status documents) in one Solr collection, creating
 * the collection when it cannot be fetched. Writes through add are buffered in a bounded queue and
 * sent in batches by scheduled emitter threads, while pendingDocuments tracks documents not yet
 * fully handled so that isDone can report when all of them have been. Reads go straight to Solr as
 * plain lists, as faceted results passed to a callback, or page by page with a cursor. Checkpoints
 * and deletes are also sent directly, not through the queue. closeGracefully waits briefly for the
 * queue before stopping the emitters and committing; close stops and commits without waiting.
 */
package crawler.common.filesystem.solr;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Queues;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.MoreExecutors;
import com.jayway.awaitility.Awaitility;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.component.CollectionManager;
import com.ixsadex.apollo.component.SearchClusterComponent;

import crawler.common.filesystem.helper.BoxConstants;
import crawler.common.filesystem.helper.BoxHelper;
import crawler.common.filesystem.model.BoxCheckpoint;
import crawler.common.filesystem.params.BoxConnectorParams;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.CursorMarkParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BoxSolrStore {

	private static final Logger logger = LoggerFactory.getLogger(BoxSolrStore.class);

	private final SolrClient solrClient;
	private final CollectionManager collectionManager;
	private final SearchClusterComponent searchClusterComponent;
	private final BoxConnectorParams params;

	private final ScheduledExecutorService executorService;
	private final BlockingQueue<SolrInputDocument> documents;
	/**
	 * Rises when a document is queued and falls only after its batch has been sent or has failed,
	 * so a batch already drained but still in flight keeps it above zero.
	 */
	private final AtomicInteger pendingDocuments;

	public BoxSolrStore(CollectionManager collectionManager, SearchClusterComponent searchClusterComponent,
			BoxConnectorParams params) {
		this.collectionManager = collectionManager;
		this.searchClusterComponent = searchClusterComponent;
		this.params = params;
		try {
			// Used only as an existence probe: any exception is taken to mean the collection is
			// absent, and a CRAWL_DB system collection is created instead; a failed creation turns
			// into a RuntimeException.
			this.searchClusterComponent.getCollection(params.distributedCrawlCollectionName);
		} catch (Exception e) {
			Collection coll = new Collection(params.distributedCrawlCollectionName, new Date(), "default", -1, null, null);
			try {
				this.collectionManager
						.createSystemCollection(coll, Collection.CollectionType.CRAWL_DB,
								"crawler.common.filesystem.impl.BoxPreFetchIndex", "crawler.common.filesystem.impl.BoxPreFetchIndex",
								Collections.emptyList(), false, null);
			} catch (RESTError restError) {
				throw new RuntimeException(
						"Could not find nor create the box pre-fetch Collection " + params.distributedCrawlCollectionName);
			}
		}
		// Obtained only after the collection is known to exist or has just been created.
		this.solrClient = this.searchClusterComponent.getSolrServer(params.distributedCrawlCollectionName);

		this.executorService = Executors
				.newScheduledThreadPool(params.numberSolrEmitterThreads, new ThreadFactory() {

					// Gives pool threads distinct names, e.g. box-prefetch-solr-emitter-0 and
					// box-prefetch-solr-emitter-1 for two threads.
					private AtomicInteger threadIDCounter = new AtomicInteger(0);

					@Override
					public Thread newThread(Runnable r) {
						Thread thread = new Thread(r);
						thread.setName("box-prefetch-solr-emitter-" + threadIDCounter.getAndIncrement());
						return thread;
					}
				});
		// Bounded at 100,000 documents, so add blocks its caller while the emitters fall behind.
		this.documents = Queues.newArrayBlockingQueue(100_000);
		this.pendingDocuments = new AtomicInteger(0);
		// Each emitter thread drains queued documents and sends them to Solr in batches
		Runnable runnable = () -> {
			List<SolrInputDocument> out = Lists.newArrayList();
			// Returns once 500 documents are taken or retrievalTimeoutMs has passed, whichever is
			// first; with 1,200 queued, one run sends 500 and later runs take the rest.
			Queues.drainUninterruptibly(documents, out, 500, params.retrievalTimeoutMs, TimeUnit.MILLISECONDS);
			if (!out.isEmpty()) {
				Stopwatch stopwatch = Stopwatch.createStarted();
				try {
					// The third argument asks Solr to commit the batch within 5,000 ms.
					solrClient.add(params.distributedCrawlCollectionName, out, 5_000);
					logger.info("Batch of [{} documents] was sent to Solr. Took [{} ms]", out.size(),
							stopwatch.stop().elapsed(TimeUnit.MILLISECONDS));
				} catch (Exception e) {
					// A failed batch is logged and not retried; its documents are not put back on
					// the queue.
					logger.error("Error while sending batch of documents to Solr. Took {} ms",
							stopwatch.stop().elapsed(TimeUnit.MILLISECONDS), e);
				} finally {
					// Runs on success and failure alike so the counter always returns toward zero
					// and isDone can become true.
					pendingDocuments.updateAndGet(x -> x - out.size());
				}
			}
		};
		// Schedules one task per configured thread; all of them drain the shared queue, starting
		// after 1 second and repeating every retrievalTimeoutMs.
		IntStream.range(0, params.numberSolrEmitterThreads).forEach(i -> executorService
				.scheduleAtFixedRate(runnable, 1_000L, params.retrievalTimeoutMs, TimeUnit.MILLISECONDS));
	}

	/**
	 * Hard commit of the collection; both failure kinds are logged, not thrown.
	 */
	public void commit() {
		try {
			this.solrClient.commit(this.params.distributedCrawlCollectionName);
		} catch (SolrServerException e) {
			logger.error("Could not commit to solr", e);
		} catch (IOException e) {
			logger.error("Could not close solr", e);
		}
	}

	/**
	 * Each map entry becomes one field of the input document, added in the map's iteration order.
	 */
	private SolrInputDocument buildSolrDocument(Map<String, Object> document) {
		SolrInputDocument inputDocument = new SolrInputDocument();
		document.entrySet()
				.forEach(d -> inputDocument.addField(d.getKey(), d.getValue()));
		return inputDocument;
	}

	public void add(Map<String, Object> document) {
		add(buildSolrDocument(document));
	}

	/**
	 * The counter goes up before the put, so an emitter cannot take the document first, and goes
	 * back down when the put was interrupted and the document never entered the queue.
	 */
	private void add(SolrInputDocument document) {
		pendingDocuments.incrementAndGet();
		try {
			documents.put(document);
		} catch (InterruptedException e) {
			pendingDocuments.decrementAndGet();
			logger.error("Error while putting document", e);
			Thread.currentThread().interrupt();
		}
	}

	public boolean isDone() {
		// Both checks are needed: the counter covers batches already drained and still being sent,
		// the queue covers documents not yet drained.
		return pendingDocuments.get() <= 0 && documents.isEmpty();
	}

	/**
	 * Shared by the query methods; fq and facetFields must not be null, a facetLimit of zero or
	 * less turns faceting off, and any Solr or I/O failure yields an empty Optional instead of an
	 * exception.
	 */
	private Optional<QueryResponse> queryWithFacet(String query, String fl, List<String> fq,
			List<String> facetFields, int facetLimit, int rows) {
		try {
			SolrQuery solrQuery = new SolrQuery();
			solrQuery.setQuery(query);
			solrQuery.setRows(rows);
			if (fl != null) {
				solrQuery.set("fl", fl);
			}
			if (!fq.isEmpty()) {
				solrQuery.setFilterQueries(fq.toArray(new String[fq.size()]));
			}
			if (!facetFields.isEmpty() && facetLimit > 0) {
				solrQuery.setFacet(true);
				solrQuery.addFacetField(facetFields.toArray(new String[facetFields.size()]));
				solrQuery.setFacetLimit(facetLimit);
			}
			return Optional.of(solrClient.query(params.distributedCrawlCollectionName, solrQuery));
		} catch (SolrServerException | IOException e) {
			logger.error("Solr may have died while crawling", e);
			return Optional.empty();
		}
	}

	public Optional<List<BoxSolrDocument>> query(String query) {
		// With a null field list Solr returns its default field list, and at most 10 rows are
		// returned.
		return query(query, null);
	}

	public Optional<List<BoxSolrDocument>> query(String query, String fl) {
		return query(query, fl, Collections.emptyList(), 10);
	}

	public Optional<List<BoxSolrDocument>> query(String query, String fl, List<String> fq, int rows) {
		SolrQuery solrQuery = new SolrQuery();
		solrQuery.setQuery(query);
		solrQuery.setRows(rows);
		if (fl != null) {
			solrQuery.set("fl", fl);
		}
		if (!fq.isEmpty()) {
			solrQuery.setFilterQueries(fq.toArray(new String[fq.size()]));
		}
		// Sends the request with faceting off (-1); an empty Optional means the request failed,
		// while an empty list means nothing matched.
		Optional<QueryResponse> queryResponse = queryWithFacet(query, fl, fq, Collections.emptyList(), -1, rows);
		if (queryResponse.isPresent()) {
			return Optional.of(queryResponse.get().getResults().stream().map(BoxSolrDocument::new)
					.collect(Collectors.toList()));
		}
		return Optional.empty();
	}

	public void query(String query, String fl, List<String> facetFields, int facetLimit, int rows,
			BiConsumer<List<BoxSolrDocument>, List<BoxSolrFacet>> consumer) {
		query(query, fl, Collections.emptyList(), facetFields, facetLimit, rows, consumer);
	}

	/**
	 * The consumer is called once with documents and facets when the request succeeds and is never
	 * called when it fails.
	 */
	public void query(String query, String fl, List<String> fq, List<String> facetFields, int facetLimit,
			int rows, BiConsumer<List<BoxSolrDocument>, List<BoxSolrFacet>> consumer) {
		SolrQuery solrQuery = new SolrQuery();
		solrQuery.setQuery(query);
		solrQuery.setRows(rows);
		if (fl != null) {
			solrQuery.set("fl", fl);
		}
		if (!fq.isEmpty()) {
			solrQuery.setFilterQueries(fq.toArray(new String[fq.size()]));
		}
		if (!facetFields.isEmpty() && facetLimit > 0) {
			solrQuery.setFacet(true);
			solrQuery.addFacetField(facetFields.toArray(new String[facetFields.size()]));
			solrQuery.setFacetLimit(facetLimit);
		}
		Optional<QueryResponse> queryResponse = queryWithFacet(query, fl, fq, facetFields, facetLimit, rows);
		// Without faceting Solr returns no facet fields, so the consumer then gets an empty list.
		queryResponse.ifPresent(qr -> consumer.accept(queryResponse.get().getResults().stream()
				.map(BoxSolrDocument::new).collect(Collectors.toList()), Optional.ofNullable(queryResponse.get()
				.getFacetFields()).orElse(Collections.emptyList()).stream().map(BoxSolrFacet::new).collect(Collectors.toList())));
	}

	public void pageableQuery(String query, String fl, String sortAscField,
			Consumer<BoxSolrDocument> documentConsumer) {
		// Reads 1,000 documents per page.
		pageableQuery(query, fl, sortAscField, 1_000, documentConsumer);
	}

	public void pageableQuery(String query, String fl, String sortAscField, int rows,
			Consumer<BoxSolrDocument> documentConsumer) {
		SolrQuery solrQuery = new SolrQuery();
		solrQuery.setQuery(query);
		if (fl != null) {
			solrQuery.set("fl", fl);
		}
		if (sortAscField != null) {
			solrQuery.setSort(SolrQuery.SortClause.asc(sortAscField));
		}
		// Cursor paging: each request passes the mark returned by the one before, and the loop
		// ends when Solr returns the same mark again; 2,500 matches at 1,000 rows take four
		// requests of 1,000, 1,000, 500 and 0 documents.
		String cursorMark = CursorMarkParams.CURSOR_MARK_START;
		solrQuery.setRows(rows);
		try {
			while (true) {
				solrQuery.set(CursorMarkParams.CURSOR_MARK_PARAM, cursorMark);
				QueryResponse queryResponse = solrClient.query(params.distributedCrawlCollectionName, solrQuery);
				queryResponse.getResults().stream().map(BoxSolrDocument::new).forEach(documentConsumer);
				String nextCursorMark = queryResponse.getNextCursorMark();
				if (nextCursorMark == null || cursorMark.equals(nextCursorMark)) {
					break;
				}
				cursorMark = nextCursorMark;
			}
		} catch (SolrServerException | IOException e) {
			logger.error("Solr may have died while crawling", e);
		}
	}

	public void deleteByItemId(String itemId) {
		// Limited to file and folder documents, so checkpoint and job status documents with
		// another type are not deleted; Solr is asked to commit within 5,000 ms.
		deleteByQuery(
				String.format("(item_type_s:file OR item_type_s:folder) AND id:\"%s\"", itemId));
	}

	public void deleteByQuery(String query) {
		try {
			solrClient.deleteByQuery(params.distributedCrawlCollectionName, query, 5_000);
		} catch (SolrServerException | IOException e) {
			logger.error("Solr may have died while crawling", e);
		}
	}

	public boolean checkpointExists() {
		return getCheckpoint().isPresent();
	}

	/**
	 * Written directly rather than queued, so isDone does not track it; the same fixed id is used
	 * on every call, together with the current UTC time.
	 */
	public void createOrUpdateCheckpoint(String nextStreamPosition) {
		LocalDateTime localDateTime = LocalDateTime.now(ZoneOffset.UTC);
		Map<String, Object> checkpoint = Maps.newHashMap();
		checkpoint.put("id", "box_checkpoint_id");
		checkpoint.put("finish_time_dt", BoxHelper.FORMATTER.format(localDateTime));
		checkpoint.put("last_stream_position_s", nextStreamPosition);
		checkpoint.put("item_type_s", "checkpoint");
		try {
			solrClient.add(params.distributedCrawlCollectionName, buildSolrDocument(checkpoint));
		} catch (SolrServerException | IOException e) {
			logger.error("Solr may have died while crawling", e);
		}
	}

	public Optional<BoxCheckpoint> getCheckpoint() {
		// Takes the first match and reads finish_time_dt as a Date and last_stream_position_s as a
		// String; a failed query or no match gives an empty Optional.
		return query(String.format("id:\"%s\"", BoxConstants.BOX_CHECKPOINT_ID))
				.filter(r -> !r.isEmpty())
				.map(r -> r.get(0))
				.map(document -> BoxCheckpoint.builder()
						.withAfter((Date) document.getFieldValue("finish_time_dt"))
						.withNextStreamPosition((String) document.getFieldValue("last_stream_position_s"))
						.build());
	}

	/**
	 * The id depends only on the index, e.g. 3 gives job_status_3; the document goes through the
	 * queue, so isJobAlreadyDone may not find it until an emitter has sent it and Solr has
	 * committed it.
	 */
	public void createJobStatus(String status, int distributedDatasourceIndex, long elapsed, String userFilterTerm) {
		Map<String, Object> doc = Maps.newHashMap();
		doc.put("id", String.format("job_status_%d", distributedDatasourceIndex));
		doc.put("item_type_s", "job_status");
		doc.put("status_s", status);
		doc.put("elapsed_seconds_l", elapsed);
		if (userFilterTerm != null) {
			doc.put("user_filter_term_s", userFilterTerm);
		}
		add(doc);
	}

	public boolean isJobAlreadyDone(int distributedDatasourceIndex) {
		String query = String
				.format("item_type_s:\"job_status\" AND id:\"job_status_%d\"", distributedDatasourceIndex);
		// A failed query also gives false.
		return query(query, "id").map(docs -> !docs.isEmpty()).orElse(false);
	}

	public Set<String> getChildrenByFolderId(String parentFolderId, boolean includeFolders) {
		Set<String> result = Sets.newHashSet();
		String query;
		// The marker is removed to get the bucket id, e.g. ":bucket_id:42" gives 42; this branch
		// returns only files and ignores includeFolders.
		if (parentFolderId.contains(":bucket_id:")) {
			String bucketId = parentFolderId.replace(":bucket_id:", "");
			query = String.format("item_type_s:file AND bucket_id_i:\"%s\"", bucketId);
		} else {
			String q = includeFolders ? "item_type_s:file OR item_type_s:folder" : "item_type_s:file";
			query = String.format("(%s) AND parent_folder_id_s:\"%s\"", q, parentFolderId);
		}
		// Pages through every match sorted by id and collects only the ids.
		pageableQuery(query, "id", "id", document -> result.add((String) document.getFieldValue("id")));
		return result;
	}

	public Optional<BoxSolrDocument> getByItemId(String id) {
		String query = String.format("(item_type_s:file or item_type_s:folder) AND id:\"%s\"", id);
		// Gives the first match among file and folder documents, or empty when nothing matches or
		// the query fails.
		return query(query).filter(docs -> !docs.isEmpty()).map(docs -> docs.get(0));
	}

	/**
	 * Waits at most 4 seconds for queued documents; anything left after that is lost when the
	 * emitters stop, and the timeout is thrown after the emitters stop and the commit.
	 */
	public void closeGracefully() {
		logger.info("Closing solr component");
		try {
			Awaitility
					.await()
					.atMost(4000, TimeUnit.MILLISECONDS)
					.until(this::isDone);
		} finally {
			// Emitters get one more second to finish a batch in progress before the commit.
			MoreExecutors.shutdownAndAwaitTermination(executorService, 1_000, TimeUnit.MILLISECONDS);
			commit();
		}
	}

	public void close() {
		logger.info("Closing solr component");
		// Skips a second shutdown after closeGracefully; the commit still runs each time.
		if (!executorService.isShutdown()) {
			MoreExecutors.shutdownAndAwaitTermination(executorService, 5_000, TimeUnit.MILLISECONDS);
		}
		commit();
	}
}

package com.talnolio.xrebel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Exception report (mutable)
 */
public class BugsnagReport {

	/**
	 * Handled reports are tied to the calling thread, so this constructor must run on the thread
	 * that caught the exception.
	 */
	private final ThrowableInfo   exceptionInfo;
	private final Throwable       exception;
	private ReportType            reportType;
	private ErrorReason           reason;
	private final List<ThreadSnapshot>  threads;
	private ReportContext         context;
	private BugsnagConfig		  config;

	private boolean       sent = false;
	private String        userId;
	private Map<String, Object> threadInfo;

	/**
	 * Construct a handled report from a Throwable
	 *
	 * @param config The Bugsnag configuration
	 * @param exception Throwable to be reported/sent
	 */
	protected BugsnagReport(BugsnagConfig config,final Throwable exception) {
		this(config,exception,ErrorReason.of(ErrorReason.ErrorReasonKind.REASON_HANDLED_EXCEPTION),Thread.currentThread());
	}

	/**
	 * Construct a handled or unhandled BugsnagReport directly from an ErrorReason and an
	 * optional Throwable
	 *
	 * @param config The Bugsnag configuration
	 * @param exception Throwable to be reported/sent
	 * @param reason Type of the report
	 * @param thread Thread where the report was triggered
	 */
	BugsnagReport(BugsnagConfig config,final Throwable exception, ErrorReason reason, Thread thread) {
		this.config = config;
		this.exceptionInfo = new ThrowableInfo(config, exception);
		this.exception = exception;
		this.reason = reason;
		this.reportType = reason.getReportType();
		this.context = new ReportContext(this.config);

		// Thread snapshots are captured only when sending is enabled. Otherwise threads stays
		// null, so anything reading it must handle null.
		if (config.sendEnabled){
			// Only a handled report passes its exception to the snapshot; an unhandled reason
			// passes null.
			Throwable associatedException = reason.isHandled() ? exception : null;

			// Capture the state of each thread, including this one.
			this.threads = ThreadSnapshot.capture(
				config,
				thread,
				Thread.getAllStackTraces(),
				associatedException);
		} else {
			this.threads = null;
		}
	}

	boolean isHandled() {
		return this.reason.isHandled();
	}

	public String getTitle(){
		return this.context.title;
	}

	public Map<String, Object> getCustomData(){
		return this.context.customData;
	}

	/**
	 * A null argument clears any statistics set earlier. Otherwise the map holds id, startedAt and
	 * a nested events map with the handled and unhandled counts as read at this moment.
	 */
	void setThreadStatistics(ThreadStats threadStats) {
		if (threadStats == null) {
			threadInfo = null;
		} else {
			threadInfo = new HashMap<String, Object>();
			threadInfo.put("id", threadStats.getThreadId());
			threadInfo.put("startedAt", threadStats.getStartedAt());

			Map<String, Object> number = new HashMap<>();
			number.put("handled", threadStats.getHandledCount());
			number.put("unhandled", threadStats.getUnhandledCount());
			threadInfo.put("events", number);
		}
	}

	public String getExceptionMessage() {
		return exception == null ? null : exception.getMessage();
	}

	/**
	 * Add a tag to the report, tags are logical grouping of data
	 *
	 * @param tab Tag group
	 * @param key Name of the property
	 * @param value Value of the property
	 */
	public BugsnagReport addTag(String tab, String key, Object value) {
		// This changes the report's context and returns this, so calls can be chained.
		this.context.tags.putValue(tab, key, value);
		return this;
	}

	/**
	 * Add custom data to report
	 *
	 * @param key Name of the custom data property
	 * @param value Value of the custom data property
	 */
	@Deprecated
	public BugsnagReport addData(String key, Object value){
		this.context.customData.put(key, value);
		return this;
	}

	public BugsnagReport setTitle(String title) {
		this.context.title = title;
		return this;
	}

	/**
	 * Add extra data to report
	 *
	 * @param key Name of the extra data property
	 * @param value Value of the extra data property
	 */
	@Deprecated
	public BugsnagReport addExtra(String key, Object value) {
		this.context.extra.put(key, value);
		return this;
	}

	public BugsnagReport setUserId(String userId) {
		this.userId = userId;
		return this;
	}

	/**
	 * Every call overwrites all three user entries.
	 */
	public BugsnagReport setUser(String id, String email, String name) {
		this.context.user.put("id", id);
		this.context.user.put("email", email);
		this.context.user.put("name", name);

		return this;
	}

	/**
	 * Check if the report has been sent to the server or not
	 *
	 * @return True if report was sent, false otherwise
	 */
	public boolean isSent(){
		return this.sent;
	}

	/**
	 * Add tags to report by merging the tags of the report with tags
	 *
	 * @param tags Tags to merge into the report
	 */
	void addTags(final NestedMap tags){
		// Existing tags are merged with the new ones rather than replaced.
		this.context.tags.mergeFrom(tags);
	}
	/**
	 * Application entries of the report (version, release stage, ids); callers add their own.
	 */
	public Map<String, Object> getAppInfo() {
		return this.context.app;
	}

	public BugsnagReport setContext(String context) {
		this.context.context = context;
		return this;
	}

	/**
	 * The report as the error service takes it.
	 */
	Map<String, Object> payload() {
		Map<String, Object> event = new HashMap<String, Object>();
		event.put("exceptions", exceptionInfo.getExceptions());
		event.put("severityReason", reason.isHandled() ? "handledException" : "unhandledException");
		event.put("unhandled", !reason.isHandled());
		event.put("context", context.context);
		event.put("groupingHash", context.title);
		event.put("app", context.app);
		event.put("user", userId != null && !context.user.containsKey("id") ? java.util.Collections.singletonMap("id", userId) : context.user);
		Map<String, Object> metaData = new HashMap<String, Object>(context.tags);
		if (!context.customData.isEmpty()) metaData.put("custom", context.customData);
		if (!context.extra.isEmpty()) metaData.put("extra", context.extra);
		if (threadInfo != null) metaData.put("thread", threadInfo);
		event.put("metaData", metaData);
		if (threads != null) {
			java.util.List<Map<String, Object>> list = new java.util.ArrayList<Map<String, Object>>();
			for (ThreadSnapshot t : threads) {
				Map<String, Object> m = new HashMap<String, Object>();
				m.put("id", t.id);
				m.put("name", t.name);
				m.put("errorReportingThread", t.errorReportingThread);
				m.put("stacktrace", t.stacktrace);
				list.add(m);
			}
			event.put("threads", list);
		}
		return event;
	}

	void markSent() {
		this.sent = true;
	}
}

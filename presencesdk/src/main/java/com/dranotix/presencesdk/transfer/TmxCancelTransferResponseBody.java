/*
 * Maps the JSON reply to a cancel-transfer request onto Gson-bound fields: a job's identity and
 * type, its current status and timestamps, a polling URL or link object, outcome flags, and a list
 * of past status records. fromJson and toJson each build a fresh default Gson, so calls share no
 * state and can come in any order. The nested PollingLink and StatusRecord classes are filled in
 * the same pass from the "polling_link" object and the "status_records" array. Accessors read and
 * write fields directly, with no checks.
 */
package com.dranotix.presencesdk.transfer;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Nothing ties the flags to each other or to currentStatus: the setters accept any combination, so
 * completed, succeeded and failed may all be true, or all false, at once.
 */
public final class TmxCancelTransferResponseBody {

    /**
     * This is a primitive, so a missing "wait" key reads as 0, not null.
     */
    @SerializedName("wait")
	private int wait;

    @SerializedName("polling_url")
    @Nullable
	private String pollingUrl;

    @SerializedName("polling_link")
    @Nullable
	private PollingLink pollingLink;

    @SerializedName("job_guid")
    @Nullable
	private String jobGuid;

    @SerializedName("job_type")
    @Nullable
	private String jobType;

    @SerializedName("current_status")
    @Nullable
	private String currentStatus;

    @SerializedName("last_updated")
    @Nullable
	private String lastUpdated;

    /**
     * The completed, succeeded and failed flags are primitives, so any missing key reads as false.
     */
    @SerializedName("completed")
	private boolean completed;

    @SerializedName("succeeded")
	private boolean succeeded;

    @SerializedName("failed")
	private boolean failed;

    @SerializedName("status_records")
    @Nullable
	private List<StatusRecord> statusRecords = new ArrayList<>();

    /**
     * Same default as the flags above: no key means false.
     */
    @SerializedName("inconsistent_state")
	private boolean inconsistentState;

	/**
	 * Boxes the int, so this never returns null.
	 */
	public Integer getWait() {
		return wait;
	}

	/**
	 * Unboxes the argument, so passing null throws NullPointerException.
	 */
	public void setWait(Integer wait){
		this.wait = wait;
	}

	@Nullable
	public String getPollingUrl() {
		return pollingUrl;
	}

	public void setPollingUrl(String pollingUrl){
		this.pollingUrl = pollingUrl;
	}

	@Nullable
	public PollingLink getPollingLink() {
		return pollingLink;
	}

	public void setPollingLink(PollingLink pollingLink){
		this.pollingLink = pollingLink;
	}

	@Nullable
	public String getJobGuid() {
		return jobGuid;
	}

	public void setJobGuid(String jobGuid){
		this.jobGuid = jobGuid;
	}

	@Nullable
	public String getJobType() {
		return jobType;
	}

	public void setJobType(String jobType){
		this.jobType = jobType;
	}

	@Nullable
	public String getCurrentStatus() {
		return currentStatus;
	}

	public void setCurrentStatus(String currentStatus){
		this.currentStatus = currentStatus;
	}

	@Nullable
	public String getLastUpdated() {
		return lastUpdated;
	}

	public void setLastUpdated(String lastUpdated){
		this.lastUpdated = lastUpdated;
	}

	public boolean getCompleted() {
	 	return completed;
	}

	public void setCompleted(boolean completed){
		this.completed = completed;
	}

	public boolean getSucceeded() {
		return succeeded;
	}

	public void setSucceeded(boolean succeeded){
		this.succeeded = succeeded;
	}

	public boolean getFailed() {
	 	return failed;
	}

	public void setFailed(boolean failed){
		this.failed = failed;
	}

	@Nullable
	public List<StatusRecord> getStatusRecords() {
	 	// Returns the stored list itself, so adding to or removing from it changes this object.
	 	return statusRecords;
	}

	public void setStatusRecords(List<StatusRecord> statusRecords){
		// Keeps the caller's list by reference, so later changes the caller makes show up here.
		this.statusRecords = statusRecords;
	}

	public boolean getInconsistentState() {
	 	return inconsistentState;
	}

	public void setInconsistentState(boolean inconsistentState){
		this.inconsistentState = inconsistentState;
	}

	/**
	 * Link object under "polling_link". Any of its keys may be absent, leaving that field null.
	 */
	public static final class PollingLink {

        @SerializedName("description")
        @Nullable
		private String description;

        @SerializedName("href")
        @Nullable
		private String href;

        @SerializedName("method")
        @Nullable
		private String method;

        @SerializedName("rel")
        @Nullable
		private String rel;

		@Nullable
		public String getDescription() {
		 	return description;
		}

		public void setDescription(String description){
			this.description = description;
		}

		@Nullable
		public String getHref() {
		 	return href;
		}

		public void setHref(String href){
			this.href = href;
		}

		@Nullable
		public String getMethod() {
		 	return method;
		}

		public void setMethod(String method){
			this.method = method;
		}

		@Nullable
		public String getRel() {
		 	return rel;
		}

		public void setRel(String rel){
			this.rel = rel;
		}
	}

	/**
	 * One entry of "status_records". Its flags default to false when their keys are absent.
	 */
	public static final class StatusRecord {

        /**
         * Status and timestamp are kept as raw strings; no parsing or format check happens here.
         */
        @SerializedName("status")
        @Nullable
		private String status;

        @SerializedName("timestamp")
        @Nullable
		private String timestamp;

        @SerializedName("succeeded")
		private boolean succeeded;

        @SerializedName("failed")
		private boolean failed;

		@Nullable
		public String getStatus() {
		 	return status;
		}

		public void setStatus(String status){
			this.status = status;
		}

		@Nullable
		public String getTimestamp() {
		 	return timestamp;
		}

		public void setTimestamp(String timestamp){
			this.timestamp = timestamp;
		}

		public boolean getSucceeded() {
			return succeeded;
		}

		public void setSucceeded(boolean succeeded){
			this.succeeded = succeeded;
		}

		public boolean getFailed() {
		 	return failed;
		}

		public void setFailed(boolean failed){
			this.failed = failed;
		}
	}

    /**
     * Returns null when response is null. Malformed JSON makes Gson throw JsonSyntaxException,
     * which is not caught here.
     */
    @Nullable
    public static TmxCancelTransferResponseBody fromJson(String response) {
        Gson gson = new Gson();
        // Example: {"wait":5,"completed":true} gives wait 5, completed true, succeeded and failed
        // false, and an empty statusRecords list.
        return gson.fromJson(response, TmxCancelTransferResponseBody.class);
    }

    /**
     * Default Gson leaves out null fields, so unset nullable fields do not appear in the output.
     */
    public static String toJson(TmxCancelTransferResponseBody tmxCancelTransferResponseBody) {
        Gson gson = new Gson();
        // Passing null yields the text "null", not a null string; a fresh instance still writes
        // wait 0, the four false flags and an empty status_records array, since only null fields
        // are skipped.
        return gson.toJson(tmxCancelTransferResponseBody);
    }
}

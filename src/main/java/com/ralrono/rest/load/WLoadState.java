package com.ralrono.rest.load;

/**
 * Load job states. updateStatus sends them by name(), so renaming a constant changes what the
 * server receives.
 */
public enum WLoadState {
  /**
   * Job state before processing. New jobs that have not started processing or
   * paused/pending pause jobs that get resumed.
   */
  PENDING_PROCESSING("Job has been added to the processing queue"),
  /**
   * Job state when job manually marked for cancel
   */
  PENDING_CANCEL("Job has been manually marked to be cancelled"),
  /**
   * Job state when job gets cancelled
   */
  CANCELLED("Job has been manually cancelled"),
  /**
   * Job state when job has been manually marked to be paused
   */
  PENDING_PAUSE("Job has been manually marked to be paused"),
  /**
   * Job state when job gets paused
   */
  PAUSED("Job has been manually paused"),
  /**
   * Job state when job is processing
   */
  PROCESSING("Job is being processed"),
  /**
   * Job state when job has successfully completed
   */
  COMPLETED("Job has been completed successfully"),

  COMPLETED_WITH_FAILURES("Job has been completed with failures"),
  /**
   * Job state when job has failed
   */
  FAILED("Failed to process job:");

  /**
   * Human-readable text for each state. It is not sent in updateStatus, which uses only the name.
   */
  String description;

  WLoadState(String description) {
    this.description = description;
  }

  public String getDescription() {
    return description;
  }
}

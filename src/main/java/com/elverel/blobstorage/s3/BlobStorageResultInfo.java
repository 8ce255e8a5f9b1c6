package com.elverel.blobstorage.s3;

import java.util.concurrent.TimeUnit;

/**
 * BlobStorageResultInfo class is responsible for holding the information about the
 * blob storage operation.
 */
public class BlobStorageResultInfo {

  /**
   * Duration is kept only in nanoseconds, and other units are converted on the way in and out.
   * Status, reason and cause stay null until set, and duration stays 0.
   */
  private long m_durationInNanoSec;
  private Status m_status;
  private Reason m_reason;
  private Throwable m_cause;

  /**
   * The status of the operation.
   */
  public enum Status {

    /**
     * SUCCEEDED denotes the success of the operation.
     */
    SUCCEEDED,
    /**
     * FAILED denotes the failure of the operation.
     */
    FAILED

  }

  /**
   * The reason associated with the failure of the operation.
   */
  public enum Reason {

    /**
     * EXCEPTION denotes that the operation failed because of an exception.
     */
    EXCEPTION, 
    /**
     * NOT_FOUND denotes that the requested object was not found.
     */
    NOT_FOUND, 
    /**
     * PARTIAL_FAILURE denotes that one or more parts of the whole object 
     * failed to process.
     */
    PARTIAL_FAILURE, 
    /**
     * TIMED_OUT denotes that the operation timed out. 
     */
    TIMED_OUT,
    /**
     * UNKNOWN denotes that the operation failed due to an unknown reason.
     */
    UNKNOWN

  }

  /**
   * @param unit the requested time unit.
   *
   * @return the duration of the operation in the requested TimeUnit.
   *
   * @throws NullPointerException if unit is null.
   */
  public long getDuration(final TimeUnit unit) {

    // TimeUnit.convert truncates toward zero, so 1,999,999 ns read in MILLISECONDS gives 1.
    return unit.convert(m_durationInNanoSec, TimeUnit.NANOSECONDS);
  }

  /**
   * @param duration the duration of the operation.
   * @param unit the time unit in which the duration is specified.
   *
   * @throws NullPointerException if unit is null.
   */
  public void setDuration(final long duration, final TimeUnit unit) {

    // Converting to nanoseconds saturates at Long.MAX_VALUE instead of overflowing, which happens
    // for durations above about 292 years.
    m_durationInNanoSec = TimeUnit.NANOSECONDS.convert(duration, unit);
  }

  /**
   * @return the status of operation.
   */
  public Status getStatus() {
    return m_status;
  }

  /**
   * @param requestStatus status of operation.
   */
  public void setStatus(final Status requestStatus) {
    this.m_status = requestStatus;
  }

  /**
   * @return the reason for failure.
   */
  public Reason getReason() {
    return m_reason;
  }

  /**
   * @param reason for the failure of the operation represented by this result.
   */
  public void setReason(final Reason reason) {
    m_reason = reason;
  }

  /**
   * @return the cause of the failure.
   */
  public Throwable getCause() {
    return m_cause;
  }

  /**
   * Sets the cause as {@link Throwable}.
   *
   * @param cause exception cause.
   */
  public void setCause(final Throwable cause) {
    m_cause = cause;
  }

}

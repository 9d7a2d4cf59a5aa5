package com.talnolio.xrebel;

/**
 * Why a report was made, e.g. an exception caught and logged by the agent.
 */
public class ErrorReason {

  public enum ErrorReasonKind {
    /**
     * The only kind: reports of this reason count as handled.
     */
    REASON_HANDLED_EXCEPTION(ReportType.HANDLED_EXCEPTION, true);

    final ReportType reportType;
    final boolean handled;

    ErrorReasonKind(ReportType reportType, boolean handled) {
      this.reportType = reportType;
      this.handled = handled;
    }
  }

  private final ErrorReasonKind kind;

  private ErrorReason(ErrorReasonKind kind) {
    this.kind = kind;
  }

  public static ErrorReason of(ErrorReasonKind kind) {
    return new ErrorReason(kind);
  }

  public boolean isHandled() {
    return kind.handled;
  }

  public ReportType getReportType() {
    return kind.reportType;
  }
}
